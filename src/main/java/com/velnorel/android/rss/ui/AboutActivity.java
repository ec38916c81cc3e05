/*
 * Shows a title-less screen whose only content is a WebView loading the URL from the about_url
 * string resource; if setting that view as content throws, the activity finishes instead.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.velnorel.android.rss.R;

public class AboutActivity extends Activity {

	private WebView mWebView = null;
	private String mURL = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mURL = getString(R.string.about_url);
		mWebView = new WebView(this); 
		mWebView.loadUrl(mURL);
		try {
			setContentView(mWebView);
		}
		catch (Exception e) {
			finish();
		}
	}
	
	
}
