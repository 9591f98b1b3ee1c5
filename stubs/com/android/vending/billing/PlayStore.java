/*
 * Stand-in for the Google Play Store's billing service, for a device or host without the Play Store.
 * It sells what its catalogue (SKU and price) lists and answers unpaid: every buy request is answered
 * "user canceled" with no buy intent, nothing is owned, and a consume finds the item not owned.
 * Only test code may set it to paid; even then it cannot sign purchase data with the app's key, so no
 * purchase it returns passes the app's signature check.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private static final String TAG = "PlayStoreStandIn";
	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private final Set<String> owned = new LinkedHashSet<String>();
	private boolean paid = false;

	public PlayStore(Context context) {
		this.context = context;
	}

	/** Lists a product for sale at the given price. */
	public PlayStore sell(String sku, String price) {
		catalogue.put(sku, price);
		return this;
	}

	/** For tests only: buy requests of listed products then succeed. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.i(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(json("productId", sku, "type", type, "price", catalogue.get(sku)));
			}
		}
		Log.i(TAG, "getSkuDetails(" + skusBundle.getStringArrayList("ITEM_ID_LIST") + ") -> " + details);
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		int code = !catalogue.containsKey(sku) ? 4 : owned.contains(sku) ? 7 : paid ? 0 : 1;
		Log.i(TAG, "getBuyIntent(" + sku + ") -> response " + code);
		Bundle answer = response(code);
		if (code == 0) {
			owned.add(sku);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : owned) {
			data.add(json("packageName", packageName, "productId", sku, "purchaseToken", token(sku)));
			signatures.add("");
		}
		Log.i(TAG, "getPurchases(" + packageName + ") -> " + data);
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String sku : owned) {
			if (token(sku).equals(purchaseToken)) {
				owned.remove(sku);
				Log.i(TAG, "consumePurchase(" + purchaseToken + ") -> consumed " + sku);
				return 0;
			}
		}
		Log.i(TAG, "consumePurchase(" + purchaseToken + ") -> item not owned");
		return 8;
	}

	private static String token(String sku) {
		return "token." + sku;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static String json(String... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object.toString();
	}
}
