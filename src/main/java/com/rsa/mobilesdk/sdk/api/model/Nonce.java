/*
 * Holds two separate sets of values: the request fields (url, accessKey, tenantId, androidId,
 * packageName, apkCertificateDigests) and a single nonce string. Each constructor fills only one
 * of the two sets. The other set stays null until its setters are called. Every field can be
 * changed through a setter.
 */
package com.rsa.mobilesdk.sdk.api.model;

import java.util.List;

public class Nonce {
    private String url;
    private String accessKey;
    private String androidId;
    private String packageName;
    /**
     * The list reference is stored and returned as given, so later changes the caller makes to the
     * list show through getApkCertificateDigests.
     */
    private List<String> apkCertificateDigests;
    private String nonce;

    /**
     * Fills the request fields only, so nonce stays null until setNonce is called.
     */
    public Nonce(String url, String accessKey, String tenantId, String androidId, String packageName, List<String> apkCertificateDigests) {
        this.url = url;
        this.accessKey = accessKey;
        this.tenantId = tenantId;
        this.androidId = androidId;
        this.packageName = packageName;
        this.apkCertificateDigests = apkCertificateDigests;
    }

    /**
     * Sets only nonce; every other field, tenantId included, stays null.
     */
    public Nonce(String nonce) {
        this.nonce = nonce;
    }

    public String getUrl() {
        return url;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getApkCertificateDigests() {
        return apkCertificateDigests;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setApkCertificateDigests(List<String> apkCertificateDigests) {
        this.apkCertificateDigests = apkCertificateDigests;
    }

    /**
     * Java lets the constructor and accessors above use a field declared later, so its position
     * has no effect. It is null until a constructor or setter assigns it.
     */
    private String tenantId;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    @Override
    public String toString() {
        // tenantId is left out of this string; every other field appears, with null values printed
        // as "null".
        return "Nonce{" +
                "url='" + url + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", androidId='" + androidId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", apkCertificateDigests=" + apkCertificateDigests +
                ", nonce='" + nonce + '\'' +
                '}';
    }
}
