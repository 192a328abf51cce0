/*
 * Robolectric tests of device-risk collection, both through the plugin on the bridge and through
 * MobileAPI.initSDK with Properties. install registers packages with the package manager,
 * optionally launchable, so the root and emulator checks can find them.
 * SafetyNetClient.setDeviceIntegrity sets the verdict the collector gets, and stop resets it after
 * every test. SafetyNetValidationServer answers the server validation call. awaitSafetyNet polls
 * collectInfo while running the main looper because the verdict arrives later.
 */
package com.rsa.mobilesdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetClient;
import com.rsa.mobilesdk.sdk.api.ApiManagerHelper;
import com.rsa.mobilesdk.sdk.api.ApiResponse;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import it.ixranor.nowbanking.Bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import standins.SafetyNetValidationServer;

/** The device-risk collector through the plugin and MobileAPI. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRiskTest {
    private SafetyNetValidationServer server;
    private MobileAPI api;

    @After
    public void stop() {
        if (api != null) {
            api.destroy();
        }
        if (server != null) {
            server.close();
        }
        // Puts both integrity flags back to true, so the next test starts from a passing verdict.
        SafetyNetClient.setDeviceIntegrity(true, true);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A launchable package also gets a Main activity with a MAIN, LAUNCHER and DEFAULT filter, so
     * it resolves as an app that can be launched.
     */
    private static void install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context().getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** Runs the main looper until the SafetyNet verdict is in, for at most five seconds. */
    private JSONObject awaitSafetyNet() throws Exception {
        // Returns as soon as SAFETY_NET_ROOTED is true. Otherwise it makes one last read after 250
        // rounds, and the caller's assertion then fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject info = new JSONObject(api.collectInfo());
            if (info.optBoolean("SAFETY_NET_ROOTED")) {
                return info;
            }
            Thread.sleep(20);
        }
        return new JSONObject(api.collectInfo());
    }

    private MobileAPI startWith(Properties props) {
        // Stored in the field, so stop() destroys it after the test.
        api = MobileAPI.getInstance(context());
        api.initSDK(props);
        return api;
    }

    @Test
    public void pluginStartsReadsAndStopsTheCollector() throws Exception {
        // One package is only installed and one is launchable; the asserts below expect both the
        // root and emulator results to be true.
        install("eu.chainfire.supersu", false);
        install("com.bluestacks", true);
        Bridge app = Bridge.start();

        app.exec("RSAAdaptiveAutheticationCollector", "start", "[]");
        assertEquals("ok", app.lastMessage());
        app.exec("RSAAdaptiveAutheticationCollector", "info", "[]");
        JSONObject info = new JSONObject(app.lastMessage());
        assertEquals("Android", info.getString("DEVICE_SYSTEM_NAME"));
        assertTrue(info.getBoolean("ROOTED"));
        // The test pins ROOT_CHECKS index 0 and EMULATOR_CHECKS index 1 as the checks that fire.
        assertTrue(info.getJSONArray("ROOT_CHECKS").getBoolean(0));
        assertTrue(info.getBoolean("EMULATOR"));
        assertTrue(info.getJSONArray("EMULATOR_CHECKS").getBoolean(1));
        assertNotNull(info.getString("ADVERTISING_ID"));
        assertTrue(info.has("TIMESTAMP"));
        assertEquals(InternalConstants.PERMISSION_DENIED, info.getJSONObject("STATUS").getInt("QUERY_GEO_LOCATION_DATA"));
        MobileAPI running = MobileAPI.getInstance(context());

        app.exec("RSAAdaptiveAutheticationCollector", "stop", "[]");
        assertEquals("ok", app.lastMessage());
        // After stop, getInstance returns a different object, and the old one's collectInfo
        // returns null.
        assertTrue(running != MobileAPI.getInstance(context()));
        assertEquals(null, running.collectInfo());
    }

    @Test
    public void settingsOutsideTheirBoundsAreClamped() throws Exception {
        Properties props = new Properties();
        // Out-of-range and unparsable values; the collector is expected to still add a timestamp
        // and to leave out the geolocation status.
        props.setProperty(MobileAPI.ADD_TIMESTAMP_KEY, "7");
        props.setProperty(MobileAPI.CONFIGURATION_KEY, "not a number");
        JSONObject info = new JSONObject(startWith(props).collectInfo());
        assertTrue(info.has("TIMESTAMP"));
        assertFalse(info.getJSONObject("STATUS").has("QUERY_GEO_LOCATION_DATA"));
    }

    @Test
    public void safetyNetVerdictIsDecodedLocally() throws Exception {
        // Both integrity flags false; the verdict is read on the device, with no server URL set.
        SafetyNetClient.setDeviceIntegrity(false, false);
        Properties props = new Properties();
        props.setProperty(MobileAPI.SAFETYNET_API_KEY, "api-key");
        startWith(props);
        assertTrue(awaitSafetyNet().getBoolean("SAFETY_NET_ROOTED"));
    }

    @Test
    public void serverValidationBitsMarkTheDevice() throws Exception {
        server = SafetyNetValidationServer.start("access");
        // Fixes the Android ID used as the device identity in the call to the server.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        // Only the first integrity flag is false, yet both SAFETY_NET_ROOTED and ROOTED are
        // expected true.
        SafetyNetClient.setDeviceIntegrity(false, true);
        Properties props = new Properties();
        props.setProperty(MobileAPI.SAFETYNET_API_KEY, "api-key");
        props.setProperty(MobileAPI.SAFETYNET_SERVER_URL_KEY, server.url());
        props.setProperty(MobileAPI.SAFETYNET_SERVER_ACCESS_KEY, "access");
        startWith(props);
        JSONObject info = awaitSafetyNet();
        assertTrue(info.getBoolean("SAFETY_NET_ROOTED"));
        assertTrue(info.getBoolean("ROOTED"));
    }

    @Test
    public void serverRefusesANonceItDidNotIssue() throws Exception {
        server = SafetyNetValidationServer.start("access");
        // A payload with a nonce the server did not issue and both integrity flags true. It is
        // Base64 encoded without line breaks and placed as the middle of three dot-separated
        // parts.
        String payload = Base64.encodeToString(("{\"nonce\":\"Zm9yZWlnbg==\",\"basicIntegrity\":true,"
                + "\"ctsProfileMatch\":true}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ApiResponse<ValidateSafetynetResponse> response = ApiManagerHelper.getInstance().validateSafetynetResponse(
                server.url(), Utils.convertToBase64("access"), null, "device", "e30=." + payload + ".c2ln");
        assertFalse(response.isStatus());
        assertEquals(403, response.getStatusCode());
        // The server answers 403, sets the 4 bit of responseValidation and reports basicIntegrity
        // as false, despite the payload.
        assertEquals(4, response.getResponse().getResponseValidation() & 4);
        assertEquals("false", response.getResponse().getBasicIntegrity());
    }
}
