/*
 * Stand-in for the SocialAuth sign-in service: authorize completes the sign-in at once, and
 * updateStatus logs the message and answers the listener with status 200. Nothing is posted.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SocialAuthAdapter {
	private static final String TAG = "SocialAuthAdapter";

	public enum Provider {
		TWITTER
	}

	private final DialogListener dialogListener;
	private Provider provider;

	public SocialAuthAdapter(DialogListener listener) {
		this.dialogListener = listener;
	}

	public void addCallBack(Provider provider, String callbackUrl) {
		Log.i(TAG, "addCallBack(" + provider + ", " + callbackUrl + ")");
	}

	public void authorize(Context context, Provider provider) {
		Log.i(TAG, "authorize(" + provider + ")");
		this.provider = provider;
		dialogListener.onComplete(new Bundle());
	}

	public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareOption) {
		Log.i(TAG, "updateStatus(" + message + ") on " + provider);
		listener.onExecute(String.valueOf(provider), 200);
	}
}
