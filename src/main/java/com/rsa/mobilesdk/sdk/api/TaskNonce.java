/*
 * Runs the nonce call on whatever thread executes it, using the url, keys, device and app data
 * carried by the Nonce request, then passes the result to the callback if that is still reachable.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.Nonce;

public class TaskNonce extends Task<Nonce> {
    private Nonce mRequest;

    public TaskNonce(Nonce request, TaskCallback<Nonce> callback) {
        super(callback);
        this.mRequest = request;
    }

    @Override
    public void run() {
        ApiResponse<Nonce> response = null;
        if (mRequest != null) {
            response = mApiManager.getNonce(mRequest.getUrl(), mRequest.getAccessKey(), mRequest.getTenantId(),
                    mRequest.getAndroidId(), mRequest.getPackageName(), mRequest.getApkCertificateDigests());
        }
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().onSuccess(response);
        }
    }
}
