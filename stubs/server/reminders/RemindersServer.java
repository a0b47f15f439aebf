// Stand-in for the maker's reminders server, which can't be had here. It stores the reminders
// that UserDataMngr posts and removes them again; it listens on loopback only.
// Start: java stubs/server/reminders/RemindersServer.java PORT
// The app reaches it through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package reminders;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemindersServer {
	public final Map<String, Map<String, String>> reminders = new ConcurrentHashMap<>();
	private final HttpServer server;

	public RemindersServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer;
		if (path.endsWith("/Honeynewtodo")) {
			answer = reminders.put(fields.get("sms_row_id"), fields) == null ? "added" : "updated";
		} else if (path.endsWith("/removetodo")) {
			boolean removed = false;
			for (String id : fields.getOrDefault("sms_row_id", "").split(","))
				removed |= reminders.remove(id.trim().replace("'", "")) != null;
			answer = removed ? "deleted" : "none held";
		} else {
			answer = "unknown request";
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " " + fields.get("sms_row_id")
				+ " -> " + answer + "; holding " + reminders.keySet());
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	public static void main(String[] args) throws IOException {
		RemindersServer server = new RemindersServer(Integer.parseInt(args[0]));
		System.out.println("reminders server on 127.0.0.1:" + server.port());
	}
}
