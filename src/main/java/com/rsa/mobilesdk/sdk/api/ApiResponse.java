/*
 * Adds a typed payload, settable only within this package, to ResponseProperties' status fields.
 */
package com.rsa.mobilesdk.sdk.api;

public class ApiResponse<T> extends ResponseProperties {
    private T mResponse;

    public T getResponse() {
        return mResponse;
    }

    void setResponse(T response) {
        this.mResponse = response;
    }
}
