// Stand-in for Play services' SafetyNet client (the services app is a host program this machine
// lacks). attest answers a JWS (base64url header.payload.signature) whose payload carries the
// nonce, the package and the device's integrity verdict; Verify Apps keeps its setting in the
// app's preferences, and the harmful apps are the installed ones among those the device's
// verdict lists. The verdict is what the services app would judge: a test or the start sets it.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SafetyNetClient {
    private static final String PREFERENCES = "safetynet_stand_in";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private static boolean basicIntegrity = true;
    private static boolean ctsProfileMatch = true;
    private static final Map<String, Integer> harmfulPackages = new LinkedHashMap<>();

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The integrity verdict the services app gives this device. */
    public static synchronized void setDeviceIntegrity(boolean basic, boolean cts) {
        basicIntegrity = basic;
        ctsProfileMatch = cts;
    }

    /** A package the services app knows as harmful, with its category. */
    public static synchronized void addHarmfulPackage(String packageName, int category) {
        harmfulPackages.put(packageName, category);
    }

    /**
     * Play services signs with RS256 and a certificate chain in the header; this stub only hashes
     * the key with the header and body.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("API key is missing"));
        }
        try {
            JSONObject payload = new JSONObject();
            synchronized (SafetyNetClient.class) {
                payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
                payload.put("timestampMs", System.currentTimeMillis());
                payload.put("apkPackageName", context.getPackageName());
                payload.put("ctsProfileMatch", ctsProfileMatch);
                payload.put("basicIntegrity", basicIntegrity);
            }
            String header = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            String body = encode(payload.toString().getBytes(StandardCharsets.UTF_8));
            String signature = encode(sha256((apiKey + "." + header + "." + body).getBytes(StandardCharsets.UTF_8)));
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(header + "." + body + "." + signature));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        boolean enabled = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("verifyApps", false);
        return Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse(enabled));
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        // Play services asks the user in a dialog and may answer false; this stub turns the
        // setting on at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("verifyApps", true).apply();
        return Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse(true));
    }

    public Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulApps() {
        List<HarmfulAppsData> found = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        synchronized (SafetyNetClient.class) {
            for (Map.Entry<String, Integer> harmful : harmfulPackages.entrySet()) {
                try {
                    pm.getPackageInfo(harmful.getKey(), 0);
                    found.add(new HarmfulAppsData(harmful.getKey(),
                            sha256(harmful.getKey().getBytes(StandardCharsets.UTF_8)), harmful.getValue()));
                } catch (PackageManager.NameNotFoundException notInstalled) {
                    // Not on this device.
                }
            }
        }
        return Tasks.forResult(new SafetyNetApi.HarmfulAppsResponse(found));
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
