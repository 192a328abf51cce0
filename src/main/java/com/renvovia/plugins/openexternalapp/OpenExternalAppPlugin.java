/*
 * Cordova plugin that checks for and launches installed apps by package name through
 * PackageManager launch intents. "appExists" sends an OK result carrying true or false. "openApp"
 * starts the app, or opens the second argument as a view URI when no launch intent exists.
 */
package com.renvovia.plugins.openexternalapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenExternalAppPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		Context context = this.webView.getContext();
		PackageManager pm = context.getPackageManager();

		if(action.equals("appExists")){
			String packageName = args.getString(0);

			PluginResult pr;
			Intent appIntent = pm.getLaunchIntentForPackage(packageName);
			if(appIntent != null){
				pr = new PluginResult(PluginResult.Status.OK, true);
			}
			else{
				pr = new PluginResult(PluginResult.Status.OK, false);
			}
			callbackContext.sendPluginResult(pr);
		}
		else if(action.equals("openApp")){
			String packageName = args.getString(0);

			Intent appIntent = pm.getLaunchIntentForPackage(packageName);
			if(appIntent != null){
				// The new-task flag lets the activity start even when the web view's context is
				// not an Activity.
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(appIntent);
			}
			else{
				// The second argument is read only on this fallback path, so callers need not pass
				// it when the app is installed.
				String uriStore = args.getString(1);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(uriStore));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			callbackContext.success();
		}
		// True is returned for every action, including ones matching neither branch, which send no
		// callback.
		return true;
	}
}
