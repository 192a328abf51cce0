// Stand-in for the mobile platform's logger: writes to the Android log under the logger's name.
package com.ralsalor.common;

import android.util.Log;

public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(String tag) {
        return new Logger(tag);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
