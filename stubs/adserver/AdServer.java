// Stand-in for the ad server that com.calsalin's AdController asks for a zone's ad: the ad service is
// not rebuilt. A small HTTP server on 127.0.0.1, on a free port, answering GET /<zone id> with a
// plain placeholder page that names the zone, and 404 when the zone id is empty.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdServer {

	private final HttpServer server;

	private AdServer(HttpServer server) {
		this.server = server;
	}

	public static AdServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String zoneId = exchange.getRequestURI().getPath().substring(1);
				if (zoneId.isEmpty()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] page = ("<html><body><h1>Ad for zone " + zoneId + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, page.length);
					OutputStream out = exchange.getResponseBody();
					out.write(page);
				}
				exchange.close();
			}
		});
		server.start();
		return new AdServer(server);
	}

	/** The address to give as the app's ad server setting: the zone id follows it. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
