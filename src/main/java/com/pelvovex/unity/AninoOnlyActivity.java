/*
 * Unity player activity that connects the game to Google Play purchasing through
 * AninoPurchasingManager, to Flurry and Tapstream analytics, and to SocialAuth Twitter posting.
 * onCreate stores the running instance and builds the analytics and social objects, which static
 * methods such as ReportEvent, TwitterClicked and showMessageBox depend on. onStart initializes
 * purchasing and onStop destroys it, while isActive gates forwarding of activity results to the
 * manager. Ownership of the full-version SKU is cached in the static isPurchased, and
 * onRefreshStatus sends "Completed" to the Unity object ExternListener when a purchase begun by
 * purchaseGoogle turns that state from false to true.
 */
package com.pelvovex.unity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelvovex.aninopurchasinggoogle.AninoPurchasingManager;
import com.pelvovex.aninopurchasinggoogle.listener.RefreshStatusListener;
import com.pelvovex.aninopurchasinggoogle.purchasing.Purchase;
import com.pelvovex.flurry.FlurryHandler;
import com.facebook.unity.FBUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class AninoOnlyActivity extends FBUnityPlayerActivity implements RefreshStatusListener {
	
	/**
	 * Click listener that does nothing, so a dialog button just dismisses its dialog.
	 */
	class AninoDialogListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int id){
		}
	}

	/**
	 * showMessageBox takes the type as an ordinal: 0 is a single Ok button, 1 Ok and Cancel, 2 Yes
	 * and No; any other value makes values()[type] throw inside the UI runnable.
	 */
	enum AninoDialogType{
		DIA_OK,
		DIA_OK_CANCEL,
		DIA_YES_NO
	}

	
	public enum InAppPurchasePlatform{
		NONE, AMAZON, GOOGLE_PLAY, NOOK
	}
	private final static String PREFS_NAME = "AninoGM2SaveState";
	/**
	 * Written on every pause by SaveSettings under the key itemIdentifier in the AninoGM2SaveState
	 * preferences.
	 */
	private final static String _itemIdentifier = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr1J48cvzV59LRCJCOTJuHyjcXPq6P7YTVO7ehQ1oM+9DhcSIWAUb9Yj1j6lK6qKdjudy+xCMN9tlF0w12gLoRKMe7yeDlrRBcOt1OM6DyKm+JNZhaqMZ1LXd06txSZ3LsSv3MTEAsIf3qHBxLYZWZggqMfEGgDxbia34j1dpnakhLa60d5TDr6sQ5euQXiyKdcTL99kYduJbmPrEhtjo4y3eqUNnmJb4TkZIoywaliFSharp6UzhPcgDeDu2V0uEVKCNUyN0lDXo1S68BEZMO6qi/bf2Nb+9yfdGvJe+85z/yob7H4vjuBs8mbElMQrcaCC95AbWTMf+dnZHA6UrBwIDAQAB";
	private static AninoOnlyActivity _instance = null;
	private static FlurryHandler flurryInstance = null;
	
	/**
	 * InitializeIAP, checkPurchased, onActivityResult and onDestroy all test for GOOGLE_PLAY; any
	 * other value makes checkPurchased report not purchased.
	 */
	private static InAppPurchasePlatform _iapPlatform = InAppPurchasePlatform.GOOGLE_PLAY;
	/**
	 * True from onStart or onRestart until onStop; onActivityResult forwards to the purchasing
	 * manager only while it is set.
	 */
	private static boolean isActive = false;
	/**
	 * Cached ownership of the full-version SKU; checkPurchased refreshes it from the manager and
	 * resetPurchase clears it.
	 */
	private static boolean isPurchased = false;
	
	private AninoDialogListener _dialogListener;
	SocialAuthAdapter adapter;
	
	FrameLayout mBanner;
	private boolean wasMinimized = false;
	
	/**
	 * Returns the instance stored by onCreate; when none is stored yet the call throws, and
	 * callers such as TwitterClicked and MinimizeApplication catch and log that.
	 */
	public static AninoOnlyActivity getInstance() throws Exception
	{
		if(_instance == null){
			_instance = new AninoOnlyActivity();
			throw new Exception("No instance of Anino Only Activity running."); 
		}
		
		return _instance;
	}
	
	/**
	 * Starts SocialAuth authorization for Twitter; on success ResponseListener.onComplete posts a
	 * status update. Any exception, including a missing instance, is only logged.
	 */
	public static void TwitterClicked()
	{
		Log.v("socialauth","Twitterclicked");
		try
		{
			getInstance().adapter.authorize(getInstance(), SocialAuthAdapter.Provider.TWITTER);
		}
		
	     catch (Exception ex)
	     {
	    	 Log.v("socialauth","TwitterClicked() error: "+ ex.getMessage()); 
	     } 
	}
	
	/**
	 * Brings the home screen to the front while this activity stays in its task, and records
	 * wasMinimized so callers can later ask wasMinimized() and clear it with flagAsNotMinimized().
	 */
	public static void MinimizeApplication()
	{
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			getInstance().startActivity(startMain);
			getInstance().wasMinimized = true;
		} catch (Exception e) {
			Log.v("GM2","MinimizeApplication error: " + e.getMessage());
		}
		
	}
	
	public boolean wasMinimized()
	{
		return wasMinimized;
	}
	
	public void flagAsNotMinimized()
	{
		wasMinimized = false;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Log.v("GM2", "Anino Only Activity onCreate()");
		super.onCreate(savedInstanceState);
		// Stored right after super.onCreate so getInstance and the static entry points see this
		// activity.
		_instance = this;		
		
		// load settings
		LoadSettings();

		// Creates the handler but starts no Flurry session; that waits for
		// FlurryHandler.initialize with a key, while ReportEvent can already use the handler.
		flurryInstance = new FlurryHandler(this);

		// Tapstream is created with Wi-Fi MAC, device ID and Android ID collection all turned off.
		com.tapstream.sdk.Config config = new com.tapstream.sdk.Config();
		config.setCollectWifiMac(false);
		config.setCollectDeviceId(false);
		config.setCollectAndroidId(false);
		com.tapstream.sdk.Tapstream.create(getApplicationContext(), "YOUR_TAPSTREAM_ACCOUNT", "YOUR_TAPSTREAM_SECRET", config);

		adapter= new SocialAuthAdapter(new ResponseListener());
		// Twitter callback
		adapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do");
		
		// Log the key hash of each signing certificate
		Log.v("GM2", "getPackageName() : " + getPackageName());
		// Each signing certificate is hashed with SHA and logged in Base64; if the package or
		// algorithm lookup fails, the exception is swallowed and only this logging is skipped.
		try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.v("GM2", "Keyhash: of " + getPackageName() + " is " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
              }
    } 	
		catch (PackageManager.NameNotFoundException e) { } 
		catch (NoSuchAlgorithmException e) { }

		
	}

	@Override
	protected void onStart()
	{
		Log.v("GM2", "Anino Activity onStart()");
		super.onStart();

		Log.v("FLURRY", "onStartSession()");

		// Runs on every start, including after onRestart, so purchasing is built again after
		// onStop destroyed it; isActive is set only afterwards.
		InitializeIAP();
		isActive = true;

	}
	@Override
	protected void onStop ()
	{
		Log.v("GM2", "Activity onStop()");
		super.onStop();
		isActive = false;
		// The manager is torn down on each stop; with isActive already false, no activity result
		// is forwarded to it until onStart runs InitializeIAP again.
		AninoPurchasingManager.destroy();
		Log.v("FLURRY", "Anino Only Activity onStop()");
	}
	
	
	@Override
	protected void onPause()
	{
		Log.v("GM2", "GM Activity onPause()");
		super.onPause();
		// Persists preferences each time the activity leaves the foreground.
		SaveSettings();
		

	}
	
	@Override
	protected void onResume() 
	{
		Log.v("GM2", "GM Activity onResume");
		super.onResume();
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// clean runs only when the platform is Google Play, aninoIAP is set and its billing flag
		// is true.
		if(_iapPlatform == InAppPurchasePlatform.GOOGLE_PLAY && aninoIAP != null && aninoIAP.mBillingAvailable)
		{
			aninoIAP.clean();
			Log.v("BFG Purchasing", "Purchase service destroyed.");
		}
		
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();		
		Log.v("GM2", "GM Activity was restarted. Flagged to skip intialization of IAP.");
		// onStart follows onRestart, so InitializeIAP still runs; this only marks the activity
		// active a step earlier.
		isActive = true;
	}

	public InAppPurchasePlatform GetPlatform()
	{
		return _iapPlatform;
	}
	
	private void LoadSettings()
	{
		
	}
	
	private void SaveSettings()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editorSettings = settings.edit();
		editorSettings.putString("itemIdentifier", _itemIdentifier);
		// Commit the edits!
		editorSettings.commit();
	}
	private AninoIAP aninoIAP;
	
	private void InitializeIAP()
	{
		// find the platform we are in
		if(_iapPlatform == InAppPurchasePlatform.GOOGLE_PLAY)
		{
			// The activity is passed as both arguments, the second in its RefreshStatusListener
			// role; checkPurchased afterwards fills isPurchased from the newly initialized
			// manager.
			AninoPurchasingManager.initialize(this, this);
			AninoPurchasingManager.setLogEnabled(true);
		}
		checkPurchased();
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
				
			Log.d("GM2", "onActivityResult()");
		
			if(data != null){
				Log.d("GM2", "onActivityResult(): action " + data.getAction() + ", data " + data.getData() );
			}
			else{
				Log.d("GM2", "onActivityResult(): DATA IS NULL ");
			} 
		
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the purchasing manager only on Google Play and while isActive is set, that
		// is between onStart and onStop.
		if(_iapPlatform==InAppPurchasePlatform.GOOGLE_PLAY && isActive )
		{
			Log.d("GoogleIAPV3", "onActivityResult(" + requestCode + "," + resultCode
	                + "," + data);
			AninoPurchasingManager.getInstance().handlePurchasingResult(requestCode, resultCode, data);
			
		}
	}
	
	public void purchaseGoogle(){
		// Refreshes ownership first, so an already owned full version is not bought again from
		// here.
		checkPurchased();
		
		Log.v("GM2","purchaseGoogle");
		if (!isPurchased){
			Log.v("GM2","purchaseGoogle - trigger purchaseProduct");
			
			// Recorded so onRefreshStatus can tell that a later refresh concerns this purchase.
			purchaseSKU = "com.pelvovex.gravemania2androidfree.fullversion";
		
			// The purchase flow is started on the UI thread whichever thread called
			// purchaseGoogle.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	AninoPurchasingManager.getInstance().purchaseProduct(AninoOnlyActivity.this,purchaseSKU);
			    }
			});		
	    }
		else{
			Log.v("GM2","purchaseGoogle - already purchased");
		}
	}
	private String purchaseSKU = "";
	public void purchaseAmazon(){
		Log.v("GM2","purchaseAmazon");
	}
		
	
	public void checkPurchased()
	{
		// On Google Play the manager is asked about the full-version SKU; on any other platform
		// the cache is simply set to false.
		if(_iapPlatform==InAppPurchasePlatform.GOOGLE_PLAY)
		{
			isPurchased = AninoPurchasingManager.getInstance().isPurchased("com.pelvovex.gravemania2androidfree.fullversion");
		}
		else
		{
			isPurchased = false;
		}
		
		
		if(isPurchased){
			Log.v("GM2","checkPurchased() - google iap is purchased");
		}
		else{
			Log.v("GM2","checkPurchased() - google iap NOT PURCHASED");
		}
	}

	
	/**
	 * Reports the cached value without querying the manager; call checkPurchased first for a fresh
	 * answer.
	 */
	public boolean checkStatus()
	{
		
		if(isPurchased){
			Log.v("GM2","checkStatus() - google iap is purchased");
		}
		else{
			Log.v("GM2","checkStatus() - google iap NOT PURCHASED");
		}
		
		return isPurchased;
	}

	public void resetPurchase() {
		Log.v("GM2","resetPurchase()");		
		// The cache is cleared at once, before the consume request runs on the UI thread, so
		// checkStatus reports false immediately.
		isPurchased = false;
		runOnUiThread(new Runnable(){
			
			public void run() {
				AninoPurchasingManager.getInstance().consumeProduct("com.pelvovex.gravemania2androidfree.fullversion");
			}
			
		});
		
		
	}
	
	@Override
	public void onRefreshStatus(Purchase currAction) {
		// Worked case: purchaseGoogle sets purchaseSKU while isPurchased is false; a refresh for
		// that SKU after the manager marks it owned gives previous false and new true, so Unity
		// gets "Completed" once. A later refresh finds the previous value already true and sends
		// nothing, and a refresh for another SKU never matches.
		if(currAction==null)
			return;
		
		boolean prevIsPurchased = isPurchased;
				
		Log.v("GM2","onRefreshStatus() sku - " + currAction.getSku());
		checkPurchased();

		Log.v("GM2","onRefreshStatus() - prevIsPurchased " + prevIsPurchased + ", isPurchased " + isPurchased);
		
		if(currAction.getSku().equals(purchaseSKU) && !prevIsPurchased && isPurchased){
			isPurchased = true;
			UnityPlayer.UnitySendMessage("ExternListener", "ProcessInAppMessage", "Completed");	
		}
	}
	
	/**
	 * Returns the handler made in onCreate; when none exists the call throws, so callers must
	 * catch.
	 */
	public static FlurryHandler getFlurryHandler() throws Exception{
		if(flurryInstance == null){
			flurryInstance = new FlurryHandler(getInstance());
			throw new Exception("No instance of FlurryHandler running."); 
		}
		return flurryInstance;
	}
	
	/**
	 * Sends the same event name to Flurry and Tapstream; relies on onCreate having created both
	 * flurryInstance and the Tapstream instance.
	 */
	public static void ReportEvent(String eventName){
		flurryInstance.logEvent(eventName);
		Log.v("FLURRY", "FlurryEvent-Reporting: " + eventName);
		com.tapstream.sdk.Event e =
		     new com.tapstream.sdk.Event(eventName, false);
		com.tapstream.sdk.Tapstream.getInstance().fireEvent(e);
	}
	
	/**
	 * eventParams uses the "key:value|key:value" format and is parsed twice, once inside
	 * FlurryHandler and once here for Tapstream. Example: "level:3|mode|mode2:x" gives level=3 and
	 * mode2=x to both, dropping the segment without a colon.
	 */
	public static void ReportEventWithParam(String eventName, String eventParams){
		Log.v("FLURRY", "FlurryEvent-Reporting: " + eventName + ", parameters " + eventParams);
		flurryInstance.logEventWithParams(eventName, eventParams);

		String[] keyValuePair = eventParams.split("\\|");
		
		com.tapstream.sdk.Event e =
		     new com.tapstream.sdk.Event(eventName, false);
		for(int i=0; i<keyValuePair.length;i++){
			String[] param = keyValuePair[i].split(":");
			if(param.length>1)
				e.addPair(param[0], param[1]);
		}
		com.tapstream.sdk.Tapstream.getInstance().fireEvent(e);
	}

	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY; the package
	 * manager comes from UnityPlayer.currentActivity.
	 */
	private static boolean isIntentAvailable(Intent intent) throws Exception{
		Log.v("BFG", "Finding an app that can respond to request " + intent.getAction());
	    final PackageManager packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);

	    return list.size() > 0;
	}
	
	/**
	 * The body is parsed as HTML before sending; with no matching app, a single-Ok message box
	 * asks the user to set up email instead.
	 */
	public static void ShowEmail(String to, String subject, String body) throws Exception{
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/rfc822");
		if(isIntentAvailable(emailIntent)){
			 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
			 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);		 
			 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));	
			 UnityPlayer.currentActivity.startActivity(emailIntent);
			 Log.v("GM2", "Sending email");	 
		}
		else{
			showMessageBox("No email setup", "Please configure your email to continue", 0);           
		}
		
	}
	
	 
	/**
	 * Builds and shows the dialog on the UI thread of _instance, so onCreate must have run; each
	 * button gets _instance._dialogListener.
	 */
	static public void showMessageBox(final String title, final String message, final int type) {
		Log.v("GM2", "showing message box using bfgutils " + message);
		_instance.runOnUiThread(new Runnable(){
			
			public void run() {

				AlertDialog.Builder alert = new AlertDialog.Builder(_instance);
				alert.setTitle(title);
				alert.setMessage(message);
				if(AninoDialogType.values()[type] == AninoDialogType.DIA_YES_NO){
					alert.setPositiveButton("Yes", _instance._dialogListener);
					alert.setNegativeButton("No",  _instance._dialogListener);
				}
				else if(AninoDialogType.values()[type] == AninoDialogType.DIA_OK_CANCEL){
					alert.setPositiveButton("Ok", _instance._dialogListener);
					alert.setNegativeButton("Cancel",  _instance._dialogListener); 
				}
				else{
					alert.setPositiveButton("Ok", _instance._dialogListener);	
				}
				alert.create().show();
			
			}
		});
	}
	

private final class ResponseListener implements DialogListener
{
	@Override
	public void onComplete(Bundle values) 
	{
		// Post a status update; the result arrives in MessageListener.
		adapter.updateStatus("edit.getText().toString()",new MessageListener(), true);

	}

	@Override
	public void onCancel() 
	{
		Log.d("SocialAuth", "Cancelled");
	}

	@Override
	public void onBack() 
	{

	}

	@Override
	public void onError(SocialAuthError error) 
	{

	}
}
	
	private final class MessageListener implements SocialAuthListener<Integer> {
		public void onExecute(Integer status) {
			// Any status other than these HTTP successes shows the failure toast.
			switch (status) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_NO_CONTENT:
				Toast.makeText(AninoOnlyActivity.this, "Message posted", Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(AninoOnlyActivity.this, "Message not posted", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(SocialAuthError e) {

		}

		@Override
		public void onExecute(String arg0, Integer arg1) {
			onExecute(arg1);
		}
	}

	
}
