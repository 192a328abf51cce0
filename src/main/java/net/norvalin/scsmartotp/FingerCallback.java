/*
 * Single-method callback that SCOtpEngine.enableFingerprint passes on to its internal engine.
 */
package net.norvalin.scsmartotp;

import androidx.annotation.Keep;

@Keep
public interface FingerCallback {
    void gotResponse(int result);
}
