/*
 * Stand-in for the Tapstream analytics service: the created instance logs each event it is given
 * and sends nothing.
 */
package com.tapstream.sdk;

import android.content.Context;
import android.util.Log;

public class Tapstream {
	private static final String TAG = "Tapstream";
	private static Tapstream instance;

	public static void create(Context context, String accountName, String developerSecret, Config config) {
		Log.i(TAG, "create(" + accountName + ", " + config + ")");
		instance = new Tapstream();
	}

	public static Tapstream getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Tapstream.create must be called first");
		}
		return instance;
	}

	public void fireEvent(Event event) {
		Log.i(TAG, "fireEvent(" + event + ")");
	}
}
