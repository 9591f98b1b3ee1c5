/*
 * Runs AninoOnlyActivity once through each call a game script can make, on a device where Device
 * has registered the Play Store billing service, listed the full version in the Amazon catalogue
 * and signed the app. Billing, analytics and posting work asynchronously, so each stage ends by
 * running the main looper until a marker line has been logged the expected number of times. The
 * printed lines then show the resulting state.
 */
package com.pelvovex;

import com.pelvovex.amazoniap.AninoIAPAmazon;
import com.pelvovex.unity.AninoOnlyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Unity host example: AninoOnlyActivity on a phone with the store stand-ins, and each call a game
 * script makes, once. Start: mvn -q test -Dtest=UnityHostStart
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostStart {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Device.installPlayStore();
		Device.openAmazonAppstore();
		Device.signApp();
		AninoOnlyActivity activity = Robolectric.buildActivity(AninoOnlyActivity.class).setup().get();
		// The first inventory ends with one "Has Purchased" line.
		step("Has Purchased", 1);

		AninoOnlyActivity.getFlurryHandler().initialize("FLURRY_API_KEY");
		AninoOnlyActivity.ReportEvent("game_started");
		AninoOnlyActivity.ReportEventWithParam("level_finished", "level:3|score:1200");
		// Counts add up over the whole run: two fireEvent lines, one for each reported event.
		step("fireEvent", 2);

		// Unpaid, the store refuses the buy request, and the refreshed inventory logs "Has
		// Purchased" a second time.
		activity.purchaseGoogle();
		step("Has Purchased", 2);
		System.out.println("checkStatus: " + activity.checkStatus() + ", platform: " + activity.GetPlatform());
		activity.resetPurchase();

		AninoOnlyActivity.ShowEmail("support@example.com", "Hello", "<b>Hi</b>");
		AninoOnlyActivity.showMessageBox("Title", "A message box", 1);
		AninoOnlyActivity.TwitterClicked();
		AninoOnlyActivity.MinimizeApplication();
		step("updateStatus", 1);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + ", wasMinimized: " + activity.wasMinimized());

		AninoIAPAmazon amazon = AninoIAPAmazon.getInstance();
		amazon.initialize(activity, Device.FULL_VERSION);
		amazon.getPurchaseInfo();
		amazon.purchaseItem();
		step("SKU purchased", 1);
		System.out.println("Amazon checkStatus: " + amazon.checkStatus());
	}

	/**
	 * Fails the run, naming the missing marker, when Device.runUntilLogged gives up.
	 */
	private static void step(String logged, int times) throws InterruptedException {
		if (!Device.runUntilLogged(logged, times)) {
			throw new AssertionError("Never logged: " + logged);
		}
	}
}
