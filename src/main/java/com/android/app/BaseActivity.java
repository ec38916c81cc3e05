/*
 * Gives the app's activities a shared base: a left title icon, automatic saving and restoring of
 * registered CompoundButton and TextView values, and a chained exit. Views registered with
 * addPersistentView are written in onPause to a private SharedPreferences file named after the
 * runtime subclass. onStart writes those values back into the views. Every activity started
 * through startActivity reports its result back here, so a child that finishes with the exit extra
 * makes each parent finish in turn.
 */
package com.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnorel.android.rss.ui.AbstractDialogShowerActivity;

import java.util.HashSet;

/**
 * 基类
 */
public class BaseActivity extends AbstractDialogShowerActivity {

	/**
	 * 系统属性常量
	 */
	public static final String KEY_EXIT = "exit";

	/**
	 * Key under which onPause stores the '&'-joined list of persisted view ids, next to one entry
	 * per view keyed by its id as a decimal string.
	 */
	private final String KEY_PREFERENCE = "preferences";

	/**
	 * EXIT_VALUE表示退出所有Activity,对应KEY_EXIT键
	 */
	private final String EXIT_VALUE = "EXIT";

	/**
	 * Request code given to every launched activity so that onActivityResult can recognise the
	 * exit signal coming back from a child.
	 */
	private final int EXIT_REQUEST = Integer.MAX_VALUE - 1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before content is set; subclasses call setContentView
		// after this super call, which keeps that order.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

	}

	protected void setAppIcon(int resid) {
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resid);
	}

	/**
	 * Start
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// 如果需要持久化视图,恢复数据
		restorePreferences();
	}

	@Override
	protected DialogWrapper onGenerateDialogWrapper() {
		return null;
	}

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Nothing is written until addPersistentView has registered at least one id; because the
		// file is named after the runtime subclass, each screen keeps its own values.
		if (mPersistentSet != null && mPersistentSet.size() > 0) {
			// 默认文件名：上下文类名称
			SharedPreferences pref = getSharedPreferences(getClass()
					.getSimpleName(), Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = pref.edit();
			final StringBuffer strbuf = new StringBuffer();
			for (final int id : mPersistentSet) {
				final View view = findViewById(id);
				// CompoundButton is itself a TextView, so it must be tested first or its checked
				// state would be saved as text.
				if (view instanceof CompoundButton) {
					editor.putBoolean("" + id, ((CompoundButton) view)
							.isChecked());
				} else if (view instanceof TextView) {
					editor.putString("" + id, ((TextView) view).getText()
							.toString());
				}
				// Every id is listed, even for a view of another type that stored no value; with
				// ids 5 and 7 the list becomes "5&7&".
				strbuf.append(id + "&");
			}
			editor.putString(KEY_PREFERENCE, strbuf.toString());
			editor.commit();
		}
	}

	protected View addPersistentView(int viewId) {
		if (mPersistentSet == null) {
			mPersistentSet = new HashSet<Integer>();
		}
		mPersistentSet.add(viewId);

		return findViewById(viewId);
	}

	// 利用SharedPreferences实现视图的持久性(只适用于CompoundButton，TextView)
	private HashSet<Integer> mPersistentSet;

	/**
	 * Called from onStart, after onCreate has built the views; it reads whatever id list onPause
	 * last wrote, whether or not those ids are registered now.
	 */
	protected void restorePreferences() {
		SharedPreferences pref = getSharedPreferences(getClass()
				.getSimpleName(), Context.MODE_PRIVATE);
		String string = pref.getString(KEY_PREFERENCE, null);
		if (string != null && string.length() > 0) {
			// String.split drops trailing empty strings, so "5&7&" yields just "5" and "7"; a view
			// with no stored value gets false or an empty string.
			String[] ids = string.split("\\&");
			for (int i = 0; i < ids.length; i++) {
				int id = Integer.parseInt(ids[i]);
				View view = findViewById(id);
				if (view instanceof CompoundButton) {
					((CompoundButton) view).setChecked(pref.getBoolean("" + id,
							false));
				} else if (view instanceof TextView) {
					((TextView) view).setText(pref.getString("" + id, ""));
				}
			}
		}
	}

	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		// A child finished with RESULT_CANCELED and the exit extra, so this activity hands the
		// same result to its own parent and finishes, unwinding the whole chain started through
		// startActivity.
		if (requestCode == EXIT_REQUEST && resultCode == RESULT_CANCELED
				&& intent != null
				&& EXIT_VALUE.equals(intent.getStringExtra(KEY_EXIT))) {
			setResult(RESULT_CANCELED, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * startActivity
	 */
	@Override
	public final void startActivity(Intent intent) {
		// Final so every launch goes through startActivityForResult with EXIT_REQUEST, which is
		// what lets the exit signal come back to this activity.
		super.startActivityForResult(intent, EXIT_REQUEST);
	}

}
