package com.velnorel.android.googlereader.http;

/**
 * One name and value pair of a request's query.
 */
public class Parameter {
	private final String mName;
	private final String mValue;

	public Parameter(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
