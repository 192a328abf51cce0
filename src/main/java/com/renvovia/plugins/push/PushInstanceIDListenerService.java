/*
 * Firebase instance-ID service that fetches the refreshed token and logs only whether one was
 * received, never its value.
 */
package com.renvovia.plugins.push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushInstanceIDListenerService extends FirebaseInstanceIdService implements PushConstants {
	
	public static final String LOG_TAG = "Push_InsIdService";

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOG_TAG, "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
	}
}
