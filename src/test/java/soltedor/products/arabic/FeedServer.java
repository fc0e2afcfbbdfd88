package soltedor.products.arabic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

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
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::serve);
		server.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		InputStream file = getClass().getResourceAsStream(exchange.getRequestURI().getPath());
		if (file == null || !exchange.getRequestURI().getPath().startsWith("/feeds/")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		asked.incrementAndGet();
		byte[] body = new String(file.readAllBytes(), StandardCharsets.UTF_8).replace("BASE", base)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
