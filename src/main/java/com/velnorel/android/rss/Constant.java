/*
 * Holds app-wide constants and mutable static globals (size limits, notification IDs, a theme
 * style, podcast MIME types), plus helpers that cap an EditText's input length and look up a MIME
 * type by index.
 */
package com.velnorel.android.rss;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.GregorianCalendar;

public class Constant {

	public static final String GOOGLE_NEWS_FLAG = "GOOGLENEWS";

	public static final int URL_LENGTH = 255;
	public static final int VERSION = 100;	
	public static final int EDIT_TEXT_LENGTH = 26;	
	public static final int THEME_STYLE = android.R.style.Theme_Light;
	public static final long MATURITY_TIME = new GregorianCalendar(2109, 9, 15).getTimeInMillis();
	
	public static final String[] mPodcastType = new String[] {
		"audio/mpeg", "audio/mp3", "video/mpeg", "video/3gp", "video/mp4"
	};
	
	/**
	 * Starts as null and is not final, so readers must tolerate null until some code assigns it.
	 */
	public static Context gAppContext = null;

    public static final int DEFAULT_NOTIFY_PREDOWN_ID = 45682;
    public static final int DEFAULT_NOTIFY_ERROR_ID = 95654;
	
	public final static String REFRESH_STATE = "KEY_REFRESH_STATE";
	public static final int NETWORK_TIMEOUT = 10000;
	
	public static boolean DEBUG = false;

	/**
	 * Replaces every existing filter on the field with a single length cap, so passing
	 * EDIT_TEXT_LENGTH (26) stops input past 26 characters.
	 */
	public static void setInputLength(int length, EditText editText) {
		InputFilter.LengthFilter maxLength = new InputFilter.LengthFilter(length);
		InputFilter[] filters = { maxLength };
		editText.setFilters(filters);
	}
	
	/**
	 * Returns the podcast MIME type at the given index, or an empty string if out of range.
	 */
	public static String getPodcastType(int pos) {
		// Out-of-range indexes return an empty string instead of throwing; with the five listed
		// types, 0 gives "audio/mpeg" and 5 gives "".
		if (pos < 0 || pos >= mPodcastType.length) {
			return "";
		}
		if (pos == 0 && mPodcastType.length <= 0) {
			return "";
		}
		return mPodcastType[pos];
	}
	
	public static int getPodcastTypeCount() {
		if (mPodcastType == null) {
			return 0;
		}
		return mPodcastType.length;
	}

}
