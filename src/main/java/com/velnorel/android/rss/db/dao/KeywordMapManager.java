/*
 * Keeps a keyword-to-headline mapping table through the content resolver and reads headlines back
 * through a HeadlineManager's DAO. applyKeyword rebuilds one keyword's rows: it searches
 * headlines, deletes the keyword's old rows, writes one row with no headline, then one row per
 * match. Lookups by keyword read the map table first and then fetch the matching headlines, newest
 * update first; getAllKeyword lists each keyword once, including keywords whose only row is the
 * headline-less one.
 */
package com.velnorel.android.rss.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.htc.HtcDebugger;
import com.velnorel.android.rss.db.HeadlineColumns;
import com.velnorel.android.rss.db.KeywordMapColumns;

public class KeywordMapManager {
		
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	private HeadlineManager mHeadlineManager = null;
	
	public KeywordMapManager(Context context)
	{
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mHeadlineManager = new HeadlineManager(mContext);
	}
	
	public Headline[] applyKeyword(String keyword_name)
	{
		Cursor c = null;
		Headline[] headlines = null;
		// an extreme condition should be concerned
		// if keyword_name = NULL, then a lot of mess will happen, so ignore it 
		if (keyword_name != null && !keyword_name.equals(""))
		{
			// The search runs before the old rows are deleted, and its cursor is what this method
			// returns as headlines.
			c = mHeadlineManager.searchHeadline(-1, keyword_name);
			deleteKeywordMap(keyword_name, -1);
			// With -1, encapsulateValues stores only the keyword name, so the keyword stays listed
			// by getAllKeyword even when the search matched nothing.
			addKeywordMap(keyword_name, -1);
			if (c != null && c.getColumnCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					// Each matching headline gets its own row; when this loop ends the cursor sits
					// after its last row.
					addKeywordMap(keyword_name, c.getInt(c.getColumnIndex("_id")));
					c.moveToNext();
				}
			}
			headlines = mHeadlineManager.mDAO.encapsulateHeadlines(c);
		}
		else
		{
			// A null or empty keyword returns an empty array and leaves the table unchanged.
			headlines = new Headline[0];
		}
		
		return headlines;
	}
	
	public boolean addKeywordMap(String keyword_name, int headline_id)
	{
		boolean ret = false;
		if (keyword_name == null || keyword_name.equals(""))
		{
			ret = false;
		}
		else
		{
			try
			{
				HtcDebugger.Say_Eng("add keyword map, name = " + keyword_name + ", headline_id = " + headline_id);
				mContentResolver.insert(KeywordMapColumns.CONTENT_URI, encapsulateValues(keyword_name, headline_id));
				ret = true;
			}
			catch (Exception e)
			{
				HtcDebugger.Say_Eng("add keywordmap exception");
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	public boolean deleteKeywordMap(String keyword_name, int headline_id)
	{
		boolean ret = false;
		if (keyword_name == null || keyword_name.equals(""))
		{
			ret = false;		
		}
		else
		{
			try
			{
				HtcDebugger.Say_Eng("delete keyword map, name = " + keyword_name + ", headline_id = " + headline_id);
				// sqlEscapeString quotes the name, so quotes inside it can't break the clause;
				// headline_id is an int and is appended as is.
				String where = "keyword_name = " + DatabaseUtils.sqlEscapeString(keyword_name);
				// -1 drops the headline condition, so every row for the keyword is deleted.
				if (headline_id != -1)
				{
					where = where.concat(" AND headline_id = " + headline_id);
				}
				int numRow = mContentResolver.delete(KeywordMapColumns.CONTENT_URI, where, null);
				HtcDebugger.Say_Eng("delete " + numRow + " entries of keywordmap");
				// True even when no rows matched; only an exception gives false.
				ret = true;
			}
			catch (Exception e)
			{
				HtcDebugger.Say_Eng("delete keywordmap exception");
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	public int getHeadlineCountByKeyword(String keyword_name)
	{
		// DISTINCT counts a headline mapped twice only once, and headline_id > 0 keeps out rows
		// without a positive id. String.valueOf turns a null keyword into the text "null".
		Cursor c = mContentResolver.query(KeywordMapColumns.CONTENT_URI, new String[] {" DISTINCT headline_id"},
				  								"keyword_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(keyword_name)) + " AND headline_id > 0 ", null, null);
		int count = 0;
		if (c != null)
			count = c.getCount();
		safeCloseCursor(c);
		return count;
	}

	public Headline[] getHeadlineByKeyword(String keyword_name)
	{
		Cursor c = mContentResolver.query(KeywordMapColumns.CONTENT_URI, null, "keyword_name= " + DatabaseUtils.sqlEscapeString(String.valueOf(keyword_name)), null, null);
		Headline[] headlines = null;
		if (c != null && c.getCount() > 0)
		{
			// Example: headline ids 3, 7 and 9 build "_id IN  ( 3,7,9,"; the trailing comma is cut
			// at its last index and ")" appended. getCount() > 0 guarantees there is a comma to
			// cut.
			String selection = "_id IN  ( " ;
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				selection += c.getInt(c.getColumnIndexOrThrow("headline_id")) + ",";
				c.moveToNext();
			}
			selection = selection.substring(0, selection.lastIndexOf(","));
			selection += ")";
			HtcDebugger.Say_Eng("KeywordMapManager, selection = " + selection);
			
			// The map cursor is closed before the variable is reused for the headline query.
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
	
	public String[] getAllKeyword()
	{
		Cursor c = mContentResolver.query(KeywordMapColumns.CONTENT_URI, new String[] {" DISTINCT keyword_name"}, null, null, null);
		c.moveToFirst();
		HtcDebugger.Say_Eng("get all keyword, count = " + c.getCount());
		// One slot per distinct keyword; an empty table gives an empty array.
		String[] result = new String[c.getCount()];
		for (int i = 0; i < c.getCount(); i++)
		{
			result[i] = c.getString(c.getColumnIndex("keyword_name"));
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

	private ContentValues encapsulateValues(String keyword_name, int headline_id)
	{
		ContentValues value = new ContentValues();
		value.put("keyword_name", keyword_name);
		// Only a positive id adds headline_id and the headline's channel_id; if no headline row
		// has that id, channel_id is left out.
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
