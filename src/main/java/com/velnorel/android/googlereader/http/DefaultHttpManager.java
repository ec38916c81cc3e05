/*
 * Sends GET or HEAD requests through one Apache HttpClient and returns each answer's body, read in
 * full, as an in-memory stream. The three get overloads all lead into the headerOnly variant. That
 * variant builds the query string, runs the request, reads the body and then turns the status code
 * into a result or an exception. The client's cookie store is shared by every request, so a cookie
 * added with addCookie goes with all later calls until clearCookies empties the store.
 */
package com.velnorel.android.googlereader.http;

import com.velnorel.android.googlereader.model.exception.AuthenticationException;
import com.velnorel.android.googlereader.model.exception.GoogleReaderException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Requests to the reader account service, carrying the cookies that a login gave.
 */
public class DefaultHttpManager implements HttpManager {
	/**
	 * One client for the whole manager, so its cookie store persists from request to request;
	 * addCookie and clearCookies both act on this store.
	 */
	private final DefaultHttpClient mClient = new DefaultHttpClient();

	public void addCookie(Cookie cookie) {
		mClient.getCookieStore().addCookie(cookie);
	}

	public void clearCookies() {
		mClient.getCookieStore().clear();
	}

	public InputStream get(String url) throws GoogleReaderException {
		return get(url, null, false);
	}

	public InputStream get(String url, List<Parameter> params) throws GoogleReaderException {
		return get(url, params, false);
	}

	/**
	 * The body of a successful answer; with headerOnly an empty one. A refusal (401, 403) is an
	 * AuthenticationException, any other status a GoogleReaderException.
	 */
	public InputStream get(String url, List<Parameter> params, boolean headerOnly) throws GoogleReaderException {
		try {
			// Each parameter is URL-encoded as UTF-8 and appended, and the first one gets '?'
			// unless the url already has one. Example: url a/b with Email=x y and service=reader
			// gives a/b?Email=x+y&service=reader.
			StringBuilder query = new StringBuilder(url);
			if (params != null) {
				for (int i = 0; i < params.size(); i++) {
					query.append(i == 0 && url.indexOf('?') < 0 ? '?' : '&')
							.append(URLEncoder.encode(params.get(i).getName(), "utf-8")).append('=')
							.append(URLEncoder.encode(params.get(i).getValue(), "utf-8"));
				}
			}
			HttpRequestBase request = headerOnly ? new HttpHead(query.toString()) : new HttpGet(query.toString());
			HttpResponse response = mClient.execute(request);
			// The body is read before the status is checked. A response without an entity gives an
			// empty array.
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status == 401 || status == 403) {
				throw new AuthenticationException("HTTP " + status + " from " + url);
			}
			if (status != 200) {
				throw new GoogleReaderException("HTTP " + status + " from " + url);
			}
			return new ByteArrayInputStream(body);
		} catch (GoogleReaderException e) {
			// Rethrown unchanged, so the AuthenticationException and status errors above are not
			// wrapped by the catch below.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an I/O error while executing or reading, becomes a
			// GoogleReaderException that keeps the cause.
			throw new GoogleReaderException("Can't reach " + url, e);
		}
	}
}
