// Stand-in for Amazon's in-app purchasing library (not served here): the observer that
// PurchasingManager tells of each purchase's outcome.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
