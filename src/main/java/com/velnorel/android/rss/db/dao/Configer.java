/*
 * Supplies fixed limits and user settings read from the app's SharedPreferences file, found
 * through Constant.gAppContext. The channel and headline limits are constants, while refresh,
 * pre-download and storage values fall back to their defaults when that context is null or a value
 * cannot be read. getRefreshPeriod and shouldStartPredownloadNow combine several settings, and the
 * register methods let callers watch the same preference file.
 */
package com.velnorel.android.rss.db.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.debug.Debugger;

import java.util.Calendar;

public class Configer {
	
	private static final int DEFAULT_MAX_CHANNEL = 200;
	private static final int DEFAULT_MAX_HEADLINE_PER_CHANNEL = 50;
	private static final int DEFAULT_REFRESH_CYCLE = 60;
	private static final int DEFAULT_MIN_STORAGE_PERCENT = 5;
	
	private static final String KEY_ENABLE_AUTO_REFRESH = "auto_refresh";
	private static final String KEY_ENABLE_PREDOWN = "predown_enable";
	private static final String KEY_PREDOWN_WIFI = "predown_wifi";
	private static final String KEY_PREDOWN_TIME = "predown_scheme";
	private static final String KEY_MIN_CATCHE_SPACE = "predown_cache";
	private static final String KEY_AUTO_REFRESH_PERIOD = "refresh_interval_time";
	
	private static final String PREFERENCE_NAME = "com.velnorel.android.rss_preferences";
	
	
	
	private Configer(){
		
	}
	
	/**
	 * 获取最大频道数
	 * @return 最大频道数
	 */
	public static int getMaxChannel(){
		// Fixed at 200; no preference is consulted.
		return DEFAULT_MAX_CHANNEL;
	}
	
	/**
	 * 获取单个频道可容纳的最大头条数
	 * @return 每个频道最多容纳的头条数
	 */
	public static int getHeadlinePerChannel(){
		return DEFAULT_MAX_HEADLINE_PER_CHANNEL;
	}
	
	/**
	 * 获取频道刷新周期。 单位为毫秒
	 * @return  0: 不自动刷新
	 * */
	public static long getRefreshPeriod(){
		boolean needAutoRefresh = getPreferencesValueAsBoolean(KEY_ENABLE_AUTO_REFRESH, false);
		// With auto refresh on and an interval of 15 the result is 1000 * 60 * 15 = 900000 ms;
		// with it off the result is 0. The 1000L keeps the product in long arithmetic.
		return !needAutoRefresh ? 0 : 1000L * 60 * getPreferencesValueAsInt(KEY_AUTO_REFRESH_PERIOD, DEFAULT_REFRESH_CYCLE);
	}
	
	public static boolean isPreDownloadEnable(){
		return getPreferencesValueAsBoolean(KEY_ENABLE_PREDOWN, false);
	}
	
	public static boolean isPreDownloadWifiOnly(){
		return getPreferencesValueAsBoolean(KEY_PREDOWN_WIFI, false);
	}
	
	/**
	 * 判断当前时间是否应启动预下载。
	 * 当前时间为当天的小时数和分钟数相同时，返回true
	 * @return
	 */
	public static boolean shouldStartPredownloadNow(){
		boolean r = false;
		if(!isPreDownloadEnable()){
			r = false;
		} else{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int nowHourOfDay = c.get(Calendar.HOUR_OF_DAY);
			int nowMinute = c.get(Calendar.MINUTE);
			String predownTime = getPreferencesValueAsString(KEY_PREDOWN_TIME, "");
			// Expects "HH:MM"; "07:30" gives h 7 and mm 30, so this returns true only during
			// minute 07:30. A value without exactly one colon returns false, and unparseable parts
			// are logged and give false.
			String[] s = predownTime.split(":");
			if(s.length != 2){
			    r = false;
			} else{
			    try{
			        int h = Integer.parseInt(s[0]);
			        int mm = Integer.parseInt(s[1]);
			        if(h == nowHourOfDay && mm == nowMinute){
			            r = true;
			        }
			    } catch(Exception e){
			        Debugger.print(e);
			    }
			}
		}
		return r;
	}
	
	/**
	 * 注册配置项变更监听类
	 * */
	public static boolean registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l){
		boolean r = true;
		SharedPreferences sp = getApplicationPreferences();
		// Returns false without registering when the application context is not yet set.
		if(sp == null){
			r = false;
		} else{
			sp.registerOnSharedPreferenceChangeListener(l);
		}
		return r;
	}
	
	/**
	 * 取消配置项变更监听类
	 * */
	public static boolean unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l){
		boolean r = true;
		SharedPreferences sp = getApplicationPreferences();
		if(sp == null){
			r = false;
		} else{
			sp.unregisterOnSharedPreferenceChangeListener(l);
		}
		return r;
	}
	
	public static int getMaxStoragePercent(){
		// Reads the predown_cache key, defaulting to 5.
		return getPreferencesValueAsInt(KEY_MIN_CATCHE_SPACE, DEFAULT_MIN_STORAGE_PERCENT);
	}
	
	private static int getPreferencesValueAsInt(String key, int defaultValue){
		int r = defaultValue;
		SharedPreferences p = getApplicationPreferences();
		if(p != null){
			try{
				r = p.getInt(key, defaultValue);
			} catch(Exception e){
				try{
					// getInt throws when the value is stored as a string, so a string such as "30"
					// is parsed instead; anything unparseable falls back to the default.
					r = Integer.parseInt(p.getString(key, ""+defaultValue));
				}catch(Exception e1){
					r = defaultValue;
				}
			}
		}
		
		return r;
	}
	
	private static String getPreferencesValueAsString(String key, String defaultValue){
		String r = defaultValue;
		SharedPreferences p = getApplicationPreferences();
		if(p != null){
			try{
				r = p.getString(key, defaultValue);
			}catch(Exception e){
				r = defaultValue;
			}
		}
		return r;
	}
	
	private static boolean getPreferencesValueAsBoolean(String key, boolean defaultValue){
		SharedPreferences p = getApplicationPreferences();
		if(p != null){
			// Unlike the int and string readers, this has no try/catch around getBoolean.
			defaultValue = p.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}
	
	private static  SharedPreferences getApplicationPreferences(){
		Context c = Constant.gAppContext;
		SharedPreferences r = null;
		if(c == null){
			r = null;
		} else {
			// Opens the named preference file in MODE_PRIVATE; returns null when
			// Constant.gAppContext is null.
			r = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		return r;
	}
	
	
}
