/*
 * A plain mutable holder for the common part of a server reply: a success flag, a numeric status
 * code and a description. Each field is read and written through its own getter and setter, with
 * no checks.
 */
package com.rsa.mobilesdk.sdk.api;

/**
 * Common fields of a server reply: status, status code and description.
 */
public class ResponseProperties {
    private boolean status;
    private int statusCode;
    private String statusDescription;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }
}
