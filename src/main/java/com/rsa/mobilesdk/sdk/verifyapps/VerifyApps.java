/*
 * Public entry point that forwards each Verify Apps call to an internal implementation created per
 * instance, and refuses calls once its resources are released.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

import android.content.Context;

public class VerifyApps {

	private IVerifyApps mVerifyApps;

	private VerifyApps(Context context) {
		this.mVerifyApps = VerifyAppsInternal.getInstance(context);
	}

	/**
	 * Each call builds a new wrapper and a new internal implementation; construction throws
	 * IllegalStateException if the SafetyNet client cannot be obtained.
	 */
	public static VerifyApps getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}
		return new VerifyApps(context);
	}

	public void isVerifyAppsEnabled(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener) {
		if (mVerifyApps == null) {
			throw new IllegalArgumentException("Released internal resources, please create VerifyApps instance");
		}
		mVerifyApps.isVerifyAppsEnabled(listener);
	}

	public void enableVerifyApps(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener) {
		if (mVerifyApps == null) {
			throw new IllegalArgumentException("Released internal resources, please create VerifyApps instance freshly");
		}
		mVerifyApps.enableVerifyApps(listener);
	}

	public void listHarmfulApps(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> listener) {
		if (mVerifyApps == null) {
			throw new IllegalArgumentException("Released internal resources, please create VerifyApps instance freshly");
		}
		mVerifyApps.listHarmfulApps(listener);
	}

	public void releaseResources() {
		if (mVerifyApps != null) {
			mVerifyApps.releaseResources();
		}
		// Nulling the delegate makes every later operation call throw, so a fresh instance is
		// needed; a second release does nothing.
		mVerifyApps = null;
	}


}
