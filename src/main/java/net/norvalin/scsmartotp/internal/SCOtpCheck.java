/*
 * Probes whether the app is debuggable or being debugged, whether the device looks rooted, and
 * whether it looks like an emulator. doProbe stores the results in a SparseBooleanArray keyed by
 * ENV_CHECK values. checkStatus returns true only after a probe has run and none of the three
 * results is true. Both methods are synchronized on the class.
 */
package net.norvalin.scsmartotp.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.util.SparseBooleanArray;

import java.io.File;

/**
 * Environment checks of the engine: doProbe records whether the app can be debugged, the device is
 * rooted or it is an emulator; a check not yet probed reads as false.
 */
public final class SCOtpCheck {

    /**
     * The int values are the keys into envChecks; changing them moves where each result is stored
     * and read.
     */
    public enum ENV_CHECK {
        DEBUG(0), ROOT(1), EMULATOR(2);

        private final int value;

        ENV_CHECK(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Empty until the first doProbe. SparseBooleanArray.get returns false for a missing key.
     */
    public static SparseBooleanArray envChecks = new SparseBooleanArray();

    /**
     * Only checked for existence; any one of these paths that is present counts as rooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};

    private SCOtpCheck() {
    }

    public static synchronized void doProbe(Context context) {
        SparseBooleanArray checks = new SparseBooleanArray();
        checks.put(ENV_CHECK.DEBUG.getValue(), isDebuggable(context));
        checks.put(ENV_CHECK.ROOT.getValue(), isRooted());
        checks.put(ENV_CHECK.EMULATOR.getValue(), isEmulator());
        // Swapped in only after all three probes have finished, so a reader never sees a partly
        // filled array.
        envChecks = checks;
    }

    /** True once a probe has found the environment safe. */
    public static synchronized boolean checkStatus() {
        // No probe yet means false, so an unprobed state is never reported as passing.
        if (envChecks.size() == 0) {
            return false;
        }
        // One true result among the three is enough to return false.
        for (ENV_CHECK check : ENV_CHECK.values()) {
            if (envChecks.get(check.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDebuggable(Context context) {
        // Either the manifest's debuggable flag or a debugger attached right now.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected();
    }

    private static boolean isRooted() {
        // Build.TAGS can be null, hence the check before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmulator() {
        // Any one match of these build strings counts as an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk_gphone");
    }
}
