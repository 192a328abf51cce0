package com.rsa.mobilesdk.sdk.verifyapps;

import java.util.List;

/**
 * Public callback and response types handed to callers of VerifyApps.
 */
public interface VerifyAppsApi {

    interface OnCompleteListener<TResult> {
        /**
         * Called with the result once the operation completes.
         *
         * @param result The TResult of the operation
         */
        void onComplete(TResult result);
    }

    /**
     * Throws NullPointerException if read before a result has been set.
     */
    class VerifyAppsResponse extends VerifyAppsResult<VerifyAppsResponseInternal> {

        public boolean isVerifyAppsEnabled() {
            return getResult().isVerifyAppsEnabled();
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect the stored result.
     */
    class HarmfulAppsResponse extends VerifyAppsResult<HarmfulAppsResponseInternal> {

        public List<HarmfulAppsData> getHarmfulAppsList() {
            return getResult().getHarmfulAppsDataList();
        }
    }

}
