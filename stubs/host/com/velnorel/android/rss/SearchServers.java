// Stand-ins for the three feed search servers that SearchOnlineController asks, which can't be
// reached here: a syndic8-style XML-RPC server (Apache XML-RPC's WebServer answering
// syndic8.QueryFeeds and syndic8.GetFeedInfo), a feed search that answers an RSS document whose
// items link to the matching feeds, and a news search that answers an RSS feed of matching items.
// All answer from stubs/host/search-catalogue.txt ("site name|feed URL|description"), matching the
// keyword in the site name or description, case ignored; the XML-RPC server answers a keyword that
// starts with "slow" after two seconds, so a search can be cancelled before its feeds arrive.
// start() listens on 127.0.0.1 and points the app's settings (rss.search.syndic8, rss.search.live,
// rss.search.news) at itself.
package com.velnorel.android.rss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public final class SearchServers {
	private static boolean sStarted = false;
	private static List<String[]> sCatalogue;

	/** The XML-RPC handler, published as "syndic8". */
	public static class Syndic8 {
		public Object[] QueryFeeds(String field, String operator, String pattern, String sortField) {
			String keyword = pattern.replace("%", "");
			if (keyword.startsWith("slow")) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
			List<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < sCatalogue.size(); i++) {
				if (sCatalogue.get(i)[0].toLowerCase().contains(keyword.toLowerCase())) {
					ids.add(i);
				}
			}
			return ids.toArray();
		}

		public Map<String, String> GetFeedInfo(int id, Object[] fields) {
			String[] feed = sCatalogue.get(id);
			Map<String, String> info = new HashMap<String, String>();
			for (Object field : fields) {
				String value = field.equals("sitename") ? feed[0] : field.equals("dataurl") ? feed[1]
						: field.equals("description") ? feed[2] : "";
				info.put(field.toString(), value);
			}
			return info;
		}
	}

	public static synchronized void start() throws Exception {
		if (sStarted) {
			return;
		}
		sCatalogue = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/host/search-catalogue.txt"))) {
			if (line.contains("|")) {
				sCatalogue.add(line.split("\\|"));
			}
		}
		WebServer rpc = new WebServer(0, InetAddress.getByName("127.0.0.1"));
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.addHandler("syndic8", Syndic8.class);
		rpc.getXmlRpcServer().setHandlerMapping(mapping);
		rpc.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/search", exchange -> answer(exchange, "feed:", false));
		http.createContext("/news", exchange -> answer(exchange, "", true));
		http.start();
		String host = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty("rss.search.syndic8", "http://127.0.0.1:" + rpc.getPort() + "/xmlrpc.php");
		System.setProperty("rss.search.live", host + "/search?q=feed:");
		System.setProperty("rss.search.news", host + "/news?q=");
		sStarted = true;
	}

	/** An RSS document of the catalogue entries that match q: links to the feeds, or news items. */
	private static void answer(HttpExchange exchange, String prefix, boolean news) throws java.io.IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String keyword = "";
		for (String pair : query.split("&")) {
			if (pair.startsWith("q=")) {
				keyword = URLDecoder.decode(pair.substring(2), "utf-8").substring(prefix.length()).toLowerCase();
			}
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>" + keyword + "</title><link>http://127.0.0.1/</link><description>search</description>");
		for (int i = 0; i < sCatalogue.size(); i++) {
			String[] feed = sCatalogue.get(i);
			if ((feed[0] + " " + feed[2]).toLowerCase().contains(keyword)) {
				String link = news ? "http://127.0.0.1/news/" + i + ".html" : feed[1];
				rss.append("<item><title>").append(feed[0]).append("</title><link>").append(link)
						.append("</link><description>").append(feed[2]).append("</description></item>");
			}
		}
		byte[] body = rss.append("</channel></rss>").toString().getBytes("utf-8");
		exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
