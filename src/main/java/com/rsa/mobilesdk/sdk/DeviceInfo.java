/*
 * Keeps the verdicts the collectors report and gives MobileAPI read access to them. Every accessor
 * locks the instance, since the writers and the reader run on different threads. The rooted and
 * emulator verdicts each combine the SafetyNet flag with the per-check arrays.
 */
package com.rsa.mobilesdk.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the collectors found. Root results are ordered packages, APKs, system properties,
 * framework hook; emulator results basic flags, packages, files.
 */
class DeviceInfo implements DeviceInfoAssigner {
    private Boolean[] rootDetectResult;
    private Boolean[] emulatorDetectResult;
    /**
     * Only ever appended to here; getLogs hands out copies.
     */
    private final List<String> logs = new ArrayList<>();
    private String advertisementId;
    private boolean safetyNetResult;
    private boolean safetyNetEmulatorDetectResult;

    @Override
    public synchronized void setRootDetectResult(Boolean[] result) {
        rootDetectResult = result;
    }

    @Override
    public synchronized void setEmulatorDetectResult(Boolean[] result) {
        emulatorDetectResult = result;
    }

    @Override
    public synchronized void setLogs(String logs) {
        if (logs != null) {
            this.logs.add(logs);
        }
    }

    @Override
    public synchronized void setAdvertisementId(String id) {
        advertisementId = id;
    }

    @Override
    public synchronized void setSafetyNetResult(boolean rooted) {
        safetyNetResult = rooted;
    }

    @Override
    public synchronized void setSafetyNetEmulatorDetectResult(boolean emulator) {
        safetyNetEmulatorDetectResult = emulator;
    }

    /**
     * Returns the stored array itself, which stays null until setRootDetectResult is called.
     */
    synchronized Boolean[] getRootDetectResult() {
        return rootDetectResult;
    }

    synchronized Boolean[] getEmulatorDetectResult() {
        return emulatorDetectResult;
    }

    synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    synchronized String getAdvertisementId() {
        return advertisementId;
    }

    synchronized boolean isRooted() {
        // Example: SafetyNet false and checks {false, null, true} give true; with no checks
        // reported, only the SafetyNet flag counts.
        return safetyNetResult || anyTrue(rootDetectResult);
    }

    synchronized boolean isEmulator() {
        return safetyNetEmulatorDetectResult || anyTrue(emulatorDetectResult);
    }

    synchronized boolean getSafetyNetResult() {
        return safetyNetResult;
    }

    private static boolean anyTrue(Boolean[] flags) {
        if (flags != null) {
            for (Boolean flag : flags) {
                // Null entries count as false.
                if (Boolean.TRUE.equals(flag)) {
                    return true;
                }
            }
        }
        return false;
    }
}
