/*
 * Wraps the SafetyNet client so that checking, enabling and listing Verify Apps results all reach
 * the caller as a status-bearing response. Each operation builds a fresh result object and its
 * public wrapper, lazily recreates the client from a weakly held context if it was released, and
 * reports dependency or client failures immediately and synchronously. Otherwise it starts the
 * SafetyNet task and, on completion, fills the result with data and an outcome from
 * VerifyAppsMessages before notifying the listener. The listener is held only weakly, so if
 * nothing else references it, the callback may be silently skipped.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.rsa.mobilesdk.sdk.RsaLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VerifyAppsInternal implements IVerifyApps {

    private static final String TAG = "VerifyAppsInternal";

    /**
     * Nulled by releaseResources and rebuilt on the next operation while the context is reachable;
     * all three operations share it.
     */
    private SafetyNetClient mSafetyNetClient;
    /**
     * Held weakly so this object does not keep the context alive; once the context is collected
     * the client can no longer be rebuilt.
     */
    private WeakReference<Context> mRefContext;

    private VerifyAppsInternal(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        this.mRefContext = new WeakReference<>(context);
        // Any Throwable, errors as well as exceptions, is turned into IllegalStateException, so a
        // missing library surfaces as that one failure type.
        try {
            this.mSafetyNetClient = SafetyNet.getClient(context);
        } catch (Throwable throwable) {
            throw new IllegalStateException("SafetyNet dependency is missing");
        }
    }

    /**
     * Returns a new instance on every call; there is no shared instance.
     */
    public static IVerifyApps getInstance(Context context) throws IllegalArgumentException, IllegalStateException {
        return new VerifyAppsInternal(context);
    }

    @Override
    public void isVerifyAppsEnabled(final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener) {

        // With only a weak reference, an anonymous listener that nothing else references may be
        // collected before the asynchronous task completes, and then no callback happens.
        final WeakReference<VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse>> refListener = new WeakReference<>(listener);

        // The internal result carries data and status; the public response wraps it and is what
        // the listener receives.
        final VerifyAppsResponseInternal verifyAppsResult = new VerifyAppsResponseInternal();
        final VerifyAppsApi.VerifyAppsResponse verifyAppsResponse = new VerifyAppsApi.VerifyAppsResponse();

        try {
            // Rebuilds the client after releaseResources, but only while the context is still
            // reachable; otherwise the null check below reports SAFETY_NET_CLIENT_ERROR.
            if (mSafetyNetClient == null && mRefContext != null && mRefContext.get() != null) {
                mSafetyNetClient = SafetyNet.getClient(mRefContext.get());
            }
        } catch (Throwable throwable) {
            // Failure paths call the listener synchronously, before this method returns.
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_DEPENDENCY_MISSING));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        if (mSafetyNetClient == null) {
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_CLIENT_ERROR));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        // The callback fires later; this method returns at once without waiting.
        mSafetyNetClient.isVerifyAppsEnabled()
                .addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                        try {
                            // Example: a successful task whose response says enabled yields status
                            // true, code RSA-200 and isVerifyAppsEnabled true; a failed task
                            // yields RSA-500 with the flag left false.
                            if (task.isSuccessful()) {
                                SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
                                verifyAppsResult.setVerifyAppsEnabled(result.isVerifyAppsEnabled());
                                verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SUCCESS));
                            } else {
                                verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS));
                            }
                        } catch (Exception ex) {
                            // An exception from getResult or from reading the response, such as a
                            // null result, is logged and reported as RSA-301.
                            RsaLogger.withCause(TAG, ex);
                            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR));
                        }
                        // On this path the listener is notified once, whichever branch set the
                        // result.
                        if (refListener.get() != null) {
                            refListener.get().onComplete(verifyAppsResponse);
                        }
                    }
                });
    }

    /**
     * Same flow as isVerifyAppsEnabled, but asks SafetyNet to turn Verify Apps on; the flag
     * reported is whatever SafetyNet's response returns.
     */
    @Override
    public void enableVerifyApps(final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener) {

        final WeakReference<VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse>> refListener = new WeakReference<>(listener);
        final VerifyAppsResponseInternal verifyAppsResult = new VerifyAppsResponseInternal();
        final VerifyAppsApi.VerifyAppsResponse verifyAppsResponse = new VerifyAppsApi.VerifyAppsResponse();

        try {
            if (mSafetyNetClient == null && mRefContext != null && mRefContext.get() != null) {
                mSafetyNetClient = SafetyNet.getClient(mRefContext.get());
            }
        } catch (Throwable throwable) {
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_DEPENDENCY_MISSING));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        if (mSafetyNetClient == null) {
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_CLIENT_ERROR));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }

            return;
        }

        mSafetyNetClient.enableVerifyApps()
                .addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                        try {
                            if (task.isSuccessful()) {
                                // The request to enable Verify Apps was successful.
                                SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
                                // The flag is copied from the response rather than assumed true
                                // after a successful request.
                                verifyAppsResult.setVerifyAppsEnabled(result.isVerifyAppsEnabled());
                                verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SUCCESS));
                            } else {
                                verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS));
                            }

                        } catch (Exception ex) {
                            RsaLogger.withCause(TAG, ex);
                            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR));
                        }

                        if (refListener.get() != null) {
                            refListener.get().onComplete(verifyAppsResponse);
                        }
                    }
                });

    }

    /**
     * Follows the same steps as the other two operations, but converts SafetyNet's harmful-app
     * entries into this package's HarmfulAppsData before reporting.
     */
    @Override
    public void listHarmfulApps(final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> listener) {

        final WeakReference<VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse>> refListener = new WeakReference<>(listener);

        final HarmfulAppsResponseInternal harmfulAppsResult = new HarmfulAppsResponseInternal();
        final VerifyAppsApi.HarmfulAppsResponse harmfulAppsResponse = new VerifyAppsApi.HarmfulAppsResponse();

        try {
            if (mSafetyNetClient == null && mRefContext != null && mRefContext.get() != null) {
                mSafetyNetClient = SafetyNet.getClient(mRefContext.get());
            }
        } catch (Throwable throwable) {
            harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.SAFETY_NET_DEPENDENCY_MISSING));
            if (refListener.get() != null) {
                refListener.get().onComplete(harmfulAppsResponse);
            }

            return;
        }

        if (mSafetyNetClient == null) {
            harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.SAFETY_NET_CLIENT_ERROR));
            if (refListener.get() != null) {
                refListener.get().onComplete(harmfulAppsResponse);
            }
            return;
        }

        // Invoke the asynchronous API call to list the harmful apps installed on the device.
        mSafetyNetClient.listHarmfulApps()
                .addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<SafetyNetApi.HarmfulAppsResponse> task) {
                        try {
                            if (task.isSuccessful()) {
                                SafetyNetApi.HarmfulAppsResponse result = task.getResult();
                                List<com.google.android.gms.safetynet.HarmfulAppsData> safetyNetList = result.getHarmfulAppsList();

                                // Only the count is logged here; a null list is still passed on
                                // and becomes an empty result list.
                                if (safetyNetList != null) {
                                    RsaLogger.log(TAG, "List of harmful apps:" + safetyNetList.size());
                                }

                                // Example: two SafetyNet entries produce two HarmfulAppsData
                                // objects in the same order, and the response reports RSA-200 with
                                // a two-element list.
                                List<HarmfulAppsData> appList = processSafetyNetHarmfulAppsList(safetyNetList);
                                harmfulAppsResult.setHarmfulAppsDataList(appList);
                                harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.SUCCESS));
                            } else {
                                // A general error has occurred.
                                harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS));
                            }
                        } catch (Exception ex) {
                            RsaLogger.withCause(TAG, ex);
                            // If conversion throws partway, no entries reach the result, because
                            // setHarmfulAppsDataList runs only after the whole list is built; the
                            // response then reports RSA-301 with an empty list.
                            harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.GENERAL_ERROR));
                        }

                        if (refListener.get() != null) {
                            refListener.get().onComplete(harmfulAppsResponse);
                        }
                    }
                });
    }

    /**
     * Only clears the client; the weak context stays, so the next operation may recreate the
     * client.
     */
    @Override
    public void releaseResources() {
        RsaLogger.log(TAG, "releaseResources()");
        this.mSafetyNetClient = null;
    }

    /**
     * Reuses the given result if non-null, otherwise creates one, then stamps it with the flag,
     * code and message of msgType; data already set on the result is kept.
     */
    HarmfulAppsResponseInternal getHarmfulAppsResult(HarmfulAppsResponseInternal result, VerifyAppsMessages msgType) {
        if (result == null) {
            result = new HarmfulAppsResponseInternal();
        }

        result.setStatus(msgType.getStatus(), msgType.getCode(), msgType.getMessage());
        return result;
    }

    /**
     * Same as getHarmfulAppsResult for the Verify Apps result type; for example
     * GENERAL_ERROR_VERIFY_APPS sets status false, code RSA-500 and its failure message.
     */
    VerifyAppsResponseInternal getVerifyAppsResult(VerifyAppsResponseInternal result, VerifyAppsMessages msgType) {

        if (result == null) {
            result = new VerifyAppsResponseInternal();
        }

        result.setStatus(msgType.getStatus(), msgType.getCode(), msgType.getMessage());
        return result;
    }

    /**
     * Copies each SafetyNet entry's package name, digest and category into a new HarmfulAppsData
     * in the same order; a null input yields an empty list, never null. The digest array reference
     * is shared, not copied.
     */
    private List<HarmfulAppsData> processSafetyNetHarmfulAppsList(List<com.google.android.gms.safetynet.HarmfulAppsData> safetyNetList) {
        List<HarmfulAppsData> appList = new ArrayList<>();
        if (safetyNetList != null) {
            for (com.google.android.gms.safetynet.HarmfulAppsData item : safetyNetList) {
                HarmfulAppsData internalHarmfulAppData = new HarmfulAppsData(item.apkPackageName, item.apkSha256, item.apkCategory);
                appList.add(internalHarmfulAppData);
            }
        }

        return appList;
    }
}
