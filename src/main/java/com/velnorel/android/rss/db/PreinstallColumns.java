/*
 * Describes the preinstall table, with name, URL, description, category, image path and a channel
 * id, as a static map from column name to SQL type and constraint text. It also holds the table
 * name, a default sort of preinstall.name and the content URI. The map is filled once at class
 * load and returned by the getTableMap override.
 */
package com.velnorel.android.rss.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class PreinstallColumns extends DatabaseColumns{

    // This is my column map
    private static final Map<String, String> mColumnsMap;
    
    public static final String ID = BaseColumns._ID;
    public static final String NAME = "name";
    public static final String CHANNEL_ID = "channel_id";
    public static final String URL = "url";
    public static final String DESCRIPTION = "description";
    public static final String CATEGORY = "category";
    
    public static final String IMG_PATH = "img_path";

    public static final String TABLE_NAME = "preinstall";
    public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "." + NAME;
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
                    + TABLE_NAME);
    
    static {
        mColumnsMap = new HashMap<String, String>();
        
        mColumnsMap.put(ID, "integer primary key autoincrement");
        mColumnsMap.put(NAME, "text");
        // Rows inserted without a channel id get -1. Unlike the channel table, no column here
        // carries a unique constraint.
        mColumnsMap.put(CHANNEL_ID, "integer default -1");
        mColumnsMap.put(URL, "text");
        mColumnsMap.put(DESCRIPTION, "text");
        mColumnsMap.put(CATEGORY, "text");
        mColumnsMap.put(IMG_PATH, "text");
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
