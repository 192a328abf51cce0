/*
 * Fixed tables of emulator indicators: build-property tests, launcher package names, and device
 * file paths or names. Nothing here runs per check, because BASIC's booleans are computed once
 * when the class is initialized.
 */
package com.rsa.mobilesdk.sdk;

import android.os.Build;

/**
 * What EmulatorDetection looks for: build values that emulators report, launcher packages of
 * emulators, and files that emulators leave on the device.
 */
final class EmulatorDetectConstants {

    private EmulatorDetectConstants() {
    }

    /**
     * Each entry is a separate indicator read from the current Build values; the last one needs
     * both brand and device to start with "generic".
     */
    static final boolean[] BASIC = {
            Build.FINGERPRINT.startsWith("generic"),
            Build.FINGERPRINT.startsWith("unknown"),
            Build.MODEL.contains("google_sdk"),
            Build.MODEL.contains("Emulator"),
            Build.MODEL.contains("Android SDK built for x86"),
            Build.MANUFACTURER.contains("Genymotion"),
            Build.HARDWARE.contains("goldfish"),
            Build.HARDWARE.contains("ranchu"),
            Build.PRODUCT.contains("sdk_gphone"),
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
    };

    static final String[] PACKAGES = {
            "com.google.android.launcher.layouts.genymotion",
            "com.bluestacks",
            "com.bluestacks.appplayer",
            "com.bignox.app",
            "com.vphone.launcher",
            "com.microvirt.launcher",
            "com.mumu.launcher"
    };

    static final String[] PIPES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    static final String[] GENY_FILES = {
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
    };

    /**
     * Unlike PIPES and GENY_FILES, these and NOX_FILES are bare file names without a directory.
     */
    static final String[] ANDY_FILES = {
            "fstab.andy",
            "ueventd.andy.rc"
    };

    static final String[] NOX_FILES = {
            "fstab.nox",
            "init.nox.rc",
            "ueventd.nox.rc"
    };

    static final String[] QEMU_DRIVERS = {
            "goldfish"
    };
}
