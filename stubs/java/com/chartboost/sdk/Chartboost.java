// Stand-in for the Chartboost SDK (not served here): a singleton that keeps its session state;
// interstitials show nothing.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static Chartboost shared;
	private boolean sessionStarted;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
	}

	public void startSession() {
		sessionStarted = true;
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public boolean isSessionStarted() {
		return sessionStarted;
	}

	public void showInterstitial() {
		Log.i("Chartboost", "showInterstitial");
	}
}
