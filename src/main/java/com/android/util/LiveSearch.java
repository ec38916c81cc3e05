/*
 * Fetches an XML feed from a URL and returns the elements matched by a fixed XPath expression.
 * parseRSSXML builds the URL and hands fetching and parsing to createDocument, which configures a
 * SAX reader, sends a fixed cookie header and parses the response; failures are printed and become
 * a null result rather than being thrown.
 */
package com.android.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LiveSearch {

	public List<Element> parseRSSXML(String server) {
		List<Element> list = null;
		try {
			URL url = new URL(server);
			Document doc = createDocument(url);
			// If createDocument returned null, this call throws, the catch below handles it, and
			// the method returns null.
			list = doc.selectNodes(ParseConstant.RSS_DOM_CHILRDEN_ROOT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private Document createDocument(URL url) throws DocumentException {
		SAXReader reader = new SAXReader();
		// the feed comes from the network, so external entities are not resolved
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// An unsupported feature is printed and reading continues with the parser's defaults.
			e.printStackTrace();
		}
		Document document = null;
		try {
			URLConnection con = url.openConnection();
			con.setRequestProperty("cookie",
					"SC=AT=+WFD&AE=UNK; AFORM=NOFORM; SRCHUID=V=2&GUID=YOUR_GUID; SRCHD=PBS=1&D=744935&AF=NOFORM; _CP=V=000100; _msaId=YOUR_MSA_ID; MUID=YOUR_MUID; SRCHD=MS=982434&PBS=1&D=744935&AF=NOFORM; SRCHUSR=AUTOREDIR=0&GEOVAR=&DOB=20090601; __unam=YOUR_UNAM");
			con.connect();
			document = reader.read(con.getInputStream());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the connection or parsing failed.
		return document;
	}
}
