package com.rsa.mobilesdk.sdk.verifyapps;

import java.util.Arrays;

/**
 * A class that contains information about a harmful app.
 *
 */
public class HarmfulAppsData {

    /**
     * Package name of an APK.
     */
    public final String apkPackageName;

    /**
     * The SHA-256 digest reported by SafetyNet for the APK.
     */
    public final byte[] apkSha256;

    /**
     * APK category as reported by SafetyNet.
     */
    public final int apkCategory;

    /**
     * Stores the caller's digest array as given, so later changes to that array show through this
     * object.
     */
    HarmfulAppsData(String apkPackageName, byte[] apkSha256, int apkCategory) {
        this.apkPackageName = apkPackageName;
        this.apkSha256 = apkSha256;
        this.apkCategory = apkCategory;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the digest as signed byte values, not hex.
        return "HarmfulAppsData{" +
                "apkPackageName='" + apkPackageName + '\'' +
                ", apkSha256=" + Arrays.toString(apkSha256) +
                ", apkCategory=" + apkCategory +
                '}';
    }
}
