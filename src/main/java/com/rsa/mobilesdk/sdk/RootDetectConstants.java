/*
 * Fixed string tables that root detection reads. Nothing is computed here, so widening a check
 * means adding an entry to the matching array. The arrays are shared static instances, so a reader
 * that writes into one changes it for every later check.
 */
package com.rsa.mobilesdk.sdk;

/**
 * What RootDetect looks for: packages of root managers, of apps that need root and of root
 * cloakers, su APKs under /system/app, folders that may hold su or magisk (each ending in "/"),
 * su binaries, and mount points that are read-only on an unmodified device.
 */
final class RootDetectConstants {

    private RootDetectConstants() {
    }

    static final String[] knownRootAppsPackages = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot"
    };

    static final String[] knownDangerousAppsPackages = {
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine",
            "com.ramdroid.appquarantinepro",
            "com.android.vending.billing.InAppBillingService.COIN",
            "com.chelpus.luckypatcher"
    };

    static final String[] knownRootCloakingPackages = {
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "de.robv.android.xposed.installer",
            "com.saurik.substrate",
            "com.zachspong.temprootremovejb",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.formyhm.hiderootPremium",
            "com.formyhm.hideroot"
    };

    /**
     * File names with case as written; Superuser.apk and superuser.apk are two separate entries.
     */
    static final String[] APK_BLACKLIST = {
            "Superuser.apk",
            "SuperSU.apk",
            "superuser.apk",
            "Magisk.apk"
    };

    /**
     * With the trailing slash a file name joins on directly: "/system/xbin/" and "su" give
     * "/system/xbin/su", a path also listed in suBinaries.
     */
    static final String[] suPaths = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/cache/",
            "/data/",
            "/dev/"
    };

    /**
     * Full paths that include the file name, not folders; some names differ from plain su, such as
     * .su, su-backup and mu.
     */
    static final String[] suBinaries = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/mu",
            "/su/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su"
    };

    /**
     * Written without a trailing slash, unlike suPaths.
     */
    static final String[] pathsThatShouldNotBeWritable = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc"
    };
}
