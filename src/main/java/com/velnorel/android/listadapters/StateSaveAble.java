package com.velnorel.android.listadapters;

import android.os.Bundle;

/**
 * State saving interface.
 * 
 */
public interface StateSaveAble {

	/**
	 * Save instance values.
	 * 
	 * @param outState
	 */
	public void saveInstanceState(Bundle outState);

	/**
	 * Restore instance values.
	 * 
	 * @param inState
	 */
	public void restoreInstanceState(Bundle inState);
}
