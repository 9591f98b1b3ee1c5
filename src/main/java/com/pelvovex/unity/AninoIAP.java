/*
 * Abstract base for an in-app purchase handler tied to one item: initialize records the activity
 * and item ID, and subclasses supply info lookup, status check, purchase, cleanup and end. Its
 * public flags are shared state; AninoOnlyActivity.onDestroy calls clean only when
 * mBillingAvailable is true.
 */
package com.pelvovex.unity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

public abstract class AninoIAP{
	
	public Activity _rootActivity;
	public ProgressDialog _progressDialog;
	public String _itemId;
	public boolean mBillingAvailable = false;
	public boolean purchaseResponseReceived;
	public boolean _itemOwned;
	
	public AninoIAP(){
		_itemOwned = false;
		_itemId = null;
	}

	public void initialize(Activity currActivity, String itemId)
	{
		Log.v("AninoAndroidIAP", "initializing activity " + currActivity + ", " + itemId);
		_rootActivity = currActivity;
		_itemId = itemId;
	}
	
	public abstract void getPurchaseInfo();
	
	public abstract boolean checkStatus();
	
	public abstract void purchaseItem();
	
	public abstract void clean();
	
	public abstract void end();
	
}
