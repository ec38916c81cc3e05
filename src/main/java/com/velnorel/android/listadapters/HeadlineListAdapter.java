package com.velnorel.android.listadapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.util.TextUtil;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.HeadlineInfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cursor adapter for headline list.
 */
public class HeadlineListAdapter extends StateCursorAdapter {

	/**
	 * States encode three flags. Odd values are read and even ones unread; 1–2 are locked and 3–4
	 * unlocked; geo adds 4 and podcast adds 8. setRead and setLock rely on this arithmetic, so new
	 * values must keep the pattern.
	 */
	public static final int STATE_READ_LOCK = 1;
	public static final int STATE_UNREAD_LOCK = 2;
	public static final int STATE_READ_UNLOCK = 3;
	public static final int STATE_UNREAD_UNLOCK = 4;
	public static final int STATE_READ_LOCK_GEO = 5;
	public static final int STATE_UNREAD_LOCK_GEO = 6;
	public static final int STATE_READ_UNLOCK_GEO = 7;
	public static final int STATE_UNREAD_UNLOCK_GEO = 8;
	public static final int STATE_READ_LOCK_PODCAST = 9;
	public static final int STATE_UNREAD_LOCK_PODCAST = 10;
	public static final int STATE_READ_UNLOCK_PODCAST = 11;
	public static final int STATE_UNREAD_UNLOCK_PODCAST = 12;
	private final Context mContext;
	private final static String KEY_IMAGE_VISIVILITY = "ImageVisivility";
	private HeadlineManager mHeadlineManager = null;
	private static HeadlineInfoProvider mHeadlineInfoProvider = null;
	private boolean mShowImage = false;
	private boolean mShowCheck = false;
	private int[] idArray = null;
	/**
	 * This field is static, so the icon visibility set through one adapter applies to every
	 * headline list.
	 */
	private static int mImageVisibility = View.VISIBLE;
	/**
	 * Column indexes are static and are looked up only from the first cursor any instance
	 * receives. Every later cursor must have the same column layout, or rows read the wrong
	 * columns.
	 */
	private static int mReadColumnIndex = -1;
	private static int mLockColumnIndex = -1;
	private static int mGeoInfoColumnIndex = -1;
	private static int mEnclosureTypeColumnIndex = -1;

	/**
	 * Construct the adapter.
	 * 
	 * @param context
	 * @param layout
	 * @param c
	 * @param from
	 * @param to
	 * @param checkBoxId
	 * @param channelId
	 */
	public HeadlineListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int checkBoxId,
			int channelId) {

		super(context, layout, c, from, to, checkBoxId);
		mContext = context;
		// Get indexes value
		if (mReadColumnIndex < 0) {
			// This throws if the cursor lacks the column, so the query must select readstate,
			// lockstate, geoinfo and enclosure_type.
			mReadColumnIndex = c.getColumnIndexOrThrow("readstate");
		}

		if (mLockColumnIndex < 0) {
			mLockColumnIndex = c.getColumnIndexOrThrow("lockstate");
		}

		if (mGeoInfoColumnIndex < 0) {
			mGeoInfoColumnIndex = c.getColumnIndexOrThrow("geoinfo");
		}

		if (mEnclosureTypeColumnIndex < 0) {
			mEnclosureTypeColumnIndex = c.getColumnIndexOrThrow("enclosure_type");
		}

		mHeadlineManager = new HeadlineManager(context);

		// Besides filling the cache, this creates the shared info provider. bindView and the
		// getters use that provider without a null check.
		initHeadlineInfoInThread();

	}

	/**
	 * Bind the given cursor to the list.
	 * 
	 * @param c
	 */
	@Override
	public void changeCursor(Cursor c) {

		super.changeCursor(c);
		// Without a refresh, rows of the new cursor would bind with blank text until their ids
		// reach the cache.
		initHeadlineInfoInThread();
	}

	/**
	 * Update list row UI.
	 * 
	 * @param view
	 * @param context
	 * @param cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		super.bindView(view, context, cursor);
		TextView nameView = (TextView) view.findViewById(R.id.headline_list_row_title);
		TextView desView = (TextView) view.findViewById(R.id.headline_list_row_body);
		TextView headline_date = (TextView) view.findViewById(R.id.headline_list_row_date);
		// get headline ID
		long id = cursor.getInt(mRowIDColumn);
		// get headline info, if headline is in the cache.
		HeadlineInfoProvider.HeadlineInfo hlInfo = null;
		// This is null until the background load has cached this id, and the row then shows empty
		// text.
		hlInfo = mHeadlineInfoProvider.getHeadlineInfo(id);
		CharSequence des = "";
		CharSequence title = "";
		CharSequence date = "";
		if (hlInfo != null) {
			if (hlInfo.des != null) {
				des = hlInfo.des;
			}
			if (hlInfo.title != null) {
				title = hlInfo.title;
			}
			if (hlInfo.date != null) {
				date = hlInfo.date;
			}
		}

		// make description content no more than 300 characters for safe displaying
		if (des != null && des.length() > 300) {

			// Concatenation yields a plain String, so any spans in the text are dropped. For
			// example, a 450-character body shows as 300 characters plus "...", 303 in all.
			des = des.subSequence(0, 300) + "...";
		}

		if (title != null && title.length() > 100) {
			title = title.subSequence(0, 100) + "...";
		}

		desView.setText(des);
		nameView.setText(title);
		headline_date.setText(date);

		// get headline state
		boolean isRead = false;
		boolean isLock = false;
		boolean isGeo = false;
		boolean isPodcast = false;
		String enclosureType = null;
		if (mReadColumnIndex >= 0) {

			if (cursor.getInt(mReadColumnIndex) == 0) {
				isRead = false;
			} else {
				isRead = true;
			}
		}
		if (mLockColumnIndex >= 0) {
			if (cursor.getInt(mLockColumnIndex) == 0) {
				isLock = false;
			} else {
				isLock = true;
			}
		}
		if (mGeoInfoColumnIndex >= 0) {
			if (cursor.getString(mGeoInfoColumnIndex) == null) {
				isGeo = false;
			} else {
				isGeo = true;
			}
		}
		if (mEnclosureTypeColumnIndex >= 0) {
			enclosureType = cursor.getString(mEnclosureTypeColumnIndex);
		}
		int podcastTypeCount = Constant.getPodcastTypeCount();
		// Any match among the configured podcast types sets the flag, so the scan order does not
		// matter.
		if (enclosureType != null) { // judge if its a podcast.
			for (int i = podcastTypeCount; i > 0; i--) {
				if (enclosureType.equals(Constant.getPodcastType(i - 1))) {
					isPodcast = true;
					break;
				}
			}
		}
		// This must run before setCheckBoxAnimation, which reads the state recorded here.
		setImageByState(isGeo, isPodcast, isRead, isLock, view, id);
		setCheckBoxAnimation(view, id);

	}

	/**
	 * Search headlines with the given keyword.
	 * 
	 * @param srhWords
	 *            The keyword to search.
	 * @param channelId
	 *            Search headlines in the channel.
	 * @return
	 */
	public List<Integer> searchHeadlines(String srhWords, int channelId) {

		Debugger.print("Keyword:" + srhWords);
		List<Integer> containKeywordList = new ArrayList<Integer>();
		int headlineID;
		// The ids are read on each call, so new headlines and the given channel are searched.
		idArray = mHeadlineManager.listHeadlineId(channelId);

		HeadlineInfoProvider.HeadlineInfo hlInfo = null;
		for (int position = 0; position < idArray.length; position++) {
			headlineID = idArray[position];
			hlInfo = mHeadlineInfoProvider.getHeadlineInfo(headlineID);
			if (hlInfo == null) {
				// The loop stops at the first id not yet cached, so results cover only the ids
				// before it.
				break;
			}
			// This is a case-insensitive substring match. The title is checked only when the body
			// misses, so each id is added at most once.
			if (hlInfo.des.toString().toLowerCase().contains(srhWords.toLowerCase())) {

				containKeywordList.add(headlineID);
			} else { // search title only if there's no match in the body

				if (hlInfo.title.toString().toLowerCase().contains(srhWords.toLowerCase())) {
					containKeywordList.add(headlineID);
				}
			}
		}
		return containKeywordList;
	}

	/**
	 * Get item name by position.
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public String getItemName(int position) {
		String name = getItemColumnValue(position, "headline_name");
		if (TextUtil.isEmpty(name)) {
			name = "";
		}
		return name;
	}

	/**
	 * Remove item
	 * 
	 * @param itemId
	 */
	@Override
	protected boolean onRemoveItem(long itemId) {
		// The id is narrowed to int for the manager.
		return mHeadlineManager.removeHeadline((int) itemId);
	}

	/**
	 * Can't rename the headline.
	 * 
	 * @param position
	 * @param name
	 * @return
	 */
	@Override
	public boolean renameItem(int position, String name) {
		// Headlines cannot be renamed, so this always reports failure.
		return false;
	}

	/**
	 * Set the headline indicated by position mark as read or not read.
	 * 
	 * @param position
	 *            The position assigned to the headline.
	 */
	public void setRead(int position) {
		int state = getState(position);
		boolean readMark;
		// Odd states are read: 3 (read, unlocked) becomes 4 (unread, unlocked), and 4 goes back to
		// 3.
		if (state % 2 == 1) {
			readMark = false;
			state++;
		} else {
			readMark = true;
			state--;
		}
		int headlineId = (int) getItemId(position);
		mHeadlineManager.setReadMark(headlineId, readMark);
		setState(position, state);
	}

	/**
	 * Set the headline indicated by position locked or unlocked.
	 * 
	 * @param position
	 *            The position assigned to the headline.
	 */
	public void setLock(int position) {
		int state = getState(position);
		boolean lockMark;
		// Locked states sit 2 below their unlocked twins; for example, 5 (read, locked, geo)
		// becomes 7.
		if (state == STATE_READ_LOCK || state == STATE_UNREAD_LOCK || state == STATE_READ_LOCK_GEO
				|| state == STATE_UNREAD_LOCK_GEO || state == STATE_READ_LOCK_PODCAST
				|| state == STATE_UNREAD_LOCK_PODCAST) {
			lockMark = false;
			state += 2;
		} else {
			lockMark = true;
			state -= 2;
		}
		int headlineId = (int) getItemId(position);
		// The database is written first, then the state change notifies the list to redraw.
		mHeadlineManager.setLockMark(headlineId, lockMark);
		setState(position, state);
	}

	/**
	 * Get the geo information of the headline at position.
	 * 
	 * @param position
	 *            The headline position.
	 * @return
	 */
	public Headline.GeoItem getGeoInfo(int position) {
		
		Headline.GeoItem geo = null;
		if (mCursor != null) {
			try {
				mCursor.moveToPosition(position);
				// Any failure, such as a bad position or a missing column, yields null.
				geo = new Headline.GeoItem(mCursor.getString(mCursor.getColumnIndex("geoinfo")));
			} catch (Exception e) {
			}
		}
		return geo;
	}

	/**
	 * Get Unread Headline number of corresponding channel.
	 * 
	 * @return
	 */
	public int getUnreadNum() {
		int unreadNum = 0;
		if (mCursor == null || mCursor.getCount() == 0) {
			return unreadNum;
		}

		// This moves the adapter's own cursor and leaves it after the last row.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			if (mCursor.getInt(mCursor.getColumnIndex("readstate")) == 0) {
				unreadNum++;
			}
			mCursor.moveToNext();
		}
		return unreadNum;
	}

	/**
	 * Determine if position is geo RSS headline.
	 * 
	 * @param position
	 *            Headline position.
	 * @return True if its a geo RSS; otherwise false.
	 */
	public boolean isGeo(int position) {
		boolean ret = false;
		// Out-of-range positions give false, and so does any exception while reading.
		if (position < 0 || position >= mCursor.getCount()) {
			return ret;
		}
		if (mCursor == null || mCursor.isClosed()) {
			return ret;
		}

		try {
			mCursor.moveToPosition(position);
			String geo = mCursor.getString(mCursor.getColumnIndex("geoinfo"));
			if (geo == null) {
				ret = false;
			} else {
				ret = true;
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Get Headline date by id.
	 * 
	 * @param itemId
	 *            The headline id.
	 * @return
	 */
	protected String getDateById(long itemId) {
		HeadlineInfoProvider.HeadlineInfo hlInfo = mHeadlineInfoProvider.getHeadlineInfo(itemId);
		if (hlInfo != null) {
			return hlInfo.date.toString();
		} else {
			return "";
		}
	}

	/**
	 * Get Headline name by id.
	 * 
	 * @param itemId
	 *            The headline id.
	 * @return
	 */
	public Spannable getNameById(long itemId) {
		HeadlineInfoProvider.HeadlineInfo hlInfo = mHeadlineInfoProvider.getHeadlineInfo(itemId);
		if (hlInfo != null) {
			return new SpannableStringBuilder(hlInfo.title.toString());
		} else {
			return new SpannableStringBuilder("");
		}
	}

	/**
	 * Get Headline body by id.
	 * 
	 * @param itemId
	 *            The headline id.
	 * @return
	 */
	protected String getDesById(long itemId) {
		HeadlineInfoProvider.HeadlineInfo hlInfo = mHeadlineInfoProvider.getHeadlineInfo(itemId);
		if (hlInfo != null) {
			return hlInfo.des.toString();
		} else {
			return "";
		}
	}

	/**
	 * Update headline info in thread.
	 * 
	 * @param context
	 * @param ids
	 *            The id of headline to be updated.
	 */
	public static void updateHeadlineInfo(Context context, int[] ids) {
		if (mHeadlineInfoProvider == null) {
			Debugger.print("HeadlineInfoProvider is null.");
			// The cache holds twice the per-channel headline count; for example, 50 per channel
			// gives 100 entries.
			int cacheSize = Configer.getHeadlinePerChannel() * 2;
			mHeadlineInfoProvider = new HeadlineInfoProvider(context, cacheSize);
		}
		mHeadlineInfoProvider.updateOnBackgroundThread(ids);
	}

	/**
	 * Display Icon indicates the state of the headline.
	 * 
	 * @param isGeo
	 *            If true, the headline is a geo headline; otherwise, its a normal headline or podcast.
	 * @param isPodcast
	 *            If true, the headline is a Podcast; otherwise, its a normal headline or geo.
	 * @param isRead
	 *            If true, the headline is a read headline; otherwise, it is an unread headline.
	 * @param isLock
	 *            If true, the headline is a locked headline; otherwise, it is not.
	 * @param view
	 *            The view of the list item.
	 * @param id
	 *            The headline id.
	 */
	protected void setImageByState(boolean isGeo, boolean isPodcast, boolean isRead, boolean isLock, View view, long id) {
		ImageView image = (ImageView) view.findViewById(R.id.headline_list_row_status);
		ImageView imagePodcastOrGeo = (ImageView) view.findViewById(R.id.headline_list_row_type);
		// Geo takes precedence, so a geo headline with a podcast enclosure gets geo states and the
		// geo icon.
		if (isGeo) {
			imagePodcastOrGeo.setVisibility(View.VISIBLE);
			imagePodcastOrGeo.setImageResource(R.drawable.headline_type_geo);
			if (isRead && isLock) {
				image.setImageResource(R.drawable.headline_list_row_read_lock);
				// The state is recorded without notify because this runs inside bindView, where
				// notifying would start another bind pass.
				setStateByIdWithOutNotify(id, STATE_READ_LOCK_GEO);
			} else if (isRead && !isLock) {
				image.setImageResource(R.drawable.headline_list_row_read_unlock);
				setStateByIdWithOutNotify(id, STATE_READ_UNLOCK_GEO);
			} else if (!isRead && isLock) {
				image.setImageResource(R.drawable.headline_list_row_unread_lock);
				setStateByIdWithOutNotify(id, STATE_UNREAD_LOCK_GEO);
			} else {
				image.setImageResource(R.drawable.headline_list_row_unread_unlock);
				setStateByIdWithOutNotify(id, STATE_UNREAD_UNLOCK_GEO);
			}
		} else if (isPodcast) {
			imagePodcastOrGeo.setVisibility(View.VISIBLE);
			imagePodcastOrGeo.setImageResource(R.drawable.headline_type_podcast);
			if (isRead && isLock) {
				image.setImageResource(R.drawable.headline_list_row_read_lock);
				setStateByIdWithOutNotify(id, STATE_READ_LOCK_PODCAST);
			} else if (isRead && !isLock) {
				image.setImageResource(R.drawable.headline_list_row_read_unlock);
				setStateByIdWithOutNotify(id, STATE_READ_UNLOCK_PODCAST);
			} else if (!isRead && isLock) {
				image.setImageResource(R.drawable.headline_list_row_unread_lock);
				setStateByIdWithOutNotify(id, STATE_UNREAD_LOCK_PODCAST);
			} else if (!isRead && !isLock) {
				image.setImageResource(R.drawable.headline_list_row_unread_unlock);
				setStateByIdWithOutNotify(id, STATE_UNREAD_UNLOCK_PODCAST);
			}
		} else {
			imagePodcastOrGeo.setVisibility(View.GONE);
			if (isRead && isLock) {
				image.setImageResource(R.drawable.headline_list_row_read_lock);
				setStateByIdWithOutNotify(id, STATE_READ_LOCK);
			} else if (isRead && !isLock) {
				image.setImageResource(R.drawable.headline_list_row_read_unlock);
				setStateByIdWithOutNotify(id, STATE_READ_UNLOCK);
			} else if (!isRead && isLock) {
				image.setImageResource(R.drawable.headline_list_row_unread_lock);
				setStateByIdWithOutNotify(id, STATE_UNREAD_LOCK);
			} else {
				image.setImageResource(R.drawable.headline_list_row_unread_unlock);
				setStateByIdWithOutNotify(id, STATE_UNREAD_UNLOCK);
			}
		}
	}

	/**
	 * Update {@link CheckBox} UI.
	 * 
	 * @param view
	 *            View of the list item.
	 * @param id
	 *            The headline id.
	 */
	protected void setCheckBoxAnimation(View view, long id) {

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.headline_list_checkBox);
		ImageView podcastOrGeoImage = (ImageView) view.findViewById(R.id.headline_list_row_type);
		int state = getStateById(id);

		// Layouts without the check box keep the icon as setImageByState left it.
		if (checkBox != null) {
			setAnimation(checkBox, podcastOrGeoImage);
			// The icon is hidden while check boxes are shown, and shown while they are hidden.
			podcastOrGeoImage.setVisibility(mImageVisibility);
			switch (state) {

			case STATE_UNREAD_LOCK_GEO:
			case STATE_READ_LOCK_GEO:
			case STATE_UNREAD_UNLOCK_GEO:
			case STATE_READ_UNLOCK_GEO:
				podcastOrGeoImage.setImageResource(R.drawable.headline_type_geo);
				break;

			case STATE_UNREAD_LOCK_PODCAST:
			case STATE_READ_LOCK_PODCAST:
			case STATE_UNREAD_UNLOCK_PODCAST:
			case STATE_READ_UNLOCK_PODCAST:
				podcastOrGeoImage.setImageResource(R.drawable.headline_type_podcast);
				break;

			default:
				// Plain headlines never show a type icon.
				podcastOrGeoImage.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Get all headline ids of the current channel.
	 * 
	 * @return The id list of all headline in the current channel.
	 */
	public List<Integer> getItemsId() {
		List<Integer> list = new ArrayList<Integer>();
		if (mCursor != null && !mCursor.isClosed()) {
			try {
				mCursor.moveToFirst();
			} catch (Exception e) {
				Debugger.print(e);
			}
			// Ids come back in cursor order, and the cursor is left after the last row.
			while (!mCursor.isAfterLast()) {
				int headlineID;
				try {
					headlineID = mCursor.getInt(mRowIDColumn);
					list.add(headlineID);
					mCursor.moveToNext();
				} catch (Exception e) {
					Debugger.print(e);
				}
			}
		} else {
			list = new ArrayList<Integer>();
		}
		return list;
	}

	/**
	 * Set {@link CheckBox} and icon visibility.
	 * 
	 * @param visibility
	 */
	@Override
	public void setCheckBoxVisibility(int visibility) {
		// Values other than GONE and VISIBLE leave the icon visibility unchanged.
		if (visibility == View.GONE) {
			mImageVisibility = View.VISIBLE;
		}
		if (visibility == View.VISIBLE) {
			mImageVisibility = View.GONE;
		}

		super.setCheckBoxVisibility(visibility);
	}

	/**
	 * Make animation to the {@link CheckBox} and image.
	 * 
	 * @param checkBox
	 * 
	 * @param image
	 */
	public void setAnimation(CheckBox checkBox, ImageView image) {
		if (mShowImage) {
			if (checkBox != null) {
				AlphaAnimation anima0 = new AlphaAnimation(1.0f, 0f);
				anima0.setDuration(500);
				checkBox.startAnimation(anima0);
			}
			if (image != null) {
				AlphaAnimation anima1 = new AlphaAnimation(0.0f, 1.0f);
				anima1.setDuration(900);
				image.startAnimation(anima1);
			}
			// The flag stays set for one second and is cleared on a timer thread, so every row
			// bound in that window animates. Each call starts a new Timer.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					mShowImage = false;
				}

			}, 1000);
		}

		if (mShowCheck) {
			if (checkBox != null) {
				AlphaAnimation anima0 = new AlphaAnimation(0f, 1.0f);
				anima0.setDuration(1500);
				checkBox.startAnimation(anima0);
			}
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					mShowCheck = false;
				}

			}, 1000);
		}

	}

	/**
	 * Enable animation of the {@link CheckBox} and image.
	 * 
	 * @param checkBoxAnim
	 *            {@link CheckBox} animation.
	 * @param imageAnim
	 *            Image animation.
	 */
	public void enableAnimation(boolean checkBoxAnim, boolean imageAnim) {
		mShowCheck = checkBoxAnim;
		mShowImage = imageAnim;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_IMAGE_VISIVILITY, mImageVisibility);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The visibility defaults to GONE when no value was saved.
		mImageVisibility = inState.getInt(KEY_IMAGE_VISIVILITY, View.GONE);
	}

	/**
	 * Update headlineInfo in the background thread.
	 */
	private void initHeadlineInfoInThread() {
		List<Integer> list = getItemsId();
		int[] ids = new int[list.size()];
		Integer headlineID;

		// This reverses the order: items with ids [7, 8, 9] give ids [9, 8, 7]. Null entries stay
		// -1.
		for (int i = list.size() - 1; i >= 0; i--) {
			ids[list.size() - i - 1] = -1;
			headlineID = list.get(i);

			if (headlineID != null) {
				Debugger.print("id in iniHeadline:" + headlineID);
				ids[list.size() - i - 1] = headlineID;
			}
		}

		updateHeadlineInfo(mContext, ids);

	}

}
