// Stand-in for the net.robotmedia.billing library (Google Play in-app billing, not served here).
// An Activity base: billing is reported checked once the activity is created, and requestPurchase
// answers later on the main thread. It answers unpaid (RESULT_USER_CANCELED) unless a test's own
// call to setPaying(true) made it pay; then the item is PURCHASED and the answer is RESULT_OK.
package net.robotmedia.billing.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.model.Transaction.PurchaseState;

public abstract class AbstractBillingActivity extends Activity {
	private static boolean paying = false;

	/** For tests only: whether the next purchases are paid. */
	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, ResponseCode response);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onBillingChecked(true);
	}

	public void requestPurchase(final String itemId) {
		final boolean paid = paying;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paid) {
					onPurchaseStateChanged(itemId, PurchaseState.PURCHASED);
				}
				onRequestPurchaseResponse(itemId, paid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED);
			}
		});
	}
}
