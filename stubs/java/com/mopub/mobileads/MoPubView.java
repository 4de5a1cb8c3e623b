// Stand-in for the MoPub SDK (not served here): a plain, empty banner view. loadAd and forceRefresh
// tell the listeners will-load, then loaded; auto-refresh is a flag.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public interface OnAdWillLoadListener { void OnAdWillLoad(MoPubView m, String url); }
	public interface OnAdLoadedListener { void OnAdLoaded(MoPubView m); }
	public interface OnAdFailedListener { void OnAdFailed(MoPubView m); }

	private String adUnitId;
	private boolean autorefresh = true;
	private OnAdWillLoadListener willLoadListener;
	private OnAdLoadedListener loadedListener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
		willLoadListener = listener;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		loadedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
	}

	public void setAutorefreshEnabled(boolean enabled) {
		autorefresh = enabled;
	}

	public boolean getAutorefreshEnabled() {
		return autorefresh;
	}

	public void loadAd() {
		Log.i("MoPub", "loadAd " + adUnitId);
		if (willLoadListener != null) {
			willLoadListener.OnAdWillLoad(this, "mopub://" + adUnitId);
		}
		if (loadedListener != null) {
			loadedListener.OnAdLoaded(this);
		}
	}

	public void forceRefresh() {
		loadAd();
	}

	public void destroy() {
		removeAllViews();
	}
}
