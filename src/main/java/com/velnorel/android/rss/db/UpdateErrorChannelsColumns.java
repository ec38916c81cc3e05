/*
 * Describes the _update_error_channels table, one auto-incremented id and one channel id per row,
 * and passes its column-to-type map to the DatabaseColumns base.
 */
package com.velnorel.android.rss.db;

import java.util.HashMap;
import java.util.Map;

public class UpdateErrorChannelsColumns  extends DatabaseColumns {

	public static final String TABLE_NAME = "_update_error_channels";
	
	public static final String ID = "_id";
	
	public static final String CHANNEL_ID = "channelId";

	private static final Map<String, String> mColumnsMap = new HashMap<String, String>();

	static {
		mColumnsMap.put(ID, "integer primary key autoincrement");
		// With no default, a row inserted without a channel id stores null.
		mColumnsMap.put(CHANNEL_ID, "integer");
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
