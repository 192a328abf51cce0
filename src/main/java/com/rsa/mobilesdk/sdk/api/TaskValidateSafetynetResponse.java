/*
 * Runs the JWS validation call with the fields of a ValidateSafetynetRequest and hands the result
 * to the callback if that is still reachable.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetRequest;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

public class TaskValidateSafetynetResponse extends Task<ValidateSafetynetResponse> {
    private ValidateSafetynetRequest mRequest;

    public TaskValidateSafetynetResponse(ValidateSafetynetRequest request, TaskCallback<ValidateSafetynetResponse> callback) {
        super(callback);
        this.mRequest = request;
    }

    @Override
    public void run() {
        ApiResponse<ValidateSafetynetResponse> response = null;
        if (mRequest != null) {
            response = mApiManager.validateSafetynetResponse(mRequest.getUrl(), mRequest.getAccessKey(), mRequest.getTenantID(),
                    mRequest.getAndroidId(), mRequest.getJwsResponse());
        }
        // onSuccess is called on failure too: a null request, or any failure caught in
        // ApiManagerHelper, delivers a null response, so the callback must check for null.
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().onSuccess(response);
        }
    }

}
