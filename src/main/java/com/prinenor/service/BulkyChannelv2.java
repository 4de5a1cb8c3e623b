/*
 * Shows a web page, whose address arrives URL-encoded in the launching intent's "url" extra, in a
 * full-screen WebView with JavaScript on. While a page loads, a horizontal bar tracks progress and
 * a centred spinner sits over it, and both hide once progress reaches 100. The activity closes
 * itself when extras or the address are missing, when a load fails (after a toast with the error
 * text), or when the page navigates to the address plus "/device-appli-home.html".
 */
package com.prinenor.service;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLDecoder;

public class BulkyChannelv2 extends Activity {
	protected WebView m_webview;
	protected ProgressBar m_loadingBar;
	protected ProgressBar m_pleaseWaitGear;
	protected String m_backURL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		
		String url = extras.getString("url");
		if (url != null)
			url = URLDecoder.decode(url);
		m_backURL = url + "/device-appli-home.html";
		// A missing extra and an empty decoded string both end the activity before any view is
		// built.
		if (url == null || url.compareTo("") == 0)	{
			finish();
			return;
		}
		
		// Create webview
		RelativeLayout rl = new RelativeLayout(this);
		m_loadingBar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
		m_loadingBar.setVisibility(View.GONE);
		m_webview = new WebView(this);
		// Window features must be requested before setContentView, which runs at the end of this
		// method.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		m_webview.getSettings().setJavaScriptEnabled(true);
		m_webview.getSettings().setBuiltInZoomControls(false);
		m_webview.setWebChromeClient(new WebChromeClient() { 
		    public void onProgressChanged(WebView view, int progress) { 
		        // Show both progress indicators while loading, hide them once the page is complete
		        m_pleaseWaitGear.setVisibility(View.VISIBLE); 
		        m_loadingBar.setVisibility(View.VISIBLE); 
		        m_loadingBar.setProgress(progress); 
		        // Progress arrives as 0 to 100; at 100 the page counts as loaded, so both
		        // indicators go away and the sizes are logged.
		        if (progress >= 100)
		        {
					m_loadingBar.setVisibility(View.GONE);
					m_pleaseWaitGear.setVisibility(View.GONE);
					Log.d("BulkyChannel","Webview size : " + m_webview.getHeight() + " x " + m_webview.getWidth());
					Log.d("BulkyChannel","Content height : " + m_webview.getContentHeight());
		        }
		    } 
		});
		m_webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(BulkyChannelv2.this, "Error : " + description, Toast.LENGTH_SHORT).show();
				m_loadingBar.setVisibility(View.GONE);
				m_pleaseWaitGear.setVisibility(View.GONE);
				finish();
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is an exact string comparison, so the same page with extra query text still
				// loads normally; returning true keeps the WebView from loading the home page
				// itself.
				if (url.compareTo(URLDecoder.decode(m_backURL)) == 0)
				{
					finish();
					return true;
				}
				return false;
			}
		});
		m_webview.loadUrl(url);
		
		m_pleaseWaitGear = new ProgressBar(this);
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_pleaseWaitGear.setVisibility(View.GONE);
		// Children added later draw on top, so the bar and the spinner sit above the page.
		rl.addView(m_webview, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	rl.addView(m_loadingBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	rl.addView(m_pleaseWaitGear, layoutparams);
    	
    	setContentView(rl);
	}
}
