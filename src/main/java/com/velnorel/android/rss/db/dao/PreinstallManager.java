/*
 * Manages a table of preinstalled channel entries and moves them into the user's channels through
 * a shared ChannelManager. encapsulateChannels turns rows into Channel objects; addChannel copies
 * one row into the channel list and marks the row through updateChannel; importOPML and
 * insertChannel add new rows. OPML outlines are flattened recursively, so only leaf entries with a
 * feed URL become rows.
 */
package com.velnorel.android.rss.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.HtcDebugger;
import com.velnorel.android.rss.db.PreinstallColumns;
import com.velnorel.android.rss.util.OpmlService;
import com.sun.syndication.feed.opml.Opml;
import com.sun.syndication.feed.opml.Outline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PreinstallManager {

	Context mContext = null;
	ContentResolver mContentResolver = null;
	ChannelManager mChannelManager = null;
	
	public PreinstallManager(Context context, ChannelManager cm)
	{
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mChannelManager = cm;
	}
	
	/**
	 * All rows, unfiltered; an empty table or a null cursor gives an empty array.
	 */
	public Channel[] getDefault()
	{
		Cursor c = mContentResolver.query(PreinstallColumns.CONTENT_URI, null, null, null, null);
		return encapsulateChannels(c);
	}
	
	public boolean addChannel(int preinstall_id)
	{
		Channel[] channel = encapsulateChannels(mContentResolver.query(PreinstallColumns.CONTENT_URI, null, "_id = " + preinstall_id, null, null));
		boolean ret = false;
		if (channel.length > 0)
		{
			channel[0].setPreinstallID(preinstall_id);
			// The row's channel_id is set to 0 before the add is tried, so it is marked whether
			// the add creates a new channel or falls back to the existing one.
			updateChannel(preinstall_id, true);
			// A false return is handled as a channel with this URL already existing: that channel
			// is looked up by URL and given this preinstall id instead.
			if (!mChannelManager.addChannel(channel[0]))
			{
				// already exist same channel
				Channel exist_c = mChannelManager.getChannel(channel[0].getChannelURL());
				exist_c.setPreinstallID(preinstall_id);
				mChannelManager.updateChannel(exist_c);
			}
			// True whenever the preinstall row exists, whichever branch ran.
			ret = true;
		}
		else
		{
			HtcDebugger.Say_Eng("PreinstallManager : no channel found in preinstall, id = " + preinstall_id);
			ret = false;
		}
		return ret;
	}
	
	public void updateChannel(int preinstall_id, boolean insert)
	{
		ContentValues v = new ContentValues();
		// True writes 0 and false writes -1; no other value is written here.
		v.put("channel_id", insert ? 0 : -1);
		mContentResolver.update(PreinstallColumns.CONTENT_URI, v, "_id = " + preinstall_id, null);
	}
	
	private Channel[] encapsulateChannels(Cursor c)
	{
		Channel[] channels = null;
		// Each row fills one Channel in cursor order; the cursor is closed on both branches, so
		// callers must not use it afterwards.
		if (c != null && c.getCount() != 0)
		{
			c.moveToFirst();
            channels = new Channel[c.getCount()];
            int p = 0;
            while (!c.isAfterLast())
            {
                Channel channel = new Channel();
                channel.setChannelName(c.getString(c.getColumnIndex("name")));
                channel.setChannelId(c.getInt(c.getColumnIndex("channel_id")));
                channel.setPreinstallID(c.getInt(c.getColumnIndex("_id")));
                channel.setChannelURL(c.getString(c.getColumnIndex("url")));
                channel.setDescription(c.getString(c.getColumnIndex("description")));
                channel.setChannelCategory(c.getString(c.getColumnIndex("category")));
                channel.setIcon(c.getString(c.getColumnIndex("img_path")));
                channels[p++] = channel;
                c.moveToNext();
            }
            BaseDAO.safeCloseCursor(c);
		}
		else
		{
			BaseDAO.safeCloseCursor(c);
			channels = new Channel[0];
		}
		return channels;
	}
	
	public boolean importOPML(String path)
	{
		boolean ret = false;
		InputStream input;
		try 
		{
			// A missing file returns false before any parsing, with no stream to close.
			input = new FileInputStream(new File(path));
		} 
		catch (FileNotFoundException e) 
		{
			return ret;
		}
        try 
        {
            // From here any parse or insert failure returns false, but rows inserted before the
            // failure stay in the table.
            final Opml opml = OpmlService.importOpml(input);

            List<Outline> outlines = opml.getOutlines();
            ArrayList<Channel> cs = parseOutline(outlines);
            for (int i = 0; i < cs.size(); i++)
            {
            	// Imported feeds store only name and url; category, img_path and channel_id are
            	// not set.
            	ContentValues v = new ContentValues();
            	v.put("name", cs.get(i).getChannelName());
            	v.put("url", cs.get(i).getChannelURL());
            	mContentResolver.insert(PreinstallColumns.CONTENT_URI, v);
            }
            ret = true;
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        	ret = false;
        }
        finally
        {
        	// Runs on success and on failure; errors from close are ignored.
        	try { input.close(); } catch (Exception e) { }
        }
        return ret;
	}
	
	/**
	 * Unlike OPML imports, these rows also carry a category and an icon path.
	 */
	public void insertChannel(String channel_name, String channel_url, String channel_category, String icon_path)
	{
		ContentValues v = new ContentValues();
    	v.put("name", channel_name);
    	v.put("url", channel_url);
    	v.put("category", channel_category);
    	v.put("img_path", icon_path);
    	mContentResolver.insert(PreinstallColumns.CONTENT_URI, v);
	}
	
	// Flattens nested outlines into the feeds that carry an xml url.
	private ArrayList<Channel> parseOutline(List<Outline> outlines)
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		for (int i = 0; i < outlines.size(); i++)
		{
            Channel cs = null;
            Outline outline = outlines.get(i);

            List<Outline> children = outline.getChildren();
            
            // An outline with children contributes only its descendants, even if it has an xml url
            // of its own. Example: a folder holding two feeds plus one top-level feed yields three
            // channels.
            if ((children != null)&&(children.size()>0)) 
            {
            	ArrayList<Channel> t = parseOutline(children);
            	channels.addAll(t);
            }
            else
            {
            	// A leaf with no xml url is dropped.
            	if(outline.getXmlUrl() != null) 
                {
	                cs = new Channel(outline);
	                channels.add(cs);
                }
            }
		}
		return channels;
	}
}
