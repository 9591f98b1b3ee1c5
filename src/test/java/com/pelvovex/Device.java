package com.pelvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayStore;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Sets the Robolectric device up as a phone with the Play Store and the Amazon Appstore has it, and
 * runs its main looper the way the phone would.
 */
public class Device {
	public static final String FULL_VERSION = "com.pelvovex.gravemania2androidfree.fullversion";
	public static final String COIN_PACK = "com.pelvovex.gravemania2androidfree.coinpack";

	/** Registers the Play Store stand-in, selling both listed products, as the bound billing service. */
	public static PlayStore installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStore store = new PlayStore(app).sell(FULL_VERSION, "$4.99").sell(COIN_PACK, "$0.99");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	/** Lists the full version in the Amazon Appstore stand-in's catalogue. */
	public static void openAmazonAppstore() {
		PurchasingManager.sell(FULL_VERSION, "$4.99");
	}

	/** Gives the app's package a signing certificate, as Android gives an installed app. */
	public static void signApp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("app signing certificate".getBytes()) };
	}

	/**
	 * Runs the main looper, delayed tasks too, until the log holds a message containing the text the
	 * given number of times, or five seconds have passed; returns whether it got there.
	 */
	public static boolean runUntilLogged(String text, int times) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (logged(text) >= times) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** How many messages of the log contain the text. */
	public static long logged(String text) {
		return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
	}
}
