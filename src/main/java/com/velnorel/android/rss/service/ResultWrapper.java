/*
 * Defines the numeric result codes that controllers and the service pass to result listeners. It
 * also holds a fixed table of English messages for those codes and the listener interface that
 * carries a task id, a result code and a message.
 */
package com.velnorel.android.rss.service;

import java.util.HashMap;

public final class ResultWrapper {
	//result id
	public static final int SUCCESS = 0;
	public static final int ERROR_UNKOWN = 1;
	public static final int ERROR_UNKNOWN_CHANNEL = 2;
	public static final int ERROR_NETWORK = 3;
	public static final int ERROR_LOW_SPACE = 4;
	public static final int ERROR_INVALID_RSS = 5;
	public static final int ERROR_CHANNEL_EXISTED = 6;
	public static final int ERROR_UNKOWN_CATEGORY = 7;
	public static final int ERROR_INVALID_OPMLFILE = 8;
	public static final int ERROR_FILE_NOT_EXISTED = 9;
	public static final int ERROR_EXPORT = 10;
	public static final int ERROR_CONNECT_RPC = 11;
	public static final int ERROR_TIME_OUT = 12;
	public static final int ERROR_CHANNEL_FULL = 13;
	public static final int ERROR_CANCELED = 14;
	/**
	 * Codes 15 and 16 are sent with task id -1 for periodic refresh events rather than as task
	 * outcomes.
	 */
	public static final int BACKREFRESH_START = 15;
	public static final int BACKREFRESH_FINISH = 16;

	
	/**
	 * Filled once by the static block; after that, getErrorMessage only reads it.
	 */
	private final static HashMap<Integer, String> mErrorMap = new HashMap<Integer, String>();
	
	static {
		mErrorMap.put(SUCCESS, "Successful");
		mErrorMap.put(ERROR_UNKOWN, "Unkown Error");		
		mErrorMap.put(ERROR_NETWORK, "Network Error");
		mErrorMap.put(ERROR_UNKNOWN_CHANNEL, "Channel is not Existed");
		mErrorMap.put(ERROR_LOW_SPACE, "Not Enough Space");
		mErrorMap.put(ERROR_INVALID_RSS, "Invalid RSS Address or can't connect server");
		mErrorMap.put(ERROR_CHANNEL_EXISTED, "Channel is Already Existed");
		mErrorMap.put(ERROR_UNKOWN_CATEGORY, "Category is not Existed");
		mErrorMap.put(ERROR_INVALID_OPMLFILE, "Invalid opml file");
		mErrorMap.put(ERROR_FILE_NOT_EXISTED, "File not existed or can't read");
		mErrorMap.put(ERROR_EXPORT, "Export OPML Error");
		mErrorMap.put(ERROR_CONNECT_RPC, "Can't connect the xml rpc server");
		mErrorMap.put(ERROR_TIME_OUT, "Connect the server timeout");
		mErrorMap.put(ERROR_CHANNEL_FULL, "Exceed the max count of channel");
		mErrorMap.put(ERROR_CANCELED, "");
		mErrorMap.put(BACKREFRESH_START, "-1");
		mErrorMap.put(BACKREFRESH_FINISH, "-1");
	}
	
	/**
	 * Looks up the message for a code and falls back to the ERROR_UNKOWN text for any code without
	 * an entry; e.g. 99 returns "Unkown Error".
	 */
	public static final String getErrorMessage(int errorCode) {
		String result = mErrorMap.get(errorCode);
		if(result == null) {
			result = mErrorMap.get(ERROR_UNKOWN);
		}
		return result;
	}
	
	/**
	 * The service binder implements this by forwarding each call to its notifyResult, which also
	 * handles refresh bookkeeping.
	 */
	public static interface OnResultListener {
		public void onResult(int taskId, int resultId, String message);
	}
}
