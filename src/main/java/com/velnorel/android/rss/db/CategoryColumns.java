/*
 * Describes the category table as column names paired with SQL type and constraint text, together
 * with the table name, the default sort column and the content URI. The map is filled once in a
 * static block when the class loads, and the getTableMap override hands it out.
 */
package com.velnorel.android.rss.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class CategoryColumns extends DatabaseColumns{
    
    // This is my column map
    private static final Map<String, String> mColumnsMap;
    
    /**
     * Columns
     */
    public static final String ID = BaseColumns._ID;
    public static final String NAME = "category_name";
    
    public static final String TABLE_NAME = "category";
    public static final String DEFAULT_SORT_ORDER = NAME;
    public static final Uri CONTENT_URI = Uri
    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
            + CategoryColumns.TABLE_NAME);
    
    static {
        mColumnsMap = new HashMap<String, String>();
        
        mColumnsMap.put(ID, "integer primary key autoincrement");
        // The unique constraint makes SQLite reject a second row with the same category name.
        mColumnsMap.put(NAME, "text unique" );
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
