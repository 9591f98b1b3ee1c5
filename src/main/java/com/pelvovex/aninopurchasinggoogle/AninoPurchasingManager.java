/*
 * Wraps IabHelper as a singleton for Google Play in-app billing. initialize creates the instance,
 * loads the public key and product list, then starts setup; a successful setup queues a delayed
 * inventory query, and each successful query replaces the cached storeInventory and reports
 * product 0's purchase to the RefreshStatusListener. Purchases and consumptions both end by
 * queuing another query, so the cache follows the store. isPurchased and getProductPrice read only
 * that cache, giving false or null until the first query succeeds. The host activity must forward
 * onActivityResult to handlePurchasingResult for a purchase to complete.
 */
package com.pelvovex.aninopurchasinggoogle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pelvovex.aninopurchasinggoogle.iab.IabHelper;
import com.pelvovex.aninopurchasinggoogle.iab.IabResult;
import com.pelvovex.aninopurchasinggoogle.listener.RefreshStatusListener;
import com.pelvovex.aninopurchasinggoogle.purchasing.Inventory;
import com.pelvovex.aninopurchasinggoogle.purchasing.Purchase;
import com.pelvovex.aninopurchasinggoogle.settings.AninoIABConfig;
import com.pelvovex.aninopurchasinggoogle.settings.AninoProductStorage;
import com.pelvovex.aninopurchasinggoogle.util.Console;

import java.util.ArrayList;
import java.util.List;

public class AninoPurchasingManager implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
	
	//*************** STATIC METHODS ***************//
	
	
	private static AninoPurchasingManager sharedInstance;
	private static final String TAG = "AninoPurchasingManager";
	/**
	 * Passed to launchPurchaseFlow so the activity result for the purchase screen can be
	 * recognised by the helper.
	 */
	private static final int REQUEST_CODE = 1002;
	
	/**
	 * Later calls are ignored while an instance exists, even with a different context or listener;
	 * after destroy a new call builds a fresh instance and reconnects.
	 */
	public static void initialize(Context context, RefreshStatusListener listener)
	{
		if(sharedInstance == null)
		{
			sharedInstance = new AninoPurchasingManager();
			if(sharedInstance != null)
			{
				sharedInstance.context = context;
				sharedInstance.refreshListener = listener;
				sharedInstance.connectToPlayStore();
			}
		}
	}
	
	public static void setLogEnabled(boolean enabled)
	{
		Console.logEnabled = enabled;
	}
	
	public static AninoPurchasingManager getInstance()
	{
		if(sharedInstance == null)
		{
			// Thrown before initialize, and again after destroy until initialize runs once more.
			throw new RuntimeException("AninoPurchasingManager not yet initialized! Call initialize() first!");
		}
		
		return sharedInstance;
	}
	
	public static void destroy()
	{
		sharedInstance.context = null;
		sharedInstance.iabConfig = null;
		sharedInstance = null;
	}
	
	//*************** MEMBER FIELDS ***************//
	private Context context;
	private IabHelper mHelper;
	/**
	 * Null until the first successful inventory query; a failed query leaves the previous value in
	 * place.
	 */
	private Inventory storeInventory;
	private AninoIABConfig iabConfig;
	private AninoProductStorage productStorage;
	private RefreshStatusListener refreshListener;
	
	//*************** Start/Stop Internal Methods (Connects to Play Store) ***************//
	
	private void connectToPlayStore()
	{
		// Settings must load first because setup reads the public key from iabConfig.
		loadPurchasingSettings();
		setup();
	}
	
	private void loadPurchasingSettings() 
	{
		iabConfig = new AninoIABConfig(context);
		iabConfig.retrieveSettings();
		
		productStorage = new AninoProductStorage(context);
		productStorage.retrieveManagedProducts();
	}

	private void setup()
	{
		//Start the billing setup with app's public key
		mHelper = new IabHelper(this.context, this.iabConfig.getAppPublicKey());
	    mHelper.enableDebugLogging(true);
	    // Setup is asynchronous; its result arrives in onIabSetupFinished.
	    mHelper.startSetup(this);
		
	}
	
	//*************** Purchasing Methods ***************//
	public void purchaseProduct(Activity activity, int productNumber)
	{
		// productNumber is an index into productStorage's list; the result reaches
		// onIabPurchaseFinished via handlePurchasingResult.
		mHelper.launchPurchaseFlow(activity, this.productStorage.getProductIDAt(productNumber), REQUEST_CODE, this);
	}
	
	public void purchaseProduct(Activity activity, String productID)
	{
		mHelper.launchPurchaseFlow(activity, productID, REQUEST_CODE, this);
	}
	
	public void consumeProduct(String productID)
	{
		// Consumption needs the Purchase object from the cached inventory, so a product not owned
		// at the last query only produces an error log.
		if(storeInventory != null)
		{
			Purchase purchase = storeInventory.getPurchase(productID);
			
			if(purchase != null)
			{
				// The outcome arrives in onConsumeFinished, which re-queries the inventory.
				mHelper.consumeAsync(purchase,this);
			}
			else
			{
				Console.logError(TAG, productID + " is not available! It might be consumed already?");
			}
		}
		else
		{
			Console.logError(TAG, "Store inventory is null!");
		}
	}
	
	public void consumeProduct(int productNumber)
	{
		String productID = this.productStorage.getProductIDAt(productNumber);
		consumeProduct(productID);
	}

	//*************** Utility ***************//
	
	public AninoProductStorage getProductStorage()
	{
		return this.productStorage;
	}
	
	public String getProductPrice(String productID)
	{
		String ret = null;
		if(storeInventory != null)
		{
			ret = storeInventory.getSkuDetails(productID).getPrice();
		}
		else
		{
			Console.logError(TAG, productID + " not found in inventory.");
		}
		return ret;
	}	
	
	public boolean isPurchased(String productID)
	{
		// Stays false when no inventory has been cached yet.
		boolean ret = false;
		if(storeInventory != null)
		{
			ret = storeInventory.hasPurchase(productID);
		}
		
		return ret;
	}
	
	public boolean isPurchased(int productNumber)
	{
		String productID = this.productStorage.getProductIDAt(productNumber);
		return isPurchased(productID);
	}
	
	
	
	public String getProductPrice(int productNumber)
	{
		String productID =  this.productStorage.getProductIDAt(productNumber);
		return getProductPrice(productID);
	}	
	
	//*************** Helper Methods ***************/
	
	// Queries the inventory after a short delay; the listener receives the result
	private void startInventoryQueryAsync(final IabHelper.QueryInventoryFinishedListener listener)
	{
	    // The SKU list is built now, on the calling thread, and captured by the delayed runnable.
	    final List<String> skuList = new ArrayList<String>();
		this.productStorage.getAllProducts(skuList);
		
		
		// The Handler binds to the calling thread's looper, and the query runs 500 milliseconds
		// later on that thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				mHelper.queryInventoryAsync(true, skuList, listener);
			}
		}, 500);
	}
	
	//*************** Listener Methods ***************//
	
	@Override
	public void onIabSetupFinished(IabResult result) 
	{
		if (!result.isSuccess()) 
		{
	         Console.logError(TAG, "There was a problem setting up in-app billing: " + result.getMessage());
	        
		} 
		else 
		{
			startInventoryQueryAsync(this);
			Console.logVerbose(TAG, "Iab setup finished! Starting inventory retrieval");
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) 
	{
		if (result.isFailure()) 
		{
			Console.logError(TAG, "Query inventory failed: " + result.getMessage());
		}
		else
		{
			storeInventory = inv;
			
			// Only the product at index 0 is reported; purchase is null when the inventory shows
			// no purchase for it.
			Purchase purchase = inv.getPurchase(productStorage.getProductIDAt(0));
			Console.logDebug(TAG, "Has Purchased: " + purchase);
			this.refreshListener.onRefreshStatus(purchase);
		}
		
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) 
	{
		
		Console.logDebug(TAG, "Purchase finished: " + IabHelper.getResponseDesc(result.getResponse()) +", purchase: " + info);
        // Re-queries regardless of whether the purchase succeeded, so the listener sees the
        // store's current state.
        startInventoryQueryAsync(this);
	}
	
	public void handlePurchasingResult(int requestCode, int resultCode, Intent data)
	{
		this.mHelper.handleActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) 
	{
		if(result.isSuccess())
		{
			Console.logDebug(TAG, "Consumption Sucess! Product: " + purchase.getSku());
		}
		else
		{
			Console.logError(TAG, "Consumption failed: " + result.getMessage());
		}
		
		// Runs after both success and failure, keeping storeInventory in step with the store.
		startInventoryQueryAsync(this);
	}

	

	

}
