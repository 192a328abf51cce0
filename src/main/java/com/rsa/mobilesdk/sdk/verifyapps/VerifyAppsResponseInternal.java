/*
 * Holds whether Verify Apps is enabled plus the request's success flag, status code and message;
 * the flag stays false unless set.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

class VerifyAppsResponseInternal extends Status {

    private boolean isVerifyAppsEnabled;

    boolean isVerifyAppsEnabled() {
        return this.isVerifyAppsEnabled;
    }

    void setVerifyAppsEnabled(boolean enabled) {
        isVerifyAppsEnabled = enabled;
    }

    void setStatus(boolean success, String code, String message) {
        setStatus(success);
        setStatusCode(code);
        setMessage(message);
    }
}
