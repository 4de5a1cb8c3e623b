/*
 * Callbacks through which the purchase code reports an item id's outcome to its buyer.
 */
package com.prinenor.service;

public interface IInAppBuyable {
	public void onInAppItemPurchased(int id);
	public void onInAppItemCanceled(int id);
}
