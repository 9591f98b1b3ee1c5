package com.pelvovex.amazoniap;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelvovex.unity.AninoIAP;
import com.pelvovex.unity.AninoOnlyActivity;

import java.util.HashSet;

/** This class does the heavy lifting for the purchasing in the amazon store. @see AninoIAP **/

public class AninoIAPAmazon extends AninoIAP
{
//***************************** static methods
	
	private static AninoIAPAmazon _instance = null;
	public static AninoIAPAmazon getInstance()
	{
		if (_instance == null) {
			_instance = new AninoIAPAmazon();
		}
		
		return _instance;
	}
	
//***************************** constructor
	private AninoIAPAmazon(){  }
	@Override
	public void initialize(Activity rootActivity, String itemId) 
	{
		super.initialize(rootActivity, itemId);
		Log.v("AmazonIAP", "initializing android iap with sku: " + itemId);
		
		
		//Create a new local PurchasingObserver object for this activity.
		AmazonIAPPurchasingObserver iapObserver = new AmazonIAPPurchasingObserver(_rootActivity);
		
		//Register the PurchasingObserver with the PurchasingManager. This allows the Amazon App/test environment
		//To call different methods on the PurchasingObserver
		PurchasingManager.registerObserver(iapObserver);
		
		//Query earlier purchases to update the local ownership status
		updateSKUStatus(_itemId);
	}
	
	@Override
	public void end() {  }
	
	@Override
	public void clean() {  }
	

//***************************** public interface	
	//Collect information about the SKU
	@Override
	public void getPurchaseInfo() 
	{
		Log.v("AmazonIAP", "fetch purchase info for " + _itemId); 
		
		HashSet<String> productSkus = new HashSet<String>();
		  productSkus.add(_itemId);
		PurchasingManager.initiateItemDataRequest(productSkus);
	}
	
	@Override
	public void purchaseItem() 
	{
		if(_itemOwned)
		{
			AninoOnlyActivity.showMessageBox("", "You already own Grave Mania for Android." , 0);
		}
		else
		{
			Log.v("PurchaseAmazonManager", "Initiating purchase request for Amazon");
			PurchasingManager.initiatePurchaseRequest(_itemId);
		}
	}
	@Override
	public boolean checkStatus() {   return AninoIAPAmazon.getInstance()._itemOwned;	}
	
//***************************** internal impl	
	
	//Requests the purchase receipts to check if the item has been purchased.
	//The result arrives in the observer's onPurchaseUpdatesResponse.
	public void updateSKUStatus(String _itemId) 
	{
		Log.v("AmazonIAP", "checking sku status");
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

}
