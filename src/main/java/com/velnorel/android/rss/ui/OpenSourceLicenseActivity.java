/*
 * Shows the page at the open_source_license_url string resource in a full-screen WebView with no
 * title bar, finishing if the content view cannot be set.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.velnorel.android.rss.R;

public class OpenSourceLicenseActivity extends Activity {
	
	private WebView mWebView = null;
	private String mURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.mURL = this.getString(R.string.open_source_license_url);
		this.mWebView = new WebView(this);
		this.mWebView.loadUrl(mURL);
		
		try{
			this.setContentView(mWebView);
		}catch(Exception e){
			this.finish();
		}
	}

}
