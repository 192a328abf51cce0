/*
 * Runs a SafetyNet attestation and, when the verdict shows failed integrity, marks the device as
 * rooted on a weakly held DeviceInfoAssigner. If any of the server URL, access key or tenant id is
 * non-null, it fetches a nonce from a server on a two-thread executor, attests with that nonce,
 * and sends the JWS result back to the server for a verdict. Otherwise it attests with a locally
 * built nonce and decodes the JWS payload itself. A server failure turns mDoServerValidation off
 * and, when the fallback flag is set, continues on the local path. A failed attestation starts an
 * exponential backoff whose completion repeats the attempt, and releaseResources stops both the
 * backoff and the executor.
 */
package com.rsa.mobilesdk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.rsa.mobilesdk.sdk.api.ApiResponse;
import com.rsa.mobilesdk.sdk.api.Task;
import com.rsa.mobilesdk.sdk.api.TaskNonce;
import com.rsa.mobilesdk.sdk.api.TaskValidateSafetynetResponse;
import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetRequest;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Use this class for receiving root detection result with the help of the Google SafetyNet service.
 *
 */
class RootedDeviceCheckerSafetyNet
        implements OnSuccessListener<SafetyNetApi.AttestationResponse>, OnFailureListener,
        ExponentialBackoff.BackoffNotifier {


    private static final String TAG = "SafetyNetCheck";
    private SafetyNetClient mSafetyNetClient;
    private Context mContext;
    private String mSafetyNetApiKey;
    private String mSafetyNetServerValidationUrl;
    private String mSafetyNetServerValidationAccessKey;
    private boolean mSafetyNetServerValidationFallback;
    private String mTenantId;
    private boolean mDoServerValidation;

    private final ExponentialBackoff mExponentialBackoff;

    private ExecutorService mExecutorService;

    /**
     * Decoded server nonce, kept so that a retry after backoff attests again with the same nonce
     * instead of fetching a new one.
     */
    private byte[] mServerNonce;

    /**
     * Latest JWS string from SafetyNet, kept so that a failed server validation can still fall
     * back to decoding it locally.
     */
    private String mJwsResponse;
    /**
     * Held weakly so this checker does not keep the device-info holder alive; each write first
     * checks that get() is not null.
     */
    private WeakReference<DeviceInfoAssigner> mDeviceInfoWeakReference;

    private String mAndroidId;
    private String mPackageName;
    private List<String> mApkCertificateDigests;


    /**
     * Handles the server nonce: on a successful status it Base64-decodes the nonce and attests
     * with it, and a missing nonce ends the flow without attesting.
     */
    private Task.TaskCallback<Nonce> callbackGetNonce = new Task.TaskCallback<Nonce>() {

        @Override
        public void onSuccess(ApiResponse<Nonce> response) {
            if (response != null && response.isStatus()) {
                Nonce nonceObj = response.getResponse();
                if (nonceObj != null && nonceObj.getNonce() != null) {
                    mServerNonce = Base64.decode(nonceObj.getNonce(), Base64.DEFAULT);
                    callSafetyNetAttest(mServerNonce);
                }
            } else {
                // From here on, server validation stays off for this instance, so onSuccess
                // decodes locally and onDelayComplete retries through execute's local branch.
                mDoServerValidation = false;
                if (mSafetyNetServerValidationFallback) {
                    //Fallback to non-server validation
                    String nonceData = getLocalNonceData();
                    byte[] nonceByte = getRequestNonce(nonceData);
                    callSafetyNetAttest(nonceByte);
                }
            }
        }
    };

    private Task.TaskCallback<ValidateSafetynetResponse> callbackValidateSafetynetResponse =
            new Task.TaskCallback<ValidateSafetynetResponse>() {

                @Override
                public void onSuccess(ApiResponse<ValidateSafetynetResponse> response) {
                    if (response != null && response.getResponse() != null) {
                        int responseValidation = response.getResponse().getResponseValidation();
                        String ctsProfileMatch = response.getResponse().getCtsProfileMatch();
                        String basicIntegrity = response.getResponse().getBasicIntegrity();
                        RsaLogger.log(TAG,
                                "GSN validation from server = basicIntegrity=" + basicIntegrity + ": ctsProfileMatch=" + ctsProfileMatch
                                        + " responseValidation=" + responseValidation);

                        // Index 0 holds the highest of six bits and index 5 the lowest; all
                        // entries stay false when responseValidation is outside 1..63.
                        Boolean[] bits = new Boolean[]{false, false, false, false, false, false};

                        if (responseValidation > 0 && responseValidation <= 63) {
                            //They are 6 bits, calculating the bits
                            int cData = responseValidation;
                            int i = 0;

                            // Collects bits least significant first, for example 5 (binary 000101)
                            // gives [true,false,true,false,false,false] before the reverse.
                            while (cData > 0) {
                                int bit = cData % 2;
                                if (i <= bits.length - 1) {
                                    bits[i] = (bit == 1);
                                }

                                cData = cData / 2;
                                i++;
                            }
                            // Arrays.asList is backed by the array, so reversing the list reorders
                            // bits in place; 5 becomes [false,false,false,true,false,true], with
                            // its value-1 bit at index 5.
                            Collections.reverse(Arrays.asList(bits));
                        }

                        if (MobileAPI.ENABLE_LOGS) {
                            RsaLogger.log(TAG, "Bits=" + Arrays.toString(bits));
                        }

                        boolean isDeviceRooted = false;

                        // Both strings are trimmed and compared case-insensitively, and null does
                        // not count as false; both false sets the emulator flag and the rooted
                        // verdict.
                        if (ctsProfileMatch != null && ctsProfileMatch.trim().equalsIgnoreCase("false")
                                && basicIntegrity != null && basicIntegrity.trim().equalsIgnoreCase("false")) {
                            isDeviceRooted = true;
                            if (mDeviceInfoWeakReference != null && mDeviceInfoWeakReference.get() != null) {
                                mDeviceInfoWeakReference.get().setSafetyNetEmulatorDetectResult(true);
                            }
                        }

                        // With basicIntegrity false, either of the two lowest bits (index 5 for
                        // value 1, index 4 for value 2) also marks the device rooted, even when
                        // ctsProfileMatch is not false.
                        if (basicIntegrity != null && basicIntegrity.trim().equalsIgnoreCase("false")) {
                            //Basic integrity is false, checking the two lowest validation bits
                            if (bits[bits.length - 1]
                                    || bits[bits.length - 2]) {
                                isDeviceRooted = true;
                            }
                        }

                        if (isDeviceRooted) {
                            if (mDeviceInfoWeakReference != null && mDeviceInfoWeakReference.get() != null) {
                                mDeviceInfoWeakReference.get().setSafetyNetResult(true);
                            }
                        }
                    } else {
                        // A null response or a null body is treated as a server failure; with
                        // fallback set, the stored JWS is decoded locally instead.
                        mDoServerValidation = false;
                        if (mSafetyNetServerValidationFallback) {
                            //Falling Back to non-server validation
                            decodeSafetynetPayload(mJwsResponse);
                        }
                    }
                }
            };

    private RootedDeviceCheckerSafetyNet(Context context,
                                         String safetyNetApiKey, String safetyNetServerValidationUrl,
                                         String safetyNetServerValidationAccessKey, boolean safetyNEtServerValidationFallback,
                                         String tenantId, DeviceInfoAssigner deviceInfo) {

        this.mContext = context;
        this.mSafetyNetApiKey = safetyNetApiKey;
        this.mSafetyNetServerValidationUrl = safetyNetServerValidationUrl;
        this.mSafetyNetServerValidationAccessKey = safetyNetServerValidationAccessKey;
        this.mSafetyNetServerValidationFallback = safetyNEtServerValidationFallback;
        this.mTenantId = tenantId;
        this.mDeviceInfoWeakReference = new WeakReference<>(deviceInfo);

        // Trimming comes before the null checks below, so a blank but non-null value still turns
        // server validation on.
        if (this.mSafetyNetServerValidationUrl != null) {
            this.mSafetyNetServerValidationUrl = this.mSafetyNetServerValidationUrl.trim();
        }
        if (this.mSafetyNetServerValidationAccessKey != null) {
            this.mSafetyNetServerValidationAccessKey = this.mSafetyNetServerValidationAccessKey.trim();
        }

        if (this.mTenantId != null) {
            this.mTenantId = this.mTenantId.trim();
        }

        this.mDoServerValidation = (mSafetyNetServerValidationUrl != null ||
                mSafetyNetServerValidationAccessKey != null ||
                mTenantId != null);

        mExponentialBackoff = new ExponentialBackoff(this);
        mExponentialBackoff.reset();
        mExecutorService = Executors.newFixedThreadPool(2);

        // Server-only data: the key and tenant id are Base64-converted, and the Android ID is kept
        // only as its SHA-256 hash.
        if (this.mDoServerValidation) {
            this.mSafetyNetServerValidationAccessKey = Utils.convertToBase64(this.mSafetyNetServerValidationAccessKey);
            this.mTenantId = Utils.convertToBase64(this.mTenantId);

            String androidId = Utils.getAndroidId(this.mContext);
            this.mAndroidId = Utils.hashSha256(androidId);
            this.mPackageName = this.mContext.getPackageName();
            this.mApkCertificateDigests = Utils.getApkCertificateDigests(this.mContext);
        }
    }

    /**
     * Always builds a new instance, so each caller gets its own executor and backoff, which
     * releaseResources must shut down.
     */
    static RootedDeviceCheckerSafetyNet getInstance(Context context,
                                                    String safetyNetApiKey, String safetyNetServerValidationUrl,
                                                    String safetyNetServerValidationAccessKey, boolean safetyNEtServerValidationFallback,
                                                    String tenantId, DeviceInfo deviceInfo) {
        return new RootedDeviceCheckerSafetyNet(context, safetyNetApiKey, safetyNetServerValidationUrl,
                safetyNetServerValidationAccessKey, safetyNEtServerValidationFallback, tenantId, deviceInfo);
    }


    /**
     * Entry point, also called again by onDelayComplete when no server nonce is available; any
     * exception is logged and ends the attempt.
     */
    void execute() {
        try {
            if(mDoServerValidation) {
                getNonceFromServer();
            } else {
                String nonceData = getLocalNonceData();
                byte[] nonceByte = getRequestNonce(nonceData);
                callSafetyNetAttest(nonceByte);
            }

        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
    }

    @SuppressLint("HardwareIds")
    private void getNonceFromServer() {
        Nonce requestNonce = new Nonce(this.mSafetyNetServerValidationUrl, this.mSafetyNetServerValidationAccessKey, this.mTenantId, this.mAndroidId
                , this.mPackageName, this.mApkCertificateDigests);
        TaskNonce taskNonce = new TaskNonce(requestNonce, callbackGetNonce);

        // Submits only while the executor is running; after releaseResources the request is
        // dropped and no callback fires.
        if (this.mExecutorService != null && !this.mExecutorService.isShutdown()) {
            this.mExecutorService.submit(taskNonce);
        }
    }

    /**
     * The client is created once and reused across retries, and this object receives both the
     * success and the failure callback.
     */
    private void callSafetyNetAttest(byte[] nonce) {
        try {
            if (mSafetyNetClient == null) {
                mSafetyNetClient = SafetyNet.getClient(this.mContext);
            }
            mSafetyNetClient.attest(nonce, mSafetyNetApiKey)
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        } catch (Throwable t) {
            RsaLogger.log(TAG, "Exception while creating SafetyNetClient instance");
        }
    }

    /**
     * Sends the raw JWS together with the same encoded key, tenant id and hashed Android ID that
     * the nonce request used.
     */
    private void validateSafetynetResponseServer(String jwsResponse) {
        ValidateSafetynetRequest validateSafetynetRequest = new ValidateSafetynetRequest(this.mSafetyNetServerValidationUrl, this.mSafetyNetServerValidationAccessKey,
                this.mTenantId, this.mAndroidId, jwsResponse);
        TaskValidateSafetynetResponse task = new TaskValidateSafetynetResponse(validateSafetynetRequest, callbackValidateSafetynetResponse);

        if (this.mExecutorService != null && !this.mExecutorService.isShutdown()) {
            this.mExecutorService.submit(task);
        }
    }

    /**
     * Splits the JWS into header, payload and signature, URL-safe Base64-decodes the payload and
     * reads it as JSON.
     */
    private void decodeSafetynetPayload(String jwsResponse) {
        if (jwsResponse != null) {

            try {
                String[] jwtParts = jwsResponse.split("\\.");
                if (jwtParts.length == 3) {
                    String jwtPayloadJson = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));
                    RsaLogger.log(TAG, "Decoded safetynet response=" + jwtPayloadJson);
                    JSONObject reader = new JSONObject(jwtPayloadJson);

                    // Missing fields default to true, so the device is marked rooted only when
                    // both fields are present and false.
                    boolean ctsProfileMatch = true;
                    boolean basicIntegrity = true;

                    if (reader.has("basicIntegrity")) {
                        basicIntegrity = reader.getBoolean("basicIntegrity");
                    }
                    if (reader.has("ctsProfileMatch")) {
                        ctsProfileMatch = reader.getBoolean("ctsProfileMatch");
                    }
                    RsaLogger.log(TAG, "GSN = basicIntegrity=" + basicIntegrity + ":ctsProfileMatch=" + ctsProfileMatch);

                    if (!ctsProfileMatch && !basicIntegrity) {
                        if (mDeviceInfoWeakReference != null && mDeviceInfoWeakReference.get() != null) {
                            mDeviceInfoWeakReference.get().setSafetyNetResult(true);
                        }
                    }

                } else {
                    RsaLogger.log(TAG, "The safety net response could not be decoded");
                }
            } catch (Exception e) {
                RsaLogger.log(TAG, "Exception while reading the SafetyNet success response");
            }
        }
    }

    /**
     * ExecutorService.shutdown still lets already submitted tasks run, while the isShutdown checks
     * skip any later submission.
     */
    void releaseResources() {

        try {
            RsaLogger.log(TAG, "releaseResources()");
            if (mExponentialBackoff != null) {
                mExponentialBackoff.releaseResources();
            }
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
            }
        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
    }

    /**
     * Stores the JWS first, then chooses server or local validation by mDoServerValidation, which
     * an earlier server failure may have turned off.
     */
    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
        if (attestationResponse != null) {
            mJwsResponse = attestationResponse.getJwsResult();
            if (mDoServerValidation) {
                validateSafetynetResponseServer(mJwsResponse);
            } else {
                decodeSafetynetPayload(mJwsResponse);
            }
        }
    }

    /**
     * Any attestation failure starts a backoff, and ExponentialBackoff reports back through
     * onDelayComplete.
     */
    @Override
    public void onFailure(@NonNull Exception e) {
        if (mExponentialBackoff != null) {
            mExponentialBackoff.createExponentialBackOff();
        }
    }

    /**
     * Reuses the server nonce while server validation is still on and a nonce was received;
     * otherwise execute runs again and either fetches a new nonce or builds a local one.
     */
    @Override
    public void onDelayComplete(boolean canRetryAgain) {
        if (canRetryAgain) {
            if (mDoServerValidation && mServerNonce != null) {
                callSafetyNetAttest(mServerNonce);
            } else {
                execute();
            }
        }
    }

    /**
     * Puts 24 SecureRandom bytes before the data bytes in the platform default charset; for
     * example, a 32-character local string gives a 56-byte nonce, and the IOException branch
     * returns null.
     */
    private byte[] getRequestNonce(String data) {
        byte[] byteData = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] randomBytes = new byte[24];
        Random mRandom = new SecureRandom();
        mRandom.nextBytes(randomBytes);
        try {
            bytes.write(randomBytes);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return byteData;
        }
        byteData = bytes.toByteArray();
        return byteData;
    }

    /**
     * The 19-character prefix plus a 13-digit millisecond timestamp gives 32 characters.
     */
    private String getLocalNonceData() {
        return "Safety Net Sample: " + System.currentTimeMillis();
    }
}
