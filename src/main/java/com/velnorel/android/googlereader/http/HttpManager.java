/*
 * Declares an HTTP client contract that keeps cookies and fetches a URL as an InputStream,
 * optionally with parameters and a headerOnly flag, reporting failures as GoogleReaderException.
 */
package com.velnorel.android.googlereader.http;

import com.velnorel.android.googlereader.model.exception.GoogleReaderException;

import java.io.InputStream;
import java.util.List;

import org.apache.http.cookie.Cookie;

public interface HttpManager {
	void addCookie(Cookie cookie);

	void clearCookies();

	InputStream get(String url) throws GoogleReaderException;

	InputStream get(String url, List<Parameter> params)
			throws GoogleReaderException;

	InputStream get(String url, List<Parameter> params, boolean headerOnly)
			throws GoogleReaderException;
}
