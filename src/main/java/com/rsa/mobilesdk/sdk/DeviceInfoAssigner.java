package com.rsa.mobilesdk.sdk;

/**
 * Receives the results of the collectors; they hold it weakly and call it from their own threads.
 */
interface DeviceInfoAssigner {
    /**
     * Called from collector threads, so an implementation has to guard its state, as DeviceInfo
     * does.
     */
    void setRootDetectResult(Boolean[] result);

    void setEmulatorDetectResult(Boolean[] result);

    void setLogs(String logs);

    void setAdvertisementId(String id);

    void setSafetyNetResult(boolean rooted);

    void setSafetyNetEmulatorDetectResult(boolean emulator);
}
