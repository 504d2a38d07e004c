// Stands in for the product maker's API server (serverapiurl) and licence server
// (licenseserveraddress), which are not to be had: an HTTP server on 127.0.0.1 that answers from
// the request.
//   /api      action=contacts&numbers=a,b,c: those of the numbers that are in the list this server
//             was started with, as "a:1,c:1"; action=geo: the address the request came from.
//   /license  refuses every key: "ERROR,license key <key> is not valid".
// Run: java stubs/api/ApiServer.java <port> [number,number,...]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ApiServer {
	public static void main(String[] args) throws Exception {
		List<String> known = Arrays.asList(args.length > 1 ? args[1].split(",") : new String[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api", x -> {
			Map<String, String> q = form(x);
			if ("geo".equals(q.get("action"))) {
				answer(x, x.getRemoteAddress().getAddress().getHostAddress());
				return;
			}
			List<String> found = new ArrayList<String>();
			for (String n : q.getOrDefault("numbers", "").split(","))
				if (known.contains(n.trim())) found.add(n.trim() + ":1");
			answer(x, String.join(",", found));
		});
		server.createContext("/license", x -> answer(x, "ERROR,license key " + form(x).get("key") + " is not valid"));
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}

	// The query's and the body's form fields.
	static Map<String, String> form(HttpExchange x) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		String all = x.getRequestURI().getRawQuery() + "&" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String f : all.split("&"))
			if (f.indexOf('=') > 0) m.put(f.substring(0, f.indexOf('=')), URLDecoder.decode(f.substring(f.indexOf('=') + 1), StandardCharsets.UTF_8));
		System.out.println(x.getRequestURI().getPath() + " " + m);
		return m;
	}

	static void answer(HttpExchange x, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
