package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's web API, which can't be reached here: serves the review prompt
 * config (ratings.php?func=getconfig) and the FAQs (faqs.php) from the editable files
 * ratings-config.json and faqs.json beside it, and keeps each contact message (contact.php),
 * answering SUCCESS when email, subject and body are all there. start() runs it on a free
 * loopback port and points the JVM's HTTP proxy at it, so the app's requests for the vendor's
 * host reach it by their path.
 */
public class VendorApiServer {
	private final HttpServer server;
	private final File dataDir;
	private final List<Map<String, String>> messages = new ArrayList<>();

	private VendorApiServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static VendorApiServer start() throws IOException {
		return start(new File("stubs/vendor"));
	}

	/**
	 * Serves the data files of another folder, laid out as the ones beside this file.
	 */
	public static VendorApiServer start(File dataDir) throws IOException {
		VendorApiServer api = new VendorApiServer(dataDir);
		System.setProperty("http.proxyHost", api.server.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(api.server.getAddress().getPort()));
		return api;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public List<Map<String, String>> getMessages() {
		return messages;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if (path.endsWith("/ratings.php") && "getconfig".equals(query.get("func"))) {
			reply(exchange, 200, read("ratings-config.json"));
		} else if (path.endsWith("/faqs.php")) {
			reply(exchange, 200, read("faqs.json"));
		} else if (path.endsWith("/contact.php") && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> message = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			messages.add(message);
			boolean complete = !message.getOrDefault("email", "").isEmpty()
					&& !message.getOrDefault("subject", "").isEmpty()
					&& !message.getOrDefault("body", "").isEmpty();
			reply(exchange, 200, "{\"status\":\"" + (complete ? "SUCCESS" : "MISSING_FIELDS") + "\"}");
		} else {
			reply(exchange, 404, "{\"status\":\"NOT_FOUND\"}");
		}
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<>();
		if (form == null) return fields;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
