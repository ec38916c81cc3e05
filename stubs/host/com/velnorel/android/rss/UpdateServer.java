// Stand-in for the update service that Updater asks, which can't be reached here: it answers
// getVersion on 127.0.0.1, in the JSON form Updater parses, with the version and market address
// it is given. start() points the app's setting rss.update.server at itself.
package com.velnorel.android.rss;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class UpdateServer {
	private static HttpServer sServer;
	private static String sVersion = "100";
	private static String sMarketUri = "";

	/** What getVersion answers from now on. */
	public static void answer(String version, String marketUri) {
		sVersion = version;
		sMarketUri = marketUri;
	}

	public static synchronized void start() throws Exception {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/axis2/services/RSSReaderUpdateService/getVersion", exchange -> {
				byte[] body = ("{\"ns:getVersionResponse\":{\"ns:return\":[{\"$\":\"" + sVersion + "\"},{\"$\":\""
						+ sMarketUri + "\"}]}}").getBytes("utf-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			sServer.start();
		}
		System.setProperty("rss.update.server",
				"http://127.0.0.1:" + sServer.getAddress().getPort() + "/axis2/services/RSSReaderUpdateService/");
	}
}
