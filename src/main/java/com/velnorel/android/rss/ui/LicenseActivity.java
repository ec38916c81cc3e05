/*
 * Shows the license page from the app's assets in a WebView with Accept and Decline buttons. The
 * buttons are hidden once SystemUtil reports the license accepted. Accept writes the license file,
 * starts the app's service and opens CategoryActivity. Decline just closes the screen. One static
 * WebView is kept across instances so the page loads only once, and links in it open other
 * activities of this package by name.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.SystemUtil;
import com.velnorel.android.rss.util.ViewUtil;

public class LicenseActivity extends Activity {
	
	/**
	 * Created with the first instance's context and reused by later ones.
	 */
	private static WebView mLicenseView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the first instance creates and loads the view; later ones reuse the loaded page.
		if(null == LicenseActivity.mLicenseView){
			LicenseActivity.mLicenseView = new WebView(this);
			LicenseActivity.mLicenseView.loadUrl("file:///android_asset/license.html");
			LicenseActivity.mLicenseView.setWebViewClient(LicenseActivity.createWebViewClient(this));
		}
		// Detaches the shared view from a previous instance's layout, since a view can have only
		// one parent.
		ViewUtil.removeViewParent(LicenseActivity.mLicenseView);
		
		try{
			this.setContentView(R.layout.license);
		}catch(Exception e){
			this.finish();
		}

		ViewGroup liceseGroup = (ViewGroup)this.findViewById(R.id.content_license);
		// Added with the fill-both-ways layout params from ViewUtil.
		liceseGroup.addView(LicenseActivity.mLicenseView, ViewUtil.createGroupFillFill());
		
		final Button btnAccept = (Button)this.findViewById(R.id.btn_accept_license);
		final Button btnDecline = (Button)this.findViewById(R.id.btn_decline_license);
		// When the license is already accepted the screen only shows the text.
		if(SystemUtil.hasAcceptLicence(this)){//if have accpected
			btnAccept.setVisibility(Button.GONE);
			btnDecline.setVisibility(Button.GONE);
		}
		
		btnAccept.setOnClickListener(new View.OnClickListener(){
			// The file is written before the service starts and before the next screen opens.
			public void onClick(View v){
				//create license file represent that we have accept the license
				SystemUtil.createLicenceFile(LicenseActivity.this);
				//start service
				LicenseActivity.this.startService(new Intent(LicenseActivity.this.getString(R.string.service)));
				// The service intent uses the action string from the R.string.service resource.
				LicenseActivity.this.startActivityIfNeeded(new Intent(LicenseActivity.this.getBaseContext(), CategoryActivity.class), 0);
				// Finishing takes the license screen out of the back stack.
				LicenseActivity.this.finish();
			}
		});
		
		btnDecline.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				LicenseActivity.this.finish();
			}
		});
	}

	/**
	 * A link ending in ?Name opens com.velnorel.android.rss.ui.NameActivity; for example ?Help
	 * opens HelpActivity. Any failure, such as an unknown class, is ignored. True is returned for
	 * every non-null url, so the WebView itself never follows a link.
	 */
	private static WebViewClient createWebViewClient(final Activity activity){
		return new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				Debugger.print("url:"+url);
				boolean ret = false;
				
				if(url == null)return ret;
				
				try{
					int index = url.indexOf('?');
					// A '?' at index 0 is ignored, since the activity name is taken only when
					// something comes before it.
					if(index > 0){
						String activityName = url.substring(index+1);
						activityName = "com.velnorel.android.rss.ui."+activityName+"Activity";
						
						// Class.forName throws for a name with no class, which the catch below
						// swallows.
						Intent intent = new Intent(activity, Class.forName(activityName));
						activity.startActivityIfNeeded(intent, 0);
					}
				}catch(Exception e){					
				}
				ret = true;
				
				return ret;
			}
		};
	}
	
}
