/*
 * Static helpers that fetch a URL with username and password credentials through Apache
 * HttpClient, probe whether a URL demands authentication or accepts given credentials, check
 * mobile and Wi-Fi connectivity, and install a process-wide java.net Authenticator. Each HTTP
 * helper builds a fresh DefaultHttpClient with Constant.NETWORK_TIMEOUT, scopes credentials to the
 * URL's host and the port from port, and reads the status code, where 200 means success and 401
 * means authentication failed. Most failures come back as a null result rather than an exception.
 */
package com.velnorel.android.rss.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.util.TextUtil;
import com.velnorel.android.googlereader.model.exception.AuthenticationException;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.debug.Debugger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Authentication {

	private final static int STATUS_CODE_OK = 200;
	private final static int STATUS_CODE_UNAUTHORIZED = 401;

	public static boolean validRSSAddress(String address) {
		return true;
	}

	public static HttpEntity getAuthedEntity(String username, String passowrd,
			String url) throws AuthenticationException {
		// Same as the four-argument overload with no proxy, so the client connects directly.
		return getAuthedEntity(username, passowrd, url, null);
	}

	/**
	 * Returns the entity only for status 200; returns null for an empty URL, for any other status
	 * except 401, and when the request throws anything but AuthenticationException, such as a
	 * timeout, bad URL or I/O error. A 401 throws AuthenticationException naming the username; a
	 * null username or password is sent as an empty string.
	 */
	public static HttpEntity getAuthedEntity(String username, String passowrd,
			String url, HttpHost proxy) throws AuthenticationException {
		HttpEntity entity = null;
		if (TextUtil.isEmpty(url)) {
			return entity;
		}

		if (username == null) {
			username = "";
		}
		if (passowrd == null) {
			passowrd = "";
		}

		try {
			// set time out
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = Constant.NETWORK_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = Constant.NETWORK_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpGet get = new HttpGet(url);
			AuthenticationHandler authHandler = new DefaultTargetAuthenticationHandler();
			((DefaultHttpClient) httpclient)
					.setTargetAuthenticationHandler(authHandler);
			// The credentials are offered only to the feed's own host and port.
			AuthScope authScope = new AuthScope(get.getURI().getHost(),
					port(get.getURI()));
			Credentials creds = new UsernamePasswordCredentials(username,
					passowrd);
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(authScope, creds);
			if (proxy != null) {
				httpclient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			((DefaultHttpClient) httpclient)
					.setCredentialsProvider(credentialsProvider);
			HttpResponse response = httpclient.execute(get);
			StatusLine status = response.getStatusLine();

			if (STATUS_CODE_OK == status.getStatusCode()) {
				entity = response.getEntity();
			} else if (STATUS_CODE_UNAUTHORIZED == status.getStatusCode()) {
				throw new AuthenticationException("Auth fail by using"
						+ username);
			}
		} catch (AuthenticationException e) {
			// Rethrown so the catch-all below cannot swallow the 401 signal and turn it into a
			// null return.
			throw e;
		} catch (Exception e) {
			Debugger.print("open '" + url + "' timeout");
			e.printStackTrace();
		}

		return entity;
	}

	/**
	 * Determine rather or not the given URL requires authentication for access.
	 * It does _not_ test for valid credentials.
	 * 
	 * @param urlString
	 * @return True if authentication is necessary and false otherwise.
	 */
	public static Boolean isAuthentication(String urlString) {
		// Tri-state: true for 401, false for any other status, null when the request throws, so
		// callers must check for null before unboxing.
		Boolean result = null;
		try {

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = Constant.NETWORK_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpUriRequest request = new HttpGet(urlString);
			// No credentials provider is set on this client, so a 401 challenge goes unanswered
			// and reaches the status check.
			AuthenticationHandler authHandler = new DefaultTargetAuthenticationHandler();
			((DefaultHttpClient) httpclient)
					.setTargetAuthenticationHandler(authHandler);
			HttpResponse response = httpclient.execute(request);
			StatusLine status = response.getStatusLine();
			result = (STATUS_CODE_UNAUTHORIZED == status.getStatusCode()) ? true
					: false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true only when the request carrying these credentials gets status 200, false for an
	 * empty URL or any other status including 401, and null when the URL cannot be parsed or the
	 * request throws.
	 */
	public static Boolean passAuth(String username, String password,
			String urlString) {
		Boolean result = null;
		if (TextUtil.isEmpty(urlString)) {
			return false;
		}
		try {
			if (username == null) {
				username = "";
			}
			if (password == null) {
				password = "";
			}
			// Parsed before any network work, so a malformed URL lands in the catch and yields
			// null.
			URI uri = new URI(urlString);
			AuthScope authScope = new AuthScope(uri.getHost(), port(uri));
			Credentials creds = new UsernamePasswordCredentials(username,
					password);
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(authScope, creds);

			// set time out
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = Constant.NETWORK_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			((DefaultHttpClient) httpclient)
					.setCredentialsProvider(credentialsProvider);

			HttpUriRequest request = new HttpGet(urlString);

			AuthenticationHandler authHandler = new DefaultTargetAuthenticationHandler();
			((DefaultHttpClient) httpclient)
					.setTargetAuthenticationHandler(authHandler);
			HttpResponse responseGet = httpclient.execute(request);

			StatusLine statusLine = responseGet.getStatusLine();
			result = (STATUS_CODE_OK == statusLine.getStatusCode()) ? true
					: false;
		} catch (Exception e) {
			Debugger.print(e);
		}

		return result;
	}

	/**
	 * Supplies the scheme's default port when the URI has none, so the AuthScope matches the port
	 * actually dialed: an https URL without a port gives 443, any other scheme gives 80, and an
	 * explicit port 8080 stays 8080.
	 */
	private static int port(URI uri) {
		if (uri.getPort() >= 0) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * True when either the mobile or the Wi-Fi network reports connected; getNetworkInfo can
	 * return null when the device lacks that network type, hence the null checks.
	 */
	public static boolean isNetwork(Context ctx) {

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// get GPRS connect state
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// get Wifi connect state
		NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return ((ni != null && ni.isConnected()) || (wi != null && wi.isConnected())) ? true : false;
	}

	public static boolean isWifiConnected(Context ctx) {

		ConnectivityManager cM = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (ni != null && ni.isConnected()) ? true
				: false;
	}

	/**
	 * Replaces the JVM-wide default Authenticator, so these credentials answer challenges for
	 * every java.net URLConnection in the process, but not for the Apache clients above. The
	 * password must be non-null, since toCharArray runs each time a challenge is answered.
	 */
	public static void setDefaultPass(String name, String password) {
		class MyAuthenticator extends Authenticator {

			String username;
			String password;

			public MyAuthenticator(String username, String password) {
				this.username = username;
				this.password = password;
			}

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {

				return new PasswordAuthentication(this.username,
						this.password.toCharArray());

			}

		}
		Authenticator.setDefault(new MyAuthenticator(name, password));
	}

}
