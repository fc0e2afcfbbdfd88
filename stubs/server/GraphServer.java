/*
 * Stand-in for Facebook's Graph API, which can't be had here: a small HTTP server on a loopback
 * port that answers the stand-in Facebook client (stubs/com/facebook/android) with what the
 * app's Facebook screens read. It holds users, posts, comments and inbox threads in memory; the
 * other users' starting ones come from stubs/facebook-data.tsv. Its sign-in stand-in hands a token
 * to any app id; picture posts' pictures are the placeholder under /images/. Point the app at it
 * with the system property facebook.graph.url = base + "/".
 * Run alone: java server.GraphServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class GraphServer {
	static class Entry {
		String id;
		String from;
		String message;
		long created;
		/** Posts: type, likes, name, caption or description. Threads: to and replies. */
		String type;
		int likes;
		String name;
		String text;
		List<String> to = new ArrayList<String>();
		final List<Entry> comments = new ArrayList<Entry>();
	}

	private final HttpServer server;
	public final String base;
	private final Map<String, String> users = new HashMap<String, String>();
	/** Newest first. */
	private final List<Entry> posts = new ArrayList<Entry>();
	private final Map<String, Entry> byId = new HashMap<String, Entry>();
	private final List<Entry> threads = new ArrayList<Entry>();
	private final Set<String> tokens = new HashSet<String>();
	private long nextId = 1;
	/** Every request, as "METHOD /path?query", for a look at what the app asked. */
	public final List<String> requests = new ArrayList<String>();

	public GraphServer(int port) throws IOException {
		users.put("100", "Me");
		load();
		server = TwitterServer.listen(port, this, this::serve);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		GraphServer server = new GraphServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Graph stand-in at " + server.base + "/");
	}

	public void stop() {
		server.stop(0);
	}

	private void load() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				GraphServer.class.getResourceAsStream("/facebook-data.tsv"), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		for (String line; (line = reader.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\t", -1);
			if (f[0].equals("user")) {
				users.put(f[1], f[2]);
			} else if (f[0].equals("post")) {
				Entry post = entry(f[1], f[2], f[6], now - Long.parseLong(f[4]) * 60000);
				post.type = f[3];
				post.likes = Integer.parseInt(f[5]);
				post.name = f[7];
				post.text = f[8];
				posts.add(0, post);
			} else if (f[0].equals("comments")) {
				int count = Integer.parseInt(f[3]);
				for (int i = 1; i <= count; i++)
					comment(byId.get(f[1]), f[2], f[4] + " " + i, now - (count - i + 1) * 60000L);
			} else if (f[0].equals("thread")) {
				Entry thread = entry(f[1], f[2].equals("-") ? null : f[2], f[5], now - Long.parseLong(f[4]) * 60000);
				for (String to : f[3].split(","))
					thread.to.add(to);
				threads.add(0, thread);
			} else if (f[0].equals("reply")) {
				comment(byId.get(f[1]), f[2], f[4], now - Long.parseLong(f[3]) * 60000);
			}
		}
		reader.close();
	}

	private Entry entry(String id, String from, String message, long created) {
		Entry entry = new Entry();
		entry.id = id;
		entry.from = from;
		entry.message = message;
		entry.created = created;
		byId.put(id, entry);
		return entry;
	}

	/** Comment ids sort as text in the order the comments were made. */
	private Entry comment(Entry on, String from, String message, long created) {
		Entry comment = entry(on.id + "_" + String.format("%08d", nextId++), from, message, created);
		on.comments.add(comment);
		return comment;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		Map<String, String> params = TwitterServer.form(ex.getRequestURI().getRawQuery());
		boolean post = "POST".equals(ex.getRequestMethod());
		if (post)
			params.putAll(TwitterServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

		if (path.equals("oauth/access_token")) {
			if (params.get("client_id") == null) {
				TwitterServer.send(ex, 400, error("Missing client_id"));
				return;
			}
			// Any request with a client_id gets a fresh token, with expires_in of 5184000 seconds
			// (60 days). The real token endpoint also needs the app secret and a grant, which this
			// stub never checks.
			String token = "token-" + nextId++;
			tokens.add(token);
			TwitterServer.send(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":5184000}");
		} else if (path.startsWith("images/")) {
			TwitterServer.image(ex);
		} else if (!tokens.contains(params.get("access_token"))) {
			TwitterServer.send(ex, 400, error("Invalid OAuth access token."));
		} else if (path.equals("me/home")) {
			TwitterServer.send(ex, 200, home(params));
		} else if (path.equals("me/feed") && post) {
			Entry status = entry("100_" + nextId++, "100", params.get("message"), System.currentTimeMillis());
			status.type = "status";
			posts.add(0, status);
			TwitterServer.send(ex, 200, "{\"id\":" + TwitterServer.quote(status.id) + "}");
		} else if (path.equals("me/inbox")) {
			StringBuilder json = new StringBuilder();
			for (Entry thread : threads)
				json.append(json.length() > 0 ? "," : "").append(threadJson(thread));
			TwitterServer.send(ex, 200, "{\"data\":[" + json + "]}");
		} else if (path.endsWith("/comments") && byId.containsKey(path.substring(0, path.length() - 9))) {
			Entry on = byId.get(path.substring(0, path.length() - 9));
			if (post) {
				Entry comment = comment(on, "100", params.get("message"), System.currentTimeMillis());
				TwitterServer.send(ex, 200, "{\"id\":" + TwitterServer.quote(comment.id) + "}");
			} else {
				int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
				int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
				StringBuilder json = new StringBuilder();
				for (int i = offset; i < Math.min(on.comments.size(), offset + limit); i++)
					json.append(json.length() > 0 ? "," : "").append(commentJson(on.comments.get(i)));
				TwitterServer.send(ex, 200, "{\"data\":[" + json + "]}");
			}
		} else if (byId.containsKey(path) && !post) {
			TwitterServer.send(ex, 200, commentJson(byId.get(path)));
		} else {
			// Any path or method not matched above, such as a POST to a post's own id, answers 404
			// here.
			TwitterServer.send(ex, 404, error("Unknown path components: /" + path));
		}
	}

	/** Newest first, created before "until" (seconds) when given, "limit" of them. */
	private String home(Map<String, String> params) {
		long until = params.containsKey("until") ? Long.parseLong(params.get("until")) : Long.MAX_VALUE;
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
		StringBuilder json = new StringBuilder();
		long oldest = 0;
		int count = 0;
		for (Entry post : posts) {
			if (post.created / 1000 < until && count < limit) {
				json.append(count++ > 0 ? "," : "").append(postJson(post));
				oldest = post.created / 1000;
			}
		}
		// a page short of the limit is the last one, and has no next link
		String paging = count == 0 ? "" : ",\"paging\":{" + (count < limit ? "" : "\"next\":"
				+ TwitterServer.quote(base + "/me/home?limit=" + limit + "&until=" + oldest)) + "}";
		return "{\"data\":[" + json + "]" + paging + "}";
	}

	private String postJson(Entry post) {
		StringBuilder json = new StringBuilder("{\"id\":" + TwitterServer.quote(post.id) + ",\"from\":" + user(post.from)
				+ ",\"type\":" + TwitterServer.quote(post.type) + ",\"created_time\":" + TwitterServer.quote(date(post.created))
				+ ",\"likes\":{\"count\":" + post.likes + "},\"comments\":{\"count\":" + post.comments.size() + "}");
		if (post.message.length() > 0)
			json.append(",\"message\":").append(TwitterServer.quote(post.message));
		if (post.name != null && post.name.length() > 0)
			json.append(",\"name\":").append(TwitterServer.quote(post.name));
		if (post.type.equals("picture"))
			json.append(",\"picture\":").append(TwitterServer.quote(base + "/images/" + post.id + ".png"));
		if (post.text != null && post.text.length() > 0)
			json.append(post.type.equals("picture") ? ",\"caption\":" : ",\"description\":").append(TwitterServer.quote(post.text));
		return json.append('}').toString();
	}

	private String commentJson(Entry comment) {
		return "{\"id\":" + TwitterServer.quote(comment.id) + ",\"from\":" + user(comment.from) + ",\"message\":"
				+ TwitterServer.quote(comment.message) + ",\"created_time\":" + TwitterServer.quote(date(comment.created)) + "}";
	}

	private String threadJson(Entry thread) {
		StringBuilder to = new StringBuilder();
		for (String id : thread.to)
			to.append(to.length() > 0 ? "," : "").append(user(id));
		StringBuilder comments = new StringBuilder();
		long updated = thread.created;
		for (Entry reply : thread.comments) {
			comments.append(comments.length() > 0 ? "," : "").append(commentJson(reply));
			updated = Math.max(updated, reply.created);
		}
		return "{\"id\":" + TwitterServer.quote(thread.id) + (thread.from == null ? "" : ",\"from\":" + user(thread.from)
				+ ",\"message\":" + TwitterServer.quote(thread.message)) + ",\"to\":{\"data\":[" + to + "]},\"updated_time\":"
				+ TwitterServer.quote(date(updated)) + ",\"comments\":{\"data\":[" + comments + "]}}";
	}

	private String user(String id) {
		return "{\"id\":" + TwitterServer.quote(id) + ",\"name\":" + TwitterServer.quote(users.get(id)) + "}";
	}

	private static String date(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String error(String message) {
		return "{\"error\":{\"message\":" + TwitterServer.quote(message) + ",\"type\":\"OAuthException\"}}";
	}
}
