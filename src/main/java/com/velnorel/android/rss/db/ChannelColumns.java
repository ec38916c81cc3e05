/*
 * Describes the channel table: column name constants, a static map from each column to its SQL
 * type and constraint text, the table name, a default sort order and content URIs. Two helper
 * methods build per-channel URIs by appending the channel id and a fixed suffix to the table URI.
 * The map is built once at class load and returned by the getTableMap override.
 */
package com.velnorel.android.rss.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class ChannelColumns extends DatabaseColumns{
    
    // This is my column map
    private static final Map<String, String> mColumnsMap;
    
    
    public static final String ID = BaseColumns._ID;
    public static final String NAME = "channel_name";
    public static final String DES = "channel_description";
    public static final String DATAURL = "channel_url";
    public static final String ICON = "channel_icon";
    public static final String PID = "category_id";
    public static final String LASTMOD = "lastmodify";
    public static final String USER = "username";
    public static final String PASS = "password";
    public static final String UNREAD = "headlines_unread";
    public static final String TOTAL = "headlines_total";
    public static final String REFRESH = "refresh";
    public static final String PREINSTALL = "preinstall";
    public static final String CATEGORY = "category";
    
    public static final String TABLE_NAME = "channel";
    /**
     * The sort column is qualified with the table name, giving channel.channel_name, so it stays
     * unambiguous when a query names more than one table.
     */
    public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "." + NAME;
    public static final Uri CONTENT_URI = Uri
    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
            + TABLE_NAME);
    /**
     * Builds the table URI plus the id and total, so channelId 5 gives .../channel/5/total. The
     * unread variant below differs only in its last segment.
     */
    public static final Uri URI_HEADLINES_TOTAL(final int channelId){
    	 return Uri
    	    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
    	        		+ TABLE_NAME + "/" + channelId + "/total");
    }
    public static final Uri URI_HEADLINES_UNREAD(final int channelId){
   	 return Uri
   	    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
   	        		+ TABLE_NAME + "/" + channelId + "/unread");
   }
    
    static {
        mColumnsMap = new HashMap<String, String>();
        
        mColumnsMap.put(ID, "integer primary key autoincrement");
        mColumnsMap.put(NAME, "text" );
        mColumnsMap.put(DES, "text" );
        // Unique, so SQLite rejects a second channel with the same URL.
        mColumnsMap.put(DATAURL, "text unique" );
        mColumnsMap.put(ICON, "text" );
        // A channel inserted without a category id gets -1.
        mColumnsMap.put(PID, "integer default -1" );
        mColumnsMap.put(LASTMOD, "integer" );
        mColumnsMap.put(USER, "text" );
        mColumnsMap.put(PASS, "text" );
        mColumnsMap.put(UNREAD, "integer");
        mColumnsMap.put(TOTAL, "integer");
        mColumnsMap.put(REFRESH, "integer default 0");
        
        mColumnsMap.put(PREINSTALL, "integer default 0" );
        mColumnsMap.put(CATEGORY, "text");
    }
    
    
    @Override
    protected final Map<String, String> getTableMap() {
        return mColumnsMap;
    }
    
    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }
}
