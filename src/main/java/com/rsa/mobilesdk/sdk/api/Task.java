/*
 * Base for background API calls. It holds the callback through a WeakReference, so a discarded
 * listener can be garbage-collected, and a fresh ApiManager for run() to use.
 */
package com.rsa.mobilesdk.sdk.api;

import java.lang.ref.WeakReference;

public abstract class Task<Response> implements Runnable {
    protected WeakReference<TaskCallback<Response>> mCallback;

    protected ApiManager mApiManager;

    public Task(TaskCallback<Response> callback) {
        this.mCallback = new WeakReference<>(callback);
        this.mApiManager = ApiManagerHelper.getInstance();
    }

    public interface TaskCallback<Response> {
        void onSuccess(ApiResponse<Response> response);
    }
}
