/*
 * Runs up to three emulator checks in a fixed order and reports them as an array of three flags.
 * The checks are precomputed flags, installed packages with a launchable activity, and known files
 * on disk. Each later check runs only when the earlier ones found nothing. When a check hits,
 * addSpecificCheckLogs records a check id and the index of the matching entry, and getLogs returns
 * those entries under TAG.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Detect Emulator
 *
 */
public class EmulatorDetection extends LogCollector {

    private static final String TAG = "EmulatorDetection";
    private Context mContext;

    public EmulatorDetection(Context context, boolean isLogEnabled) {
        super(isLogEnabled);
        this.mContext = context;
    }

    public Boolean[] detectEmulator() {
        RsaLogger.log(TAG, "--Emulator CHECK START--");
        boolean checkBasic = checkBasic();
        // The && short-circuit means packages are only scanned when checkBasic is false, and files
        // only when both earlier checks are false. So at most one flag can be true, and skipped
        // checks read as false.
        boolean checkPackages = !checkBasic && checkPackages();
        boolean checkFiles =  !checkBasic && !checkPackages && checkFiles();

        // Order is basic, packages, files; for example a set basic flag yields {true, false,
        // false}.
        Boolean[] bool = {checkBasic, checkPackages, checkFiles};

        RsaLogger.log(TAG, "--Emulator CHECK END--");
        return bool;
    }


    public String getLogs() {
        return getLogs(TAG);
    }


    /**
     * Checks the precomputed basic emulator flags
     *
     * @return boolean  true if any basic flag is set
     */
    private boolean checkBasic() {
        boolean result = false;
        // Stops at the first set flag, so the log holds id 2007 with that flag's index only; a set
        // flag at index 3 logs ("2007", "3").
        for(int i = 0; i < EmulatorDetectConstants.BASIC.length; i++){
            if (EmulatorDetectConstants.BASIC[i]) {
                addSpecificCheckLogs(String.valueOf(2007), String.valueOf(i));
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check for known emulator packages with a launchable activity
     * @return boolean
     */
    private boolean checkPackages() {
        boolean found = false;

        // Without a context the package check reports false rather than throwing, so detection
        // still completes.
        if (mContext == null) {
            RsaLogger.log(TAG, "Context is missing to identify packages");
        } else {
            final PackageManager packageManager = mContext.getPackageManager();
            for(int i = 0; i < EmulatorDetectConstants.PACKAGES.length; i++){
                String packageName = EmulatorDetectConstants.PACKAGES[i];
                // A null intent means the package is absent or has no launcher entry; the query
                // then confirms that an activity actually resolves with MATCH_DEFAULT_ONLY.
                Intent tryIntent = packageManager.getLaunchIntentForPackage(packageName);
                if (tryIntent != null) {
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(tryIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (!resolveInfos.isEmpty()) {
                        addSpecificCheckLogs(String.valueOf(2001), String.valueOf(i));
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Check for any known file leftovers for emulators
     *
     * @return boolean
     */
    private boolean checkFiles() {
        // The || chain stops at the first group with an existing file, so only one file-group id
        // (2003, 2002, 2004 or 2005) is logged per run.
        return checkFiles(EmulatorDetectConstants.PIPES, 2003)
                || checkFiles(EmulatorDetectConstants.GENY_FILES, 2002)
                || checkFiles(EmulatorDetectConstants.ANDY_FILES, 2004)
                || checkFiles(EmulatorDetectConstants.NOX_FILES, 2005);
    }

    /**
     * Looks for known QEMU driver names in the first bytes of the tty drivers and cpuinfo files
     */
    private boolean checkQEmuDrivers() {
        try {
            for(File drivers_file: new File[]{new File("/proc/tty/drivers"), new File("/proc/cpuinfo")}) {
                if(drivers_file.exists() && drivers_file.canRead()){
                    byte[] data = new byte[1024];
                    try {
                        InputStream is = new FileInputStream(drivers_file);
                        is.read(data);
                        is.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    String driver_data = new String(data);
                    int i = 0;
                    for(String known_qemu_driver : EmulatorDetectConstants.QEMU_DRIVERS) {
                        if(driver_data.contains(known_qemu_driver)){
                            addSpecificCheckLogs(String.valueOf(2006), String.valueOf(i));
                            return true;
                        }
                        i++;
                    }
                }
            }
        } catch(Exception e) {
            RsaLogger.log(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Checks whether any of the given files exists
     * @param targets file paths to look for
     * @param method check id written to the logs
     * @return true if one of the files exists
     */
    private boolean checkFiles(String[] targets, int method) {
        // Logs the position of the first existing path in targets; if the second path exists, it
        // logs (method, "1") and stops.
        boolean found = false;
        int i = 0;
        for(String pipe : targets){
            File qemu_file = new File(pipe);
            if(qemu_file.exists()){
                addSpecificCheckLogs(String.valueOf(method), String.valueOf(i));
                found = true;
                break;
            }
            i++;
        }
        return found;
    }

}
