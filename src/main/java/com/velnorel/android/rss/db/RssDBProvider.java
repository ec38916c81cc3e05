package com.velnorel.android.rss.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.velnorel.android.rss.db.dao.BaseDAO;
import com.velnorel.android.rss.debug.Debugger;

import java.io.File;
import java.util.ArrayList;

public class RssDBProvider extends ContentProvider {

	private static final String TAG = "RssDBProvider";
	public static long time = 0L;

	private static SQLiteDatabase mDB = null;

	public static final String UNCLASSIFIED = "Unclassified";

	private RssDbHelper mDBHelper = null;

	private static final String AUTHORITY = "com.velnorel.provider.AndroidRSSReader.database";
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final int CHANNEL = 1; // channel
	private static final int CHANNEL_ID = 2; // channel/#
	private static final int CHANNEL_UNREAD_HEADLINES = 3; // channel/#/unread
	private static final int CHANNEL_TOTAL_HEADLINES = 4; // channel/#/total

	private static final int CATEGORY = 5; // category
	private static final int CATEGORY_ID = 6; // category/#

	private static final int HEADLINE = 7; // headline
	private static final int HEADLINE_ID = 8; // headline/#

	private static final int HEADLINE_UPTO_READ = 9; // headline/#/read
	private static final int HEADLINE_UPTO_UNREAD = 10; // headline/#/unread

	private static final int TAGMAP = 11; // tagmap
	private static final int KEYWORDMAP = 12; // keywordmap

	private static final int PREINSTALL = 13; //preinstall
	private Context mContext  = null;
	static {
		mUriMatcher.addURI(AUTHORITY, "channel", CHANNEL);
		mUriMatcher.addURI(AUTHORITY, "channel/#", CHANNEL_ID);
		mUriMatcher.addURI(AUTHORITY, "headline", HEADLINE);
		mUriMatcher.addURI(AUTHORITY, "headline/#", HEADLINE_ID);
		mUriMatcher.addURI(AUTHORITY, "category", CATEGORY);
		mUriMatcher.addURI(AUTHORITY, "category/#", CATEGORY_ID);

		mUriMatcher.addURI(AUTHORITY, "channel/#/unread", CHANNEL_UNREAD_HEADLINES);
		mUriMatcher.addURI(AUTHORITY, "channel/#/total", CHANNEL_TOTAL_HEADLINES);

		mUriMatcher.addURI(AUTHORITY, "headline/#/read", HEADLINE_UPTO_READ);
		mUriMatcher.addURI(AUTHORITY, "headline/#/unread", HEADLINE_UPTO_UNREAD);

		mUriMatcher.addURI(AUTHORITY,"tagmap",TAGMAP);
		mUriMatcher.addURI(AUTHORITY,"keywordmap",KEYWORDMAP);

		mUriMatcher.addURI(AUTHORITY, "preinstall", PREINSTALL);
	}

	public RssDBProvider()
	{
		mContext = getContext();
		checkDBState();
	}
	
	public long getDbSize()
	{
		long size = 0;
		try
		{
			size = new File(mDB.getPath()).length();
		}
		catch (Exception e) { size = 0;}
		return size;
	}
	
	public void setDbSize(long size)
	{
		if(checkDBState())
			mDB.setMaximumSize(size);
	}
	
	public boolean checkDBState() {
		try {
			if (mDB == null || !mDB.isOpen()) {
				if(mContext == null)
				{
					mContext = getContext();
					return false;
				}
				else
				{
					if(mContext == null)
						return false;
					try{
						mDB = mDBHelper.getWritableDatabase();}
					catch(Exception e)
					{
						
						mDBHelper = new RssDbHelper(mContext);
						mDB = mDBHelper.getWritableDatabase();
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public Cursor rawQuery(String sql)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.rawQuery(sql, null);
			}
			catch(Exception e){}
		}
		return null;
	}
	
	public void  execSQL(String sql)
	{
		if(checkDBState())
		{
			try
			{
				mDB.execSQL(sql);
			}
			catch(Exception e){}
		}
	}

	public Cursor query(String table, String[] columns,String selection, String[] selectionArgs,
            String groupBy, String having,String orderBy, String limit)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.query(table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
			}
			catch(Exception e){}
		}
		return null;
	}

	public Cursor query(boolean distinct, String table, String[] columns,String selection, String[] selectionArgs,
            String groupBy, String having,String orderBy, String limit)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.query(distinct,table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
			}
			catch(Exception e){}
		}
		return null;
	}

	public Cursor query(String table, String[] columns,String selection, String[] selectionArgs,
            String groupBy, String having,String orderBy)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.query(table,columns,selection,selectionArgs,groupBy,having,orderBy);
			}
			catch(Exception e){}
		}
		return null;
	}

	public long insert(String table, String nullColumnHack, ContentValues values)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.insert(table,nullColumnHack,values);
			}
			catch(Exception e){}
		}
		return 0;
	}

	public int update(String table, ContentValues values,String where, String[] whereArgs)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.update(table,values,where,whereArgs);
			}
			catch(Exception e){}
		}
		return 0;
	}

	public int delete(String table, String where, String[] whereArgs)
	{
		if(checkDBState())
		{
			try
			{
				return mDB.delete(table,where,whereArgs);
			}
			catch(Exception e){}
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		int count;
		String id;
		Cursor tmpCursor = null;
		int cid = -1;
		int oldReadstate = -1;

		switch (mUriMatcher.match(uri)) {
		case CHANNEL:
			count = delete("channel", where, whereArgs);
			break;

		case CHANNEL_ID:
			id = uri.getPathSegments().get(1);
			count = delete("channel", "_id=" + id,
					whereArgs);
			break;

		case CATEGORY:
			count = delete("category", where, whereArgs);
			break;

		case CATEGORY_ID:
			id = uri.getPathSegments().get(1);
			count = delete("category", "_id=" + id,
					whereArgs);
			break;

		case HEADLINE:
			count = delete("headline", where, whereArgs);
			break;

		case HEADLINE_ID:
			id = uri.getPathSegments().get(1);
			tmpCursor = query("headline", new String[] {
					"channel_id", "readstate" },
					"_id=" + id, null, null, null, null);
			if (tmpCursor.moveToFirst()) {
				cid = tmpCursor.getInt(0);
				oldReadstate = tmpCursor.getInt(1);
			}
			BaseDAO.safeCloseCursor(tmpCursor);

			count = delete("headline", "_id=" + id,
					whereArgs);

			if (count > 0 && cid > 0) {
				tmpCursor = query("channel", new String[] {
						"headlines_unread",
						"headlines_total" }, "_id"
						+ "=" + cid, null, null, null, null);
				if (tmpCursor == null || !tmpCursor.moveToFirst()) {
					logErrorChannel(cid);
					Debugger.printError("Get Channel Item Info Failed("
							+ "Channel ID:" + cid + ").");
					BaseDAO.safeCloseCursor(tmpCursor);
					break;
				}

				int unread = tmpCursor.getInt(0);
				int total = tmpCursor.getInt(1);

				// update the channel info
				--total;
				if (oldReadstate == 0)
					--unread;

				BaseDAO.safeCloseCursor(tmpCursor);

				ContentValues values = new ContentValues();
				values.put("headlines_unread", unread);
				values.put("headlines_total", total);

				if (update("channel", values, "_id=" + cid,
						null) <= 0) {
					logErrorChannel(cid);
					Debugger.printError("Update Channel Item Info Failed("
							+ "Channel ID:" + cid + ").");
				}
			}
			break;

		case TAGMAP:
			count = delete("tagmap",where,whereArgs);
			break;
		case KEYWORDMAP:
			count = delete("keywordmap",where,whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// not supported
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = 0L;

		switch (mUriMatcher.match(uri)) {
		case CHANNEL: {
			checkChannelValues(values);

			values.put("headlines_unread", 0);
			values.put("headlines_total", 0);

			rowId = insert("channel", null, values);
		}
		break;

		case CATEGORY:
			rowId = insert("category", null, values);
			break;

		case HEADLINE:
			checkHeadlineValues(values);

			values.put("readstate", 0);

			rowId = insert("headline", null, values);
			break;

		case TAGMAP:
			rowId = insert("tagmap",null,values);
			break;

		case KEYWORDMAP:
			rowId = insert("keywordmap", null, values);
			break;
			
		case PREINSTALL:
			rowId = insert("preinstall", null, values);
			break;
		default:
			break;
		}

		if (rowId > 0) {
			Uri returnUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(returnUri, null);
			return returnUri;
		}
		throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public boolean onCreate() {
		mDBHelper = new RssDbHelper(getContext());
		mDB = mDBHelper.getWritableDatabase();

		return true;
	}

	public static void beginTransaction() {
		if (mDB != null && mDB.isOpen()) {
			mDB.beginTransaction();
		}
	}

	public static void endTransaction() {
		if (mDB != null && mDB.isOpen()) {
			mDB.endTransaction();
		}
	}

	public static void setTransactionSuccessful() {
		if (mDB != null && mDB.isOpen()) {
			mDB.setTransactionSuccessful();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		String id;
		Cursor c = null;

		switch (mUriMatcher.match(uri)) {
		case TAGMAP: {
			c = query("tagmap", projection, selection, selectionArgs, null, null,sortOrder);
			break;
		}
		case KEYWORDMAP: {
			c = query("keywordmap", projection, selection, selectionArgs, null,null, sortOrder);
			break;
		}
		case CHANNEL: {
			c = query("channel", projection, selection, selectionArgs, null, null,sortOrder);
			break;
		}

		case CHANNEL_ID: {
			id = uri.getPathSegments().get(1);
			c = query("channel", projection, "_id=" + id,
					selectionArgs, null, null, sortOrder);
			break;
		}

		case CHANNEL_UNREAD_HEADLINES: {
			id = uri.getPathSegments().get(1);
			final int nChannelId = Integer.parseInt(id);

			if (shouldUpdateInfo(nChannelId)) {
				updateChannelItemInfo(nChannelId);
			}

			c = query("channel",
					new String[] { "headlines_unread" },
					"_id=" + id, null, null, null, null);
			break;
		}

		case CHANNEL_TOTAL_HEADLINES: {
			id = uri.getPathSegments().get(1);
			final int nChannelId = Integer.parseInt(id);

			if (shouldUpdateInfo(nChannelId)) {
				updateChannelItemInfo(nChannelId);
			}

			c = query("channel",
					new String[] { "headlines_total" },
					"_id=" + id, null, null, null, null);
			break;
		}

		case CATEGORY: {
			c = query("category", projection, selection, selectionArgs, null,
					null, sortOrder);
			break;
		}

		case CATEGORY_ID: {
			id = uri.getPathSegments().get(1);
			c = query("category", projection, "_id=" + id,
					selectionArgs, null, null, sortOrder);
			break;
		}

		case HEADLINE: {
			c = query("headline", projection, selection, selectionArgs, null,
					null, sortOrder);
			break;
		}

		case HEADLINE_ID: {
			id = uri.getPathSegments().get(1);
			c = query("headline", projection, "_id=" + id,
					selectionArgs, null, null, sortOrder);
			break;
		}
		case PREINSTALL:
		{
			c = query("preinstall",projection, selection,selectionArgs, null,null, sortOrder);
			break;
		}
		default:
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		}

		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int count = 0;
		String id;
		Cursor tmpCursor = null;
		int cid = 0;
		int oldReadstate = 0;

		final int match = mUriMatcher.match(uri);

		switch (match) {
		case CHANNEL:
			count = update("channel", values, selection, selectionArgs);
			break;

		case CHANNEL_ID:
			checkChannelValues(values);

			id = uri.getPathSegments().get(1);
			count = update("channel", values, "_id=" + id,
					selectionArgs);
			break;

		case CATEGORY:
			count = update("category", values, selection, selectionArgs);
			break;

		case CATEGORY_ID:
			id = uri.getPathSegments().get(1);
			count = update("category", values, "_id=" + id,
					selectionArgs);
			break;

		case HEADLINE:
			checkHeadlineValues(values);
			count = update("headline", values, selection, selectionArgs);
			break;

		case HEADLINE_ID:
			checkHeadlineValues(values);

			id = uri.getPathSegments().get(1);
			count = update("headline", values, "_id=" + id,
					selectionArgs);
			break;

		case HEADLINE_UPTO_READ:
		case HEADLINE_UPTO_UNREAD: {
			id = uri.getPathSegments().get(1);
			// readstate: 1 = read, 0 = unread
			final int newReadstate = (HEADLINE_UPTO_READ == match ? 1
					: 0);
			int diffUnread = 0;

			tmpCursor = query(
					"headline",
					new String[] { "channel_id",
							"readstate" }, "_id"
							+ "=" + id, null, null, null, null);

			if (BaseDAO.getCusorCountSafe(tmpCursor) <= 0) {
				Debugger.printError("Get Unread State Failed(" + "Headline ID:"
						+ id + ").");
				BaseDAO.safeCloseCursor(tmpCursor);
				break;
			}

			tmpCursor.moveToFirst();

			cid = tmpCursor.getInt(0);
			oldReadstate = tmpCursor.getInt(1);

			BaseDAO.safeCloseCursor(tmpCursor);

			// Update the headline unread flag
			ContentValues values1 = new ContentValues();
			values1.put("readstate", newReadstate);

			count = update("headline", values1, "_id=" + id,
					selectionArgs);

			// change the old unread state, for unread number change
			if (1 == oldReadstate
					&& HEADLINE_UPTO_UNREAD == match) {
				diffUnread = 1;
			}
			if (0 == oldReadstate
					&& HEADLINE_UPTO_READ == match) {
				diffUnread = -1;
			}

			if (count > 0 && 0 != diffUnread) {
				// Update unread count
				tmpCursor = query("channel",
						new String[] { "headlines_unread" },
						"_id=" + cid, null, null, null, null);

				if (BaseDAO.getCusorCountSafe(tmpCursor) <= 0) {
					Debugger.printError("Get Channedl Unread Count Failed("
							+ "Channel ID:" + cid + ").");
					BaseDAO.safeCloseCursor(tmpCursor);
					logErrorChannel(cid);
					break;
				}

				tmpCursor.moveToFirst();

				int unread = tmpCursor.getInt(0);

				// Refresh the unread number in DB
				unread += diffUnread;

				BaseDAO.safeCloseCursor(tmpCursor);

				ContentValues channelValues = new ContentValues();
				channelValues.put("headlines_unread", unread);

				if (update("channel", channelValues, "_id="
						+ cid, null) <= 0) {
					logErrorChannel(cid);
					Debugger.printError("Update Channel Item Info Failed("
							+ "Channel ID:" + cid + ").");
				}
			}
			break;
		}
		case PREINSTALL:
		{
			
			count = update("preinstall",values, selection,selectionArgs);
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	private void logErrorChannel(final int channelId) {
		//if this channel is error before, just update it
		unlogErrorChannel(channelId);

		ContentValues values = new ContentValues();
		values.put("channelId", channelId);
		insert("_update_error_channels", null, values);
	}

	private void unlogErrorChannel(final int channelId) {
		delete("_update_error_channels", "channelId=" + channelId, null);
	}

	private boolean shouldUpdateInfo(final int channelId) {
		Cursor cursor = query("_update_error_channels", null, "channelId="
				+ channelId, null, null, null, null);
		final boolean checkCount = BaseDAO.getCusorCountSafe(cursor) > 0;
		BaseDAO.safeCloseCursor(cursor);
		return checkCount;
	}

	private void updateChannelItemInfo(final int channelId) {
		// calculate the unread number
		Cursor cursor = query("headline", new String[] { "channel_id" }, 
				"channel_id=" + channelId + " AND " + 
				"readstate=0", null, null, null, 
				null);
		final int unread = BaseDAO.getCusorCountSafe(cursor);
		BaseDAO.safeCloseCursor(cursor);

		// calculate the total number
		cursor = query("headline", new String[] { "channel_id" },
				"channel_id=" + channelId, null, null, null, null);
		final int total = BaseDAO.getCusorCountSafe(cursor);
		BaseDAO.safeCloseCursor(cursor);

		// Store into channel table
		ContentValues values = new ContentValues();
		values.put("headlines_unread", unread);
		values.put("headlines_total", total);
		update("channel", values, "_id=" + channelId, null);

		unlogErrorChannel(channelId);
	}

	private void checkChannelValues(ContentValues values) {
		if (null != values.get("headlines_unread")
				|| null != values.get("headlines_total")) {
			throw new IllegalArgumentException("The column '"
					+ "headlines_unread" + "' and '"
					+ "headlines_total" + "' is read-only");
		}
	}

	private void checkHeadlineValues(ContentValues values) {
		if (null != values.get("readstate")) {
			throw new IllegalArgumentException(
					"The column '"
							+ "readstate"
							+ "' is read-only, you can update it by using '"
							+ HeadlineColumns.URI_UPDATE_TO_READ(1).toString()
							+ "' or '"
							+ HeadlineColumns.URI_UPDATE_TO_UNREAD(1)
							.toString() + "' only.");
		}
	}

	private String[] createTriggers() {
		return new String[] {
				"CREATE TRIGGER delete_channel DELETE ON channel BEGIN DELETE from headline WHERE channel_id = old._id; END;",
				"CREATE TRIGGER delete_category DELETE ON category BEGIN DELETE from channel WHERE category_id = old._id; END;", };
	}

	private class RssDbHelper extends SQLiteOpenHelper 
	{
		private Context mContext = null;


		public RssDbHelper(Context context) {
			super(context, "Data", null, 7);
			mContext = context;

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Class<? extends DatabaseColumns>[] columnsClasses = DatabaseColumns.getSubClasses();

			DatabaseColumns columns = null;
			db.beginTransaction();
			try {
				for (int i = 0; i < columnsClasses.length; ++i) {
					try {
						columns = columnsClasses[i].newInstance();
						db.execSQL(columns.getTableCreateor());
					} catch (Exception e) {
						Debugger.print(e);
						Log.e(TAG, "onCreate", e);
					}
				}
				Log.d("tag","oncreate before");
				execute(createTriggers(), db);
				Log.d("tag","oncreate after");
				db.setTransactionSuccessful();

			} catch (Exception e) {
				Debugger.print(e);
				Log.e(TAG, "onCreate", e);
			} finally {
				db.endTransaction();
			}
		}

		public void UpdataDBTable(SQLiteDatabase db)
		{
			Log.d(TAG, "News DB onUpgrade");
			ArrayList<ContentValues> channels = new ArrayList<ContentValues>();
			Cursor c = db.query("channel", null, null, null, null, null, null);
			if(c!=null)
			{
				try
				{

					while(c.moveToNext())
					{
						ContentValues channel = new ContentValues();
						channel.put("preinstall", c.getInt(c.getColumnIndex("preinstall")));
						channel.put("channel_name", c.getString(c.getColumnIndex("channel_name")));
						channel.put("channel_url", c.getString(c.getColumnIndex("channel_url")));
						channel.put("category_id", c.getInt(c.getColumnIndex("category_id")));
						channel.put("lastmodify", c.getLong(c.getColumnIndex("lastmodify")));
						channels.add(channel);
					}
				}
				finally
				{
					c.close();
				}
			}
			db.execSQL("DROP TABLE IF EXISTS channel");
			db.execSQL("DROP TABLE IF EXISTS headline");

			db.execSQL(new ChannelColumns().getTableCreateor());
			db.execSQL(new HeadlineColumns().getTableCreateor());
			// Dropping the channel table dropped its delete trigger too.
			db.execSQL(createTriggers()[0]);
			for(ContentValues channel : channels)
			{
				db.insert("channel", null, channel);
			}
			if(channels.size()>0)
				resetUpdateTime();
		}
		
		private void resetUpdateTime() {
			final Uri newsSettingUri = Uri.parse("content://com.htc.newsreader/settings");
			long updateInterval = 0;
			long lastUpdateTime = 0;
			Cursor cursor = null;
			try {
				cursor=mContext.getContentResolver().query(newsSettingUri, null, null, null, null);
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("_name"));
					String value = cursor.getString(cursor.getColumnIndex("_value"));
					if (name.equals("interval")) {
						updateInterval = Long.valueOf(value);
					} else if (name.equals("last_update_time")) {
						lastUpdateTime = Long.valueOf(value);
					}
				}
				if(updateInterval>0){
					ContentValues values = new ContentValues();
					values.put("_value", lastUpdateTime-updateInterval*60*1000);
					mContext.getContentResolver().update(newsSettingUri, values, "_name='last_update_time'", null);
				}
			} catch (Exception ex) {
				Log.e(TAG, "resetUpdateTime",ex);
			} finally {
				if(cursor!=null)
					cursor.close();
			}
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < newVersion) {
				UpdataDBTable(db);
				if (oldVersion >= 7) {
					onUpgrade(db, oldVersion + 1, newVersion);
				}
			}
		}
		
		private void execute(String[] sqls, SQLiteDatabase db) {
			if (sqls != null) {
				final int len = sqls.length;
				for (int i = 0; i < len; ++i) {
					Log.d(TAG, sqls[i]);
					db.execSQL(sqls[i]);
				}
			}
		}

	}

}
