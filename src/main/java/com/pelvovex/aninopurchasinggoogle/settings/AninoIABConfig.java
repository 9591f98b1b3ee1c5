/*
 * Loads the app's public key string from the anino_iab_settings.json asset through JSONParser and
 * hands it out through getAppPublicKey. retrieveSettings must run first; until then, or when
 * app_public_key is missing, the getter returns the default text.
 */
package com.pelvovex.aninopurchasinggoogle.settings;

import android.content.Context;

import com.pelvovex.aninopurchasinggoogle.util.Console;
import com.pelvovex.aninopurchasinggoogle.util.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AninoIABConfig {
	
	private static final String ANINO_IAB_SETTINGS_FILENAME = "anino_iab_settings.json";
	private String apiKeyValue  = "No key detected";
	private Context appContext;
	private static final String TAG = "AninoIABConfig";
	private static final String APP_PUBLIC_KEY_TAG = "app_public_key";
	
	public AninoIABConfig(Context appContext){
		this.appContext = appContext;
	}
	
	public void retrieveSettings(){
		
		JSONParser JSONParser = new JSONParser(appContext);
		JSONObject jsonIABCredImpl = JSONParser.parseJSONSettings(ANINO_IAB_SETTINGS_FILENAME);
		
		// A missing app_public_key lands in the JSONException branch and leaves apiKeyValue
		// unchanged; the RuntimeException from verifyKeys is not caught here and reaches the
		// caller.
		try {
			apiKeyValue = jsonIABCredImpl.getString(APP_PUBLIC_KEY_TAG);
			verifyKeys();
			Console.logDebug(TAG, "API KEY Value from json: "+ apiKeyValue);
		
		} catch (JSONException e) {
			Console.logError(TAG, "Error in JSON reading!");
			e.printStackTrace();
		}
	}
	
	public String getAppPublicKey(){
		return apiKeyValue;
	}

	/**
	 * Throws for any value containing the text "Put API", so a caller cannot go on with such a
	 * value unnoticed.
	 */
	private void verifyKeys(){
		if(apiKeyValue.contains("Put API")){
			throw new RuntimeException("Please put your app's public key app_public_key.json!" );
		}
	}

}
