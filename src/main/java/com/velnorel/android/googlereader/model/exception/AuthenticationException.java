package com.velnorel.android.googlereader.model.exception;

/**
 * The service refused the credentials given.
 */
public class AuthenticationException extends GoogleReaderException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
