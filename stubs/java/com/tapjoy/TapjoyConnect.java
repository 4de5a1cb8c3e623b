// Stand-in for the Tapjoy SDK (not served here). It keeps a point balance, 0 unless a test's own
// call to awardTapPoints gave some; getTapPoints reports it, spendTapPoints takes from it or reports
// a failure, and the offer wall shows nothing.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static final String CURRENCY = "points";
	private static TapjoyConnect instance;
	private int points = 0;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** For tests only: points earned by the user. */
	public void awardTapPoints(int amount) {
		points += amount;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY, points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount <= 0 || amount > points) {
			notifier.getSpendPointsResponseFailed("Cannot spend " + amount + " of " + points + " " + CURRENCY);
			return;
		}
		points -= amount;
		notifier.getSpendPointsResponse(CURRENCY, points);
	}

	public void showOffers() {
		Log.i("Tapjoy", "showOffers");
	}
}
