/*
 * A plain holder for a category's id and name.
 */
package com.velnorel.android.rss.db.dao;

/**
 * A category of channels.
 */
public class Category {
	/**
	 * -1 until setCategoryId is called, as with either constructor.
	 */
	private int mCategoryId = -1;
	private String mCategoryName = "";

	public Category() {
	}

	public Category(String categoryName) {
		mCategoryName = categoryName;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(int categoryId) {
		mCategoryId = categoryId;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String categoryName) {
		mCategoryName = categoryName;
	}
}
