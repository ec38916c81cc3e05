/*
 * Describes the headline table: paired integer state constants, column name constants, a static
 * map from each column to its SQL type and constraint text, the table name, the default sort order
 * and the content URI. Two helpers build per-headline URIs ending in read or unread. Three column
 * defaults are built from the state constants, so the constants and the stored defaults stay in
 * step. The map is filled once at class load and returned by the getTableMap override.
 */
package com.velnorel.android.rss.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class HeadlineColumns extends DatabaseColumns{

	/**
	 * Values stored in the readstate column; new rows default to STATE_UNREAD.
	 */
	public static final int STATE_UNREAD = 0;
	public static final int STATE_READ = 1;
	
	/**
	 * Values stored in the lockstate column; new rows default to STATE_UNLOCKED.
	 */
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_LOCKED = 1;
	
	/**
	 * Values stored in the predownload column; new rows default to STATE_UNPREDOWNLOAD.
	 */
	public static final int STATE_UNPREDOWNLOAD = 0;
	public static final int STATE_PREDOWNLOAD = 1;
	
    // This is my column map
    private static final Map<String, String> mColumnsMap;
    
    public static final String ID = BaseColumns._ID;
    public static final String CID = "channel_id";
    public static final String NAME = "headline_name";
    public static final String URL = "headline_url";
    public static final String DES = "headline_description";
    public static final String READ = "readstate";
    public static final String LOCKED = "lockstate";
    public static final String UPTIME = "updatetime";
    public static final String AUTHOR = "author";
    public static final String ENCLOSURE_URL = "enclosure_url";
    public static final String ENCLOSURE_LENGTH = "enclosure_length";
    public static final String ENCLOSURE_TYPE = "enclosure_type";
    public static final String GEOINFO = "geoinfo";
    public static final String IMG = "img_path";
    public static final String IMG_URL = "img_url";
    public static final String PREDOWNLOAD = "predownload";
    public static final String PREDOWNLOAD_TIME = "predownload_time";    
    public static final String DES_HASH = "des_hash";
    public static final String TITEL_HASH = "title_hash";
    
    public static final String TABLE_NAME = "headline";
    public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "." + NAME;
    public static final Uri CONTENT_URI = Uri
    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
            + TABLE_NAME);
    
    /**
     * Appends the headline id and unread to the table URI, so headlineId 7 gives
     * .../headline/7/unread.
     */
    public static final Uri URI_UPDATE_TO_UNREAD(final int headlineId){
   	 return Uri
   	    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
   	        		+ TABLE_NAME + "/" + headlineId + "/unread");
   }
    
    public static final Uri URI_UPDATE_TO_READ(final int headlineId){
      	 return Uri
      	    .parse("content://com.velnorel.provider.AndroidRSSReader.database/"
      	        		+ TABLE_NAME + "/" + headlineId + "/read");
    }
    
    static {
        // A HashMap keeps no insertion order, so the order of the put calls below says nothing
        // about the order in which the columns come back out of the map.
        mColumnsMap = new HashMap<String, String>();
        
        mColumnsMap.put(IMG_URL, "text" );
        mColumnsMap.put(IMG, "text" );
        // String concatenation turns the constant into the SQL text integer default 0.
        mColumnsMap.put(PREDOWNLOAD, "integer default "+STATE_UNPREDOWNLOAD);
        
        mColumnsMap.put(ID, "integer primary key autoincrement");
        mColumnsMap.put(NAME, "text" );
        mColumnsMap.put(CID, "integer" );
        mColumnsMap.put(DES, "text" );
        mColumnsMap.put(URL, "text" );
        mColumnsMap.put(READ, "integer default "+STATE_UNREAD);
        mColumnsMap.put(LOCKED, "integer default "+STATE_UNLOCKED);
        mColumnsMap.put(UPTIME, "integer");
        mColumnsMap.put(AUTHOR, "text");
        mColumnsMap.put(ENCLOSURE_URL, "text");
        mColumnsMap.put(ENCLOSURE_LENGTH, "integer");
        mColumnsMap.put(ENCLOSURE_TYPE, "text");
        mColumnsMap.put(GEOINFO, "text");
        mColumnsMap.put(PREDOWNLOAD_TIME, "integer");
        mColumnsMap.put(DES_HASH, "integer");
        mColumnsMap.put(TITEL_HASH, "integer");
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
