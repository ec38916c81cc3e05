/*
 * Extends SimpleCursorAdapter with per-row check boxes whose state lives in a map keyed by row
 * _id, so checks follow records across scrolling, requeries and cursor changes while ids stay the
 * same. The constructor and changeCursor record the current cursor and its _id column index, which
 * bindView and the id helpers use to find each row's key. Subclasses supply the item name, rename
 * and the actual removal through onRemoveItem, after which the removal helpers drop the removed id
 * from the map. Check-box visibility and the check map are saved to and restored from a nested
 * Bundle.
 */
package com.velnorel.android.listadapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;

import com.velnorel.android.rss.debug.Debugger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * choice cursor adapter
 * 
 */
public abstract class ChoiceCursorAdapter extends SimpleCursorAdapter implements
		StateSaveAble {
	/**
	 * Keys inside a nested bundle so this adapter's entries stay apart from the caller's own
	 * state; in the check map a missing id counts as unchecked, and entries for rows no longer
	 * listed stay until cleared or removed.
	 */
	private static final String KEY_BUNDLE = "ChoiceCursorAdapter:bundle";
	private static final String KEY_CHECK_VISIVILITY = "ChoiceCursorAdapter:checckvisivility";
	private static final String KEY_CHECK_STATE = "ChoiceCursorAdapter:checckstate";
	/**
	 * 
	 * check box visibility
	 */
	private int mCheckBoxVisibility = View.VISIBLE;
	/**
	 * 
	 * this HashMap is used for setCheckBox
	 */
	private final HashMap<Long, Boolean> mCheckMap = new HashMap<Long, Boolean>();
	/**
	 * resource id
	 */
	private int mCheckResId = 0;

	/**
	 * column index of _id
	 */
	protected int mRowIDColumn = -1;

	/**
	 * current cursor
	 */
	protected Cursor mCursor = null;

	/**
	 * constructor
	 */
	public ChoiceCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int checkResId) {
		super(context, layout, c, from, to);
		// Records the cursor and its _id column index for bindView and the id-based helpers; a
		// check resource id of 0 turns check handling off in bindView.
		initialCursor(c);
		mCheckResId = checkResId;
	}

	/**
	 * change cursor
	 * 
	 * @param cursor
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		// The new cursor and its _id index are recorded before the superclass swaps it in, so
		// mRowIDColumn matches the new cursor when rows are bound again.
		initialCursor(cursor);

		super.changeCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		super.bindView(view, context, cursor);
		// The row's _id is the map key, so a check belongs to the record rather than to the
		// recycled view.
		final long id = cursor.getLong(mRowIDColumn);
		final CheckBox check = (CheckBox)view.findViewById(mCheckResId);

		// set check box
		if (mCheckResId != 0 && check != null) {
			// The recycled box first shows the stored state; the click listener then copies the
			// box's new state into the map under this row's id.
			check.setChecked(Boolean.TRUE.equals(mCheckMap.get(id)));

			check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCheckMap.put(id, check.isChecked());
				}
			});

			// setChecked does not fire an OnClickListener, so setting the state again here writes
			// nothing to the map.
			check.setChecked(Boolean.TRUE.equals(mCheckMap.get(id)));
			// Keeping the box non-focusable lets the list row itself still receive item clicks.
			check.setFocusable(false);

			check.setVisibility(mCheckBoxVisibility);
		}
	}

	/**
	 * whether selected
	 * 
	 * @param position
	 */
	public boolean isItemChecked(int position) {
		// getItemId reads the _id at the position; an unknown id or a false entry gives false.
		return Boolean.TRUE
				.equals(mCheckMap.get(Long.valueOf(getItemId(position))));
	}

	/**
	 * whether selected by item id
	 * 
	 * @param itemId
	 */
	public boolean isItemCheckedById(int itemId) {
		return Boolean.TRUE.equals(mCheckMap.get(Long.valueOf(itemId)));
	}

	/**
	 * set checked status
	 * 
	 * @param position
	 *            position
	 * @param isChecked
	 *            selected
	 * @return success：true failure：false
	 */
	public boolean setItemChecked(int position, boolean isChecked) {
		boolean ret = false;

		final long id = getItemId(position);
		// mCheckMap is created with the adapter, so this branch always runs and the method returns
		// true.
		if (mCheckMap != null) {
			mCheckMap.put(id, isChecked);
			// Rebinding the visible rows makes their boxes show the new state.
			notifyDataSetChanged();
			ret = true;
		}
		return ret;
	}

	/**
	 * select all lists
	 * 
	 * @param isChecked
	 *            whether selected
	 */
	public void setAllItemsChecked(boolean isChecked) {
		// Unchecking clears every entry, including ids not in the cursor; checking marks only
		// current rows, so 3 rows give 3 true entries.
		if (!isChecked) {
			mCheckMap.clear();
		} else {
			for (int i = 0; i < getCount(); i++) {
				mCheckMap.put(getItemId(i), true);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * have checked items
	 * 
	 * @return whether have items be selected
	 */
	public boolean existsCheckedItems() {
		// Clicks can leave false entries, so this looks for a true value instead of a non-empty
		// map.
		return mCheckMap.containsValue(true);
	}

	/**
	 * get checked items count
	 * 
	 * @return count of items be selected
	 */
	public int getCheckedItemsCount() {
		// Counts true values over all stored ids, including ids no longer in the cursor, so it can
		// exceed the length of getCheckedId's result.
		final Boolean[] values = mCheckMap.values().toArray(new Boolean[0]);
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			if (Boolean.TRUE.equals(values[i])) {
				count++;
			}
		}
		return count;
	}

	/**
	 * get checked item id
	 * 
	 * @return checked item id array
	 */
	public int[] getCheckedId() {
		/**
		 * id
		 */
		int[] idArray = null;
		final ArrayList<Integer> aL = new ArrayList<Integer>();
		// Walks the current cursor rows, so only checked ids still listed are returned, in cursor
		// order and narrowed to int.
		for (int i = 0; i < mCursor.getCount(); i++) {
			Debugger.print("position:" + i);
			long id = getItemId(i);
			final Boolean flag = mCheckMap.get(id);
			if (Boolean.TRUE.equals(flag)) {
				Debugger.print("checkID:" + getItemId(i));
				aL.add((int) id);
			}
		}
		idArray = new int[aL.size()];
		for (int i = 0; i < aL.size(); i++) {
			idArray[i] = aL.get(i).intValue();
		}
		if (idArray == null) {
			idArray = new int[0];
		}
		return idArray;
	}

	/**
	 * abstract，return item name
	 * 
	 * @param position
	 *            位置
	 * @return result
	 */
	public abstract String getItemName(int position);

	/**
	 * get column value of specified position item
	 * 
	 * @param position
	 *            position
	 * @param columnName
	 *            column name
	 * @return column value
	 */
	public String getItemColumnValue(int position, String columnName) {
		// Gives null with no cursor or no such column, and an empty string when the position
		// cannot be reached, such as position 5 in a 3-row cursor; the shared cursor is moved.
		String itemValue = null;
		if (mCursor == null) {
			return itemValue;
		}
		final int colIndex;
		try {
			colIndex = mCursor.getColumnIndexOrThrow(columnName);
		} catch (IllegalArgumentException ex) {
			return itemValue;
		}
		itemValue = mCursor.moveToPosition(position) ? mCursor
				.getString(colIndex) : "";

		return itemValue;
	}

	/**
	 * delete item
	 * 
	 * @param position
	 * 
	 * @return success：true；failure：false
	 */
	public boolean removeItem(int position) {
		// The subclass performs the removal; the check entry is dropped only on success, and no
		// requery happens here.
		final long itemId = getItemId(position);
		final boolean ret = onRemoveItem(itemId);
		if (ret) {
			mCheckMap.remove(Long.valueOf(itemId));
		}
		return ret;
	}

	/**
	 * delete item
	 * 
	 * @param itemId
	 * 
	 * @return success：true；failure：false
	 */
	public boolean removeItemById(long itemId) {
		boolean deleteResult = false;
		deleteResult = onRemoveItem(itemId);
		if (deleteResult) {
			mCheckMap.remove(Long.valueOf(itemId));

		}
		return deleteResult;
	}

	public boolean removeMapById(int itemId) {
		boolean deleteMapResult = false;
		// Touches only the check map: returns true when nothing needs removing, otherwise the
		// removed value, which is true because only checked ids reach the remove.
		if ((mCheckMap != null) && (mCheckMap.size() > 0)
				&& isItemCheckedById(itemId)) {
			deleteMapResult = mCheckMap.remove(Long.valueOf(itemId));
		} else {
			deleteMapResult = true;
		}
		return deleteMapResult;
	}

	/**
	 * delete all selected items
	 * 
	 * @return count of removed items
	 */
	public int removeCheckedItems() {
		int removeItems = 0;
		// Ids are gathered from the cursor before any removal starts, and only removals reporting
		// success are counted.
		final int[] id = getCheckedId();

		for (int i = 0; i < id.length; i++) {
			if (removeItemById(id[i])) {
				removeItems++;
			}
		}
		return removeItems;
	}

	protected abstract boolean onRemoveItem(long itemId);

	/**
	 * abstract，rename item
	 * 
	 * @param position
	 * @param newName
	 */
	public abstract boolean renameItem(int position, String newName);

	public void refresh() {
		try {
			// requery reloads the same cursor in place; a null or closed cursor is only logged.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.requery();
				notifyDataSetChanged();
			} else {
				Log.e("eeeeeee", "mCursor is null");
			}
		} catch (Exception e) {
			// Exceptions from requery are printed rather than thrown, so callers cannot tell that
			// a refresh failed.
			Debugger.print(e);
		}
	}

	public void setCheckBoxVisibility(int visibility) {
		mCheckBoxVisibility = visibility;
		notifyDataSetChanged();
	}

	/**
	 * saveInstanceState
	 * 
	 */
	@Override
	public final void saveInstanceState(Bundle outState) {
		if (null != outState) {
			final Bundle adapterState = new Bundle();

			// Subclasses write into this nested bundle through onSaveInstanceState; a null
			// outState is ignored.
			onSaveInstanceState(adapterState);
			outState.putBundle(KEY_BUNDLE, adapterState);
		}
	}

	/**
	 * restoreInstanceState
	 * 
	 */
	@Override
	final public void restoreInstanceState(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			final Bundle adapterState = savedInstanceState
					.getBundle(KEY_BUNDLE);

			if (null != adapterState) {
				onRestoreInstanceState(adapterState);
			}
		}
	}

	/**
	 * onSaveInstanceState
	 * 
	 * @param state
	 */
	protected void onSaveInstanceState(Bundle state) {
		state.putInt(KEY_CHECK_VISIVILITY, mCheckBoxVisibility);
		// The check map goes into the bundle as a Serializable value.
		state.putSerializable(KEY_CHECK_STATE, mCheckMap);

	}

	/**
	 * onRestoreInstanceState
	 * 
	 * @param state
	 */
	protected void onRestoreInstanceState(Bundle state) {
		// A missing key gives 0, which equals View.VISIBLE.
		mCheckBoxVisibility = state.getInt(KEY_CHECK_VISIVILITY, 0);
		HashMap<Long, Boolean> mapState = (HashMap<Long, Boolean>) state
				.getSerializable(KEY_CHECK_STATE);
		if (mCheckMap != null) {
			// Restored entries are merged into the current map rather than replacing it, so checks
			// for other ids stay.
			mCheckMap.putAll(mapState);

		}

	}

	/**
	 * A null cursor resets both fields; a cursor without _id throws IllegalStateException after
	 * mCursor already points at it, leaving mRowIDColumn at its previous value.
	 */
	private void initialCursor(Cursor cursor) {
		if (cursor == null) {

			mCursor = null;
			mRowIDColumn = -1;

		} else {
			mCursor = cursor;
			try {
				mRowIDColumn = mCursor.getColumnIndexOrThrow("_id");
			} catch (Exception e) {

				throw new IllegalStateException("invalid cursor");

			}

		}
	}
}
