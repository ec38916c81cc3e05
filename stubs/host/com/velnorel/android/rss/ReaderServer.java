// Stand-in for the reader account service, a sign-in service that can't be had here: for the one
// account it is given it answers the login (/accounts/ClientLogin: a SID line, or 403 for any
// other name or password) and, to a request with that SID cookie, the subscription list
// (/reader/api/0/subscription/list) in JSON. start() listens on 127.0.0.1 and points the app's
// setting rss.reader.server at itself.
package com.velnorel.android.rss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class ReaderServer {
	private static HttpServer sServer;
	private static String sAccount;
	private static String sPassword;
	private static String[] sFeeds;

	/** The account it knows, and the feed URLs it is subscribed to. */
	public static void account(String name, String password, String... feeds) {
		sAccount = name;
		sPassword = password;
		sFeeds = feeds;
	}

	public static synchronized void start() throws Exception {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/accounts/ClientLogin", exchange -> {
				Map<String, String> query = query(exchange);
				boolean known = sAccount != null && sAccount.equals(query.get("Email")) && sPassword.equals(query.get("Passwd"));
				send(exchange, known ? 200 : 403, known ? "SID=" + sid() + "\nLSID=x\n" : "Error=BadAuthentication\n");
			});
			sServer.createContext("/reader/api/0/subscription/list", exchange -> {
				String cookie = exchange.getRequestHeaders().getFirst("Cookie");
				if (cookie == null || !cookie.contains("SID=" + sid())) {
					send(exchange, 401, "");
					return;
				}
				StringBuilder json = new StringBuilder("{\"subscriptions\":[");
				for (int i = 0; i < sFeeds.length; i++) {
					json.append(i > 0 ? "," : "").append("{\"id\":\"feed/").append(sFeeds[i])
							.append("\",\"title\":\"Feed ").append(i + 1).append("\"}");
				}
				send(exchange, 200, json.append("]}").toString());
			});
			sServer.start();
		}
		System.setProperty("rss.reader.server", "http://127.0.0.1:" + sServer.getAddress().getPort());
	}

	private static String sid() {
		return Integer.toHexString((sAccount + ":" + sPassword).hashCode());
	}

	private static Map<String, String> query(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], "utf-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "utf-8") : "");
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
