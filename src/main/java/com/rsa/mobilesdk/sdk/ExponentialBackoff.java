/*
 * Schedules a series of growing delays on an Android Handler and tells a callback when each one
 * ends, passing whether another retry is allowed. Each createExponentialBackOff call raises the
 * retry count, cancels any pending delay and posts one message. The handler then calls
 * notifyOnDelayComplete. References are weak in both directions. The notifier and the backoff can
 * therefore be collected while a message is pending, and the callback is then silently dropped.
 */
package com.rsa.mobilesdk.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

class ExponentialBackoff {

    /**
     * The what-code identifies backoff messages, so only these are cancelled or handled.
     */
    private static final int MESSAGE_BACKOFF = 1420;

    private static final String TAG = "ExponentialBackoff";
    private static final int RETRY_COUNT = 3;
    private static final int RETRY_DELAY = 500;//ms
    private WeakReference<BackoffNotifier> mBackoffNotifier;
    private int mRetryCounter = 0;
    private BackOffHandler mHandler;

    interface BackoffNotifier {
        void onDelayComplete(boolean canRetry);
    }

    ExponentialBackoff(BackoffNotifier backoffNotifier) throws NullPointerException {
        if (null == backoffNotifier) {
            throw new NullPointerException("BackoffNotifier shouldn't be null");
        }
        mHandler = getHandler();
        mBackoffNotifier = new WeakReference<>(backoffNotifier);
    }

    synchronized void createExponentialBackOff() {
        mRetryCounter++;
        // Cancelling first keeps a single pending delay, so a repeat call restarts the wait with
        // the longer delay.
        removeMessageFromHandler();
        //pow(x,y) = power(x^y)
        long triggerTime = (RETRY_DELAY * (long) Math.pow(2, Math.max(0, mRetryCounter - 1)));
        // getHandler recreates the handler if releaseResources cleared it.
        getHandler().sendEmptyMessageDelayed(MESSAGE_BACKOFF, triggerTime);
    }

    void releaseResources() {
        // With the notifier cleared, any later message reaches no callback.
        mBackoffNotifier = null;
        removeMessageFromHandler();
        mHandler = null;
    }

    void reset() {
        removeMessageFromHandler();
        // The next createExponentialBackOff starts again at 500 ms.
        mRetryCounter = 0;
    }

    private void removeMessageFromHandler() {
        try {
            if (mHandler != null && mHandler.hasMessages(MESSAGE_BACKOFF)) {
                mHandler.removeMessages(MESSAGE_BACKOFF);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "Handler is null");
        }
    }

    private void notifyOnDelayCompleted() {
        if (null != mBackoffNotifier && null != mBackoffNotifier.get()) {
            mBackoffNotifier.get().onDelayComplete(isRetryAllowed());
        }
    }

    private BackOffHandler getHandler() {
        if (mHandler == null) {
            mHandler = new BackOffHandler(this);
        }
        return mHandler;
    }

    private boolean isRetryAllowed() {
        // True after the first and second delays, false after the third, since a count of 3 is not
        // below RETRY_COUNT.
        boolean canRetry = mRetryCounter < RETRY_COUNT;
        return canRetry;
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the backoff object alive.
     */
    private static class BackOffHandler extends Handler {
        private WeakReference<ExponentialBackoff> ref;

        BackOffHandler(ExponentialBackoff inRef) {
            ref = new WeakReference<>(inRef);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == MESSAGE_BACKOFF) {
                    if (ref != null && ref.get() != null) {
                        ref.get().notifyOnDelayCompleted();
                    }
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                Log.d(TAG, "release mode, EBO skipping.");
            }
        }
    }

}
