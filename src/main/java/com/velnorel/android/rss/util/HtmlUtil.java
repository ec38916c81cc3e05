package com.velnorel.android.rss.util;

import com.android.util.TextUtil;
import com.velnorel.android.rss.debug.Debugger;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlUtil {

	/**
	 * Milliseconds, i.e. 8 s.
	 */
	public static final int DEFAULT_TIMEOUT = 8000;

	/**
	 * Runs of whitespace, collapsed to one space.
	 */
	private static final Pattern HTMLPattern1 = Pattern.compile("\\s{1,}");
	/**
	 * A tag with no nested angle brackets inside.
	 */
	private static final Pattern HTMLPattern2 = Pattern.compile("\\<[^\\<\\>]*\\>");
	/**
	 * Entities: numeric with 2 to 5 digits, or named with at least 2 letters or digits.
	 */
	private static final Pattern HTMLPattern3 = Pattern.compile("&(#[0-9]{2,5}|[a-zA-Z0-9]{2,});");

	/**
	 * Return absoute path with base and relative path
	 * 
	 * @param relativePath
	 *            relative path , like :"../images/test.png"
	 * @param basePath
	 *            base path, the address of the page the relative path belongs to
	 * @return the resolved path, or null if it cannot be resolved
	 */
	public static String getAbsolutePath(String basePath, String relativePath) {
		String result = null;
		try {
			int pos = basePath.lastIndexOf('/');
			if (pos <= basePath.indexOf("//") + 1) {
				// A site root such as "http://host" has no path to cut off.
				pos = basePath.length();
			}
			URI uri = URI.create(basePath.substring(0, pos) + "/index.html");
			result = uri.resolve(relativePath).toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Get name in path String, e.g. for a path ending in "/content/test.png" get "test.png"
	 * 
	 * @param path
	 * @return
	 */
	public static String getNameInPath(String path) {
		String tmpPath = path.trim();
		// remove " or '
		if ('"' == tmpPath.charAt(0) || '\'' == tmpPath.charAt(0)) {
			tmpPath = tmpPath.substring(1);
		}
		int length = tmpPath.length();
		if ('"' == tmpPath.charAt(length - 1) || '\'' == tmpPath.charAt(length - 1)) {
			tmpPath = tmpPath.substring(0, length - 1);
		}

		// Extracting src
		int start = tmpPath.lastIndexOf('/') + 1;
		// With no '/' the whole string is returned; "a/b/test.png" gives "test.png".
		if (start > 0) {
			return tmpPath.substring(start);
		}
		return tmpPath;
	}

	/**
	 * Crate Pattern to get special attribute from specific html tag
	 * 
	 * @param tag
	 *            tag html tag
	 * @param attr
	 *            attr String of attribute
	 * @return Pattern html attribute extractor base on tag
	 */
	public static Pattern createAttrGettrtPattern(String tag, String attr) {
		String tagReg = "";
		String attrReg = "";
		// Group 1 captures the attribute value: single-quoted or double-quoted with its quotes, or
		// bare up to whitespace or '>'.
		String regTemplete = "<[TAG][^>]*\\s+?[ATTR]\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s>]*)[^<>]*>";
		for (int i = 0; i < tag.length(); i++) {
			String ch = tag.substring(i, i + 1);
			// Each character becomes a two-case class, e.g. "img" gives "[iI]{1}[mM]{1}[gG]{1}".
			tagReg += "[" + ch.toLowerCase() + ch.toUpperCase() + "]{1}";
		}
		for (int i = 0; i < attr.length(); i++) {
			String ch = attr.substring(i, i + 1);
			attrReg += "[" + ch.toLowerCase() + ch.toUpperCase() + "]{1}";
		}

		String regstr = regTemplete;
		regstr = regstr.replace("[TAG]", tagReg);
		regstr = regstr.replace("[ATTR]", attr);
		Pattern p = Pattern.compile(regstr, Pattern.CASE_INSENSITIVE);

		return p;
	}

	/**
	 * Remove line breaks, space, html point, html tag from html 1.Line breaks 2.Spaces / Pilcrows 3.Tab" ' etc 4."&rawname;"reserved words 5."&ascii;"
	 * other words 6."</html tag>",the tag String <*> everything between <>
	 * 
	 * @param html
	 * @return
	 * 
	 */
	public static String removeHtmlStyle(String html) {

		if (html == null) {
			return "";
		}

		// 1.replace line breaks
		String noNewlines = html.replace('\n', ' ').replace('\r', ' ');

		// 2.replace Spaces double to one
		String singleSpaced = HTMLPattern1.matcher(noNewlines).replaceAll(" ");

		// 3.delete html tag
		String noTags = HTMLPattern2.matcher(singleSpaced).replaceAll("");

		// 4.delete html entities
		String noEntities = HTMLPattern3.matcher(noTags).replaceAll("").replace("&$", "");

		// 5.delete bad information after <
		int badTagPos = noEntities.indexOf('<');
		// Text from a leftover '<' onward is dropped, e.g. "abc <b" becomes "abc".
		if (badTagPos > 0) {
			noEntities = noEntities.substring(0, badTagPos);
		} else if (badTagPos == 0) {
			noEntities = "";
		}

		return noEntities.trim();
	}

	/**
	 * Obtain content form http server
	 * 
	 * @param url
	 *            server url
	 * @param params
	 *            http params list
	 * @param isPost
	 *            Whether http method option
	 * @param timeOut
	 *            connect time out
	 * @return content of the page, or null on failure
	 */
	public static EntityUtils.HtmlContent getHtmlContent(String url, List<NameValuePair> params, boolean isPost, int timeOut) {
		HttpEntity paramsCoder = null;
		try {
			paramsCoder = (params == null) ? null : new UrlEncodedFormEntity(params, "UTF-8");
		} catch (Exception e) {
			Debugger.print("Failed to get html content:" + url);
			return null;
		}

		HttpUriRequest request = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();

			// A GET is used whenever isPost is false or there are no parameters; the encoded
			// parameters are then appended with '?', or with '&' if the url already has a query.
			if (!isPost || paramsCoder == null) {
				// parameters of a GET request go into the query string
				URI uri = new URI(url);
				if (paramsCoder != null) {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					paramsCoder.writeTo(outputStream);
					if (TextUtil.isEmpty(uri.getQuery())) {
						uri = new URI(url + "?" + outputStream.toString());
					} else {
						uri = new URI(url + "&" + outputStream.toString());
					}
				}
				request = new HttpGet(uri);
			} else {
				HttpPost postRequest = new HttpPost(url);
				if (paramsCoder != null) {
					postRequest.setEntity(paramsCoder);
				}
				request = postRequest;
			}

			// timeOut, in ms, caps both the connect and each socket read.
			client.getParams().setIntParameter("http.connection.timeout", timeOut);
			client.getParams().setIntParameter("http.socket.timeout", timeOut);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toHtmlContent(response.getEntity(), null);
			} else {
				Debugger.print("Failed to get html content:" + url);
				return null;
			}

		} catch (Exception e) {
			Debugger.print("Failed to get html content:" + url);
			return null;
		} finally {
			try {
				// Aborting releases the connection once the response is handled; if the request
				// was never built, the exception is ignored.
				request.abort();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * @param url
	 *            site url
	 * @return content of the page, or null on failure
	 */
	public static EntityUtils.HtmlContent getHtmlContent(String url) {
		return getHtmlContent(url, null, false, DEFAULT_TIMEOUT);
	}

}
