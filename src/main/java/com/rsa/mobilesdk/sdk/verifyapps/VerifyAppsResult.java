package com.rsa.mobilesdk.sdk.verifyapps;

/**
 * This class encapsulates the result of a verify apps API.
 */
public class VerifyAppsResult<T extends Status> {

    /**
     * The result holding the status, status code and message.
     */
    private T mResult;

    VerifyAppsResult() {
    }

    /**
     * Retrieves the internal result data
     *
     * @return the internal result
     */
    protected T getResult() {
        return this.mResult;
    }

    /**
     * Set the result that contains the status code and message
     *
     * @param result to set
     */
    protected void setResult(T result) {
        this.mResult = result;
    }

    /**
     * Throws NullPointerException while no result is set; the internal code always sets one before
     * notifying.
     */
    public boolean getStatus() {
        return this.mResult.getStatus();
    }

    public String getStatusCode() {
        return this.mResult.getStatusCode();
    }

    public String getMessage() {
        return this.mResult.getMessage();
    }
}
