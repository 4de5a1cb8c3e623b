// Stand-in for the Chartboost SDK (not served here): a singleton that keeps its session state;
// interstitials show nothing.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static Chartboost shared;
	private Activity activity;
	private boolean sessionStarted;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		this.activity = activity;
	}

	public void startSession() {
		sessionStarted = true;
	}

	public void onStart(Activity activity) {
		this.activity = activity;
	}

	public void onStop(Activity activity) {
		this.activity = null;
	}

	public boolean isSessionStarted() {
		return sessionStarted;
	}

	public void showInterstitial() {
		Log.i("Chartboost", "showInterstitial");
	}
}
