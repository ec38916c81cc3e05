/*
 * Describes the keywordmap table, whose rows link a keyword name to a headline id and a channel
 * id. It holds a static map from column name to SQL type and constraint text, with the table name,
 * a default sort on keyword_name and the content URI. The map is filled at class load and returned
 * by getTableMap.
 */
package com.velnorel.android.rss.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class KeywordMapColumns extends DatabaseColumns{
    
    // This is my column map
    private static final Map<String, String> mColumnsMap;
    public static final String ID = BaseColumns._ID;
    public static final String KEYWORD_NAME = "keyword_name";
    public static final String HEADLINE_ID = "headline_id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String TABLE_NAME = "keywordmap";
    public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "." + KEYWORD_NAME;
    public static final Uri CONTENT_URI = Uri
    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
            + KeywordMapColumns.TABLE_NAME);
    
    static {
        mColumnsMap = new HashMap<String, String>();
        
        mColumnsMap.put(ID, "integer primary key autoincrement");
        mColumnsMap.put(KEYWORD_NAME, "text");
        // Rows inserted without a headline or channel id get -1 in that column.
        mColumnsMap.put(HEADLINE_ID, "integer default -1");
        mColumnsMap.put(CHANNEL_ID, "integer default -1");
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
