/*
 * Holds one shared table of five store product ids and their prices, keyed 0 to 4, plus a static
 * store choice and a request map that stays empty here. getKey maps a product id back to its key.
 */
package com.prinenor.service;

import java.util.HashMap;

public class ShopManager {
	public static enum Stores {
		GOOGLE_PLAY,
		AMAZON,	
		WILDTANGENT,
		SFR_SMS,
		INCROSS
	}	
	public static Stores		store = null;
	public HashMap<String, String> requestMap;
	
	private static ShopManager instance = null;
	private HashMap<Integer, String> items;
	private HashMap<Integer, Float> prices;

	public static ShopManager getInstance() {
		if (instance == null) {
			instance = new ShopManager();
		}
		return instance;
	}
	
	public HashMap<Integer, String> getItems() {
		return items;
	}

	public HashMap<Integer, Float> getPrices() {
		return prices;
	}
	
	public int getKey(String productId) {
		// Scans keys 0 to items.size() and skips any gaps, e.g. "com.prinenor.tunesup.003" returns
		// 2 and an unknown id returns -1; keys above that range are never found.
		for(int i = 0; i < items.size()+1; i++) { 
			if(items.get(i) != null)
				if(items.get(i).equals(productId)) return i; 
		}
		return -1;
	}
	
	protected ShopManager() {
		items = new HashMap<Integer, String>();
		items.put(new Integer(0), "com.prinenor.tunesup.001");
		items.put(new Integer(1), "com.prinenor.tunesup.002");
		items.put(new Integer(2), "com.prinenor.tunesup.003");
		items.put(new Integer(3), "com.prinenor.tunesup.004");
		items.put(new Integer(4), "com.prinenor.tunesup.005");
		
		prices = new HashMap<Integer, Float>();
	
		prices.put(new Integer(0), new Float(0.99F));
		prices.put(new Integer(1), new Float(1.99F));
		prices.put(new Integer(2), new Float(2.99F));
		prices.put(new Integer(3), new Float(3.99F));
		prices.put(new Integer(4), new Float(5.99F));
		
		requestMap = new HashMap<String,String>();
	}
}
