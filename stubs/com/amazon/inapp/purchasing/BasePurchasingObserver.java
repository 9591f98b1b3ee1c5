/*
 * Stand-in for Amazon In-App Purchasing's observer base: callbacks that do nothing until overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}
