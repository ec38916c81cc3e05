/*
 * Shows the nosdcard layout under a title from the no_sdcard string, finishing if the content view
 * cannot be set.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.os.Bundle;

import com.velnorel.android.rss.R;

public class NoSDCardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set before the layout is inflated.
		this.setTitle(this.getString(R.string.no_sdcard));
		try{
			this.setContentView(R.layout.nosdcard);
		}catch(Exception e){
			this.finish();
		}
	}

}
