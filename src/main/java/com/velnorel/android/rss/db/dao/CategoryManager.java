/*
 * Wraps the category content provider in a small API. Each public method forwards to a private
 * CategoryDAO, which queries, inserts, updates and deletes rows at CategoryColumns.CONTENT_URI
 * through the context's ContentResolver. Query results become Category arrays in
 * encapsulateCategories, which closes the cursor it is given; listCategorysCursor instead hands
 * back the open cursor, so the caller must close it. Exceptions in the get lookups, the cursor
 * listing and insert are caught and come back as null or false.
 */
package com.velnorel.android.rss.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnorel.android.rss.db.CategoryColumns;
import com.velnorel.android.rss.debug.Debugger;

public class CategoryManager {
	
	private Context mContext = null;
	
	public CategoryManager(Context context)
	{
		mContext = context;
		mDAO = new CategoryDAO(context);
	}
	
	private CategoryDAO mDAO;
	/**
	 * Returns true whenever the provider's update count is not negative, so renaming an id that
	 * matches no row still reports true.
	 */
	public boolean renameCategory(int categoryID, String newCategoryName){
		
		
		ContentValues cv = new ContentValues();
		cv.put("category_name", newCategoryName);
		return mDAO.update(categoryID, cv);
		
	}
	public Category getCategory(int FeedID){
		
		return mDAO.get(FeedID);
	}
	
	/**
	 * -1 means no category has exactly this name.
	 */
	public int getCategoryId(String categoryName) {
		
		Category cate = mDAO.get(categoryName);
		return cate != null ? cate.getCategoryId() : -1;
	}
	
	public int getCategoryCount() {
		return mDAO.getCount();
	}
	
	public Category[] listCategories() {
        
        return mDAO.listAll();
    }
	
	public Cursor listCategorysCursor()
	{
		return mDAO.listAllCursor();
	}
	
	public boolean addCategory(String categoryName) {
        
        return mDAO.insert(new Category(categoryName));
    }
    
    public boolean removeCategory(int categoryId) {        
        
        return mDAO.remove(categoryId);
    }
    
    public boolean removeCategory(int categoryId, boolean force) {        
        
        return mDAO.remove(categoryId);
    }
	
	public boolean isCategoryExist(int id) {
		return mDAO.isExist(id);
	}
	
	public boolean isCategoryExist(String name) {
		return mDAO.isExist(name);
	}

	
	/**
	 * The int key is concatenated into the selection text, while name lookups bind the name as a
	 * query argument.
	 */
	private class CategoryDAO extends BaseDAO<Category, Integer> {
		ContentResolver mContentResolver;
		Context mContext = null;
		public CategoryDAO(Context context) {
			mContentResolver = context.getContentResolver();
			mContext = context;
		}
		
		@Override
		public Category[] listAll() {
			// If the query throws, listAllCursor returns null, and encapsulateCategories turns
			// that into an empty array.
			return encapsulateCategories(listAllCursor());
		}
		
		public Cursor listAllCursor() {
			Cursor c = null;
			try {
				// Rows come back sorted by category_name.
				c = mContentResolver.query(CategoryColumns.CONTENT_URI, 
						new String[]{ "_id", "category_name" }, null, null, "category_name");
			} catch (Exception e) {
				Debugger.print(e);
			}
			return c;
		}

		@Override
		public Category get(Integer key) {
			Cursor c = null;
			try {
				c = mContentResolver.query(CategoryColumns.CONTENT_URI, 
						new String[]{ 
						"_id", "category_name" }, 
						"_id=" + key, null, null);
				// Only the first matching row is kept. If nothing matches or the query throws, the
				// result is null.
				Category[] cs = encapsulateCategories(c);
				
				return cs != null && cs.length > 0 ? cs[0] : null;
			} catch (Exception e) {
				
			}
			
			return null;
		}
		
		public Category get(String key) {
			Cursor c = null;
			try {
				// Uses an exact match on the name, unlike isExist(String), which uses LIKE.
				c = mContentResolver.query(CategoryColumns.CONTENT_URI, 
						new String[]{ 
						"_id", "category_name" }, 
						"category_name=?", new String[]{ key }, null);
				Category[] cs = encapsulateCategories(c);
				return cs != null && cs.length > 0 ? cs[0] : null;
			} catch (Exception e) {
				
			}
			return null;
		}
		
		@Override
		public boolean insert(Category t) {
			if(t == null)
			{
				return false;
			}
			ContentValues values = new ContentValues();
			
			values.put("category_name", t.getCategoryName());
			
			boolean isSucceed = false;
		
			try {
				// The returned URI is not checked, so success means only that insert did not
				// throw.
				mContentResolver.insert(CategoryColumns.CONTENT_URI, values);
				isSucceed = true;
			} catch (Exception e) {
				isSucceed = false;
			}
			
		
			return isSucceed;
		}

		@Override
		public boolean isExist(Integer key) {
			Cursor c = mContentResolver.query(CategoryColumns.CONTENT_URI,
					new String[] { "_id" }, 
					"_id=" + key, null, null);
			
			int count = getCusorCountSafe(c);
			
			safeCloseCursor(c);
			
			return count > 0;
		}
		
		public boolean isExist(String key) {
			// With LIKE, any % or _ in the name acts as a wildcard, so this can report a match
			// that the exact lookup in get(String) does not find.
			Cursor c = mContentResolver.query(CategoryColumns.CONTENT_URI,
					new String[] { "_id" }, 
					"category_name like ?", new String[] { key }, null);
			int count = getCusorCountSafe(c);
			
			safeCloseCursor(c);

			return count > 0;
		}
		
		@Override
		public boolean remove(Integer key) {
			// Reports success only if at least one row was deleted.
			int rel = mContentResolver.delete(CategoryColumns.CONTENT_URI, "_id=" + key, null);
			
			return rel > 0;
		}

		@Override
		public boolean update(Integer key, ContentValues v) {
			int rel = mContentResolver.update(CategoryColumns.CONTENT_URI, v, "_id=" + key, null);
			
			return rel >= 0;
		}
		
		@Override
		public boolean update(Category t) {
			
			ContentValues cv = new ContentValues();
			cv.put("category_name", t.getCategoryName());
			
			return update(t.getCategoryId(), cv);
		}

		@Override
		public int getCount() {
			Cursor cursor = mContentResolver.query(
					CategoryColumns.CONTENT_URI, 
					new String[] {"_id"}, null, null, null);
			int count = getCusorCountSafe(cursor);

			cursor.close();
			return count;
		}
		
		/**
		 * Returns column 0 of the first row whose name matches exactly. It returns -1 when no row
		 * matches or the cursor is null.
		 */
		private int searchCategoryID(String categoryName)
		{
			Cursor cursor = mContentResolver.query(
					CategoryColumns.CONTENT_URI, null, 
					"category_name=?", new String[] { categoryName }, null);
			if (cursor != null)
			{	
				if (cursor.getCount() > 0){
					cursor.moveToFirst();
					int index = cursor.getInt(0);
					safeCloseCursor(cursor);
					return index;
				} else {
					safeCloseCursor(cursor);
					return -1;
				}
			}
			
			return -1;
		}
		
		
		/**
		 * Sizes the array from getCount and fills it row by row from the first; a 3-row cursor
		 * gives an array of length 3, with p ending at 3. The cursor is closed on both paths, so
		 * callers must not use it afterwards. A null or empty cursor yields a zero-length array,
		 * never null.
		 */
		private Category[] encapsulateCategories(Cursor cursor) {
			Category[] categories = null;
			int p = 0;
			if (cursor != null && cursor.getCount() > 0) {
				categories = new Category[cursor.getCount()];
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast()) {
					Category category = new Category();
					category.setCategoryId(cursor.getInt(cursor.getColumnIndex("_id")));
					category.setCategoryName(cursor.getString(cursor.getColumnIndex("category_name")));
					
					categories[p++] = category;
					cursor.moveToNext();
				}
				safeCloseCursor(cursor);
			} else {
				safeCloseCursor(cursor);
				categories = new Category[0];
			}
			
			return categories;
		}
	}
}
