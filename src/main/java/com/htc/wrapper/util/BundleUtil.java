/*
 * Converts arrays of feed headlines and channels into arrays of Android Bundles, one Bundle per
 * element at the same index, keyed by the string constants declared here. Readers must use these
 * keys with the typed getter matching each put call, so every key's type (string, int, long or
 * boolean) is part of the contract.
 */
package com.htc.wrapper.util;

import android.os.Bundle;

import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.Headline;

public class BundleUtil {
	
    /**
     * Keys written by ChannelToBundle, where KEY_CH_ID is stored with putInt and KEY_CH_TIME with
     * putLong.
     */
    public static final String KEY_CH_ID      =  "ch_id";
    public static final String KEY_CH_TITLE   =  "ch_title";
    public static final String KEY_CH_DES     =  "ch_des";
    public static final String KEY_CH_URL     =  "ch_url";
    public static final String KEY_CH_TIME    =  "ch_time";
    public static final String KEY_CH_PREINSTALL = "ch_preinstall";
    public static final String KEY_CH_REFRESH  = "ch_refresh";
	public static final String KEY_CH_IMG_URL = "ch_img_url";
	public static final String KEY_CH_CATEGORY = "ch_category";
                
    /**
     * Keys written by HeadlineToBundle; KEY_H_SUM holds the headline's description.
     */
    public static final String KEY_H_TITLE    =  "h_title";
    public static final String KEY_H_SUM      =  "h_sum";
    public static final String KEY_H_IMG      =  "h_img";
    public static final String KEY_H_CHID     =  "h_chid";
    public static final String KEY_H_URL      =  "h_url";
    public static final String KEY_H_TIME     =  "h_time";
    public static final String KEY_H_AUTHOR   =  "h_author";
    public static final String KEY_H_LOCK     =  "h_lock";
    public static final String KEY_H_READMARK =  "h_readmark";
    public static final String KEY_H_ID       =  "h_id";
    public static final String KEY_H_PREDOWNLOAD = "h_predownload";
    public static final String KEY_H_ENCLOSURE_LENGTH = "h_enclosure_length";
    public static final String KEY_H_ENCLOSURE_URL = "h_enclosure_url";
    public static final String KEY_H_ENCLOSURE_TYPE = "h_enclosure_type";
    
    /**
     * Copies fourteen fields of each headline into a new Bundle. An empty input gives an empty
     * array, while a null array or a null element throws NullPointerException when its length or
     * getters are read.
     */
    public static Bundle[] HeadlineToBundle(Headline[] headlines){
    	
    	Bundle[] bundles = new Bundle[headlines.length];
    	for(int i=0; i<headlines.length;i++){
    		bundles[i] = new Bundle();
    		bundles[i].putString(KEY_H_TITLE, headlines[i].getTitle());
    		bundles[i].putString(KEY_H_SUM, headlines[i].getDescription());
    		bundles[i].putString(KEY_H_IMG, headlines[i].getImg());
    		bundles[i].putInt(KEY_H_CHID, headlines[i].getChannelId());
    		bundles[i].putString(KEY_H_URL, headlines[i].getHeadlineURL());
    		bundles[i].putLong(KEY_H_TIME, headlines[i].getUpdateTime());
    		bundles[i].putString(KEY_H_AUTHOR, headlines[i].getAuthor());
    		bundles[i].putBoolean(KEY_H_LOCK, headlines[i].isLocked());
    		bundles[i].putBoolean(KEY_H_READMARK, headlines[i].isReadMark());
    		bundles[i].putInt(KEY_H_ID, headlines[i].getId());
    		// The predownload flag is stored with putInt, so readers need getInt here even though
    		// the lock and read-mark flags next to it are booleans.
    		bundles[i].putInt(KEY_H_PREDOWNLOAD, headlines[i].isPredownload());
    		bundles[i].putLong(KEY_H_ENCLOSURE_LENGTH, headlines[i].getEnclosure_length());
    		bundles[i].putString(KEY_H_ENCLOSURE_URL, headlines[i].getEnclosure_url());
    		bundles[i].putString(KEY_H_ENCLOSURE_TYPE, headlines[i].getEnclosure_type());
    	}
    	
    	return bundles;
    }
    
    /**
     * Copies nine fields of each channel in the same way as HeadlineToBundle. For example, two
     * channels give two Bundles, and bundles[1] describes channels[1].
     */
    public static Bundle[] ChannelToBundle(Channel[] channels){
    	
    	Bundle[] bundles = new Bundle[channels.length];
    	for(int i=0; i<channels.length;i++){
    		bundles[i] = new Bundle();
    		bundles[i].putInt(KEY_CH_ID, channels[i].getChannelId());
    		bundles[i].putString(KEY_CH_TITLE, channels[i].getChannelName());
    		bundles[i].putString(KEY_CH_DES, channels[i].getDescription());
    		bundles[i].putString(KEY_CH_URL, channels[i].getChannelURL());
    		// Stored as a long, so reading it with getInt returns the default value instead of the
    		// time.
    		bundles[i].putLong(KEY_CH_TIME, channels[i].getLastModifyTime());
    		bundles[i].putInt(KEY_CH_PREINSTALL, channels[i].getPreinstallID());
    		bundles[i].putInt(KEY_CH_REFRESH, channels[i].getChannelRefreshing());
    		bundles[i].putString(KEY_CH_IMG_URL, channels[i].getIcon());
    		bundles[i].putString(KEY_CH_CATEGORY, channels[i].getChannelCategory());
    	}
    	
    	return bundles;
    }
}
