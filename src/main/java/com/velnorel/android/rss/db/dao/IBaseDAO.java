package com.velnorel.android.rss.db.dao;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * The operation of all data access operation which are supported.
 * 
 * @param <T>
 * @param <PK>
 *            Primary key.
 */
public interface IBaseDAO<T, PK extends Serializable> {
	/**
	 * Get All objects.
	 * 
	 * @return
	 */
	public T[] listAll();

	/**
	 * Get a object by PK.
	 * 
	 * @param id
	 * @return
	 */
	public T get(PK id);

	/**
	 * Insert new object.
	 * 
	 * @param obj
	 * @return true: If insert successfully.
	 */
	public boolean insert(T obj);

	/**
	 * Update an existing object.
	 * 
	 * @param obj
	 * @return
	 */
	public boolean update(T obj);
	
	/**
	 * Takes the changed columns in cv for the key id instead of a whole object.
	 */
	public boolean update(PK id, ContentValues cv);

	/**
	 * Remove a object.
	 * 
	 * @param id
	 *            If the primary key is int, use this method.
	 * 
	 * @return
	 */
	public boolean remove(PK id);

	/**
	 * Check the primary key is exist.
	 * 
	 * @param id
	 * @return
	 */
	public boolean isExist(PK id);
	
	/**
	 * abstract is redundant here; interface methods are public and abstract either way.
	 */
	public abstract int getCount();
}
