/*
 * Tests AninoPurchasingManager as MainActivity drives it, against the PlayStore that Device
 * registers as the bound billing service, selling the full version and the coin pack. Each test
 * starts the activity and waits until the first inventory has been applied ("Updating activity
 * status"), then checks prices, ownership, buttons and log lines. tearDown destroys the activity
 * when a test left it running, and this also ends the manager's instance.
 */
package com.pelvovex.aninopurchasinggoogle;

import static com.pelvovex.Device.COIN_PACK;
import static com.pelvovex.Device.FULL_VERSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.Button;

import com.android.vending.billing.PlayStore;
import com.pelvovex.Device;
import com.pelvovex.aninopurchasinggoogle.settings.AninoIABConfig;
import com.pelvovex.aninopurchasinggoogle.settings.AninoProductStorage;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AninoPurchasingManagerTest {
	private ActivityController<MainActivity> controller;
	private PlayStore store;

	@Before
	public void setUp() {
		// The assertions on log lines depend on the manager's logging being on.
		AninoPurchasingManager.setLogEnabled(true);
		store = Device.installPlayStore();
	}

	@After
	public void tearDown() {
		// Null when a test already destroyed the activity itself.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private MainActivity start() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the first inventory, so every test begins from settled state.
		assertTrue(Device.runUntilLogged("Updating activity status", 1));
		return controller.get();
	}

	@Test
	public void startUpReadsBothSettingsAndReportsProductZero() throws Exception {
		start();
		assertEquals(1, Device.logged("API KEY Value from json: MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr1J48cvzV59LRCJCOTJuHyjcXPq6P7YTVO7ehQ1oM"));
		// The settings list the full version first and the coin pack second, which is why index 0
		// names the full version.
		assertEquals(1, Device.logged("getSkuDetails([" + FULL_VERSION + ", " + COIN_PACK + "])"));
		assertEquals(1, Device.logged("Has Purchased: null"));
		assertNotNull(AninoPurchasingManager.getInstance());

		controller.pause().stop().destroy();
		controller = null;
		// Destroying the activity ends the manager's instance; getInstance then throws rather than
		// returning null.
		assertThrows(RuntimeException.class, AninoPurchasingManager::getInstance);
	}

	@Test
	public void priceIsTheStoresPrice() throws Exception {
		start();
		// Both an index and a SKU string look up the store's price: $4.99 for the full version at
		// index 0, $0.99 for the coin pack.
		assertEquals("$4.99", AninoPurchasingManager.getInstance().getProductPrice(0));
		assertEquals("$0.99", AninoPurchasingManager.getInstance().getProductPrice(COIN_PACK));
	}

	@Test
	public void anOwnedItemWhoseSignatureDoesNotVerifyIsNotOwned() throws Exception {
		// With paid on, calling getBuyIntent directly makes the store own the full version before
		// the app starts. The first getPurchases then returns one entry, but its signature does
		// not verify against the app's key, so the entry is logged and left out.
		store.setPaid(true);
		store.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), FULL_VERSION, "inapp", "");
		MainActivity activity = start();
		assertEquals(1, Device.logged("getPurchases(com.pelvovex.aninopurchasinggoogle) -> [{"));
		assertEquals(1, Device.logged("Purchase signature verification FAILED"));
		assertFalse(AninoPurchasingManager.getInstance().isPurchased(0));
		assertFalse(AninoPurchasingManager.getInstance().isPurchased(FULL_VERSION));
		assertEquals("Purchase", ((Button) activity.findViewById(R.id.unlock_full_btn)).getText().toString());
	}

	@Test
	public void purchaseIsAnsweredUnpaidAndTheInventoryQueriedAgain() throws Exception {
		MainActivity activity = start();
		// The unlock button asks for the coin pack; unpaid, the store answers response 1, so no
		// buy intent is started.
		activity.findViewById(R.id.unlock_full_btn).performClick();
		assertEquals(1, Device.logged("getBuyIntent(" + COIN_PACK + ") -> response 1"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(Device.runUntilLogged("Purchase finished: User Canceled, purchase: null", 1));
		// The manager queries the inventory again after the failed purchase, which gives a second
		// status update.
		assertTrue(Device.runUntilLogged("Updating activity status", 2));
		assertFalse(AninoPurchasingManager.getInstance().isPurchased(1));
	}

	@Test
	public void consumeWithNothingOwnedLogsThatTheProductIsNotAvailable() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.reset_full_btn).performClick();
		// Reset consumes only an owned item; with none owned, the manager logs and never calls
		// consumePurchase.
		assertEquals(1, Device.logged(COIN_PACK + " is not available! It might be consumed already?"));
		assertEquals(0, Device.logged("consumePurchase"));
	}

	@Test
	public void demoScreenOpensWithButtonsAndMenuAndHandsActivityResultsOn() throws Exception {
		store.setPaid(true);
		MainActivity activity = start();
		assertEquals("Purchase", ((Button) activity.findViewById(R.id.unlock_full_btn)).getText().toString());
		assertEquals("Reset", ((Button) activity.findViewById(R.id.reset_full_btn)).getText().toString());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));

		activity.findViewById(R.id.unlock_full_btn).performClick();
		// 1002 is the request code the demo passes when it starts the purchase, as the recorded
		// intent sender request shows.
		assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A cancelled result with no data gives the helper's own Purchase Canceled code.
		activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
		assertEquals(1, Device.logged("Purchase finished: Purchase Canceled, purchase: null"));
	}

	@Test
	public void aPurchaseResultIsTakenOnlyForItsRequestCodeAndOnlyWithAVerifiedSignature() throws Exception {
		store.setPaid(true);
		MainActivity activity = start();
		activity.findViewById(R.id.unlock_full_btn).performClick();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// The purchase data and signature come from the store's own owned list, so the result is
		// what the store would send.
		Bundle owned = store.getPurchases(3, activity.getPackageName(), "inapp", null);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0))
				.putExtra("INAPP_DATA_SIGNATURE", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));

		// A request code one higher is not the pending flow's, so nothing is reported.
		activity.onActivityResult(request.requestCode + 1, Activity.RESULT_OK, result);
		assertEquals(0, Device.logged("Purchase finished"));
		// The matching code is accepted, but the store's signature fails against the app's key, so
		// no purchase is granted.
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
		assertEquals(1, Device.logged("Purchase finished: Purchase Signature Verification Failed, purchase: null"));
		assertTrue(Device.runUntilLogged("Updating activity status", 2));
		assertFalse(AninoPurchasingManager.getInstance().isPurchased(COIN_PACK));
	}

	@Test
	public void noBillingServiceGivesAFailedSetup() throws Exception {
		// Makes bindService fail, so setup fails at once and the manager has no ownership or
		// prices.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Device.runUntilLogged("There was a problem setting up in-app billing: Billing service unavailable on device", 1));
		assertFalse(AninoPurchasingManager.getInstance().isPurchased(0));
		assertNull(AninoPurchasingManager.getInstance().getProductPrice(0));
	}

	@Test
	public void aKeyStillHoldingTheTemplateTextIsRefused() throws Exception {
		// A mocked AssetManager serves a settings file whose key is still the template text.
		AssetManager assets = mock(AssetManager.class);
		when(assets.open("anino_iab_settings.json"))
				.thenReturn(new ByteArrayInputStream("{\"app_public_key\": \"Put API key here\"}".getBytes()));
		ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		// Reading such settings throws instead of using the text as a key.
		assertThrows(RuntimeException.class, () -> new AninoIABConfig(context).retrieveSettings());
	}
}
