/*
 * Cordova plugin around the RSA MobileAPI collector. "start" creates and initializes a single SDK
 * instance with the constants from RSAAdaptiveAuthenticationProperties, and "info" returns the
 * collected string. Any other action destroys the instance. The mobileAPI field is the shared
 * state, and because info sets the SDK up lazily, it works without a prior start.
 */
package com.renvovia.plugins.rsacollectormanager;

import com.rsa.mobilesdk.sdk.MobileAPI;

import java.util.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RSAAdaptiveAutheticationCollector extends CordovaPlugin {

	/**
	 * Null means the collector is stopped, and setupCollector and stopCollector keep it that way.
	 */
	private MobileAPI mobileAPI;

	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equalsIgnoreCase("start")) {
			setupCollector();
			callbackContext.success("ok");
		} else if (action.equalsIgnoreCase("info")) {
			callbackContext.success(createNewJSONString());
		} else {
			stopCollector();
			callbackContext.success("ok");
		}
		return true;
	}

	private void setupCollector() {
		// safe check
		if (mobileAPI == null) {
			mobileAPI = MobileAPI.getInstance(cordova.getActivity());
			// Inizializzo la libreria SDK RSA
			mobileAPI.initSDK(getRSACollectorProperties());
		}
	}

	public Properties getRSACollectorProperties() {
		Properties rsaProperties = new Properties();
		// Properties holds strings, so each integer constant is turned into text, for example
		// CONFIGURATION_VALUE 2 becomes "2".
		rsaProperties.setProperty("Configuration-key", String.valueOf(RSAAdaptiveAuthenticationProperties.CONFIGURATION_VALUE));
		rsaProperties.setProperty("Add-timestamp-key", "1");
		rsaProperties.setProperty("Timeout-key", String.valueOf(RSAAdaptiveAuthenticationProperties.TIMEOUT_VALUE));
		rsaProperties.setProperty("Silent-period-key", String.valueOf(RSAAdaptiveAuthenticationProperties.SILENT_PERIOD_VALUE));
		rsaProperties.setProperty("Best-location-age-key", String.valueOf(RSAAdaptiveAuthenticationProperties.BEST_AGE_VALUE));
		rsaProperties.setProperty("Max-location-age-key", String.valueOf(RSAAdaptiveAuthenticationProperties.MAX_AGE_VALUE));
		rsaProperties.setProperty("Max-accuracy-key", String.valueOf(RSAAdaptiveAuthenticationProperties.MAX_ACCURACY_VALUE));
		return rsaProperties;
	}

	public void restartCollector(){
		// Stopping must come first, because otherwise the null check in setupCollector would skip
		// creating a fresh instance.
		stopCollector();
		setupCollector();
	}
	
	public void stopCollector(){
		// safe check
		if (mobileAPI != null) {
			mobileAPI.destroy();
		}
		// Resetting to null lets the next setup create and initialize a new instance.
		mobileAPI = null;
	}
	
	public String createNewJSONString(){
		// safe check
		if (mobileAPI == null) {
			setupCollector();
		}
		return mobileAPI.collectInfo();
	}
}
