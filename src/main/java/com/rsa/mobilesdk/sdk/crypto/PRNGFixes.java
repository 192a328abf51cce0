package com.rsa.mobilesdk.sdk.crypto;

import android.os.Build;

/**
 * The platform's SecureRandom was weakly seeded up to Android 4.3 (API 18); from API 19 on it
 * needs no fix, and the app's minimum SDK (22) is above that, so nothing is patched.
 */
final class PRNGFixes {
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;

    private PRNGFixes() {
    }

    /**
     * Throws SecurityException on API 18 or lower. On any later version it returns without
     * changing anything.
     */
    static void apply() {
        if (Build.VERSION.SDK_INT <= VERSION_CODE_JELLY_BEAN_MR2) {
            throw new SecurityException("SecureRandom below API 19 is not supported");
        }
    }
}
