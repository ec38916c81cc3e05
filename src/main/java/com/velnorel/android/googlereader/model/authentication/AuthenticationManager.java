/*
 * Declares a contract for holding credentials of a caller-chosen type and logging in and out with
 * them, where login failures throw AuthenticationException.
 */
package com.velnorel.android.googlereader.model.authentication;

import com.velnorel.android.googlereader.model.exception.AuthenticationException;

public interface AuthenticationManager<TCredentials> {
	void clearCredentials();

	TCredentials getCredentials();

	boolean hasCredentials();

	boolean isAuthenticated();

	boolean login() throws AuthenticationException;

	void logout();

	void setCredentials(TCredentials credentials);
}
