/*
 * Groups five strings (url, accessKey, tenantID, androidId, jwsResponse). The constructor sets all
 * of them, and with no setters they are only read afterwards.
 */
package com.rsa.mobilesdk.sdk.api.model;

public class ValidateSafetynetRequest {
    private String url;
    private String accessKey;
    private String androidId;
    private String jwsResponse;
    /**
     * Named tenantID while the constructor parameter is tenantId; getTenantID follows the field
     * name.
     */
    private String tenantID;

    public ValidateSafetynetRequest(String url, String accessKey, String tenantId, String androidId, String jwsResponse) {
        this.url = url;
        this.accessKey = accessKey;
        this.tenantID = tenantId;
        this.androidId = androidId;
        this.jwsResponse = jwsResponse;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getJwsResponse() {
        return jwsResponse;
    }

    public String getUrl() {
        return url;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getTenantID() {
        return tenantID;
    }

    @Override
    public String toString() {
        // Every field is included, so logging this object writes the access key and the full JWS
        // string.
        return "ValidateSafetynetRequest{" +
                "url='" + url + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", androidId='" + androidId + '\'' +
                ", jwsResponse='" + jwsResponse + '\'' +
                ", tenantID='" + tenantID + '\'' +
                '}';
    }
}
