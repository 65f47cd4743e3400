/*
 * Stand-in for the collector server, which cannot be had here. It is not the collector: it keeps
 * nothing but the app-info indexes it hands out. An HTTPS proxy on 127.0.0.1 that takes each
 * CONNECT itself and answers the post inside the tunnel, under the certificate of the key store
 * that javax.net.ssl.keyStore names (the build makes target/collector.p12 for push.example and
 * collector.example). It prints, for each post, the path, the form fields and its answer.
 * postsdkinfo.php answers "success, index:" with an index of its own for the app id (the same app
 * id keeps its index); index.php and net_error.php answer OK when the form holds the fields the
 * SDK sends, else ERROR.
 * The SDK's posts reach it through the JVM's https.proxyHost and https.proxyPort, and trust it
 * through javax.net.ssl.trustStore.
 * Alone: java -Djavax.net.ssl.keyStore=target/collector.p12 -Djavax.net.ssl.keyStorePassword=collector
 *   stubs/collector/Collector.java PORT (0 takes a free port).
 */
package collector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Collector {
	private static final Pattern LENGTH = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)");
	private final ServerSocket server;
	private final Map<String, Integer> indexes = new HashMap<>();

	public static void main(String[] args) throws IOException {
		Collector collector = new Collector(Integer.parseInt(args[0]));
		System.out.println("collector listening on 127.0.0.1:" + collector.port());
	}

	public Collector(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accepter = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "collector");
		accepter.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** takes the CONNECT, then reads the one post in the tunnel and answers it */
	private void serve(Socket proxied) {
		try (Socket plain = proxied) {
			if (!head(plain.getInputStream()).startsWith("CONNECT ")) {
				plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			SSLSocketFactory tls = SSLContext.getDefault().getSocketFactory();
			try (SSLSocket socket = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), true)) {
				socket.setUseClientMode(false);
				InputStream in = socket.getInputStream();
				String head = head(in);
				Matcher length = LENGTH.matcher(head);
				String body = new String(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0),
						StandardCharsets.UTF_8);
				byte[] answer = answer(head.split(" ")[1], body).getBytes(StandardCharsets.UTF_8);
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				out.write(answer);
				out.flush();
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			System.out.println("collector failed: " + e);
		}
	}

	/** the request line and headers, up to the blank line */
	private static String head(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0;) {
			head.write(b);
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	private String answer(String path, String body) {
		Map<String, String> form = new LinkedHashMap<>();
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
		return answer;
	}

	private static boolean holds(Map<String, String> form, String... fields) {
		return form.keySet().containsAll(Arrays.asList(fields));
	}
}
