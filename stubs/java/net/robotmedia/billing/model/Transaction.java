// Stand-in for the net.robotmedia.billing library (Google Play in-app billing, not served here):
// the states of a purchase.
package net.robotmedia.billing.model;

public class Transaction {
	public enum PurchaseState { PURCHASED, CANCELLED }
}
