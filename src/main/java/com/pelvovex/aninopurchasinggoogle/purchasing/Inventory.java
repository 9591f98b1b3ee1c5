package com.pelvovex.aninopurchasinggoogle.purchasing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store reported: the owned purchases and the listings of the queried products, by SKU.
 */
public class Inventory {

	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	
	public Purchase getPurchase(String sku){
		return purchases.get(sku);
	}
	
	public boolean hasPurchase(String sku){
		return purchases.containsKey(sku);
	}
	
	public SkuDetails getSkuDetails(String sku){
		return skuDetails.get(sku);
	}
	
	public void addPurchase(Purchase purchase){
		purchases.put(purchase.getSku(), purchase);
	}
	
	public void addSkuDetails(SkuDetails details){
		skuDetails.put(details.getSku(), details);
	}
}
