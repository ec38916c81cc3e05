/*
 * Settings screen built from the preferences XML. It keeps the summaries of the refresh interval
 * and pre-download cache entries in step with their stored values. Every preference change
 * refreshes both summaries. A change to the pre-download setting first checks for an SD card and
 * cache space, unticking the box and showing a toast if a check fails.
 */
package com.velnorel.android.rss.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.android.util.TextUtil;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.StorageControl;

public class ConfigActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String KEY_AUTO_REFRESH_ENABLE = "auto_refresh";
	private static final String KEY_PREDOWN_ENABLE = "predown_enable";

	private Preference mRefreshTime = null;
	private Preference mCacheSpace = null;
	private SharedPreferences mSharedPreferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		mSharedPreferences = getPreferenceScreen().getSharedPreferences();
		// The listener is registered here and again in onResume(), and unregistered in onPause().
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

		mRefreshTime = (Preference) getPreferenceScreen().findPreference(
				"refresh_interval_time");
		mCacheSpace = (Preference) getPreferenceScreen().findPreference(
				"predown_cache");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		changeSummary();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only the pre-download key triggers the storage check; summaries are refreshed for any
		// key.
		if (KEY_PREDOWN_ENABLE.equals(key))
			checkSDCardCap(sharedPreferences);
		changeSummary();
	}

	/**
	 * Same pattern as checkSDCardCap, for auto refresh: with a positive refresh period and no
	 * network, the box is unticked.
	 */
	private void checkNetwork(SharedPreferences sharedPreferences) {
		if (Configer.getRefreshPeriod() > 0) {
			if (!Authentication.isNetwork(this)) {
				Toast.makeText(this, "There is no network.", Toast.LENGTH_SHORT)
						.show();
				sharedPreferences.edit()
						.putBoolean(KEY_AUTO_REFRESH_ENABLE, false);
				((CheckBoxPreference) getPreferenceScreen().findPreference(
						KEY_AUTO_REFRESH_ENABLE)).setChecked(false);
			}
		}
	}

	private void checkSDCardCap(SharedPreferences sharedPreferences) {
		boolean isProdownInvalid = false;
		// Reads the setting through Configer, not through the passed preferences. The missing SD
		// card is checked before cache overload, so at most one toast shows.
		if (Configer.isPreDownloadEnable()) {
			if (!StorageControl.existsSDCard()) {
				Toast.makeText(this, getString(R.string.no_sdcard),
						Toast.LENGTH_SHORT).show();
				isProdownInvalid = true;
			} else if (StorageControl.hasCacheOverload()) {
				Toast.makeText(this, getString(R.string.cache_space),
						Toast.LENGTH_SHORT).show();
				isProdownInvalid = true;
			}
		}
		if (isProdownInvalid) {
			sharedPreferences.edit().putBoolean(
					ConfigActivity.KEY_PREDOWN_ENABLE, false);

			((CheckBoxPreference) getPreferenceScreen().findPreference(
					ConfigActivity.KEY_PREDOWN_ENABLE)).setChecked(false);
		}
	}

	private void changeSummary() {
		String interval;

		if (mRefreshTime != null) {
			interval = mSharedPreferences.getString("refresh_interval_time",
					"60");
			// An empty stored string falls back to 60 minutes, the same as a missing key.
			if (TextUtil.isEmpty(interval))
				interval = "60";
			// The stored value is in minutes. "30" shows 30 minutes and "60" still shows minutes,
			// while "120" shows 120/60 = 2 hours and "90" shows 1 hour by integer division.
			if (Integer.parseInt(interval) <= 60)
				mRefreshTime.setSummary(interval
						+ getString(R.string.refresh_time_minutes));
			else
				mRefreshTime.setSummary(Integer.parseInt(interval) / 60
						+ getString(R.string.refresh_time_hours));
			mRefreshTime.setDefaultValue(interval);
		}

		if (mCacheSpace != null) {
			interval = mSharedPreferences.getString("predown_cache", "5");
			if (TextUtil.isEmpty(interval))
				interval = "5";
			String cache_summary = getString(R.string.cache_space_summary);
			// The summary resource holds a [VALUE] placeholder that is replaced by the stored
			// size, which defaults to "5".
			cache_summary = cache_summary.replace("[VALUE]", interval);
			mCacheSpace.setSummary(cache_summary);
			mCacheSpace.setDefaultValue(interval);
		}
	}
}
