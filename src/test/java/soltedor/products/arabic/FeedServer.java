package soltedor.products.arabic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import server.TwitterServer;

/**
 * Test helper: serves the feed files under test resources feeds/ on a loopback port, with BASE in
 * them replaced by the server's own address; any other path answers 404.
 */
public class FeedServer {
	private final HttpServer server;
	public final String base;
	/** How many feeds it has served; the app fetches them on other threads. */
	public final AtomicInteger asked = new AtomicInteger();

	public FeedServer() throws IOException {
		server = TwitterServer.listen(0, this, this::serve);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		InputStream file = getClass().getResourceAsStream(exchange.getRequestURI().getPath());
		if (file == null || !exchange.getRequestURI().getPath().startsWith("/feeds/")) {
			TwitterServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		asked.incrementAndGet();
		byte[] body = new String(file.readAllBytes(), StandardCharsets.UTF_8).replace("BASE", base)
				.getBytes(StandardCharsets.UTF_8);
		TwitterServer.send(exchange, 200, "application/xml; charset=utf-8", body);
	}

	public void stop() {
		server.stop(0);
	}
}
