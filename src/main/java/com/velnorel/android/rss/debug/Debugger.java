/*
 * Static helpers that write to the Android log. print writes info lines, using the fixed default
 * tag when the tag is null and the text "null" when the message is null. printError and the
 * Throwable overloads only write when DEBUG is true, and DEBUG is false, so they write nothing.
 */
package com.velnorel.android.rss.debug;

import android.util.Log;

public class Debugger {
	public final static boolean DEBUG = false;
	private final static String TAG = "Custom Debugger";

	public static void print(String tag, String msg) {
		Log.i((null == tag) ? getDefaultTag() : tag,
				(null == msg) ? "null" : msg);
	}
	public static void printError(String tag, String msg) {
		if (DEBUG) {
			Log.e((null == tag) ? getDefaultTag() : tag,
					(null == msg) ? "null" : msg);
		}
	}
	public static void printError(String msg) {
		printError(null, msg);
	}
	public static void print(String msg) {
		print(null, msg);
	}
	public static void print(String tag, Throwable e) {
		if (null == e) {
			printError(tag, "null");
		} else {
			printError(tag, e.toString());
			StackTraceElement[] stacks = e.getStackTrace();
			// Each stack frame is logged as its own line, top frame first.
			for (StackTraceElement es : stacks) {
				printError(tag, es.toString());
			}
		}
	}
	public static void print(Throwable e) {
		print(TAG, e);
	}
	private static String getDefaultTag() {
		return TAG;
	}
}
