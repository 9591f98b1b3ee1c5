/*
 * Stand-in for the Unity engine's UnityPlayer: the running activity, and messages to the game's
 * scripts, which are logged instead of reaching a game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
