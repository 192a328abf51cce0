/*
 * Declares a generic single-method callback that is handed an operation's result.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

public interface VerifyOnCompleteListener<TResult> {
    void onComplete(TResult result);
}
