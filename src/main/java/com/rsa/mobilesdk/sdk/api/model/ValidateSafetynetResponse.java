/*
 * Read-only holder for an integer result code and two flag strings. The constructor sets all three
 * and there are no setters.
 */
package com.rsa.mobilesdk.sdk.api.model;

public class ValidateSafetynetResponse {
    private int responseValidation;
    private String ctsProfileMatch;
    private String basicIntegrity;

    /**
     * The flags are kept as the strings passed in; nothing here parses them into booleans, so
     * callers compare the text themselves.
     */
    public ValidateSafetynetResponse(int responseValidation, String ctsProfileMatch, String basicIntegrity) {
        this.responseValidation = responseValidation;
        this.ctsProfileMatch = ctsProfileMatch;
        this.basicIntegrity = basicIntegrity;
    }

    public int getResponseValidation() {
        return responseValidation;
    }

    public String getCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public String getBasicIntegrity() {
        return basicIntegrity;
    }

    @Override
    public String toString() {
        return "ValidateSafetynetResponse{" +
                "responseValidation=" + responseValidation +
                ", ctsProfileMatch='" + ctsProfileMatch + '\'' +
                ", basicIntegrity='" + basicIntegrity + '\'' +
                '}';
    }
}
