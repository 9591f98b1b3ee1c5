/*
 * Loads a named file from the app's assets and parses it as one JSON object. Failures to open,
 * read or parse are logged through Log directly, bypassing Console's switch, and give a null
 * result that callers must handle.
 */
package com.pelvovex.aninopurchasinggoogle.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	private Context appContext;
	private static final String TAG = "JSONParser";
	
	public JSONParser(Context appContext){
		this.appContext = appContext;
	}
	
	public JSONObject parseJSONSettings(String filename) {
		
		JSONObject jsonAninoIABData = null;
		
		try {
		    InputStream is = appContext.getAssets().open(filename);

		    // The buffer is sized from available() and filled by a single read before being
		    // decoded as UTF-8.
		    int sizeOfJSON = is.available();
		    
		    byte[] buffer = new byte[sizeOfJSON];

		    is.read(buffer);
		    is.close();

		    String json = new String(buffer, "UTF-8");
		    jsonAninoIABData = new JSONObject(json);
		    
		}
		catch(IOException ex){
			Log.e(TAG, "JSON file not found!");
			ex.printStackTrace();
		
		}
		catch (JSONException jEx){
			 Log.e(TAG, "Error in JSON parsing!");
			 jEx.printStackTrace();
		}
		
		return jsonAninoIABData;
	}
}
