package com.velnorel.android.rss.service;

import android.os.Handler;

/**
 * 目前未開發此功能
 */
public class SyncDataGainer
{
	private static final String	TAG	= "RSS Reader";
	private Handler					mHander;
	
    private static final int GOOGLE_STATE_STARRED = 0;
    private static final int GOOGLE_STATE_READ = 1;
    private static final int GOOGLE_STATE_UNREAD = 2;
    
	/**
	 * Constuctor
	 */
	public SyncDataGainer(Handler handler)
	{
		mHander = handler;
	}

	/**
	 * bindHandler
	 * 
	 * @param handler
	 */
	public boolean bindHandler(Handler handler)
	{
		mHander = handler;
		return true;
	}
	
	
	
	public boolean cancelGain()
	{
		return false;
	}
}
