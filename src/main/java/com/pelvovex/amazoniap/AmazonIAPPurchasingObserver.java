/*
 * Receives the Amazon purchasing SDK's callbacks once AninoIAPAmazon.initialize registers it, and
 * writes the results into the shared AninoIAPAmazon singleton. A successful purchase, or a past
 * receipt whose SKU equals the singleton's _itemId, sets _itemOwned to true; no callback here sets
 * it back to false. Item-data and SDK-availability callbacks only log. Receipt matching calls
 * equals on _itemId, so it must be non-null before those responses arrive.
 */
package com.pelvovex.amazoniap;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.pelvovex.unity.AninoOnlyActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//This class handles the callbacks from different purchase requests.
//Implemented by the BasePurchasingObserver class
//Methods:
// * onItemDataResponse - receive product SKU information
// * onPurchaseResponse - called immediately after a purchase or an error
// * onPurchaseUpdatesResponse - receives the receipts of earlier purchases
// * onSdkAvailable - called on startup with sand box mode status
public class AmazonIAPPurchasingObserver extends BasePurchasingObserver {
	
	/**
	 * AninoIAPAmazon.initialize builds one of these from its root activity and registers it with
	 * PurchasingManager.
	 */
	public AmazonIAPPurchasingObserver(Activity iapActivity) {
		super(iapActivity);
	}


	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		
		Map<String, Item> items = itemDataResponse.getItemData();
		
		//Log only the first collected item
		Iterator<String> i = items.keySet().iterator();
		// Only the first key the iterator yields is logged, and an empty map logs nothing;
		// getPurchaseInfo asks for a single SKU, so one entry is expected.
		if (i.hasNext())
		{
			Item item = items.get(i.next());
			Log.v("AmazonIAP", "collected: " + item);
		}
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		
		// Set before the status is checked, so it becomes true for failed responses as well as
		// successful ones.
		AninoIAPAmazon.getInstance().purchaseResponseReceived = true;
		Log.v("AmazonIAP", "SKU purchased " + purchaseResponse);
		
		// An invalid SKU shows a message box naming the requested _itemId; any other
		// non-successful status only reaches the log.
		if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)
		{
			AninoOnlyActivity.showMessageBox("Purchase Failed", "Purchase request failed. Invalid SKU: " + AninoIAPAmazon.getInstance()._itemId, 0);
		}
		else if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
		{
			// Once true, purchaseItem shows the "already own" message instead of starting another
			// purchase.
			AninoIAPAmazon.getInstance()._itemOwned = true;
		}
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdateResponse) {
		Log.v("AmazonIAP", "updating skus " + purchaseUpdateResponse);
		
		 // These are the receipts requested from Offset.BEGINNING by updateSKUStatus.
		 Set<Receipt> setReceipts = purchaseUpdateResponse.getReceipts();
		 Iterator<Receipt> iterateReceipt = setReceipts.iterator();
		 Log.v("AmazonIAP", "iterating through receipts");
		 while(iterateReceipt.hasNext())
		 {
			Receipt process = iterateReceipt.next();
			Log.v("AmazonIAP", "is the same: " + AninoIAPAmazon.getInstance()._itemId + " == " + process.getSku());
			// The loop stops at the first match; receipts for other SKUs are ignored, and with no
			// match _itemOwned keeps its previous value.
			if(AninoIAPAmazon.getInstance()._itemId.equals(process.getSku()))
			{
				AninoIAPAmazon.getInstance()._itemOwned = true;
				Log.v("AmazonIAP", "sku status updated, owned = " + AninoIAPAmazon.getInstance()._itemOwned);
				break;
			}
		}
	}
	
	@Override
	public void onSdkAvailable(boolean inSandboxMode) {
		if(inSandboxMode) { Log.v("AmazonIAPActivity", "sand box mode"); }
		else { Log.v("AmazonIAPActivity", "Amazon is live"); }
	}
	

}
