/*
 * Declares the asynchronous Verify Apps operations, each reporting through a completion listener,
 * and the fixed outcomes they report. Every outcome pairs a success flag with a status code and a
 * message, and only SUCCESS carries a true flag.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

public interface IVerifyApps {

    enum VerifyAppsMessages {
        SUCCESS(true, "RSA-200", "Success"),
        SAFETY_NET_CLIENT_ERROR(false, "RSA-300", "SafetyNet client instance is null"),
        SAFETY_NET_DEPENDENCY_MISSING(false, "RSA-302", "Missing required SafetyNet dependency"),
        GENERAL_ERROR_VERIFY_APPS(false, "RSA-500", "Failed to get valid response from SafetyNet Verify apps API"),
        GENERAL_ERROR(false, "RSA-301", "Something went wrong while processing");

        private boolean status;
        private String code;
        private String message;

        VerifyAppsMessages(boolean status, String code, String message) {
            this.status = status;
            this.code = code;
            this.message = message;
        }

        public boolean getStatus() {
            return status;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    void isVerifyAppsEnabled(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener);

    void enableVerifyApps(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener);

    void listHarmfulApps(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> listener);

    /**
     * In VerifyAppsInternal this only clears the SafetyNet client, which the next operation
     * recreates from the stored context if that context is still reachable.
     */
    void releaseResources();
}
