/*
 * Describes the tagmap table, which links a tag name to a headline and a channel. It holds the
 * table's content URI, its column names and a map from each column to its SQL type, which it hands
 * to the DatabaseColumns base through getTableMap.
 */
package com.velnorel.android.rss.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class TagMapColumns extends DatabaseColumns {

	public static final String TABLE_NAME = "tagmap";

	public static final Uri CONTENT_URI = Uri.parse("content://com.velnorel.provider.AndroidRSSReader.database/" + TABLE_NAME );
	
	public static final String ID = "_id";
	
	public static final String TAG_NAME = "tag_name";
	
	public static final String HEADLINE_ID = "headline_id";
	
	public static final String CHANNEL_ID = "channel_id";
	
	/**
	 * Expands to "tagmap.tag_name"; the table prefix keeps the sort column unambiguous in a query
	 * that spans more than one table.
	 */
	public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "." +TAG_NAME;
	
	private static final Map<String, String> mColumnsMap = new HashMap<String, String>();
	
	static {
		mColumnsMap.put(ID, "integer primary key autoincrement");
		mColumnsMap.put(TAG_NAME, "text");
		// A row inserted without a headline id or channel id gets -1 here rather than null.
		mColumnsMap.put(HEADLINE_ID, "integer default -1");
		mColumnsMap.put(CHANNEL_ID, "integer default -1");
	}
	
	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected final Map<String, String> getTableMap() {
		return mColumnsMap;
	}

}
