// Stand-in for the net.robotmedia.billing library (Google Play in-app billing, not served here):
// the answer codes a purchase request gets.
package net.robotmedia.billing;

public class BillingRequest {
	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
