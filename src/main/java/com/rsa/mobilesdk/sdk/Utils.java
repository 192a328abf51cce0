/*
 * Static helpers for the SDK. They read a stream fully into UTF-8 text, encode strings as Base64
 * or as a SHA-256 hex string, read the device's Android ID, and list SHA-256 digests of the app's
 * signing certificates. The private sha256 helper backs both the hex hash and the certificate
 * digests.
 */
package com.rsa.mobilesdk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class Utils {

    private Utils() {
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes all the bytes at once, so a
     * multi-byte UTF-8 character split across two chunks still decodes correctly. The stream is
     * not closed here, so the caller still owns it.
     */
    public static String convertInputStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Base64 of the UTF-8 text without line breaks; null stays null. */
    public static String convertToBase64(String s) {
        return s == null ? null : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Lower-case hex SHA-256 of the UTF-8 text; null stays null. */
    public static String hashSha256(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(s.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes exactly two hex digits, and a negative byte such as -1 prints as
            // "ff". A 32-byte digest therefore gives a 64-character string.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Base64 SHA-256 digests of the certificates the app is signed with. */
    public static List<String> getApkCertificateDigests(Context c) {
        List<String> digests = new ArrayList<>();
        try {
            @SuppressWarnings("deprecation")
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            // When the package reports no signatures, the list is returned empty.
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    digests.add(Base64.encodeToString(sha256(signature.toByteArray()), Base64.NO_WRAP));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged rather than thrown, and the caller gets whatever digests
            // were collected, here an empty list.
            RsaLogger.withCause("Utils", e);
        }
        return digests;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to offer SHA-256, so this is not expected to happen.
            // It is rethrown unchecked so that callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }
}
