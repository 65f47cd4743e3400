/*
 * Stand-in for the collector server, which cannot be had here. It is not the collector: it keeps
 * nothing but the app-info indexes it hands out. An HTTP server on 127.0.0.1 that prints, for each
 * post, the path, the form fields and its answer. postsdkinfo.php answers "success, index:" with
 * an index of its own for the app id (the same app id keeps its index); index.php and
 * net_error.php answer OK when the form holds the fields the SDK sends, else ERROR.
 * The SDK's posts reach it through the JVM's http.proxyHost and http.proxyPort.
 * Alone: java stubs/collector/Collector.java PORT (0 takes a free port).
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Collector {
	private final HttpServer server;
	private final Map<String, Integer> indexes = new HashMap<>();

	public static void main(String[] args) throws IOException {
		Collector collector = new Collector(Integer.parseInt(args[0]));
		System.out.println("collector listening on 127.0.0.1:" + collector.port());
	}

	public Collector(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		String answer;
		if (path.endsWith("/postsdkinfo.php") && form.containsKey("appId")) {
			synchronized (indexes) {
				answer = "success, index:" + indexes.computeIfAbsent(form.get("appId"), id -> indexes.size() + 1);
			}
		} else if (path.endsWith("/index.php")) {
			answer = holds(form, "dailyInfo", "publicInfo", "msgCountInfo") ? "OK" : "ERROR";
		} else if (path.endsWith("/net_error.php")) {
			answer = holds(form, "publicInfo", "netErrorType") ? "OK" : "ERROR";
		} else {
			answer = "ERROR";
		}
		System.out.println("collector " + path + " " + form + " -> " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static boolean holds(Map<String, String> form, String... fields) {
		return form.keySet().containsAll(Arrays.asList(fields));
	}
}
