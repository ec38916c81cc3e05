/*
 * Adapts a category cursor to list rows, writing each category's channel count into its icon view.
 * Rename, add and remove requests go through CategoryManager, while counts come from
 * ChannelManager. Rename and add requery the cursor through refresh() so the list shows the
 * change. Removal is supplied as the onRemoveItem hook.
 */
package com.velnorel.android.listadapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.android.widget.TextImageView;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Category;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.debug.Debugger;

/**
 * category list adapter
 * 
 */
public class CategoryListAdapter extends StateCursorAdapter {
	/**
	 * Both managers are created in the constructor and serve every database read and write of this
	 * adapter.
	 */
	private ChannelManager mChannelManager = null;
	private CategoryManager mCategoryManager = null;

	/**
	 * constructor
	 */
	public CategoryListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int checkResId) {
		super(context, layout, c, from, to, checkResId);
		mChannelManager = new ChannelManager(context);
		mCategoryManager = new CategoryManager(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// The row's _id is the category id; it is cast to int because the managers take int ids.
		long id = cursor.getLong(mRowIDColumn);
		TextImageView textView = (TextImageView) view
				.findViewById(R.id.category_icon);
		// One channel-count query runs each time a row is bound; concatenating with the empty
		// string turns the count into text, so 3 becomes "3".
		textView.setText("" + mChannelManager.getChannelCount((int) id));
	}

	/**
	 * get item name by itemId
	 * 
	 * @param itemId
	 * @return category name, or empty string if not found
	 */
	public String getItemNameById(int itemId) {
		Category cat = mCategoryManager.getCategory(itemId);
		return cat != null ? cat.getCategoryName() : "";
	}

	@Override
	public String getItemName(int position) {
		return getItemColumnValue(position, "category_name");
	}

	@Override
	public boolean renameItem(int position, String newName) {
		// refresh() runs whether or not the rename succeeded, and the rename result is returned
		// unchanged.
		boolean rel = mCategoryManager.renameCategory((int) getItemId(position)
				, newName);
		refresh();
		return rel;
	}

	@Override
	protected boolean onRemoveItem(long itemId) {
		return mCategoryManager.removeCategory((int) itemId, true);
	}

	/**
	 * category count
	 */
	public int getCategoryCount() {
		// Prefers the cursor's row count; if there is no cursor or getCount throws, the count is
		// read from the database instead, and 0 is returned when no manager exists.
		if (mCursor != null) {
			try {
				return mCursor.getCount();
			} catch (Exception e) {
				Debugger.print(e);
			}
		}
		return mCategoryManager != null ? mCategoryManager.getCategoryCount()
				: 0;
	}

	/**
	 * channel count
	 * 
	 * @param position
	 */
	public int getChannelCount(int position) {
		int count = 0;
		// A negative position, such as a list's invalid position, gives 0 without a database
		// lookup.
		if (position >= 0) {
			long itemId = getItemId(position);
			count = mChannelManager.getChannelCount((int) itemId);
		}
		return count;
	}

	public boolean addCategory(String name) {
		// The list is refreshed even when the add fails; CategoryManager's result is passed back
		// as is.
		boolean rel = mCategoryManager.addCategory(name);
		refresh();
		return rel;
	}

}
