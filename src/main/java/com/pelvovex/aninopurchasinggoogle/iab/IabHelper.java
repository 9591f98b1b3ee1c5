/*
 * Connects the app to Google Play's in-app billing service and turns its calls into listener
 * callbacks. startSetup binds the service and stores its interface in the service field, which
 * every later call uses, so setup has to finish successfully before querying, buying or consuming.
 * Inventory queries and consumes run on a new thread and post their IabResult back to the main
 * looper. A purchase is started by launchPurchaseFlow, which remembers the request code and
 * listener, and is finished by handleActivityResult when the activity passes its result on. A
 * purchase from the owned list or from a buy result is kept only when verifyPurchase checks its
 * signature against the base64 public key given to the constructor.
 */
package com.pelvovex.aninopurchasinggoogle.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.pelvovex.aninopurchasinggoogle.purchasing.Inventory;
import com.pelvovex.aninopurchasinggoogle.purchasing.Purchase;
import com.pelvovex.aninopurchasinggoogle.purchasing.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for in-app items: setup, inventory,
 * purchase and consume. A purchase counts only when its signature verifies against the app's
 * public key.
 */
public class IabHelper {

	/**
	 * Called on the main thread when the service connects, or directly inside startSetup when
	 * binding is refused.
	 */
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	
	/**
	 * Receives the inventory even on failure; it then holds whatever was added before the failing
	 * step.
	 */
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	/**
	 * info is null on every failure; only a verified, parsed purchase comes with a success result.
	 */
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	
	/**
	 * Item type sent with every service call, so only in-app items are handled, not subscriptions.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Bundle and Intent keys that the billing service uses in its requests and replies.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	/**
	 * Billing API version passed in each call, including the support check in startSetup.
	 */
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";
	
	private Context context;
	private String base64PublicKey;
	private boolean debugLog = false;
	/**
	 * Set when the service connects and cleared on disconnect; launchPurchaseFlow checks it for
	 * null, while queries and consumes use it directly, so they need a finished setup.
	 */
	private IInAppBillingService service;
	/**
	 * Together with purchaseListener, this remembers the one purchase in flight;
	 * handleActivityResult matches the code and clears the listener so the result is delivered
	 * once.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;
	
	public IabHelper(Context context, String base64PublicKey){
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}
	
	public void enableDebugLogging(boolean enable){
		debugLog = enable;
	}
	
	private void logDebug(String message){
		if(debugLog){
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Binds Google Play's billing service and asks whether it supports in-app items. A device
	 * without the service gives a failed result.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener){
		// Setup completes only inside this callback, after binding, because the support check is a
		// remote call that needs the connected binder and can throw.
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A null interface here is reported as billing unavailable, and the support check
				// is skipped.
				service = IInAppBillingService.Stub.asInterface(binder);
				if(service == null){
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
					return;
				}
				try {
					// Asks whether API version 3 supports in-app items for this package; any code
					// other than 0 is passed on unchanged as the result.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					logDebug("In-app billing support: " + getResponseDesc(response));
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "In-app billing not supported"));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup"));
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Dropping the interface makes launchPurchaseFlow answer "not set up" until a new
				// connection arrives.
				service = null;
			}
		};
		
		// The action and package name the Play Store billing service explicitly. bindService
		// returns false when nothing can be bound, and onServiceConnected then never runs, so the
		// failure is reported here instead.
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bindIntent.setPackage("com.android.vending");
		if(!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)){
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}
	
	/**
	 * Off the main thread, gets the owned in-app purchases and, when asked, the details of the given
	 * SKUs; the listener gets the result on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener){
		// The Handler is created on the calling thread but tied to the main looper, so the
		// callback lands on the main thread whichever thread started the query.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both steps fill this inventory, and it reaches the listener even when a step
				// fails, holding what was added so far.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Details are fetched only after the owned purchases came back OK; a failure
					// in that step keeps its own result.
					if(result.isSuccess() && querySkuDetails){
						result = querySkuDetails(skus, inv);
					}
				} catch (RemoteException e) {
					// Remote and JSON errors become the helper's own codes instead of escaping the
					// worker thread.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
				}
				
				// Copied into a final local so that the posted runnable can read it.
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Reads owned purchases page by page. Each reply may carry a continuation token, which is sent
	 * back in the next call. For example, a reply with three items and a token, followed by one
	 * with two items and no token, adds up to five verified purchases after two calls.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException{
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			// Any non-OK code stops paging at once; purchases from earlier pages stay in the
			// inventory.
			if(response != BILLING_RESPONSE_RESULT_OK){
				return new IabResult(response, "Error refreshing inventory (querying owned items)");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are read by the same index, so entry i of one belongs
			// to entry i of the other.
			for(int i = 0; i < purchaseData.size(); i++){
				// Only verified entries are added; an entry that fails is logged and skipped
				// without failing the query.
				if(verifyPurchase(purchaseData.get(i), signatures.get(i))){
					// A malformed JSON entry throws here, and the whole refresh then becomes
					// IABHELPER_BAD_RESPONSE.
					inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
				}
				else{
					Log.w(TAG, "Purchase signature verification FAILED, purchase not counted: " + purchaseData.get(i));
				}
			}
			// TextUtils.isEmpty ends the loop on both a null token and an empty one.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while(!TextUtils.isEmpty(continueToken));
		
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}
	
	/**
	 * Sends all requested SKUs in one call under the item-list key; each returned JSON listing
	 * becomes a SkuDetails stored by its productId.
	 */
	private IabResult querySkuDetails(List<String> skus, Inventory inv) throws RemoteException, JSONException{
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if(response != BILLING_RESPONSE_RESULT_OK){
			return new IabResult(response, "Error refreshing inventory (querying prices of items)");
		}
		for(String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)){
			inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}
	
	/**
	 * Asks the billing service for a buy intent and starts it for the given request code; its result
	 * comes back through handleActivityResult. A refusal reaches the listener at once, with no
	 * purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener){
		// Without a connected service the listener hears at once, and nothing about this call is
		// remembered.
		if(service == null){
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up"), null);
			return;
		}
		try {
			// The last argument is the developer payload, sent empty.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refusal, such as response 1 for a cancelled sale, ends the flow here with no
			// request code or listener stored.
			if(response != BILLING_RESPONSE_RESULT_OK){
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the intent starts, so that handleActivityResult can match the result
			// to this flow.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
			// The empty Intent and zero flags add nothing to the buy intent; the outcome arrives
			// later through the activity's onActivityResult.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clearing the listener stops a later result with the same code from reporting a flow
			// that never started.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}
	
	/**
	 * Takes the result of the purchase flow started for requestCode; returns false for any other
	 * request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		// A different request code, or no pending flow, means the result belongs to other code;
		// returning false lets the caller handle it.
		if(requestCode != purchaseRequestCode || purchaseListener == null){
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before any callback, so a repeated result for the same code is ignored.
		purchaseListener = null;
		
		// A result code other than OK, or missing data, counts as the user cancelling, whatever
		// the service replied.
		if(resultCode != Activity.RESULT_OK || data == null){
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled"), null);
			return true;
		}
		
		// A missing response code defaults to OK, so the outcome then rests on the purchase data
		// and its signature.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if(response != BILLING_RESPONSE_RESULT_OK){
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
		}
		else if(purchaseData == null){
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result"), null);
		}
		else if(!verifyPurchase(purchaseData, signature)){
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
		}
		else{
			try {
				// The Purchase is parsed before the callback runs; malformed JSON gives a
				// bad-response result instead.
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
			}
		}
		return true;
	}
	
	/**
	 * Off the main thread, consumes the purchase by its token; the listener gets the result on the
	 * main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener){
		// As in queryInventoryAsync, the result is posted back to the main looper.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase token identifies what to consume; the service's code, OK or
					// not, becomes the result unchanged.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
	
	/**
	 * True when the signature verifies the purchase data against the app's public key (a base64
	 * X.509 RSA key; Google Play signs with SHA1withRSA).
	 */
	private boolean verifyPurchase(String purchaseData, String signature){
		// The key is decoded and built on every call. Any exception, from a malformed key, bad
		// base64 in the signature or a null argument, is logged and counted as a failed check.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string as received, so that
			// original string is what must be passed in.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}
	
	/**
	 * Names both the service codes and the helper's own negative codes, and IabResult appends the
	 * name to each message; any other value is named with its number, as in "Unknown response 42".
	 */
	public static String getResponseDesc(int code){
		switch(code){
		case BILLING_RESPONSE_RESULT_OK: return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User Canceled";
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service Unavailable";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item Unavailable";
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer Error";
		case BILLING_RESPONSE_RESULT_ERROR: return "Error";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item Already Owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item Not Owned";
		case IABHELPER_REMOTE_EXCEPTION: return "Remote Exception";
		case IABHELPER_BAD_RESPONSE: return "Bad Response";
		case IABHELPER_VERIFICATION_FAILED: return "Purchase Signature Verification Failed";
		case IABHELPER_SEND_INTENT_FAILED: return "Send Intent Failed";
		case IABHELPER_USER_CANCELLED: return "Purchase Canceled";
		default: return "Unknown response " + code;
		}
	}
}
