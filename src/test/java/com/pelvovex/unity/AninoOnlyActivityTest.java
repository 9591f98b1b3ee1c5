/*
 * Tests AninoOnlyActivity, the Unity host, on a device with the Play Store billing service
 * registered and the app signed. setUp builds the activity and waits for its first inventory ("Has
 * Purchased: null"), and tearDown destroys it. The tests cover the billing life cycle, Google and
 * Amazon purchases, analytics sent to Flurry and Tapstream, Twitter posting, email, message boxes
 * and minimizing. Most results are checked through log lines, dialogs, toasts and started intents.
 */
package com.pelvovex.unity;

import static com.pelvovex.Device.FULL_VERSION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayStore;
import com.pelvovex.Device;
import com.pelvovex.amazoniap.AninoIAPAmazon;
import com.pelvovex.aninopurchasinggoogle.AninoPurchasingManager;
import com.pelvovex.flurry.FlurryHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AninoOnlyActivityTest {
	private PlayStore store;
	private ActivityController<AninoOnlyActivity> controller;
	private AninoOnlyActivity activity;

	@Before
	public void setUp() throws Exception {
		store = Device.installPlayStore();
		Device.signApp();
		controller = Robolectric.buildActivity(AninoOnlyActivity.class).setup();
		activity = controller.get();
		assertTrue(Device.runUntilLogged("Has Purchased: null", 1));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Runs the main looper first, so that dialogs shown from posted tasks exist before the latest
	 * one is read.
	 */
	private static AlertDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startUpWiresTheServicesAndBillingFollowsStartAndStop() throws Exception {
		// Startup registers the activity both as Unity's current activity and as the shared
		// instance.
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, AninoOnlyActivity.getInstance());
		assertEquals(1, Device.logged("setLogEvents(true)"));
		assertEquals(1, Device.logged("create(YOUR_TAPSTREAM_ACCOUNT, Config(wifiMac false, deviceId false, androidId false))"));
		assertEquals(1, Device.logged("addCallBack(TWITTER"));
		// This line needs the package signature that Device.signApp gave in setUp.
		assertEquals(1, Device.logged("Keyhash: of com.pelvovex.aninopurchasinggoogle is "));

		controller.pause();
		// Pausing saves a value under itemIdentifier that begins with the same text as the
		// configured public key.
		assertTrue(activity.getSharedPreferences("AninoGM2SaveState", Activity.MODE_PRIVATE).getString("itemIdentifier", "").startsWith("MIIBIjAN"));
		controller.stop();
		// Stopping ends billing; restarting sets it up again, and a second inventory arrives.
		assertThrows(RuntimeException.class, AninoPurchasingManager::getInstance);
		controller.restart().resume();
		assertTrue(Device.runUntilLogged("Has Purchased: null", 2));
	}

	@Test
	public void googlePurchaseFromTheGameIsAnsweredUnpaid() throws Exception {
		// Unpaid, the store answers the buy request with response 1; the manager refreshes the
		// inventory, nothing is owned, and no message reaches Unity.
		activity.purchaseGoogle();
		assertTrue(Device.runUntilLogged("Has Purchased: null", 2));
		assertEquals(1, Device.logged("getBuyIntent(" + FULL_VERSION + ") -> response 1"));
		assertFalse(activity.checkStatus());
		assertEquals(AninoOnlyActivity.InAppPurchasePlatform.GOOGLE_PLAY, activity.GetPlatform());
		assertEquals(0, Device.logged("UnitySendMessage"));

		// Reset with nothing owned only logs that the item is not available.
		activity.resetPurchase();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Device.logged(FULL_VERSION + " is not available!"));
	}

	@Test
	public void activityResultsReachBillingWhileTheActivityIsStarted() throws Exception {
		// Paid, a buy intent is started and its request code is recorded; a cancelled result
		// passed on through onActivityResult then reaches billing.
		store.setPaid(true);
		activity.purchaseGoogle();
		ShadowLooper.idleMainLooper();
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(1, Device.logged("Purchase finished: Purchase Canceled"));
	}

	@Test
	public void analyticsReachFlurryAndTapstreamWithTheirParameters() throws Exception {
		FlurryHandler flurry = AninoOnlyActivity.getFlurryHandler();
		flurry.initialize("KEY1");
		// A second initialize is ignored, so only the first key starts a session.
		flurry.initialize("KEY2");
		ShadowLooper.idleMainLooper();
		assertEquals(1, Device.logged("onStartSession(KEY1)"));
		assertEquals(0, Device.logged("onStartSession(KEY2)"));

		AninoOnlyActivity.ReportEvent("game_started");
		assertEquals(1, Device.logged("logEvent(game_started)"));
		assertEquals(1, Device.logged("fireEvent(Event(game_started, oneTimeOnly false, {}))"));
		// A part without a colon is dropped
		AninoOnlyActivity.ReportEventWithParam("level_finished", "level:3|mode");
		// Only level:3 survives, as the map entry level=3, and it is sent alike to Flurry and
		// Tapstream.
		assertEquals(1, Device.logged("logEvent(level_finished, {level=3})"));
		assertEquals(1, Device.logged("fireEvent(Event(level_finished, oneTimeOnly false, {level=3}))"));

		// Timed events are logged with "timed true"; endTimedEvent and onEndSession close them.
		flurry.logEventTimed("boss");
		flurry.logEventTimedWithParams("boss", "hp:10");
		flurry.logEndTimeEvent("boss");
		flurry.endSession();
		assertEquals(1, Device.logged("logEvent(boss, timed true)"));
		assertEquals(1, Device.logged("logEvent(boss, {hp=10}, timed true)"));
		assertEquals(1, Device.logged("endTimedEvent(boss)"));
		assertEquals(1, Device.logged("onEndSession()"));
	}

	@Test
	public void twitterPostEndsInTheMessagePostedToast() {
		AninoOnlyActivity.TwitterClicked();
		ShadowLooper.idleMainLooper();
		// Posting updates the Twitter status and confirms it with a toast.
		assertEquals(1, Device.logged("updateStatus("));
		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailStartsASendIntentOrSaysThatNoEmailIsSetUp() throws Exception {
		// No activity handles a text/rfc822 send intent yet, so a dialog is shown instead and
		// nothing is started.
		AninoOnlyActivity.ShowEmail("player@example.com", "Hi", "<b>Body</b>");
		assertEquals("No email setup", shadowOf(latestDialog()).getTitle().toString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/rfc822");
		// Once a handler is registered, the send intent starts, and the HTML body arrives as the
		// plain text "Body".
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, new ResolveInfo());
		AninoOnlyActivity.ShowEmail("player@example.com", "Hi", "<b>Body</b>");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertArrayEquals(new String[] { "player@example.com" }, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Body", started.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void messageBoxTypesGiveTheirButtons() {
		// One row for each type 0, 1 and 2, giving the positive and negative labels; null means
		// the negative button is hidden (GONE).
		String[][] buttons = { { "Ok", null }, { "Ok", "Cancel" }, { "Yes", "No" } };
		for (int type = 0; type < buttons.length; type++) {
			AninoOnlyActivity.showMessageBox("Title " + type, "Message", type);
			AlertDialog dialog = latestDialog();
			assertEquals("Title " + type, shadowOf(dialog).getTitle().toString());
			assertEquals(buttons[type][0], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (buttons[type][1] == null) {
				assertEquals(View.GONE, negative.getVisibility());
			} else {
				assertEquals(buttons[type][1], negative.getText().toString());
			}
		}
	}

	@Test
	public void minimizeSendsTheGameHomeAndFlagsIt() {
		AninoOnlyActivity.MinimizeApplication();
		// Minimizing starts the home screen and sets the flag that flagAsNotMinimized clears.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.wasMinimized());
		activity.flagAsNotMinimized();
		assertFalse(activity.wasMinimized());
	}

	@Test
	public void amazonPurchaseIsAnsweredUnpaidAndAnUnlistedSkuFails() {
		Device.openAmazonAppstore();
		AninoIAPAmazon amazon = AninoIAPAmazon.getInstance();
		// Cleared so the run starts with the item not owned, whatever state getInstance returns.
		amazon._itemOwned = false;
		amazon.initialize(activity, FULL_VERSION);
		amazon.getPurchaseInfo();
		amazon.purchaseItem();
		ShadowLooper.idleMainLooper();
		// The Amazon side reports sandbox mode, lists the item at $4.99 and, unpaid, fails the
		// purchase, leaving the item not owned.
		assertEquals(1, Device.logged("sand box mode"));
		assertEquals(1, Device.logged("collected: Item(" + FULL_VERSION + ", $4.99)"));
		assertEquals(1, Device.logged("SKU purchased PurchaseResponse(FAILED)"));
		assertFalse(amazon.checkStatus());

		// A SKU missing from the catalogue fails with a "Purchase Failed" dialog.
		amazon.initialize(activity, "com.pelvovex.unlisted");
		amazon.purchaseItem();
		assertEquals("Purchase Failed", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void amazonItemBoughtWhenPaidIsOwnedAndNotSoldAgain() {
		Device.openAmazonAppstore();
		AninoIAPAmazon amazon = AninoIAPAmazon.getInstance();
		amazon._itemOwned = false;
		// setPaid is static on PurchasingManager, so the finally block turns it back off for later
		// tests.
		PurchasingManager.setPaid(true);
		try {
			amazon.initialize(activity, FULL_VERSION);
			amazon.purchaseItem();
			ShadowLooper.idleMainLooper();
			assertTrue(amazon.checkStatus());
			// A second purchase of an owned item is refused with a dialog instead of a new sale.
			amazon.purchaseItem();
			assertEquals("You already own Grave Mania for Android.", shadowOf(latestDialog()).getMessage().toString());
		} finally {
			PurchasingManager.setPaid(false);
		}
	}
}
