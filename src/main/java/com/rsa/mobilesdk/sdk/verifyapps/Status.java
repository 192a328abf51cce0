package com.rsa.mobilesdk.sdk.verifyapps;

/**
 * Status shared by the verify-apps results: success flag, status code (such as "RSA-200") and
 * message.
 */
public class Status {
    private boolean status;
    private String statusCode;
    private String message;

    public boolean getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Package-private setters mean only verifyapps classes fill a Status. Callers elsewhere can
     * only read it.
     */
    void setStatus(boolean status) {
        this.status = status;
    }

    void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    void setMessage(String message) {
        this.message = message;
    }
}
