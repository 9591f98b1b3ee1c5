/*
 * Stand-in for the Flurry analytics agent: each call is logged with its name and parameters and
 * goes nowhere else.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Unlike the Flurry SDK, these methods open no session, never time or end a timed event, and
 * ignore their Context arguments.
 */
public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled(" + enabled + ")");
	}

	public static void setLogEvents(boolean logEvents) {
		Log.i(TAG, "setLogEvents(" + logEvents + ")");
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession()");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent(" + eventId + ")");
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent(" + eventId + ", timed " + timed + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent(" + eventId + ", " + parameters + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent(" + eventId + ", " + parameters + ", timed " + timed + ")");
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "endTimedEvent(" + eventId + ")");
	}
}
