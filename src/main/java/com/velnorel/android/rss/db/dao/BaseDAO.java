package com.velnorel.android.rss.db.dao;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Helpers shared by the data access objects.
 */
public abstract class BaseDAO<T, PK extends Serializable> implements IBaseDAO<T, PK> {

	public static void safeCloseCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * The row count, or 0 for a null cursor or one that fails.
	 */
	public static int getCusorCountSafe(Cursor cursor) {
		try {
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Makes a value safe inside a quoted SQL literal: single quotes are doubled, and with trim the
	 * surrounding white space is dropped.
	 */
	protected String sqlEncode(String value, boolean trim) {
		if (value == null) {
			return "";
		}
		return (trim ? value.trim() : value).replace("'", "''");
	}
}
