package com.pelvovex.aninopurchasinggoogle.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app item, made from the purchase JSON that the billing service returns and its
 * signature.
 */
public class Purchase {

	private String sku;
	private String token;
	private String originalJson;
	private String signature;
	
	public Purchase(String purchaseJson, String signature) throws JSONException{
		JSONObject json = new JSONObject(purchaseJson);
		this.sku = json.getString("productId");
		this.token = json.optString("purchaseToken");
		this.originalJson = purchaseJson;
		this.signature = signature;
	}
	
	public String getSku(){
		return sku;
	}
	
	public String getToken(){
		return token;
	}
	
	@Override
	public String toString(){
		return "Purchase(" + originalJson + ", signature " + signature + ")";
	}
}
