import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the publisher's server, which cannot be had here: a small JDK HttpServer on
 * loopback. It serves the files of its data folder (issue list, covers, page lists, offers, panel
 * animations, slideshows) and answers auth.php, subscribe.php and stats.php from the accounts,
 * coupons and issue settings in the folder's access.properties.
 *
 *   java stubs/server/PublisherServer.java [port] [dir]    (defaults: 8765 stubs/server/data)
 */
public class PublisherServer {

	// the stats events received, each also printed
	public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String dir = args.length > 1 ? args[1] : "stubs/server/data";
		start(port, dir);
		System.out.println("Publisher server stand-in on http://localhost:" + port + "/ serving " + dir);
	}

	public static HttpServer start(int port, String dir) throws IOException {
		final Path root = Paths.get(dir).toAbsolutePath().normalize();
		final Properties access = new Properties();
		try (FileInputStream in = new FileInputStream(root.resolve("access.properties").toFile())) {
			access.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> serve(exchange, root, access));
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, Path root, Properties access) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body;
		if (path.equals("/auth.php")) {
			body = auth(query, access).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/subscribe.php")) {
			body = subscribe(query, access).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/stats.php")) {
			String event = "stats: event=" + query.get("event") + " issue=" + query.get("i");
			EVENTS.add(event);
			System.out.println(event);
			body = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
		} else {
			Path file = root.resolve(path.substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * i=ISSUE or m=MAGAZINE, with login and pwd, or coupon. Accounts are "password issues", the
	 * issues a comma list or * for the whole magazine; issue settings are "free" or "previewPages
	 * payments [registrationUrl]".
	 */
	private static String auth(Map<String, String> q, Properties access) {
		String issue = q.get("i");
		boolean magazineLevel = q.containsKey("m");
		String settings = issue == null ? null : access.getProperty("issue." + issue);
		if (!magazineLevel && settings == null) return invalid("i");
		if (!magazineLevel && settings.equals("free")) return "{\"status\":\"free\"}";
		String login = q.get("login");
		String pwd = q.get("pwd");
		String coupon = q.get("coupon");
		if (login != null && pwd == null) return invalid("pwd");
		if (pwd != null && login == null) return invalid("login");
		if (coupon != null && coupon.isEmpty()) return invalid("coupon");
		if (login != null) {
			String[] account = access.getProperty("account." + login, "").split(" ");
			boolean wholeMagazine = account.length > 1 && account[1].equals("*");
			if (account[0].equals(pwd) && (wholeMagazine || (issue != null && account.length > 1 && Arrays.asList(account[1].split(",")).contains(issue)))) {
				return ok(login, wholeMagazine);
			}
		} else if (coupon != null && issue != null && issue.equals(access.getProperty("coupon." + coupon))) {
			return ok("coupon-" + coupon, false);
		}
		if (magazineLevel) return "{\"status\":\"denied\",\"preview\":0,\"payments\":\"none\"}";
		String[] preview = settings.split(" ");
		return "{\"status\":\"denied\",\"preview\":" + preview[0] + ",\"payments\":\"" + preview[1] + "\""
				+ (preview.length > 2 ? ",\"registration\":\"" + preview[2] + "\"" : "") + "}";
	}

	// s, u and t name the store purchase; the coupon issued opens the issue from then on
	private static String subscribe(Map<String, String> q, Properties access) {
		for (String field : new String[] { "i", "s", "u", "t" }) {
			if (q.get(field) == null || q.get(field).isEmpty()) return invalid(field);
		}
		String coupon = "SUB-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		access.setProperty("coupon." + coupon, q.get("i"));
		return "{\"status\":\"ok\",\"coupon\":\"" + coupon + "\"}";
	}

	private static String ok(String uid, boolean wholeMagazine) {
		return "{\"status\":\"ok\",\"uid\":\"" + uid + "\",\"cookie\":\"session=" + UUID.randomUUID() + "\",\"magazine\":" + wholeMagazine + "}";
	}

	private static String invalid(String field) {
		return "{\"status\":\"invalid\",\"missing\":[\"" + field + "\"]}";
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> ret = new HashMap<String, String>();
		if (rawQuery == null) return ret;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			ret.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return ret;
	}
}
