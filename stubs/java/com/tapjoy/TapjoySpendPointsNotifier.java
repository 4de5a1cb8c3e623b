// Stand-in for the Tapjoy SDK (not served here): told the outcome of spending points.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int currencyTotal);

	void getSpendPointsResponseFailed(String message);
}
