/*
 * Gathers device properties and risk verdicts into one JSON report for a process-wide instance.
 * initSDK clamps the settings, tears down any earlier run, and starts root detection followed by
 * the generic utility task on a single worker thread, all writing into a fresh DeviceInfo. The
 * SafetyNet checker is built on the main thread through a posted task, and the location listeners
 * run on the main looper. collectInfo blocks its caller on the worker's future for up to the
 * timeout, then builds the report under the instance lock from whatever has arrived. That lock
 * guards the collector fields and is also taken by the posted task and the listener, while the
 * singleton reference uses the class lock.
 */
package com.rsa.mobilesdk.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Entry point of the device-risk SDK: initSDK starts the collectors, collectInfo returns what they
 * found with the device's data as JSON keyed by the field names of InternalConstants, destroy
 * releases them.
 */
public class MobileAPI {
    /**
     * Read when initSDK builds the collectors, and again on each buildJson, where it decides
     * whether a LOGS array is added.
     */
    public static boolean ENABLE_LOGS = false;

    private static final String TAG = "MobileAPI";
    static final String SDK_VERSION_NAME = "1.0";

    public static final String CONFIGURATION_KEY = "Configuration-key";
    public static final String ADD_TIMESTAMP_KEY = "Add-timestamp-key";
    public static final String TIMEOUT_KEY = "Timeout-key";
    public static final String SILENT_PERIOD_KEY = "Silent-period-key";
    public static final String BEST_LOCATION_AGE_KEY = "Best-location-age-key";
    public static final String MAX_LOCATION_AGE_KEY = "Max-location-age-key";
    public static final String MAX_ACCURACY_KEY = "Max-accuracy-key";
    public static final String SAFETYNET_API_KEY = "SafetyNet-api-key";
    public static final String SAFETYNET_SERVER_URL_KEY = "SafetyNet-server-validation-url";
    public static final String SAFETYNET_SERVER_ACCESS_KEY = "SafetyNet-server-validation-access-key";
    public static final String SAFETYNET_SERVER_FALLBACK_KEY = "SafetyNet-server-validation-fallback";
    public static final String TENANT_ID_KEY = "Tenant-id";

    /** Configuration levels: device data only, or device data with the geo location. */
    public static final int COLLECT_DEVICE_DATA = 0;
    public static final int COLLECT_LOCATION = 1;

    /** JSON key of each field identifier of InternalConstants; there is no field 16. */
    private static final String[] FIELD_NAMES = {"SDK_VERSION", "HARDWARE_ID", "SIM_ID", "PHONE_NUMBER",
            "QUERY_GEO_LOCATION_DATA", "DEVICE_MODEL", "DEVICE_MULTITASKING_SUPPORTED", "DEVICE_NAME",
            "DEVICE_SYSTEM_NAME", "DEVICE_SYSTEM_VERSION", "LANGUAGE", "WI_FI_MAC_ADDRESS", "WI_FI_NETWORKS_DATA",
            "CELL_TOWER_ID", "LOCATION_AREA_CODE", "SCREEN_SIZE", null, "RSA_APPLICATION_KEY", "MCC", "MNC", "OS_ID",
            "ROOTED", "EMULATOR", "ADVERTISING_ID"};

    /**
     * Guarded by the class lock: getInstance is static synchronized and destroy locks
     * MobileAPI.class.
     */
    private static MobileAPI sInstance;

    private final Context mContext;
    /**
     * Runs the SafetyNet construction and the end of location updates on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private DeviceInfo mDeviceInfo;
    private RootDetect mRootDetect;
    private GenericUtilityTask mGenericUtilityTask;
    private RootedDeviceCheckerSafetyNet mSafetyNetChecker;
    private ExecutorService mExecutorService;
    /**
     * Future of the worker job; it is null before initSDK and after destroy, and collectInfo then
     * returns null.
     */
    private Future<?> mChecks;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private Location mLocation;

    private int mConfiguration;
    private boolean mAddTimestamp;
    /**
     * Clamped settings in the units their names give, converted to milliseconds with TimeUnit
     * where they are used.
     */
    private int mTimeoutMinutes;
    private int mSilentPeriodMinutes;
    private int mBestLocationAgeMinutes;
    private int mMaxLocationAgeDays;
    private int mMaxAccuracy;

    private MobileAPI(Context context) {
        // Keeps the application context rather than the caller's, since the singleton outlives any
        // one caller.
        mContext = context.getApplicationContext();
    }

    public static synchronized MobileAPI getInstance(Context ctx) {
        // Only the first call's context is used; later calls get the existing instance whatever
        // context they pass.
        if (sInstance == null) {
            sInstance = new MobileAPI(ctx);
        }
        return sInstance;
    }

    /**
     * Reads the settings, each kept within the bounds of InternalConstants, and starts the root and
     * emulator checks and the advertising-id lookup on a worker thread; the SafetyNet check starts
     * when its API key is given, and the location updates when the configuration asks for them.
     */
    public synchronized void initSDK(Properties props) {
        mConfiguration = intSetting(props, CONFIGURATION_KEY, COLLECT_DEVICE_DATA, COLLECT_DEVICE_DATA, COLLECT_LOCATION);
        // The value is clamped to 0..1 before the test, so "5" becomes 1 and turns the timestamp
        // on.
        mAddTimestamp = intSetting(props, ADD_TIMESTAMP_KEY, 0, 0, 1) == 1;
        mTimeoutMinutes = intSetting(props, TIMEOUT_KEY, InternalConstants.MIN_TIMEOUT_MINUTES,
                InternalConstants.MIN_TIMEOUT_MINUTES, InternalConstants.MAX_TIMEOUT_MINUTES);
        mSilentPeriodMinutes = intSetting(props, SILENT_PERIOD_KEY, InternalConstants.MIN_SILENT_PERIOD_MINUTES,
                InternalConstants.MIN_SILENT_PERIOD_MINUTES, InternalConstants.MAX_SILENT_PERIOD_MINUTES);
        // Defaults to the longest allowed age, unlike the timeout and silent period, which default
        // to their minimum.
        mBestLocationAgeMinutes = intSetting(props, BEST_LOCATION_AGE_KEY, InternalConstants.MAX_LOCATION_AGE_MINUTES,
                InternalConstants.MIN_LOCATION_AGE_MINUTES, InternalConstants.MAX_LOCATION_AGE_MINUTES);
        mMaxLocationAgeDays = intSetting(props, MAX_LOCATION_AGE_KEY, InternalConstants.MAX_LOCATION_AGE_DAYS,
                InternalConstants.MIN_LOCATION_AGE_DAYS, InternalConstants.MAX_LOCATION_AGE_DAYS);
        mMaxAccuracy = intSetting(props, MAX_ACCURACY_KEY, InternalConstants.MAX_ACCURACY,
                InternalConstants.MIN_ACCURACY, InternalConstants.MAX_ACCURACY);

        // A second initSDK first stops the previous collectors, worker and location listener, so
        // results from an earlier run land only in its own DeviceInfo, which is discarded.
        releaseCollectors();
        mDeviceInfo = new DeviceInfo();
        mRootDetect = new RootDetect(mContext, true, ENABLE_LOGS, mDeviceInfo);
        mGenericUtilityTask = new GenericUtilityTask(mContext, mDeviceInfo, true, ENABLE_LOGS);
        // A single thread runs the two tasks one after the other, and the one future covers both,
        // so collectInfo waits for both.
        mExecutorService = Executors.newSingleThreadExecutor();
        mChecks = mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mRootDetect.execute();
                mGenericUtilityTask.executeTask();
            }
        });

        final String safetyNetApiKey = props.getProperty(SAFETYNET_API_KEY);
        if (safetyNetApiKey != null) {
            // Captured so that, when the post runs, it can tell whether this initSDK is still the
            // current one.
            final DeviceInfo deviceInfo = mDeviceInfo;
            final Properties settings = props;
            // The checker's retry handler needs a looper: it is built on the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (MobileAPI.this) {
                        // If initSDK ran again, or destroy cleared mDeviceInfo, before this ran,
                        // the post is stale and builds nothing, rather than creating a checker
                        // that writes into a discarded DeviceInfo.
                        if (deviceInfo != mDeviceInfo) {
                            return;
                        }
                        mSafetyNetChecker = RootedDeviceCheckerSafetyNet.getInstance(mContext, safetyNetApiKey,
                                settings.getProperty(SAFETYNET_SERVER_URL_KEY), settings.getProperty(SAFETYNET_SERVER_ACCESS_KEY),
                                Boolean.parseBoolean(settings.getProperty(SAFETYNET_SERVER_FALLBACK_KEY)),
                                settings.getProperty(TENANT_ID_KEY), deviceInfo);
                        mSafetyNetChecker.execute();
                    }
                }
            });
        }
        if (mConfiguration >= COLLECT_LOCATION) {
            startLocationUpdates();
        }
    }

    /**
     * A missing key falls back to the default's text, and text that is not an integer is logged
     * and leaves the default. The result, default included, is then clamped. Example with min 1
     * and max 60: " 90 " trims to 90 and becomes 60, while "abc" keeps the default.
     */
    private static int intSetting(Properties props, String key, int defaultValue, int min, int max) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(props.getProperty(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            RsaLogger.withCause(TAG, e);
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The device data, waiting at most the timeout for the root and emulator checks. A field that
     * could not be read is left out and its status code (InternalConstants) is listed under STATUS.
     */
    public String collectInfo() {
        Future<?> checks;
        synchronized (this) {
            // mChecks is read under the lock, but the wait happens outside it, so the location
            // listener, the SafetyNet post and destroy are not held up for as long as the timeout.
            checks = mChecks;
        }
        if (checks == null) {
            return null;
        }
        try {
            // A timeout, an interruption or a failed job is only logged: the report is still
            // built, and results not yet set are listed under STATUS instead.
            checks.get(mTimeoutMinutes, TimeUnit.MINUTES);
        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
        synchronized (this) {
            // Built under the lock so that initSDK or destroy cannot swap the collectors part-way
            // through.
            return buildJson().toString();
        }
    }

    private JSONObject buildJson() {
        JSONObject json = new JSONObject();
        // Maps field names to status codes for the fields left out of json.
        JSONObject status = new JSONObject();
        try {
            put(json, InternalConstants.SDK_VERSION, SDK_VERSION_NAME);
            put(json, InternalConstants.HARDWARE_ID, Utils.getAndroidId(mContext));
            put(json, InternalConstants.DEVICE_MODEL, Build.MODEL);
            put(json, InternalConstants.DEVICE_MULTITASKING_SUPPORTED, true);
            put(json, InternalConstants.DEVICE_NAME, Build.DEVICE);
            put(json, InternalConstants.DEVICE_SYSTEM_NAME, "Android");
            put(json, InternalConstants.DEVICE_SYSTEM_VERSION, Build.VERSION.RELEASE);
            put(json, InternalConstants.LANGUAGE, Locale.getDefault().getLanguage());
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            put(json, InternalConstants.SCREEN_SIZE, metrics.widthPixels + "x" + metrics.heightPixels);
            put(json, InternalConstants.OS_ID, Build.ID);
            TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator string is the MCC followed by the MNC, so "310260" gives MCC 310 and
            // MNC 260. A null string, or one of three characters or fewer, reports both as
            // unknown.
            String operator = telephony == null ? null : telephony.getNetworkOperator();
            if (operator != null && operator.length() > 3) {
                put(json, InternalConstants.MCC, operator.substring(0, 3));
                put(json, InternalConstants.MNC, operator.substring(3));
            } else {
                put(status, InternalConstants.MCC, InternalConstants.UNKNOWN_ERROR);
                put(status, InternalConstants.MNC, InternalConstants.UNKNOWN_ERROR);
            }
            // None of these fields is collected; each is listed as not implemented on every call.
            for (int field : new int[]{InternalConstants.SIM_ID, InternalConstants.PHONE_NUMBER,
                    InternalConstants.WI_FI_MAC_ADDRESS, InternalConstants.WI_FI_NETWORKS_DATA, InternalConstants.CELL_TOWER_ID,
                    InternalConstants.LOCATION_AREA_CODE, InternalConstants.RSA_APPLICATION_KEY}) {
                put(status, field, InternalConstants.NOT_IMPLEMENTED);
            }
            if (mConfiguration >= COLLECT_LOCATION) {
                putLocation(json, status);
            }
            // A null array means the root collector has not reported, for example after a timeout;
            // ROOTED also folds in the SafetyNet verdict.
            if (mDeviceInfo.getRootDetectResult() != null) {
                put(json, InternalConstants.ROOTED, mDeviceInfo.isRooted());
                json.put("ROOT_CHECKS", new JSONArray(mDeviceInfo.getRootDetectResult()));
            } else {
                put(status, InternalConstants.ROOTED, InternalConstants.UNKNOWN_ERROR);
            }
            if (mDeviceInfo.getEmulatorDetectResult() != null) {
                put(json, InternalConstants.EMULATOR, mDeviceInfo.isEmulator());
                json.put("EMULATOR_CHECKS", new JSONArray(mDeviceInfo.getEmulatorDetectResult()));
            } else {
                put(status, InternalConstants.EMULATOR, InternalConstants.UNKNOWN_ERROR);
            }
            // Present whenever a checker was built, even before it answers, in which case it reads
            // false.
            if (mSafetyNetChecker != null) {
                json.put("SAFETY_NET_ROOTED", mDeviceInfo.getSafetyNetResult());
            }
            if (mDeviceInfo.getAdvertisementId() != null) {
                put(json, InternalConstants.ADVERTISING_ID, mDeviceInfo.getAdvertisementId());
            } else {
                put(status, InternalConstants.ADVERTISING_ID, InternalConstants.UNKNOWN_ERROR);
            }
            if (mAddTimestamp) {
                json.put("TIMESTAMP", System.currentTimeMillis());
            }
            if (ENABLE_LOGS) {
                json.put("LOGS", new JSONArray(mDeviceInfo.getLogs()));
            }
            // Always added, and never empty, since the not-implemented fields are listed on every
            // call.
            json.put("STATUS", status);
        } catch (JSONException e) {
            RsaLogger.withCause(TAG, e);
        }
        return json;
    }

    private static void put(JSONObject json, int field, Object value) throws JSONException {
        // Field identifiers are positions in FIELD_NAMES, so each InternalConstants field value
        // must match its name's index.
        json.put(FIELD_NAMES[field], value);
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Listens for locations at most once per silent period, and stops after the timeout.
     */
    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        // Without permission, mLocationManager stays null, which putLocation reports as
        // PERMISSION_DENIED.
        if (!hasLocationPermission()) {
            return;
        }
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (MobileAPI.this) {
                    mLocation = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Locals let the delayed task remove exactly this listener, even if a later initSDK has
        // replaced the fields.
        final LocationManager locationManager = mLocationManager;
        final LocationListener listener = mLocationListener;
        for (String provider : locationManager.getProviders(true)) {
            // Only providers enabled at this moment are asked. A silent period of 5 gives a
            // minimum of 300000 ms between updates, with no minimum distance, and updates are
            // delivered on the main looper.
            locationManager.requestLocationUpdates(provider, TimeUnit.MINUTES.toMillis(mSilentPeriodMinutes), 0,
                    listener, Looper.getMainLooper());
        }
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the timeout the listener stops, so mLocation keeps its last fix.
                locationManager.removeUpdates(listener);
            }
        }, TimeUnit.MINUTES.toMillis(mTimeoutMinutes));
    }

    /**
     * The freshest location no older than the maximum age and no less accurate than the maximum
     * accuracy; one within the best age is taken as soon as it is found.
     */
    @SuppressWarnings("MissingPermission")
    private void putLocation(JSONObject json, JSONObject status) throws JSONException {
        if (!hasLocationPermission() || mLocationManager == null) {
            put(status, InternalConstants.QUERY_GEO_LOCATION_DATA, InternalConstants.PERMISSION_DENIED);
            return;
        }
        long now = System.currentTimeMillis();
        Location best = null;
        List<Location> candidates = new ArrayList<>();
        // The listener's fix comes first, then each enabled provider's last known fix; any nulls
        // among them are skipped below.
        candidates.add(mLocation);
        for (String provider : mLocationManager.getProviders(true)) {
            candidates.add(mLocationManager.getLastKnownLocation(provider));
        }
        for (Location location : candidates) {
            // Accuracy is a radius in metres, so a larger value means a worse fix; the age limit
            // is in days.
            if (location == null || location.getAccuracy() > mMaxAccuracy
                    || now - location.getTime() > TimeUnit.DAYS.toMillis(mMaxLocationAgeDays)) {
                continue;
            }
            // Keeps the newest acceptable fix seen so far.
            if (best == null || location.getTime() > best.getTime()) {
                best = location;
            }
            // The first fix within the best age wins at once, even if a later candidate is newer:
            // with a best age of 2 minutes, a 1-minute-old listener fix ends the search.
            if (now - location.getTime() <= TimeUnit.MINUTES.toMillis(mBestLocationAgeMinutes)) {
                best = location;
                break;
            }
        }
        if (best == null) {
            put(status, InternalConstants.QUERY_GEO_LOCATION_DATA, InternalConstants.UNKNOWN_ERROR);
            return;
        }
        JSONObject geo = new JSONObject();
        geo.put("Latitude", best.getLatitude());
        geo.put("Longitude", best.getLongitude());
        geo.put("HorizontalAccuracy", best.getAccuracy());
        // Fix time in milliseconds since the epoch, as Location.getTime gives it.
        geo.put("Timestamp", best.getTime());
        put(json, InternalConstants.QUERY_GEO_LOCATION_DATA, geo);
    }

    /**
     * Callers hold the instance lock. mDeviceInfo is left alone here, since initSDK replaces it
     * and destroy clears it.
     */
    private void releaseCollectors() {
        if (mRootDetect != null) {
            mRootDetect.releaseResources();
        }
        if (mGenericUtilityTask != null) {
            mGenericUtilityTask.releaseResources();
        }
        if (mSafetyNetChecker != null) {
            mSafetyNetChecker.releaseResources();
        }
        if (mExecutorService != null) {
            // Interrupts the worker if it is still running the checks.
            mExecutorService.shutdownNow();
        }
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mRootDetect = null;
        mGenericUtilityTask = null;
        mSafetyNetChecker = null;
        mExecutorService = null;
        mChecks = null;
        mLocationManager = null;
        mLocationListener = null;
        // Cleared so that a fix from an earlier run cannot enter the next report.
        mLocation = null;
    }

    /**
     * Stops the collectors; the next getInstance starts from scratch.
     */
    public void destroy() {
        // The instance lock and the class lock are taken one after the other, never nested.
        synchronized (this) {
            releaseCollectors();
            mDeviceInfo = null;
        }
        synchronized (MobileAPI.class) {
            // Clears the reference only if no newer instance has taken its place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
