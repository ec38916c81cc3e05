/*
 * Stores, updates and queries RSS headlines through a content provider. HeadlineManager forwards
 * nearly every call to its inner HeadlineDAO. The DAO builds SQL selection strings, runs them
 * against the HeadlineColumns and ChannelColumns URIs through one shared ContentResolver, and
 * turns full-row cursors into Headline arrays with encapsulateHeadlines. The DAO keeps one mutable
 * sort order, DEFAULT_ODER, which most list queries use, so setOrder changes the order of every
 * later list made through the same manager. In most count and list methods, CID_NO_CHANNEL (-1)
 * means "all channels"; removing a headline also deletes its image file and its tag map and
 * keyword map rows.
 */
package com.velnorel.android.rss.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.util.TextUtil;
import com.htc.HtcDebugger;
import com.velnorel.android.rss.db.ChannelColumns;
import com.velnorel.android.rss.db.HeadlineColumns;
import com.velnorel.android.rss.db.KeywordMapColumns;
import com.velnorel.android.rss.db.TagMapColumns;
import com.velnorel.android.rss.debug.Debugger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HeadlineManager {

	/**
	 * Public because removeHeadline and callers reach the DAO and its resolver directly; created
	 * once per manager, so its sort order lives as long as the manager.
	 */
	public HeadlineDAO mDAO;
	/**
	 * Passed as a channel id to mean "every channel" in the count and list methods that check for
	 * it; methods that do not check it just filter on channel_id = -1.
	 */
	public static final int CID_NO_CHANNEL = -1;
	/**
	 * Used by the inner DAO to build a ChannelManager for the all-channel unread count and to open
	 * predownloaded pages.
	 */
	private Context mContext;

	public HeadlineManager(Context context) {
		mDAO = new HeadlineDAO(context);
		mContext = context;
	}

	/**
	 * Returns false for a null headline, an empty title or a title hash already stored, even when
	 * that last case updated the stored row; true only after a new row was inserted.
	 */
	public boolean addHeadline(Headline headline) {
		boolean result = false;
		result = mDAO.insert(headline);
		return result;
	}

	/**
	 * 1 switches the DAO to newest-first, 0 to oldest-first, and any other value leaves the
	 * current order unchanged.
	 */
	public void setOrder(int order) {
		mDAO.setOrder(order);
	}

	public int getOrder() {
		return mDAO.getOrder();
	}

	public boolean removeHeadline(int headlineID) {
		// Note: this method implement includes remove the related information
		// in tagmap and keywordmap tables

		// remove headline's image
		boolean isok = true;
		// t0, t1 and t2 only time the steps for the debug log; they do not affect the result.
		long t1=0, t2=0;
		long t0 = Calendar.getInstance().getTimeInMillis();
		// The headline is read before anything is deleted because its image path is needed; once
		// the row is gone this lookup has nothing to find.
		String file_path = getHeadline(headlineID).getImg();
		File file = new File(file_path);
		if (file.exists()) {
			// The non-short-circuit & records a failed file delete without skipping the statement.
			isok = isok & file.delete();
			HtcDebugger.Say_Eng("delete image of headline " + headlineID);
		} else {
			HtcDebugger.Say_Eng("cannot delete image of headline "
					+ headlineID + " : file not exists");
		}
		t1 = Calendar.getInstance().getTimeInMillis();
		HtcDebugger.Say_Eng("t1 - t0 = ["+(t1-t0)+"]");

		try {
			HtcDebugger.Say_Eng("delete tagmap by headlineID, headline_id = "
					+ headlineID);
			// The same selection serves both map tables, since each links rows to a headline by
			// headline_id.
			String where = "headline_id = " + headlineID;

			int rows = mDAO.mContentResolver.delete(
					TagMapColumns.CONTENT_URI, where, null);

			HtcDebugger.Say_Eng("delete " + rows + " entries of tagmap");
			
			rows = mDAO.mContentResolver.delete(
					KeywordMapColumns.CONTENT_URI, where, null);

			HtcDebugger.Say_Eng("delete " + rows + " entries of keywordmap");
			// isok is set back to true here, so from this point the result depends only on the map
			// deletes and the headline row delete.
			isok = true;
			t2 = Calendar.getInstance().getTimeInMillis();
			HtcDebugger.Say_Eng("t2 - t1 = ["+(t2-t1)+"]");

		} catch (Exception e) {
			HtcDebugger.Say_Eng("delete tagmap or keywordmap exception");
			e.printStackTrace();
			isok = false;
		}

		// & rather than && makes the headline row delete run even when the map deletes threw and
		// left isok false.
		isok = isok & mDAO.remove(headlineID);
		t1 = Calendar.getInstance().getTimeInMillis();
		// t1 is reused as the end time, so this log times only the row delete and the next one
		// times the whole removal from t0.
		HtcDebugger.Say_Eng("t3 - t2 = ["+(t1-t2)+"]");
		
		HtcDebugger.Say_Eng("remove headline " + headlineID + " [" + (t1 - t0)
				+ "]");
		return isok;
	}

	public boolean setReadMark(int headlineID, boolean mark) {
		return mDAO.setReadMark(headlineID, mark);
	}

	public boolean setLockMark(int headlineID, boolean mark) {
		// Read and predownload are passed as null, so only lockstate is written.
		return mDAO.setHeadlineMarks(headlineID, null, mark, null);
	}

	/**
	 * The integer is stored as given in the predownload column; listing and counting treat only 1
	 * as predownloaded.
	 */
	public boolean setPredownloadMark(int headlineID, Integer mark) {
		return mDAO.setHeadlineMarks(headlineID, null, null, mark);
	}

	public int getUnReadHeadlinesCount(int channel_id) {
		return mDAO.getUnReadHeadlinesCount(channel_id);
	}

	public int getLockedHeadlinesCount(int channel_id) {
		return mDAO.getLockedHeadlinesCount(channel_id);
	}

	public int getPredownloadededHeadlinesCount(int channel_id) {
		return mDAO.getPredownloadedHeadlinesCount(channel_id);
	}

	/**
	 * For -1 every headline row is counted; otherwise the count comes from the provider's
	 * per-channel total URI.
	 */
	public int getTotalHeadlinesCount(int channel_id) {
		int c = 0;
		if (channel_id == CID_NO_CHANNEL) {
			c = mDAO.getCount();
		} else {
			c = mDAO.getTotalHeadlinesCount(channel_id);
		}
		return c;
	}

	public Headline[] listHeadline(int channel_id) {
		return mDAO.listHeadline(channel_id);
	}

	public Headline[] listLockedHeadline(int channel_id) {
		return mDAO.listLockedHeadline(channel_id);
	}

	public Headline[] listReadHeadline(int channel_id) {
		return mDAO.listReadHeadline(channel_id);
	}

	public Headline[] listUnreadHeadline(int channel_id) {
		return mDAO.listUnreadHeadline(channel_id);
	}

	public Headline[] listPredownloadedHeadline(int channel_id) {
		return mDAO.listPredownloadedHeadline(channel_id);
	}

	public ArrayList<Integer> listPreHeadlineID(int channel_id) {
		return mDAO.listPreHeadlineID(channel_id);
	}

	/**
	 * Returns the _id values of one channel in the current DAO order; a null or empty cursor gives
	 * an empty array, and an exception while reading also gives an empty array instead of a partly
	 * filled one.
	 */
	public int[] listHeadlineId(int channel_id) {
		int[] result = null;
		Cursor cursor = listHeadlineCursor(channel_id);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				int index = cursor
						.getColumnIndexOrThrow("_id");
				// The array is sized from the row count before the loop, and the loop runs exactly
				// that many times, one moveToNext per row.
				result = new int[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i] = cursor.getInt(index);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				result = new int[0];
			}

		} else {
			result = new int[0];
		}
		// The cursor is closed on every path, including after the catch.
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public Cursor listHeadlineCursor(int channel_id) {
		// Passing -1 for both start and count keeps the LIMIT clause off, so every row of the
		// channel is returned.
		return mDAO.listHeadlineCursor(channel_id, -1, -1);
	}
	
	public Cursor listHeadlineCursor(int channel_id, int start, int count) {
		return mDAO.listHeadlineCursor(channel_id,start,count);
	}

	public Cursor listHeadlineResultCursor(int channel_id, List<Integer> idlist) {
		return mDAO.resultCursorFromList(channel_id, idlist);
	}

	public Headline getHeadline(int headline_id) {
		return mDAO.getHeadline(headline_id);
	}

	public Cursor getHeadlineDetailDesInfo(int headline_id) {
		return mDAO.getHeadlineDetailDesInfo(headline_id);
	}

	public boolean getLockState(int id) {
		return mDAO.getLockState(id);
	}

	/**
	 * A headline counts as predownloaded when its stored predownload_time is above zero.
	 */
	public boolean predownState(int id) {
		return (mDAO.getPredownTime(id) > 0);
	}

	public long getPredownTime(int id) {
		return mDAO.getPredownTime(id);
	}

	public boolean setPredownTime(int id, long time) {
		return mDAO.setPredownTime(id, time);
	}

	public Cursor searchHeadline(int channel_id, String keyword) {
		return mDAO.searchHeadlines(channel_id, keyword);
	}

	public boolean isHeadlineExist(int headline_id) {
		return mDAO.isExist(headline_id);
	}

	public boolean updateHeadline(Headline headline) {
		return mDAO.update(headline);
	}

	/**
	 * An inner, non-static class, so it can read mContext and CID_NO_CHANNEL of the enclosing
	 * manager.
	 */
	public class HeadlineDAO extends BaseDAO<Headline, Integer> {

		/**
		 * Shared with the outer class, which uses it directly to delete tag map and keyword map
		 * rows.
		 */
		ContentResolver mContentResolver;
		/**
		 * Starts as descending; setOrder swaps it between the two constants below, and getOrder
		 * tells them apart by string equality.
		 */
		private String DEFAULT_ODER = "updatetime DESC";
		private String UPTIME_DESC_ORDER = "updatetime DESC";
		private String UPTIME_ASC_ORDER = "updatetime ASC";

		public HeadlineDAO(Context context) {
			mContentResolver = context.getContentResolver();
		}

		// <code>1</code>: order by updatetime desc,
		// <code>0</code>: order by updatetime asc
		public void setOrder(int order) {
			if (order == 1) {
				DEFAULT_ODER = UPTIME_DESC_ORDER;
			} else if (order == 0) {
				DEFAULT_ODER = UPTIME_ASC_ORDER;
			}
		}

		public int getOrder() {
			// Any order other than the descending string reports 0.
			if (DEFAULT_ODER.equals(UPTIME_DESC_ORDER)) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Only _id is projected because only the row count is needed; for channel 5 the selection
		 * becomes "predownload = 1 AND channel_id = 5".
		 */
		public int getPredownloadedHeadlinesCount(int channelID) {
			int count = 0;
			String where = "predownload = 1";
			if (channelID != CID_NO_CHANNEL) {
				where = where.concat(" AND channel_id = " + channelID); // add channel where
			}

			String[] projection = { "_id" };
			String sortOrder = null;
			String[] whereArgs = null;
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, projection,
					where, whereArgs, sortOrder);
			// The count is read before the cursor is closed; getLockedHeadlinesCount below follows
			// the same steps with lockstate.
			count = getCusorCountSafe(cursor);
			safeCloseCursor(cursor); // close!
			return count;

		}

		public int getLockedHeadlinesCount(int channelID) {
			int result = 0;
			String where = "lockstate = 1";
			if (channelID != CID_NO_CHANNEL) {
				where = where.concat(" AND channel_id = " + channelID); // add channel where
			}

			String[] projection = { "_id" };
			String sortOrder = null;
			String[] whereArgs = null;
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, projection,
					where, whereArgs, sortOrder);
			result = getCusorCountSafe(cursor);
			safeCloseCursor(cursor); // close!
			return result;

		}

		@Override
		public Headline get(Integer id) {
			Headline headline = null;
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null,
					"_id=" + id, null, null);

			Headline[] headlines = encapsulateHeadlines(cursor);
			if (headlines.length > 0) {
				headline = headlines[0];
			}
			return headline;
		}

		@Override
		public int getCount() {
			int result = 0;
			String selection = null;
			String[] projection = { "_id" };
			String[] selectionArgs = null;
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, projection,
					selection, selectionArgs, null);
			result = getCusorCountSafe(cursor);
			safeCloseCursor(cursor); // close!
			return result;
		}

		@Override
		public boolean insert(Headline t) {
			boolean result = true;

			// A headline without a title is never stored, so every stored row has a title hash to
			// match against.
			if (t == null || TextUtils.isEmpty(t.getTitle())) {
				return false;
			}

			// Invalid characters are replaced before the duplicate lookup, so the hashes match
			// the stored ones.
			t.setTitle(TextUtil.replaceInvalidChars(t.getTitle()));
			t
					.setDescription(TextUtil.replaceInvalidChars(t
							.getDescription()));

			// check if t.titlehash is already exist in db
			String where = "title_hash=" + t.titleHash();
			// The cursor indexes 0, 1 and 2 used below follow this projection order: _id,
			// channel_id, des_hash.
			String[] columes = { "_id", "channel_id", "des_hash" };
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, columes, where,
					null, DEFAULT_ODER);

			// Any row with the same title hash makes this a duplicate; when its description hash
			// differs and it belongs to the same channel, the new content is written under the
			// stored id. Either way false is returned, so callers count only new rows.
			if (getCusorCountSafe(cursor) > 0 && cursor.moveToFirst()) {
				if (cursor.getInt(2) != t.desHash()) {
					if (cursor.getInt(1) == t.getChannelId()) {
						// description changed in the same channel: update the stored headline
						int dbID = cursor.getInt(0);
						t.setId(dbID);
						update(t);
					}
				}
				safeCloseCursor(cursor);
				return false;
			}
			safeCloseCursor(cursor);

			try {
				// The values carry both hashes, so later inserts of the same title find this row.
				ContentValues values = encapsulateValues(t);
				mContentResolver.insert(
						HeadlineColumns.CONTENT_URI, values);
				result = true;
			} catch (Exception e) {
				Debugger.print("HeadlineManager", e);
				result = false;
			}

			return result;
		}

		@Override
		public boolean isExist(Integer id) {
			boolean result = false;
			String where = "_id=" + id;
			String[] projection = { "_id" };
			String sortOrder = null;
			String[] whereArgs = null;

			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, projection, where,
					whereArgs, sortOrder);
			int count = getCusorCountSafe(cursor);
			safeCloseCursor(cursor); // close!
			result = (count > 0);
			return result;
		}

		@Override
		public Headline[] listAll() {
			Headline[] result;
			Cursor cursor = null;
			cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null, null, null,
					DEFAULT_ODER);
			result = encapsulateHeadlines(cursor);
			return result;
		}

		public Headline[] listHeadline(int channel_id) {
			Headline[] result = null;
			// No selection for -1, so every channel's headlines are returned in the current order.
			if (channel_id == CID_NO_CHANNEL) {
				Cursor cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, null, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			} else {

				String selection = "channel_id = " + channel_id;
				Cursor cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, selection, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			}
			return result;
		}

		/**
		 * Locked, read, unread and predownloaded listings share one pattern: a state filter, plus
		 * "channel_id = N AND" in front when a channel is given.
		 */
		public Headline[] listLockedHeadline(int channel_id) {
			Headline[] result = null;
			String where;
			Cursor cursor;

			if (channel_id == CID_NO_CHANNEL) {
				where = "lockstate = 1";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			} else {
				where = "channel_id = " + channel_id;
				where += " AND lockstate = 1";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			}

			return result;

		}

		public Headline[] listReadHeadline(int channel_id) {
			Headline[] result = null;
			String where;
			Cursor cursor;

			if (channel_id == CID_NO_CHANNEL) {
				where = "readstate = 1";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			} else {
				where = "channel_id = " + channel_id;
				where += " AND readstate = 1";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			}

			return result;
		}

		/**
		 * Matches readstate = 0 exactly, so rows holding any value other than 0 or 1 appear in
		 * neither the read nor the unread list.
		 */
		public Headline[] listUnreadHeadline(int channel_id) {

			Headline[] result = null;
			String where;
			Cursor cursor;

			if (channel_id == CID_NO_CHANNEL) {
				where = "readstate = 0";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			} else {
				where = "channel_id = " + channel_id;
				where += " AND readstate = 0";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			}

			return result;

		}

		public Headline[] listPredownloadedHeadline(int channel_id) {

			Headline[] result = null;
			String where;
			Cursor cursor;

			if (channel_id == CID_NO_CHANNEL) {
				where = "predownload = 1";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			} else {
				where = "channel_id = " + channel_id;
				where += " AND predownload = 1";
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, where, null,
						DEFAULT_ODER);
				result = encapsulateHeadlines(cursor);
			}

			return result;

		}

		// ids of the channel's headlines whose predownloaded page can be opened
		public ArrayList<Integer> listPreHeadlineID(int channel_id) {
			
			ArrayList<Integer> listID = new ArrayList<Integer>();
			
			String where;
			Cursor cursor;

			where = "channel_id = " + channel_id;
			cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null, where, null,
					DEFAULT_ODER);
			if(cursor != null){
				try{
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int headlineId = cursor.getInt(cursor
								.getColumnIndex("_id"));
						// Rows whose predownload_time is zero or negative are skipped without
						// touching the provider.
						if (cursor
								.getLong(cursor
										.getColumnIndex("predownload_time")) <= 0) {
							cursor.moveToNext();
							continue;
						}
						Uri uri = Uri
							.withAppendedPath(
									Uri
											.parse("content://com.velnorel.provider.AndroidRSSReader.predown"),
									headlineId + "/" + headlineId
											+ ".html");
						// If opening throws, control jumps to the catch, the scan stops, and the
						// ids collected so far are returned.
						InputStream page = mContext.getContentResolver().openInputStream(uri);
						if (page == null) {
							cursor.moveToNext();
							continue;
						}
						// The stream is closed right away, because only the page's presence is
						// being tested.
						page.close();
						listID.add(headlineId);
						cursor.moveToNext();
						
					}
				}catch(Exception e){
					safeCloseCursor(cursor);
				}

				safeCloseCursor(cursor);
			}
			return listID;

		}

		/**
		 * The parameter named limit is the row offset, and the LIMIT clause is appended to the
		 * sort order string; offset 20 with count 10 gives "updatetime DESC LIMIT 20, 10". The
		 * caller closes the returned cursor, and an exception yields null.
		 */
		public Cursor listHeadlineCursor(int channel_id, int limit, int count) {
			Cursor cursor = null;
			try {
				String where = "";
				if(0<=limit && 0<count){
					where=" LIMIT "+limit+", "+count;
				}
				String selection = "channel_id = " + channel_id;
				cursor = mContentResolver.query(
						HeadlineColumns.CONTENT_URI, null, selection, null,
						DEFAULT_ODER+where);
			} catch (Exception e) {
			}
			return cursor;
		}

		/**
		 * Sorts newest first regardless of setOrder; a keyword such as it's becomes it''s inside
		 * both LIKE patterns.
		 */
		public Cursor resultCursor(int channel_id, String keyWord) {
			String where = "channel_id=" + channel_id
					+ " AND (";
			// quotes are doubled so the keyword stays inside the SQL literal
			where = (where + "headline_name like '%[KEYWORD]%' OR "
					+ "headline_description like '%[KEYWORD]%'")
					.replace("[KEYWORD]", keyWord.replace("'", "''"));

			where += ")";
			return mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null, where, null,
					"updatetime DESC");
		}

		/**
		 * For channel 5 and ids [3, 7] the selection is "channel_id=5 AND (_id=3 OR _id=7)"; the
		 * loop stops one short so the last id closes the parenthesis without a trailing OR.
		 */
		public Cursor resultCursorFromList(int channel_id, List<Integer> idlist) {

			String where = "channel_id=" + channel_id;

			if (idlist != null && idlist.size() > 0) {
				where += " AND (";
				int i = 0;
				for (i = 0; i < idlist.size() - 1; i++) {
					where += ("_id=" + String
							.valueOf((idlist.get(i))) + " OR ");
				}
				where += ("_id=" + String.valueOf(idlist
						.get(i)))
						+ ")";
			} else if (idlist != null && idlist.size() == 0) {
				where += " AND (_id= -1)";
			}
			// A null list leaves only the channel filter, returning the whole channel, while an
			// empty list adds _id= -1 above so the whole channel is not returned.
			Debugger.print("where:" + where);

			return mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null, where, null,
					"updatetime DESC");
		}

		@Override
		public boolean remove(Integer id) {
			int count = 0;
			count = mContentResolver.delete(Uri.withAppendedPath(
					HeadlineColumns.CONTENT_URI, "" + id), null,
					null);
			return (count >= 0);
		}

		@Override
		public boolean update(Headline t) {
			// Writes every column that encapsulateValues fills, including freshly computed hashes,
			// but not the read, lock or predownload marks.
			return update(t.getId(), encapsulateValues(t));
		}

		@Override
		public boolean update(Integer id, ContentValues v) {
			String title = v.getAsString("headline_name");
			String des = v.getAsString("headline_description");
			if (title != null) {
				v.put("headline_name", TextUtil
						.replaceInvalidChars(title));
			}
			if (des != null) {
				v
						.put("headline_description", TextUtil
								.replaceInvalidChars(des));
			}

			int result = mContentResolver.update(
					HeadlineColumns.CONTENT_URI, v, "_id=" + id, null);
			return (result > 0);
		}

		public Headline getHeadline(int headline_id) {
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null,
					"_id=" + headline_id, null, null);
			Headline[] headlines = encapsulateHeadlines(cursor);
			return (headlines.length > 0) ? headlines[0] : null;
		}

		/**
		 * Sums the per-channel unread counts over every channel id from ChannelManager, one
		 * provider query per channel.
		 */
		private int getAllUnReadHeadlinesCount() {
			ChannelManager channel_mannger = new ChannelManager(mContext);
			int[] channel_ids = channel_mannger.listChannelId();
			int counter = 0;
			for (int i = 0; i < channel_ids.length; i++) {
				counter += getUnReadHeadlinesCount(channel_ids[i]);
			}
			return counter;
		}
		
		public int getUnReadHeadlinesCount(int channel_id) {
			int counter = 0;

			if (channel_id == CID_NO_CHANNEL) {
				counter = getAllUnReadHeadlinesCount();
			} else {
				// The provider's unread URI answers with the count in the first column of the
				// first row; no row leaves the count at 0.
				Cursor cursor = mContentResolver
						.query(ChannelColumns.URI_HEADLINES_UNREAD(channel_id),
								null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					counter = cursor.getInt(0);
					
				}
				safeCloseCursor(cursor);
			}

			return counter;

		}

		public int getTotalHeadlinesCount(int channel_id) {
			Cursor cursor = mContentResolver
					.query(ChannelColumns.URI_HEADLINES_TOTAL(channel_id),
							null, null, null, null);
			int ret = 0;
			if (cursor != null && cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			safeCloseCursor(cursor);
			return ret;
		}

		/**
		 * The provider's read and unread item URIs do the change themselves, so no values are
		 * sent; true when at least one row changed.
		 */
		public boolean setReadMark(int headline_id, boolean mark) {
			Uri uri = null;
			if (mark) {
				uri = HeadlineColumns.URI_UPDATE_TO_READ(headline_id);
			} else {
				uri = HeadlineColumns.URI_UPDATE_TO_UNREAD(headline_id);
			}

			return mContentResolver.update(uri, null, null, null) > 0;

		}

		public Cursor searchHeadlines(int channel_id,
				String keyword) {
			String encodeKeyword = sqlEncode(keyword, true);
			String selection;

			String where2;
			String likeString = "(headline_name LIKE '%"
					+ encodeKeyword + "%' OR "
					+ "headline_description LIKE '%"
					+ encodeKeyword + "%' )";
			where2 = "";
			// Any negative id, including -1, searches all channels; because likeString is never
			// empty, " AND " is always added after a channel filter.
			if (channel_id >= 0) {
				where2 += "channel_id=" + channel_id;
				if (likeString.length() > 0) {
					where2 += " AND ";
				}
			}
			if (likeString.length() > 0) {
				where2 += likeString;
			}
			selection = where2;

			// The LIKE patterns use the encoded keyword, and the result follows the current DAO
			// order; the caller owns the returned cursor.
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null, selection, null,
					DEFAULT_ODER);

			return cursor;
		}

		public Cursor getHeadlineDetailDesInfo(int headline_id) {
			return mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null,
					"_id=" + headline_id, null, null);
		}

		public boolean getLockState(int id) {
			boolean ret;
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI,
					new String[] { "lockstate" },
					"_id=" + id, null, null);
			// True only when the row exists and lockstate is non-zero; a missing headline reads as
			// unlocked.
			boolean found = cursor.moveToFirst();
			int index = cursor
					.getColumnIndex("lockstate");
			ret = found && cursor.getInt(index) != 0;
			safeCloseCursor(cursor);
			return ret;
		}

		public long getPredownTime(int id) {
			long time;
			Cursor cursor = mContentResolver.query(
					HeadlineColumns.CONTENT_URI,
					new String[] { "predownload_time" },
					"_id=" + id, null, null);
			// Reads predownload_time from the first matching row.
			cursor.moveToFirst();
			int index = cursor
					.getColumnIndex("predownload_time");
			time = cursor.getLong(index);
			cursor.close();
			return time;
		}

		public boolean setPredownTime(int id, long time) {
			ContentValues values = new ContentValues();
			values.put("predownload_time", time);
			return mContentResolver.update(
					HeadlineColumns.CONTENT_URI, values,
					"_id=" + id, null) > 0;
		}

		/**
		 * Each null argument leaves its column untouched; when all three are null nothing is sent
		 * and false is returned. Otherwise the result is true whenever update returns zero or more
		 * rows.
		 */
		public boolean setHeadlineMarks(int headline_id, Boolean read,
				Boolean locked, Integer cachedStatus) {
			ContentValues cv = new ContentValues();
			if (read == null && locked == null && cachedStatus == null)
				return false;
			if (read != null) {
				final int rmark = read ? 1 : 0;
				cv.put("readstate", rmark);
			}
			if (locked != null) {
				final int lmark = locked ? 1 : 0;
				cv.put("lockstate", lmark);
			}

			if (cachedStatus != null) {
				cv.put("predownload",
						cachedStatus);
			}

			return mContentResolver.update(
					HeadlineColumns.CONTENT_URI, cv,
					"_id=" + headline_id, null) >= 0;
		}

		/**
		 * Looks for an exact headline_url match with quotes doubled, and returns the _id of the
		 * first match in the current order, or -1 when nothing matches.
		 */
		public int findIdByUrl(String url) {
			String where;
			// quotes are doubled so the url stays inside the SQL literal
			String likeString = "(headline_url= '"
					+ String.valueOf(url).replace("'", "''") + "')";
			where = likeString;
			Cursor c = mContentResolver.query(
					HeadlineColumns.CONTENT_URI, null, where, null,
					DEFAULT_ODER);
			if (c.getCount() >= 0 && c.moveToFirst()) {
				int rid = c.getInt(c.getColumnIndex("_id"));
				safeCloseCursor(c);
				return rid;
			}
			return -1;
		}

		/**
		 * Maps a Headline to the columns written by insert and update; geoinfo is put only when
		 * present, so an update leaves the stored geoinfo as it was when the headline has none.
		 */
		private ContentValues encapsulateValues(Headline h) {
			ContentValues values = new ContentValues();

			values.put("headline_name", h.getTitle());
			values.put("author", h.getAuthor());
			values.put("headline_description", h.getDescription());
			values.put("headline_url", h
					.getHeadlineURL());
			values.put("updatetime", h.getUpdateTime());
			values.put("channel_id", h.getChannelId());
			values.put("img_path", h.getImg());
			values.put("img_url", h.getImgURL());
			if (h.getGeoItem() != null)
				values.put("geoinfo", h.getGeoItem()
						.toString());
			values.put("enclosure_length", h
					.getEnclosure_length());
			values.put("enclosure_type", h
					.getEnclosure_type());
			values
					.put("enclosure_url", h
							.getEnclosure_url());
			values.put("des_hash", h.desHash());
			values.put("title_hash", h.titleHash());

			return values;
		}

		/**
		 * Builds one Headline per row and closes the cursor on every path, so callers must not
		 * reuse it. Every column is looked up by name, so it expects a full-row query such as the
		 * null-projection queries above.
		 */
		public Headline[] encapsulateHeadlines(Cursor cursor) {
			Headline[] headlines;

			if (cursor != null && cursor.getCount() > 0) {
				headlines = new Headline[cursor.getCount()];
			} else {
				safeCloseCursor(cursor);
				return new Headline[0];
			}

			cursor.moveToFirst();
			int i = 0;
			while (!cursor.isAfterLast()) {
				Headline h = new Headline();
				h.setImgURL(cursor.getString(cursor
						.getColumnIndex("img_url")));
				h.setImg(cursor.getString(cursor
						.getColumnIndex("img_path")));
				h.setPredownload(cursor.getInt(cursor
						.getColumnIndex("predownload")));
				h.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				h.setChannelId(cursor.getInt(cursor
						.getColumnIndex("channel_id")));
				h.setAuthor(cursor.getString(cursor
						.getColumnIndex("author")));
				h.setTitle(cursor.getString(cursor
						.getColumnIndex("headline_name")));

				String des = cursor
						.getString(cursor
								.getColumnIndex("headline_description"));
				String url = cursor
						.getString(cursor
								.getColumnIndex("headline_url"));
				String geoinfo = cursor.getString(cursor
						.getColumnIndex("geoinfo"));
				// A null or blank geoinfo leaves the headline without a GeoItem.
				if (geoinfo != null && geoinfo.trim().length() > 0) {
					h.setGeoItem(new Headline.GeoItem(geoinfo));
				}

				h.setDescription(des);
				h.setHeadlineURL(url);
				h.setUpdateTime(cursor
						.getLong(cursor
								.getColumnIndex("updatetime")));
				h
						.setEnclosure_length(cursor.getLong(cursor
								.getColumnIndex("enclosure_length")));
				h.setEnclosure_type(cursor.getString(cursor
						.getColumnIndex("enclosure_type")));
				h.setEnclosure_url(cursor.getString(cursor
						.getColumnIndex("enclosure_url")));

				int locked = cursor.getInt(cursor
						.getColumnIndex("lockstate"));
				// Only the value 1 marks a headline locked or read; any other stored value reads
				// as false.
				if (locked == 1) {
					h.setLocked(true);
				} else {
					h.setLocked(false);
				}
				int readMark = cursor.getInt(cursor
						.getColumnIndex("readstate"));
				if (readMark == 1) {
					h.setReadMark(true);
				} else {
					h.setReadMark(false);
				}

				headlines[i++] = h;
				cursor.moveToNext();
			}
			safeCloseCursor(cursor);
			return headlines;
		}

	}

}
