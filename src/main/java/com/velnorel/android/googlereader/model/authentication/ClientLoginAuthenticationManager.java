/*
 * Turns a stored username and password into a session. login sends them as query parameters to the
 * server's /accounts/ClientLogin path through the given HttpManager. It then scans the plain-text
 * answer for SID= lines and stores the value as a cookie for the server's host, so later requests
 * through the same HttpManager carry it. Credentials must be set before login. logout clears every
 * cookie of the HttpManager, not just SID.
 */
package com.velnorel.android.googlereader.model.authentication;

import com.velnorel.android.googlereader.http.HttpManager;
import com.velnorel.android.googlereader.http.Parameter;
import com.velnorel.android.googlereader.model.exception.AuthenticationException;
import com.velnorel.android.googlereader.model.exception.GoogleReaderException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Logs in to the reader account service with an account name and a password: the service answers
 * a session id (a line SID=...), which is handed on to the HttpManager as the SID cookie.
 */
public class ClientLoginAuthenticationManager implements AuthenticationManager<UsernamePasswordCredentials> {
	private final HttpManager mHttpManager;
	private final String mServer;
	private UsernamePasswordCredentials mCredentials;
	/**
	 * Set true only by login after a SID line was found, and reset by logout.
	 */
	private boolean mAuthenticated = false;

	public ClientLoginAuthenticationManager(HttpManager httpManager, String server) {
		mHttpManager = httpManager;
		mServer = server;
	}

	public void clearCredentials() {
		mCredentials = null;
	}

	public UsernamePasswordCredentials getCredentials() {
		return mCredentials;
	}

	public boolean hasCredentials() {
		return mCredentials != null;
	}

	public boolean isAuthenticated() {
		return mAuthenticated;
	}

	/**
	 * False when the service refuses the account; AuthenticationException when it can't be asked.
	 */
	public boolean login() throws AuthenticationException {
		// Any previous session is dropped first, so a login that fails leaves isAuthenticated
		// false and no earlier cookie behind.
		logout();
		if (!hasCredentials()) {
			return false;
		}
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("Email", mCredentials.getUserName()));
		params.add(new Parameter("Passwd", mCredentials.getPassword()));
		params.add(new Parameter("service", "reader"));
		try {
			BufferedReader answer = new BufferedReader(new InputStreamReader(
					mHttpManager.get(mServer + "/accounts/ClientLogin", params), "utf-8"));
			// Every line is read, and each SID= line adds a cookie, so the answer needs to hold
			// one for the session to start.
			for (String line = answer.readLine(); line != null; line = answer.readLine()) {
				if (line.startsWith("SID=")) {
					BasicClientCookie cookie = new BasicClientCookie("SID", line.substring(4));
					cookie.setDomain(java.net.URI.create(mServer).getHost());
					cookie.setPath("/");
					mHttpManager.addCookie(cookie);
					mAuthenticated = true;
				}
			}
		} catch (AuthenticationException e) {
			// A 401 or 403 from the service means the account was refused, which is reported as
			// false rather than thrown.
			return false;
		} catch (GoogleReaderException e) {
			// Other failures to ask the service become an AuthenticationException carrying only
			// the message, not the cause.
			throw new AuthenticationException(e.getMessage());
		} catch (java.io.IOException e) {
			throw new AuthenticationException(e.getMessage());
		}
		// Still false when the answer held no SID line.
		return mAuthenticated;
	}

	public void logout() {
		mHttpManager.clearCookies();
		mAuthenticated = false;
	}

	public void setCredentials(UsernamePasswordCredentials credentials) {
		mCredentials = credentials;
	}
}
