/*
 * Keeps a tag-to-headline mapping table through the content resolver, adding and deleting rows per
 * tag and headline. Reads go through the map table first: headlines for a tag are fetched by id,
 * newest update first, through a HeadlineManager's DAO, and the tags of a headline are listed once
 * each.
 */
package com.velnorel.android.rss.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.htc.HtcDebugger;
import com.velnorel.android.rss.db.HeadlineColumns;
import com.velnorel.android.rss.db.TagMapColumns;

public class TagMapManager {
		
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	private HeadlineManager mHeadlineManager = null;
	
	public TagMapManager(Context context)
	{
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mHeadlineManager = new HeadlineManager(mContext);
	}
	
	
	/**
	 * A null or empty tag returns false without touching the table; a provider exception is logged
	 * and also returns false.
	 */
	public boolean addTagMap(String tag_name, int headline_id)
	{
		boolean ret = false;
		if (tag_name == null || tag_name.equals(""))
		{
			ret = false;
		}
		else
		{
			try
			{
				HtcDebugger.Say_Eng("add tag map, name = " + tag_name + ", headline_id = " + headline_id);
				mContentResolver.insert(TagMapColumns.CONTENT_URI, encapsulateValues(tag_name, headline_id));
				ret = true;
			}
			catch (Exception e)
			{
				HtcDebugger.Say_Eng("add tagmap exception");
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	public boolean deleteTagMap(String tag_name, int headline_id)
	{
		boolean ret = false;
		if (tag_name == null || tag_name.equals(""))
		{
			ret = false;		
		}
		else
		{
			try
			{
				HtcDebugger.Say_Eng("delete tag map, name = " + tag_name + ", headline_id = " + headline_id);
				// Escaping quotes the tag name; -1 as the headline id deletes every row for the
				// tag.
				String where = "tag_name = " + DatabaseUtils.sqlEscapeString(tag_name);
				if (headline_id != -1)
				{
					where += " AND headline_id = " + headline_id;
				}
				int numRow = mContentResolver.delete(TagMapColumns.CONTENT_URI, where, null);
				HtcDebugger.Say_Eng("delete " + numRow + " entries of tagmap");
				// True even when zero rows matched.
				ret = true;
			}
			catch (Exception e)
			{
				HtcDebugger.Say_Eng("delete tagmap exception");
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	public int getHeadlineCountByTag(String tag_name)
	{
		// Counts distinct headline ids above zero, so a headline tagged twice counts once.
		// String.valueOf makes a null tag match the text "null".
		Cursor c = mContentResolver.query(TagMapColumns.CONTENT_URI, new String[] {" DISTINCT headline_id"},
				  								"tag_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(tag_name)) + " AND headline_id > 0 ", null, null);
		int count = 0;
		if (c != null)
			count = c.getCount();
		safeCloseCursor(c);
		return count;
	}

	public Headline[] getHeadlineByTag(String tag_name)
	{
		Cursor c = mContentResolver.query(TagMapColumns.CONTENT_URI, null, "tag_name= " + DatabaseUtils.sqlEscapeString(String.valueOf(tag_name)), null, null);
		Headline[] headlines = null;
		if (c != null && c.getCount() > 0)
		{
			// Example: ids 4 and 8 give "_id IN  ( 4,8)" once the trailing comma is cut; at least
			// one row exists, so there is always a comma to cut.
			String selection = "_id IN  ( " ;
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				selection += c.getInt(c.getColumnIndexOrThrow("headline_id")) + ",";
				c.moveToNext();
			}
			selection = selection.substring(0, selection.lastIndexOf(","));
			selection += ")";
			HtcDebugger.Say_Eng("TagMapManager, selection = " + selection);
			
			// Closed before the variable is reused for the headline query.
			safeCloseCursor(c);
			c = mContentResolver.query(HeadlineColumns.CONTENT_URI, null, selection, null, "updatetime DESC");
			headlines = mHeadlineManager.mDAO.encapsulateHeadlines(c);
		}
		else
		{
			BaseDAO.safeCloseCursor(c);
			headlines = new Headline[0];
		}
		
		return headlines;
	}
	
	public String[] getTagByHeadlineID(int headline_id)
	{
		String where = null;
		// -1 leaves the where clause null, so the tags of all headlines are returned, each once.
		if (headline_id != -1)
			where = "headline_id = " + headline_id;
		Cursor c = mContentResolver.query(TagMapColumns.CONTENT_URI, new String[] {" DISTINCT tag_name"}, where, null, null);
		c.moveToFirst();
		HtcDebugger.Say_Eng("get tag by headline_id " + headline_id + ", count = " + c.getCount());
		// Array sized by the distinct tag count; no rows gives an empty array.
		String[] result = new String[c.getCount()];
		for (int i = 0; i < c.getCount(); i++)
		{
			result[i] = c.getString(c.getColumnIndex("tag_name"));
			c.moveToNext();
		}
		
		safeCloseCursor(c);
		return result;
	}
	
	private void safeCloseCursor(Cursor cursor)
    {
        if ((cursor != null) && (!cursor.isClosed()))
        {
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {
            }
        }
    }

	private ContentValues encapsulateValues(String tag_name, int headline_id)
	{
		ContentValues value = new ContentValues();
		value.put("tag_name", tag_name);
		// headline_id and the headline's channel_id are added only for positive ids; a missing
		// headline row leaves channel_id out.
		if (headline_id > 0)
		{
			value.put("headline_id", headline_id);
			Cursor c = mContentResolver.query(HeadlineColumns.CONTENT_URI, new String[] {"channel_id"},
									"_id = " + headline_id, null, "updatetime DESC");
			if (c != null && c.getCount() != 0)
			{
				c.moveToFirst();
				value.put("channel_id", c.getInt(c.getColumnIndex("channel_id")));
			}
			BaseDAO.safeCloseCursor(c);
		}
		return value; 
	}
	
}
