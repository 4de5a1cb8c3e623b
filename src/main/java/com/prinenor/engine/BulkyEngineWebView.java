package com.prinenor.engine;

import android.content.Context;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * WebView with a horizontal progress bar and a centred spinner laid over it.
 */
public class BulkyEngineWebView extends WebView 
{
	protected ProgressBar	m_loadingBar;
	protected ProgressBar 	m_pleaseWaitGear;
	
	public BulkyEngineWebView(Context context)
    {
        super(context);
         
        m_loadingBar = new ProgressBar(context, null,android.R.attr.progressBarStyleHorizontal);
        m_loadingBar.setVisibility(View.GONE);
        
        // Enable support for JavaScript.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Disable the ability to zoom in and out of the web browser.
        getSettings().setBuiltInZoomControls(false);
 
        setWebChromeClient(new WebChromeClient() {
          public void onProgressChanged(WebView view, int progress)
          {     
              // m_pleaseWaitGear is assigned further down in the constructor. This depends on no
              // progress callback firing while the constructor is still running.
              m_pleaseWaitGear.setVisibility(View.VISIBLE);
        	
              // Display progress of page loading
              m_loadingBar.setVisibility(View.VISIBLE);
              m_loadingBar.setProgress(progress);
              // At 100 the page is treated as loaded and both indicators are hidden.
              if (progress >= 100)
              {
                  m_loadingBar.setVisibility(View.GONE);
                  m_pleaseWaitGear.setVisibility(View.GONE);
              }
          }
        });
 
        // Prevent the built in browser from forwarding requests to another application.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
            {
                // Toast is a typical alerting method in android, it shows a message on a black background to the user.
                Toast.makeText(getContext(), "Error : " + description, Toast.LENGTH_SHORT).show();
                m_loadingBar.setVisibility(View.GONE);
                m_pleaseWaitGear.setVisibility(View.GONE);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                // Here we do load the page in the webwiew.
                view.loadUrl(url);
                //Return true to indicate that the host application wants to handle the loading of the URL itself.
                return true;
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL certificate error cancels the load.
                handler.cancel();
            }
        });
        
         m_pleaseWaitGear = new ProgressBar(context);
 
         LinearLayout gearLayout = new LinearLayout(context);
         gearLayout.setGravity(Gravity.CENTER);
         m_pleaseWaitGear.setVisibility(View.GONE);
         gearLayout.addView(m_pleaseWaitGear);

         // The LayoutParams types come from other layout classes. The WebView only reads their
         // width and height.
         addView(m_loadingBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
         addView(gearLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
