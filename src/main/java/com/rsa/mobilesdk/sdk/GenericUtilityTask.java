/*
 * Runs emulator detection and then advertising-id lookup, either on the calling thread or on a
 * cached thread pool, and pushes the results into a DeviceInfoAssigner. The context and assigner
 * are held weakly. If either has been collected by the time a step runs, that step does nothing.
 * releaseResources shuts the pool down; a task already submitted may still finish.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GenericUtilityTask {

    private static final String TAG = "GenericUtilityTask";
    private WeakReference<Context> mContextWeakReference;
    private WeakReference<DeviceInfoAssigner> mDeviceManagerReference;
    private ExecutorService mExecutorService;
    private boolean mIsOnWorkerThread;
    private boolean mIsLogEnabled;

    public GenericUtilityTask(Context context, DeviceInfoAssigner deviceManager, boolean isOnWorkerThread, boolean isLogEnabled) {
        mContextWeakReference = new WeakReference<>(context);
        mDeviceManagerReference = new WeakReference<>(deviceManager);
        mIsOnWorkerThread = isOnWorkerThread;
        mExecutorService = Executors.newCachedThreadPool();
        mIsLogEnabled = isLogEnabled;

    }

    /**
     * This function executes the generic utility tasks which
     * is required for the device information SDK
     */
    public void executeTask() {
        // The flag lets callers already off the main thread run synchronously; AdvertisingIdClient
        // refuses to run on the main thread, so otherwise the work goes to the pool.
        if (mIsOnWorkerThread) {
            detectEmulator();
            collectAdvertiseId();
        } else {
            // Both branches keep the same order: emulator detection, then advertising id.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    detectEmulator();
                    collectAdvertiseId();
                }
            });
        }
    }

    /**
     * Fetches the advertisement id
     */
    private void collectAdvertiseId() {
        // Throwable rather than Exception is caught because a missing Play Services library
        // surfaces as an Error, such as NoClassDefFoundError.
        try {
            final Context contextReference = mContextWeakReference.get();
            final DeviceInfoAssigner deviceManagerReference = mDeviceManagerReference.get();
            if (contextReference != null && deviceManagerReference != null) {
                AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextReference);
                String id = adIdInfo.getId();
                // A null id leaves whatever id the assigner already holds.
                if (id != null) {
                    deviceManagerReference.setAdvertisementId(id);
                }
            }
        } catch (Throwable t) {
            //Exceptions expected if:
            // a) Dependency not added
            // b) Google play services not available,
            Log.e(TAG, "Exception while getting Advertisement ID:Either necessary dependency is not added or Play Services is not available");
        }
    }

    /**
     * Fetches information to detect emulator
     */
    private void detectEmulator() {
        try {
            final Context contextReference = mContextWeakReference.get();
            final DeviceInfoAssigner deviceManagerReference = mDeviceManagerReference.get();
            // Both references must still be alive; otherwise neither result nor logs are set.
            if (contextReference != null && deviceManagerReference != null) {
                final EmulatorDetection emulatorDetection = new EmulatorDetection(contextReference, mIsLogEnabled);
                final Boolean[] result = emulatorDetection.detectEmulator();
                deviceManagerReference.setEmulatorDetectResult(result);
                // Logs are read after detectEmulator so they include the entry of any check that
                // hit.
                final String logs = emulatorDetection.getLogs();
                deviceManagerReference.setLogs(logs);
            }
        } catch (Exception e) {
             // Any exception leaves the assigner without a result or logs.
             RsaLogger.log(TAG, "Error while detecting emulator");
        }

    }

    void releaseResources() {
        try {
            RsaLogger.log(TAG, "releaseResources()");
            // shutdown lets running work finish but rejects later executeTask calls that use the
            // pool.
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
            }
        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
    }

}
