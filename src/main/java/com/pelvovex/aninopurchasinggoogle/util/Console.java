/*
 * Static wrappers over android.util.Log that print only while the shared logEnabled flag is true;
 * it starts false, so all output is off by default.
 */
package com.pelvovex.aninopurchasinggoogle.util;

import android.util.Log;

public class Console {

	public static boolean logEnabled = false;
	
	public static void logDebug(String tag, String message){
		if(logEnabled){
			Log.d(tag, message);
		}
	}
	
	public static void logVerbose(String tag, String message){
		if(logEnabled){
			Log.v(tag, message);
		}
	}
	
	public static void logError(String tag, String message){
		if(logEnabled){
			Log.e(tag, message);
		}
	}
	
}
