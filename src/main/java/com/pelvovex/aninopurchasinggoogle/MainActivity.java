/*
 * Demo activity for AninoPurchasingManager. onStart initializes the manager with this activity as
 * listener and onStop destroys it, so each visible period opens a new connection and runs a new
 * inventory query. The unlock button purchases product number 1 and the reset button consumes
 * product number 1, while the status shown on the unlock button reads product number 0. Activity
 * results are forwarded so purchases can finish.
 */
package com.pelvovex.aninopurchasinggoogle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.pelvovex.aninopurchasinggoogle.listener.RefreshStatusListener;
import com.pelvovex.aninopurchasinggoogle.purchasing.Purchase;

public class MainActivity extends Activity implements RefreshStatusListener {

	private AninoPurchasingManager aninoPurchasing;
	
	private static final String TAG = "MainActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupButtons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    
	    //Get connection to Google Play Store 
	    AninoPurchasingManager.initialize(this, this);
	    
	    //Get the shared purchasing manager
	    aninoPurchasing = AninoPurchasingManager.getInstance();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		AninoPurchasingManager.destroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}

	
	
	public void setupButtons()
	{
		//Establish logic when the purchase button is clicked
		findViewById(R.id.unlock_full_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing this activity makes the purchase screen's result return to
				// onActivityResult.
				aninoPurchasing.purchaseProduct(MainActivity.this, 1);
			}
		});
		
		//Establish logic when the reset button is clicked
		findViewById(R.id.reset_full_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aninoPurchasing.consumeProduct(1);
			}
		});
	}
	
	public void updateStatus()
	{
		Button buyFull = findViewById(R.id.unlock_full_btn);
		// Reports false until the manager's first inventory query has succeeded.
		if(aninoPurchasing.isPurchased(0))
		{
			buyFull.setText("UNLOCKED");
			// Non-clickable stops further purchase attempts once the product is owned.
			buyFull.setClickable(false);
		}
		else
		{
			buyFull.setText("Purchase");
			buyFull.setClickable(true);
		}
		Log.d(TAG, "Updating activity status");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// Without forwarding, IabHelper never completes the purchase flow and
		// onIabPurchaseFinished is not reached.
		aninoPurchasing.handlePurchasingResult(requestCode, resultCode, data);
	}

	@Override
	public void onRefreshStatus(Purchase purchase) 
	{
		// Called after each successful inventory query; the purchase argument is not used, since
		// updateStatus reads ownership from the manager.
		this.updateStatus();
		
	}
}
