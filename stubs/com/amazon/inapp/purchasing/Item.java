/*
 * Stand-in for an Amazon In-App Purchasing catalogue item: its SKU and price.
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String sku;
	private final String price;

	Item(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	@Override
	public String toString() {
		return "Item(" + sku + ", " + price + ")";
	}
}
