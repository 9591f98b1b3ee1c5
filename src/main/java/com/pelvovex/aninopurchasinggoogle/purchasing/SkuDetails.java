package com.pelvovex.aninopurchasinggoogle.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, made from the details JSON that the billing service returns.
 */
public class SkuDetails {

	private String sku;
	private String price;
	
	public SkuDetails(String detailsJson) throws JSONException{
		JSONObject json = new JSONObject(detailsJson);
		this.sku = json.getString("productId");
		this.price = json.optString("price");
	}
	
	public String getSku(){
		return sku;
	}
	
	public String getPrice(){
		return price;
	}
}
