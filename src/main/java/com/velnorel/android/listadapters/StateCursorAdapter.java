package com.velnorel.android.listadapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link ChoiceCursorAdapter} with item state so that one of the item can be displayed with different styles.
 * 
 */
public abstract class StateCursorAdapter extends ChoiceCursorAdapter {

	private static final String KEY_STAGE_LIST = "StateCursor:statelist";
	/**
	 * This is returned for any id with no recorded state. Subclasses use nonzero values for their
	 * own states.
	 */
	public static final int STATE_NORMAL = 0;

	/**
	 * States are keyed by item id rather than position, so they follow items when cursor order or
	 * content changes.
	 */
	private HashMap<Long, Integer> mStateMap = new HashMap<Long, Integer>();

	/**
	 * Construct the instance with a state map.
	 * 
	 * @param context
	 * @param layout
	 * @param cursor
	 * @param from
	 * @param to
	 * @param checkBoxId
	 */
	public StateCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int checkBoxId) {
		super(context, layout, cursor, from, to, checkBoxId);
	}

	/**
	 * Set item state by position.
	 * 
	 * @param position
	 * @param state
	 */
	public void setState(int position, int state) {
		long itemId = getItemId(position);
		setStateById(itemId, state);
	}

	/**
	 * Set item state by item's id.
	 * 
	 * @param itemId
	 * @param state
	 */
	public void setStateById(long itemId, int state) {
		mStateMap.put(itemId, state);
		// will notify data set change.
		this.notifyDataSetChanged();
	}

	/**
	 * Set item state by item's id.Notice that dataset change won't be notified. This method can be used in
	 * <code>bindView</code> to change the item state.
	 * 
	 * @param itemId
	 * @param state
	 */
	public void setStateByIdWithOutNotify(long itemId, int state) {
		mStateMap.put(itemId, state);
	}

	/**
	 * Get item state by position
	 * 
	 * @param position
	 * @return
	 */
	public int getState(int position) {
		long itemId = getItemId(position);
		return getStateById(itemId);
	}

	/**
	 * Get item state by item's id.
	 * 
	 * @param itemId
	 * @return
	 */
	public int getStateById(long itemId) {
		Integer state = mStateMap.get(itemId);
		return state == null ? STATE_NORMAL : state;
	}

	/**
	 * Remove the item record by position.
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public boolean removeItem(int position) {
		// The id is read before super removes the item, while the position still points at it.
		long itemId = getItemId(position);
		mStateMap.remove(itemId);
		return super.removeItem(position);
	}

	/**
	 * Remove map record by id.
	 * 
	 * @param itemId
	 * @return
	 */
	@Override
	public boolean removeMapById(int itemId) {
		// state map keys are Long
		mStateMap.remove((long) itemId);
		// The map needs the Long cast because an Integer never equals a Long key; without it the
		// entry would stay.
		return super.removeMapById(itemId);
	}

	/*
	 * Save instance state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// HashMap is Serializable, so the whole map can be stored in the Bundle.
		outState.putSerializable(KEY_STAGE_LIST, mStateMap);
	}

	/*
	 * Restore instance state.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		Map<Long, Integer> stageMap;
		stageMap = (Map<Long, Integer>) inState.getSerializable(KEY_STAGE_LIST);
		// If nothing was saved, the current states are kept rather than cleared.
		if (stageMap != null) {
			mStateMap.clear();
			mStateMap.putAll(stageMap);
		}
	}
}
