/*
 * Adapts a channel cursor to list rows, showing unread and total headline counts and either a feed
 * icon or a progress spinner chosen from the row's per-id state. The cursor must carry
 * headlines_unread and headlines_total columns, whose indexes are read once in the constructor and
 * reused by bindView and the count helpers. Per-id states are read and written through
 * getStateById and setStateById. setStateById is overridden so a background refresh never replaces
 * a refresh already running. Channel lookup, rename and removal go through ChannelManager.
 */
package com.velnorel.android.listadapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.BaseDAO;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.HeadlineManager;

/**
 * channel list adapter
 * 
 */
public class ChannelListAdapter extends StateCursorAdapter {

	private final ChannelManager mChannelManager;
	private final HeadlineManager mHeadlineManager;
	/**
	 * State codes for per-row display: bindView draws STATE_REFRESHING with
	 * R.drawable.progress_yellow and STATE_BACKREFRESHING with R.drawable.progress_red as the
	 * spinner.
	 */
	public static final int STATE_REFRESHING = 1;
	public static final int STATE_BACKREFRESHING = 2;

	/**
	 * These indexes are not recomputed in changeCursor, so any later cursor must keep the same
	 * column layout.
	 */
	private int mUnreadColumnIndex = -1;

	private int mTotalColumnIndex = -1;

	private final Drawable mRefreshDrawable;
	private final Drawable mBackRefreshDrawable;

	/**
	 * constructor
	 */
	public ChannelListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int checkResId) {
		super(context, layout, c, from, to, checkResId);
		mChannelManager = new ChannelManager(context);
		mHeadlineManager = new HeadlineManager(context);
		new HeadlineManager(context);
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
		// building the adapter on a cursor without either count column fails, and a null cursor
		// fails here too.
		mUnreadColumnIndex = c
				.getColumnIndexOrThrow("headlines_unread");
		mTotalColumnIndex = c
				.getColumnIndexOrThrow("headlines_total");
		final Resources res = context.getResources();
		// Both drawables are loaded once and shared by every row's spinner.
		mRefreshDrawable = res.getDrawable(R.drawable.progress_yellow);
		mBackRefreshDrawable = res.getDrawable(R.drawable.progress_red);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public String getItemName(int position) {
		return getItemColumnValue(position, "channel_name");
	}

	/**
	 * get channel name by channel id
	 * 
	 * @param channelId
	 * @return channel name, or null if not found
	 */
	public String getChannelName(long channelId) {
		String name = null;
		if (mChannelManager == null) {
			return name;
		}
		// Reads the channel from the database rather than the cursor, so ids not currently listed
		// still resolve.
		Channel channel = mChannelManager.getChannel((int) channelId);
		name = channel == null ? null : channel.getChannelName();
		return name;
	}

	@Override
	protected boolean onRemoveItem(long itemId) {
		return mChannelManager.removeChannel((int) itemId);
	}

	@Override
	public boolean renameItem(int position, String newName) {
		// No requery follows the rename here, so the displayed name changes only after a later
		// refresh.
		int channelId = (int) getItemId(position);
		return mChannelManager.renameChannel(channelId, newName);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ImageView channelStateImgView = (ImageView) view
				.findViewById(android.R.id.icon);
		ProgressBar channelProgress = (ProgressBar) view
				.findViewById(android.R.id.progress);
		TextView channelRowInfoView = (TextView) view
				.findViewById(R.id.channel_row_info);

		// Example: unread 3 and total 10 give the text "Unread:3, Total:10".
		int unreadHeadlines = cursor.getInt(mUnreadColumnIndex);
		int totalHeadlines = cursor.getInt(mTotalColumnIndex);
		String channelInfo = "Unread:" + unreadHeadlines + ", Total:"
				+ totalHeadlines;
		// The id is read with getInt and then widened to long for the state lookup.
		long id = cursor.getInt(mRowIDColumn);
		channelRowInfoView.setText(channelInfo);
		// Any state other than the three handled leaves the views untouched, so a recycled row
		// keeps the visibility it had from its last binding.
		switch (getStateById(id)) {
		case STATE_NORMAL: {
			// Any unread headline switches the icon to the news variant.
			if (unreadHeadlines > 0) {
				channelStateImgView.setImageResource(R.drawable.rss_feed_have_news);
			} else {
				channelStateImgView.setImageResource(R.drawable.rss_feed);
			}
			channelStateImgView.setVisibility(View.VISIBLE);
			channelProgress.setVisibility(View.GONE);
			break;
		}
		case STATE_REFRESHING:
			channelStateImgView.setVisibility(View.GONE);
			channelProgress.setVisibility(View.VISIBLE);
			channelProgress.setIndeterminateDrawable(mRefreshDrawable);
			break;
		case STATE_BACKREFRESHING:
			channelStateImgView.setVisibility(View.GONE);
			channelProgress.setVisibility(View.VISIBLE);
			channelProgress.setIndeterminateDrawable(mBackRefreshDrawable);
			break;
		default:
			break;
		}

	}

	public int getHeadlineCount(int position) {
		int count = 0;
		// Out-of-range positions give 0; otherwise the shared cursor is moved to the position,
		// changing its current row for other readers.
		if (position >= 0 && position < mCursor.getCount()) {
			mCursor.moveToPosition(position);
			count = mCursor.getInt(mTotalColumnIndex);
		}
		return count;
	}

	/**
	 * get unread headlines count
	 * 
	 * @return count
	 */
	public int getUnreadHeadlinesCount() {
		int unreadCount = 0;
		// Walks the whole shared cursor and leaves it after the last row; on an empty cursor
		// isAfterLast is already true, so the sum stays 0, and rows with unread 2, 0 and 5 give 7.
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			unreadCount += mCursor.getInt(mUnreadColumnIndex);
		}
		return unreadCount;
	}

	/**
	 * get headlines count
	 * 
	 * @return count
	 */
	public int getHeadlinesCount() {
		int headlinesCount = 0;
		// Same walk as the unread sum, over the total column.
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			headlinesCount += mCursor.getInt(mTotalColumnIndex);
		}
		return headlinesCount;
	}

	@Override
	public void setStateById(long id, int state) {
		// a background refresh does not override a running refresh
		if (STATE_BACKREFRESHING == state
				&& STATE_REFRESHING == getStateById(id)) {
			return;
		}
		super.setStateById(id, state);
	}

	/**
	 * Collects headline ids for a channel by passing 0 and count to listHeadlineCursor; the cursor
	 * is closed on every path and any failure yields an empty array.
	 */
	private int[] getHeadlineIds(int channelId, int count) {
		int[] idArray = null;
		Cursor headlineCur = mHeadlineManager.listHeadlineCursor(channelId
				, 0, count);

		// A null or empty cursor gives an empty array, and safeCloseCursor is handed the possibly
		// null cursor.
		if (headlineCur == null || !headlineCur.moveToFirst()) {
			BaseDAO.safeCloseCursor(headlineCur);
			return new int[0];
		}

		try {
			final int idColumnIndex = headlineCur
					.getColumnIndexOrThrow("_id");
			// The array is sized from the rows the query actually returned, not from count.
			final int cou = headlineCur.getCount();
			idArray = new int[cou];
			for (int i = 0; i < cou; i++) {
				idArray[i] = headlineCur.getInt(idColumnIndex);
				headlineCur.moveToNext();
			}
		} catch (Exception e) {
			// The finally block still closes the cursor before this empty array is returned.
			return new int[0];
		} finally {
			BaseDAO.safeCloseCursor(headlineCur);
		}
		return idArray;
	}

}
