/*
 * Reads the list of managed product IDs from the anino_managed_products.json asset and serves them
 * by index or as a bulk copy. retrieveManagedProducts must succeed before any getter, because the
 * backing list is only created once the managed_products array is found. Example:
 * {"managed_products":["a","b"]} gives getStorageSize() 2 and getProductIDAt(1) "b".
 */
package com.pelvovex.aninopurchasinggoogle.settings;

import android.content.Context;

import com.pelvovex.aninopurchasinggoogle.util.Console;
import com.pelvovex.aninopurchasinggoogle.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AninoProductStorage {

	private static final String ANINO_MANAGED_PRODUCTS_FILENAME = "anino_managed_products.json";
	private Context appContext;
	/**
	 * Null until parseProductJSON runs; each successful retrieval replaces it rather than adding
	 * to it.
	 */
	private ArrayList<String> managedProductList;
	private static final String MANAGED_PRODUCT_TAG = "managed_products"; 
	private static final String TAG = "AninoProductConfig";
	
	public AninoProductStorage(Context appContext){
		this.appContext = appContext;
	}
	
	public void retrieveManagedProducts(){
		
		JSONParser JSONParser = new JSONParser(appContext);
		JSONObject jsonProductIDList = JSONParser.parseJSONSettings(ANINO_MANAGED_PRODUCTS_FILENAME);
		
		JSONArray productIDArray;
		try {
			productIDArray = jsonProductIDList.getJSONArray(MANAGED_PRODUCT_TAG);
			parseProductJSON(productIDArray);
		} catch (JSONException e) {
			Console.logError(TAG, "Error in JSON reading!");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * If getString fails partway, the list keeps the IDs read before the failing index and the
	 * exception goes up to retrieveManagedProducts.
	 */
	private void parseProductJSON(JSONArray productIDArray) throws JSONException{
		managedProductList = new ArrayList<String>();
		
    	for(int i = 0; i<productIDArray.length(); i++){
    		String productID = productIDArray.getString(i);
    		managedProductList.add(productID);
    	}
		
	}
	
	public int getStorageSize(){
		return managedProductList.size();
	}
	
	/**
	 * An index outside 0 to size-1 throws IndexOutOfBoundsException from the list.
	 */
	public String getProductIDAt(int elementNum){
		Console.logDebug(TAG, "Product ID Retrieved: " + managedProductList.get(elementNum));
		return managedProductList.get(elementNum);
	}
	
	/**
	 * Appends to the caller's list without clearing it, so calling twice with the same list
	 * duplicates every ID.
	 */
	public void getAllProducts(List<String> productIDList){
		for(String productID: managedProductList){
			Console.logDebug(TAG, "Product ID: " + productID);
			productIDList.add(productID);
		}
	}
	
	
}
