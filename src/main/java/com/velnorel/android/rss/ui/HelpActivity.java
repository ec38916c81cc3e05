/*
 * Shows the help page, whose address comes from a string resource, in a WebView with a progress
 * bar, and adds zoom controls once the page is nearly loaded. The Back key walks back through the
 * WebView history before it reaches the activity. The WebView state is kept in a static Bundle
 * across instances. onSaveInstanceState fills that Bundle and onResume restores from it. If it is
 * empty, onResume loads the help page instead. Any key event that goes to the activity clears it.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velnorel.android.rss.R;

public class HelpActivity extends Activity {
	
	private static final int MENU_CLOSE = 0;
	/**
	 * Static and set from the resource in each onCreate, then read by dispatchKeyEvent and
	 * onResume.
	 */
	private static String DEFAULT_URL = "";
	/**
	 * Static, so it outlives this instance and a new HelpActivity restores the last saved page.
	 */
	private static Bundle mWebViewState = null;
	private WebView mWebView = null;
	private FrameLayout mFrameLayout = null;
	/**
	 * True until the zoom controls have been added; it keeps them from being added twice.
	 */
	private boolean mIsSign = true;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu item closes the screen.
		menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.close).setIcon(R.drawable.category);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
		case MENU_CLOSE:
			this.finish();
			break;
		default:
			//ignore
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Stays false when the WebView handles Back, so the activity does not see the event.
		boolean ret = false;
		// Back only navigates the WebView when it is not on the start page and has history; on the
		// start page Back goes to the activity.
		if(!DEFAULT_URL.equals(this.mWebView.getUrl()) && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& this.mWebView.canGoBack()){
			this.mWebView.goBack();
		}else{
			// Once an event goes to the activity, the saved page state is dropped so a new
			// instance starts from the help page.
			mWebViewState = null;
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		HelpActivity.DEFAULT_URL = this.getString(R.string.help_url);
		mFrameLayout = new FrameLayout(this);
		this.mWebView = new WebView(this);
		this.setTitle(R.string.help_title);
		this.mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The window progress bar runs to 10000 while WebView reports 0 to 100, so 45
				// becomes 4500.
				HelpActivity.this.setProgress(newProgress*100);
				if(newProgress > 90 && mIsSign){
					// The -2, -2 size wraps the controls, which sit bottom centre over the page.
					mFrameLayout.addView(mWebView.getZoomControls(), new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER));
					mIsSign = false;
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		// -1, -1 makes the WebView fill the frame.
		mFrameLayout.addView(this.mWebView, new FrameLayout.LayoutParams(-1,-1));
		
		try{
			this.setContentView(mFrameLayout);
		}catch(Exception e){
			this.finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved into the static Bundle, not outState, so it survives into a later instance.
		mWebViewState = new Bundle();
		mWebView.saveState(mWebViewState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		// Restoring takes precedence over loading the start page.
		if(mWebViewState != null){
			this.mWebView.restoreState(mWebViewState);
		}else{
			this.mWebView.loadUrl(DEFAULT_URL);
		}
		super.onResume();
	}
	
}
