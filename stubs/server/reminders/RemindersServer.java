// Stand-in for the maker's reminders server, which can't be had here. It stores the reminders
// that UserDataMngr posts and removes them again; it listens on loopback only.
// Start, from the project folder: java stubs/server/reminders/RemindersServer.java PORT
// The app reaches it through the JVM settings https.proxyHost=127.0.0.1 and https.proxyPort=PORT:
// PORT takes the proxy's CONNECT and tunnels it to the HTTPS server, whose certificate for
// reminders.example is in reminders.p12 (password "reminders"); the app's JVM trusts that file.
package reminders;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemindersServer {
	public final Map<String, Map<String, String>> reminders = new ConcurrentHashMap<>();
	private final HttpsServer server;
	private final ServerSocket proxy;

	public RemindersServer(int port) throws IOException, GeneralSecurityException {
		char[] password = "reminders".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/reminders/reminders.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::acceptTunnels).start();
	}

	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException e) {
			// already closed
		}
		server.stop(0);
	}

	/** Answers each CONNECT and then copies bytes both ways between the app and the HTTPS server. */
	private void acceptTunnels() {
		while (!proxy.isClosed()) {
			try {
				Socket app = proxy.accept();
				String request = "";
				int c;
				while (!request.endsWith("\r\n\r\n") && (c = app.getInputStream().read()) != -1)
					request += (char) c;
				if (!request.startsWith("CONNECT ")) {
					app.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					app.close();
					continue;
				}
				Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				copy(app, https);
				copy(https, app);
			} catch (IOException e) {
				// the proxy socket was closed, or one connection failed
			}
		}
	}

	private static void copy(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// the other side closed the connection
			}
		}).start();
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

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		RemindersServer server = new RemindersServer(Integer.parseInt(args[0]));
		System.out.println("reminders server on 127.0.0.1:" + server.port());
	}
}
