/*
 * Thin wrapper over FlurryAgent bound to one activity, covering plain and timed events, with or
 * without parameters, plus session start and end. Parameters arrive as one "key:value|key:value"
 * string and are turned into a map first. initialize starts the session only once, on the UI
 * thread; later calls do nothing.
 */
package com.pelvovex.flurry;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHandler { 
	
	private Activity context;
	/**
	 * Set before the session runnable executes and never cleared, so endSession does not allow a
	 * second initialize.
	 */
	private boolean hasInit = false;
	
	public FlurryHandler(Activity unityActivity){
		context = unityActivity;
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
	}
	
	public void endSession(){
		FlurryAgent.onEndSession(context);
	}
	
	public void logEvent(String myEvent){
		FlurryAgent.logEvent(myEvent);
	}
	
	public void logEventWithParams(String myEvent, String myParams){
		FlurryAgent.logEvent(myEvent, convertStringToMap(myParams));
	}
	
	public void logEventTimed(String myEvent){
		FlurryAgent.logEvent(myEvent, true);
	}
	
	public void logEventTimedWithParams(String myEvent, String myParams){
		FlurryAgent.logEvent(myEvent, convertStringToMap(myParams), true);
	}
	
	public void logEndTimeEvent(String myEvent){
		FlurryAgent.endTimedEvent(myEvent);
	}
	
	// Parses "key:value|key:value" into a map
	private Map<String, String> convertStringToMap(String toConvert){
		Log.d("FLURRY HANDLER CONVERT TO STRING", toConvert);
		Map<String,String> ret = new HashMap<String,String>();
		// Example: "a:1|b|c:2:3" gives {a=1, c=2}; "b" has no colon and is dropped, parts after a
		// second colon are ignored, and a repeated key keeps its last value.
		String[] keyValuePair = toConvert.split("\\|");
		for(String s: keyValuePair){
			String[] detail = s.split(":");
			if(detail.length > 1)
				ret.put(detail[0], detail[1]);
		}
		
		return ret;
	}
	
	public void initialize(final String key){
		if(!hasInit){
			hasInit = true;
			
			context.runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					Log.d("FLURRY", "Initializing Flurry : " + key);
					FlurryAgent.onStartSession(context, key);
				}
			});
		}
	}
	
}
