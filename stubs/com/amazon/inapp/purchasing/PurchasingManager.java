/*
 * Stand-in for the Amazon Appstore's In-App Purchasing service. It answers the registered observer on
 * the main thread: onSdkAvailable(true) on registration (sandbox: it is a stand-in), item data for the
 * SKUs its catalogue lists, INVALID_SKU for a purchase of an unlisted SKU and FAILED (unpaid) for a
 * listed one, and no receipts. Only test code may set it to paid.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
	private static final String TAG = "AmazonPurchasingStandIn";
	private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private static BasePurchasingObserver observer;
	private static boolean paid = false;
	private static int requests = 0;

	/** Lists a product for sale at the given price. */
	public static void sell(String sku, String price) {
		catalogue.put(sku, price);
	}

	/** For tests only: purchases of listed products then succeed. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		Log.i(TAG, "registerObserver(" + purchasingObserver + ")");
		observer = purchasingObserver;
		answer(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		Log.i(TAG, "initiateItemDataRequest(" + skus + ")");
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, new Item(sku, catalogue.get(sku)));
			}
		}
		return answer(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(items));
			}
		});
	}

	public static String initiatePurchaseRequest(String sku) {
		Log.i(TAG, "initiatePurchaseRequest(" + sku + ")");
		final PurchaseResponse.PurchaseRequestStatus status = !catalogue.containsKey(sku)
				? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
				: paid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED;
		return answer(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(status));
			}
		});
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		Log.i(TAG, "initiatePurchaseUpdatesRequest(" + offset + ")");
		return answer(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new HashSet<Receipt>()));
			}
		});
	}

	private static String answer(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
		return "request-" + (++requests);
	}
}
