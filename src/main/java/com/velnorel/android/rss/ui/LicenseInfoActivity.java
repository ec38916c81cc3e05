/*
 * Shows the page at the licence_url string resource in a full-screen WebView with no title bar,
 * finishing if the content view cannot be set.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.velnorel.android.rss.R;

public class LicenseInfoActivity extends Activity {

	private String mURL = "";
	private WebView mWebView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mURL = this.getString(R.string.licence_url);
		this.mWebView = new WebView(this);
		this.mWebView.loadUrl(this.mURL);
		
		try{
			this.setContentView(this.mWebView);
		}catch(Exception e){
			this.finish();
		}
	}

}
