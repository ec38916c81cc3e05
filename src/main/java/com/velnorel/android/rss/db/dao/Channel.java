/*
 * Holds one feed channel in memory as a serializable bean. It carries the name, description, URL,
 * icon, ids, last-modified time, credentials, category and several flag fields. A channel can be
 * built empty, from explicit values, or from an OPML outline, and setChannelInfo copies a subset
 * of fields from another channel.
 */
package com.velnorel.android.rss.db.dao;

import com.sun.syndication.feed.opml.Outline;

import java.io.Serializable;

public class Channel implements Serializable {

	/**
	 * An explicit UID stops Java from computing one from the class shape, so changes to the class
	 * do not by themselves break reading stored instances.
	 */
	private static final long serialVersionUID = 7468616498499853173L;

	private String mName = "";
	private String mDescription = "";
	private String mURL = "";
    private String mIcon = "";
	/**
	 * Both ids stay at -1 until a setter or constructor assigns them.
	 */
	private int mFid = -1;
	private int mId = -1;
	private long mLastModify = 0;
	private String mUser = null;
	private String mPass = null;
	private boolean mIsSelected = false;
    private int mGoogle_flag = 0;
    private int mIsRefreshing = 0;
    private int mPreinstallID = 0;
    private String mCategory = "";

	public Channel() {
		
	}

	/**
	 * lastModify arrives as an int and is widened into the long field, so values above
	 * Integer.MAX_VALUE cannot be passed this way.
	 */
	public Channel(int id, String name, String url, int ParentId, boolean refreshProtect, int lastModify)
	{
		setChannelId(id);
		setChannelName(name);
		setChannelURL(url);
		setParentId(ParentId);
		setLastModifyTime(lastModify);
	}

    /**
     * Takes only the outline's text as the name and its xmlUrl as the URL; every other field keeps
     * its default.
     */
    public Channel(Outline outline)
    {
        setChannelName(outline.getText());
        setChannelURL(outline.getXmlUrl());
    }

    public int getmGoogle_flag() {
        return mGoogle_flag;
    }

    public void setmGoogle_flag(int mGoogleFlag) {
        this.mGoogle_flag = mGoogleFlag;
    }

    /**
     * Copies the name, description, URL, parent id, id, last-modified time and credentials. Icon,
     * category, flags, selection and preinstall id are left as they were. The credentials pass
     * through the getters, so a null username or password arrives here as an empty string.
     */
    public void setChannelInfo(Channel channel) {
		setChannelName(channel.getChannelName());
		setDescription(channel.getDescription());
		setChannelURL( channel.getChannelURL());
		setParentId(channel.getParentId());
		setChannelId(channel.getChannelId());
		setLastModifyTime(channel.getLastModifyTime());
		setUsername(channel.getUsername());
		setPassword(channel.getPassword());
	}

	public int getChannelId()
	{
		return mId;
	}

	public int getParentId()
	{
		return mFid;
	}

	public long getLastModifyTime()
	{
		return mLastModify;
	}

	public String getChannelName()
	{
		return mName;
	}
    
    public int getChannelRefreshing()
    {
        return mIsRefreshing;
    }
    
    public void setChannelRefreshing(int isRefresh)
    {
        mIsRefreshing = isRefresh;
    }

    public void setChannelCategory(String categoryName)
    {
        mCategory = categoryName;
    }

    public String getChannelCategory()
    {
        return mCategory;
    }

    public int getPreinstallID()
    {
        return mPreinstallID;
    }

    public void setPreinstallID(int PID)
    {
        mPreinstallID = PID;
    }

	public String getChannelURL()
	{
		return mURL;
	}

    public void setChannelURL(String url)
    {
        mURL = url;
    }

    public String getIcon()
    {
        return mIcon;
    }

    public void setIcon(String icon)
    {
        mIcon = icon;
    }

	public void setChannelName(String name)
	{
		mName = name;
	}

	public void setLastModifyTime(long lastModify)
	{
		mLastModify = lastModify;
	}
	
	public void setParentId(int parentId)
	{
		mFid = parentId;
	}
	
	public void setChannelId(int id)
	{
		mId = id;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * A null username is returned as an empty string, so callers never get null, even before the
	 * setter runs.
	 */
	public String getUsername() {
		return mUser != null ? mUser : "";
	}

	public void setUsername(String user) {
		mUser = user;
	}

	public String getPassword() {
		return mPass != null ? mPass : "";
	}

	public void setPassword(String pass) {
		mPass = pass;
	}
	
	
	public void setFeedSelect(boolean isSelected) {
		mIsSelected = isSelected;
	}
	
	public boolean isFeedSelect() {
		return mIsSelected;
	}

}
