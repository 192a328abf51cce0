/*
 * Routes debug output through android.util.Log and writes only while MobileAPI.ENABLE_LOGS is
 * true; logLengthy splits long text into 1000-character chunks.
 */
package com.rsa.mobilesdk.sdk;

import android.util.Log;

public class RsaLogger {
    public static void log(String tag, String msg) {
        if (MobileAPI.ENABLE_LOGS) {
            Log.d(tag, msg);
        }
    }

    public static void logLengthy(String tag, String msg) {
        if(MobileAPI.ENABLE_LOGS) {
            printLengthyLogs(tag, msg);
        }
    }

    /**
     * String.valueOf makes a null exception message log as "null".
     */
    public static void withCause(String tag, Exception e) {
        if(MobileAPI.ENABLE_LOGS) {
            Log.d(tag, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A 2500-character string runs i from 0 to 2, giving chunks 0-1000, 1000-2000 and 2000-2500;
     * an exact multiple such as 2000 ends with an empty chunk.
     */
    private static void printLengthyLogs(String tag,String data) {
        int maxLogSize = 1000;
        try {
            for(int i = 0; i <= data.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i+1) * maxLogSize;
                end = end > data.length() ? data.length() : end;
                Log.d(tag,data.substring(start, end));
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
    }
}
