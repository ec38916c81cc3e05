/*
 * Runs a local HTTP server for tests, bound to port 0 so the system picks a free port, which url()
 * reads back. A single handler serves every path. It first removes a private/ prefix once the
 * Basic credentials match, then removes a slow/ prefix after sleeping, and loads whatever is left
 * as a classpath resource. close() releases the port.
 */
package com.velnorel.android.rss;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

/**
 * Serves the files of src/test/resources/feeds on 127.0.0.1, after two seconds under slow/ and
 * to user ann with password secret only under private/; a missing file answers 404. In a feed,
 * "@SERVER@" stands for this server's address.
 */
public final class FeedServer implements AutoCloseable {
	private final HttpServer mServer;

	public FeedServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			// The leading slash is dropped. Because the prefixes are removed in this order,
			// "/private/slow/rss.xml" is checked for credentials first and then delayed.
			String name = exchange.getRequestURI().getPath().substring(1);
			if (name.startsWith("private/")) {
				name = name.substring(8);
				String expected = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
				if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"feeds\"");
					// A length of -1 sends no body, so the client gets a bare 401 with the
					// challenge header.
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
					return;
				}
			}
			if (name.startsWith("slow/")) {
				name = name.substring(5);
				try {
					// An interrupt only cuts the wait short; the file is still served.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
			try (InputStream in = FeedServer.class.getResourceAsStream("/feeds/" + name)) {
				// A missing resource gives an empty body, and below it the status 404 with no
				// body.
				byte[] body = in == null ? new byte[0] : in.readAllBytes();
				if (name.endsWith(".xml")) {
					body = new String(body, "utf-8").replace("@SERVER@", url("").replaceAll("/$", "")).getBytes("utf-8");
				}
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		mServer.start();
	}

	public String url(String file) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + file;
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
