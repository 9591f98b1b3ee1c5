/*
 * Stand-in for an Amazon In-App Purchasing receipt: the SKU it proves.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
