/*
 * Cordova plugin that handles the "naviga" action by opening its first argument as a URI through
 * an ACTION_VIEW intent started from the host activity, then reporting success.
 */
package com.renvovia.plugins.navigationmanager;

import android.content.Intent;
import android.net.Uri;

import it.ixranor.nowbanking.MobileBankingContent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NavigationManager extends CordovaPlugin {
	
	private MobileBankingContent wldroidgap;
	
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
			// The cast assumes the Cordova interface is the MobileBankingContent activity.
			this.wldroidgap = (MobileBankingContent) this.cordova;
			if("naviga".equals(action)){
				try {
					System.out.println(args.toString());
					String link = args.getString(0);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					this.wldroidgap.startActivity(i);
					callbackContext.success();
					return true;

				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			// Returning false tells Cordova the action was not handled, whether the action is
			// unknown or its argument could not be read.
			return false;
    }
}
