// Stand-in for Amazon's in-app purchasing library (not served here). Each purchase request gets a
// new id, and the registered observer is told its outcome later on the main thread: FAILED unless a
// test's own call to setPurchaseRequestStatus made it SUCCESSFUL.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;

import java.util.UUID;

public class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static PurchaseRequestStatus outcome = PurchaseRequestStatus.FAILED;

	/** For tests only: the outcome of the next purchases. */
	public static void setPurchaseRequestStatus(PurchaseRequestStatus status) {
		outcome = status;
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiatePurchaseRequest(String sku) {
		final PurchaseResponse response = new PurchaseResponse(UUID.randomUUID().toString(), outcome);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (observer != null) {
					observer.onPurchaseResponse(response);
				}
			}
		});
		return response.getRequestId();
	}
}
