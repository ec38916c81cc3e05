package com.velnorel.android.googlereader.model.exception;

/**
 * A failure talking to the reader account service.
 */
public class GoogleReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleReaderException(String message) {
		super(message);
	}

	public GoogleReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
