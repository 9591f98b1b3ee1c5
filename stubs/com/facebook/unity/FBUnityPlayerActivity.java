/*
 * Stand-in for the Facebook Unity SDK's player activity: an Activity that, as the Unity player
 * does, makes itself UnityPlayer.currentActivity when it is created.
 */
package com.facebook.unity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class FBUnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		Log.i("FBUnityPlayerActivity", "onCreate: " + this);
	}
}
