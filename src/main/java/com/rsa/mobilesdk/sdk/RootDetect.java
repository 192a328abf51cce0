/*
 * Collects evidence that the device is rooted or running a hooking framework, and hands a
 * four-element Boolean array plus collected logs to a DeviceInfoAssigner callback. execute first
 * scans the current call stack for hook frameworks. It then runs the remaining checks either on
 * the calling thread when mLooperCreated is true, or on a single-thread executor through
 * DetectRootTask. isDeviceRooted chains the checks (installed packages, files under /system/app,
 * then a group of file, mount and su-command checks), skipping each once an earlier one fires or a
 * hook framework was found. Positive checks record a code and index through addSpecificCheckLogs.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class RootDetect extends LogCollector {
    private static final String TAG = "RootDetect";

    /**
     * Union of three constant lists. LinkedHashSet keeps first-seen order and drops duplicates, so
     * the index logged by checkPackages is a position in this merged set, not in any one source
     * array.
     */
    private static Set<String> PACKAGE_BLACKLIST = new LinkedHashSet<>();

    private final Context mContext;
    private ExecutorService mExecutorService;
    private WeakReference<DeviceInfoAssigner> mCallbackWeakReference;
    /**
     * When true the checks run synchronously inside execute on the caller's thread; when false
     * they run on a background executor.
     */
    private boolean mLooperCreated;

    /**
     * Set by execute before any other check; when true, isDeviceRooted skips every other check and
     * reports only this flag.
     */
    private boolean mIsFrameworkHookEnabled;

    static {
        PACKAGE_BLACKLIST.addAll(Arrays.asList(RootDetectConstants.knownRootAppsPackages));
        PACKAGE_BLACKLIST.addAll(Arrays.asList(RootDetectConstants.knownDangerousAppsPackages));
        PACKAGE_BLACKLIST.addAll(Arrays.asList(RootDetectConstants.knownRootCloakingPackages));
    }

    RootDetect(Context context, boolean looperCreated, boolean logEnabled, DeviceInfoAssigner callback) {
        super(logEnabled);
        this.mContext = context;
        // Held weakly so this detector does not keep the callback alive; if it has been collected,
        // the results are simply not delivered.
        this.mCallbackWeakReference = new WeakReference<>(callback);
        this.mLooperCreated = looperCreated;
    }

    void execute() {
        RsaLogger.log(TAG, "--ROOT CHECK START--");
        // Must run before isDeviceRooted, which reads the flag, and it inspects the stack of the
        // thread calling execute, not the executor thread.
        mIsFrameworkHookEnabled = isFrameworkHookingDetected();

        if (mLooperCreated) {
            Boolean[] rootDetectionArr = isDeviceRooted();
            if (mCallbackWeakReference != null && mCallbackWeakReference.get() != null) {
                mCallbackWeakReference.get().setRootDetectResult(rootDetectionArr);
                mCallbackWeakReference.get().setLogs(getLogs("RootDetection"));
            }
        } else {
            // Created only on the background path; releaseResources shuts it down. The task reads
            // mIsFrameworkHookEnabled, which was already set above.
            mExecutorService = Executors.newSingleThreadExecutor();
            mExecutorService.submit(new DetectRootTask(mCallbackWeakReference, isLogEnabled()));
        }
    }

    /**
     * Result layout: [0] blacklisted package, [1] suspicious APK, [2] file/mount/su group, [3]
     * hook framework. Later checks are skipped once an earlier one is true; for example, if
     * checkPackages returns true, slots 1 and 2 are false without running, so a false slot means
     * "not found or not checked".
     */
    private Boolean[] isDeviceRooted() {
        boolean flagCheckPackages = !mIsFrameworkHookEnabled && checkPackages();
        boolean flagPresenceOfSuspiciousAPKs = !mIsFrameworkHookEnabled && !(flagCheckPackages) && checkPresenceOfSuspesiousAPKs();
        boolean flagSystemProperties = !mIsFrameworkHookEnabled && !(flagCheckPackages) && !(flagPresenceOfSuspiciousAPKs) && checkSystemProperties();
        Boolean[] boolArray = new Boolean[] { flagCheckPackages, flagPresenceOfSuspiciousAPKs, flagSystemProperties, mIsFrameworkHookEnabled };
        RsaLogger.log(TAG, "--ROOT CHECK END--");
        return boolArray;
    }

    private boolean checkPackages() {
        boolean result = false;
        int checkCounter = 0;

        /*
          check if root management apps are present
         */
        PackageManager pm = this.mContext.getPackageManager();
        // Unlike the file checks, this loop does not stop at the first hit, so every installed
        // blacklisted package is logged with code 1001 and its index. NameNotFoundException means
        // not installed.
        for (String packageName : PACKAGE_BLACKLIST) {
            try {
                pm.getPackageInfo(packageName, 0);
                addSpecificCheckLogs(String.valueOf(1001), String.valueOf(checkCounter));
                result = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Incremented for hits and misses alike, so the logged index equals the package's
            // position in PACKAGE_BLACKLIST.
            checkCounter++;
        }
        return result;
    }

    private boolean checkPresenceOfSuspesiousAPKs() {
        boolean result = false;

        /*
          Check for presence of su- apk
         */
        try {
            int checkCounter = 0;
            for (String path : RootDetectConstants.APK_BLACKLIST) {
                // Each entry is a file name joined to /system/app/; the scan stops at the first
                // existing file and logs code 1002 with that entry's index.
                path = "/system/app/" + path;
                File file = new File(path);
                if (file.exists()) {
                    addSpecificCheckLogs(String.valueOf(1002), String.valueOf(checkCounter));
                    result = true;
                    break;
                }
                checkCounter++;
            }
        } catch (Exception e) {
            // Any exception ends the scan and is logged; the result keeps whatever was found
            // before it.
            RsaLogger.withCause(TAG, e);
        }
        return result;
    }

    private boolean checkSystemProperties() {
        // Short-circuit order: su binaries, the magisk file, writable mounts, then "which su". A
        // later check runs only when all earlier ones return false.
        return checkSuFileExist()
                || checkMagiskFileExist("magisk")
                || checkForRWPaths()
                || checkSUCommand();

    }

    /*
      check for the presence of the given file name under the su paths
     */
    private boolean checkMagiskFileExist(String filename) {
        boolean result = false;
        int checkCounter = 0;
        for (String path : RootDetectConstants.suPaths) {
            // Joined without a separator, so each suPaths entry must end with "/" for the name to
            // land inside it; an entry of "/sbin/" gives "/sbin/magisk".
            path += filename;
            File file = new File(path);
            if (file.exists()) {
                addSpecificCheckLogs(String.valueOf(1003), String.valueOf(checkCounter));
                result = true;
                break;
            }
            checkCounter++;
        }
        return result;
    }

    /*
      check for the presence of su- filepaths
     */
    private boolean checkSuFileExist() {
        boolean result = false;
        int checkCounter = 0;
        // Entries are used as full paths; the first existing one is logged with code 1008 and its
        // index.
        for (String path : RootDetectConstants.suBinaries) {
            File file = new File(path);
            if (file.exists()) {
                addSpecificCheckLogs(String.valueOf(1008), String.valueOf(checkCounter));
                result = true;
                break;
            }
            checkCounter++;
        }
        return result;
    }

    /**
     * Flags getprop lines where a listed key appears with its bad bracketed value. Returns false
     * when getprop output is unavailable; results are not logged.
     */
    private boolean checkForDangerousProps() {
        int checkCounter = 0;
        final Map<String, String> dangerousProps = new HashMap<>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");

        boolean result = false;

        final String[] lines = propsReader();

        if (lines == null) {
            return false;
        }

        for (String line : lines) {
            for (String key : dangerousProps.keySet()) {
                if (line.contains(key)) {
                    String badValue = dangerousProps.get(key);
                    // getprop prints values in brackets, e.g. "[ro.secure]: [0]", so wrapping the
                    // value matches the value field rather than a bare digit elsewhere in the
                    // line.
                    badValue = "[" + badValue + "]";
                    if (line.contains(badValue)) {
                        result = true;
                    }
                }
                checkCounter++;
            }
        }
        return result;

    }

    public boolean checkForRWPaths() {
        boolean result = false;

        // Null when the mount command cannot run or prints nothing; treated as no writable system
        // path.
        final String[] lines = mountReader();
        if (lines == null) {
            return false;
        }

        int sdkVersion = Build.VERSION.SDK_INT;

        for (String line : lines) {

            line = line.trim();
            String[] args = line.split(" ");
            /*
              mount line format up to API 23
             */
            if (sdkVersion <= 23 && args.length < 4) {
                RsaLogger.log(TAG, "Error formatting mount line: " + line);
                continue;
            }

            /*
              mount line format above API 23
             */
            if (sdkVersion > 23 && args.length < 6) {
                RsaLogger.log(TAG, "Error formatting mount line: " + line);
                continue;
            }

            final String mountPoint;
            String mountOptions;

            if (sdkVersion > 23) {
                mountPoint = args[2];
                mountOptions = args[5];
            } else {
                mountPoint = args[1];
                mountOptions = args[3];
            }

            // Reset for every mount line, so the logged index is the position in
            // pathsThatShouldNotBeWritable.
            int checkCounter = 0;
            for (String pathToCheck : RootDetectConstants.pathsThatShouldNotBeWritable) {
                if (mountPoint.equalsIgnoreCase(pathToCheck)) {
                    if (sdkVersion > 23) {
                        // Strips the parentheses so "(rw,seclabel)" splits into "rw" and
                        // "seclabel".
                        mountOptions = mountOptions.replace("(", "");
                        mountOptions = mountOptions.replace(")", "");
                    }

                    String[] mountOptionsArr = mountOptions.split(",");

                    for (String option : mountOptionsArr) {
                        if (option.equalsIgnoreCase("rw")) {
                            result = true;
                            addSpecificCheckLogs(String.valueOf(1005), String.valueOf(checkCounter));
                            // Leaves only the options loop; the path loop and later mount lines
                            // keep scanning, so several code 1005 entries can be logged.
                            break;
                        }
                    }
                }
                checkCounter++;
            }
        }

        return result;
    }

    /*
      check for SU command
     */
    private boolean checkSUCommand() {
        Process process = null;
        try {
            // Any line of output counts as su found; any Throwable, including a missing "which"
            // binary, yields false. The finally block destroys the process on every path.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                addSpecificCheckLogs(String.valueOf(1006), String.valueOf(0));
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /*
      Check the call stack for hooking frameworks
     */
    private boolean isFrameworkHookingDetected() {
        try {
            // Throwing and catching captures the current thread's call stack for the scan below;
            // the message text is never read.
            throw new Exception("rfsrai");
        } catch (Throwable e) {
            // Each frame is matched against four class and method rules in order. The first match
            // logs code 1007 with the rule's index, 0 through 3, and returns true.
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                final String clazzName = stackTraceElement.getClassName();
                final String methodName = stackTraceElement.getMethodName();

                // substrate installed
                if (clazzName != null && clazzName.contains("com.saurik.substrate.MS$2")
                        && methodName.contains("invoked")) {
                    addSpecificCheckLogs(String.valueOf(1007), String.valueOf(0));
                    return true;
                }
                // Xposed installed
                if (clazzName != null && clazzName.contains("de.robv.android.xposed.XposedBridge")
                        && methodName.contains("main")) {
                    addSpecificCheckLogs(String.valueOf(1007), String.valueOf(1));
                    return true;
                }
                // Xposed installed
                if (clazzName != null && clazzName.contains("de.robv.android.xposed.XposedBridge")
                        && methodName.contains("handleHookedMethod")) {
                    addSpecificCheckLogs(String.valueOf(1007), String.valueOf(2));
                    return true;
                }

                // Magisk installed
                if (clazzName != null && clazzName.contains("com.topjohnwu.magisk")) {
                    addSpecificCheckLogs(String.valueOf(1007), String.valueOf(3));
                    return true;
                }
            }
        }

        return false;
    }

    private String[] propsReader() {
        try {
            InputStream inputstream = Runtime.getRuntime().exec("getprop").getInputStream();
            if (inputstream == null) return null;
            // The "\\A" delimiter makes Scanner return the whole stream as one token; empty output
            // throws NoSuchElementException, which is turned into null.
            String propval = new Scanner(inputstream).useDelimiter("\\A").next();
            return propval.split("\n");
        } catch (IOException | NoSuchElementException e) {
            return null;
        }
    }

    private String[] mountReader() {
        try {
            InputStream inputstream = Runtime.getRuntime().exec("mount").getInputStream();
            if (inputstream == null) return null;
            // Same whole-stream read as propsReader, applied to the mount table listing.
            String propval = new Scanner(inputstream).useDelimiter("\\A").next();
            return propval.split("\n");
        } catch (IOException | NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Safe to call when execute took the synchronous path and no executor exists; shutdown lets an
     * already submitted task finish.
     */
    void releaseResources() {
        try {
            RsaLogger.log(TAG, "releaseResources()");
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
            }
        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
    }

    /**
     * Inner class, so run uses the enclosing detector's isDeviceRooted, getLogs and the hook flag
     * set in execute before submission.
     */
    class DetectRootTask implements Runnable {
        private WeakReference<DeviceInfoAssigner> ref;
        private WeakReference<Boolean> isLogEnabled;

        DetectRootTask(WeakReference<DeviceInfoAssigner> ref, boolean isLogEnabled) {
            this.ref = ref;
            this.isLogEnabled = new WeakReference<>(isLogEnabled);
        }

        @Override
        public void run() {
            Boolean[] rootDetectionArr = isDeviceRooted();
            if (ref != null && ref.get() != null) {
                ref.get().setRootDetectResult(rootDetectionArr);

                // Logs are attached only while this weak reference still holds a value; its true
                // or false value itself is not consulted.
                if (isLogEnabled != null && isLogEnabled.get() != null) {
                    ref.get().setLogs(getLogs("RootDetection"));
                }
            }
        }
    }
}
