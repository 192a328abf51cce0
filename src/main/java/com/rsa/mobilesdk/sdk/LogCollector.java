/*
 * Stores timestamped log strings in memory while logging is enabled, echoes check entries to the
 * Android log, and returns the stored entries as JSON under a caller-given key. The enable flag is
 * set once at construction.
 */
package com.rsa.mobilesdk.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LogCollector {

    private static final String TAG = "LogCollector";
    private boolean mLogEnabled;
    private List<String> mLogs;

    LogCollector(boolean isLogEnabled) {
        mLogs = new ArrayList<>();
        mLogEnabled = isLogEnabled;
    }

    protected void addLog(String log) {
        if (mLogEnabled && mLogs != null) {
            // Each entry is prefixed with epoch milliseconds and a dash, such as "1000-start".
            mLogs.add(System.currentTimeMillis() + "-" + log);
        }
    }

    protected void addSpecificCheckLogs(String method, String check) {
        if (mLogEnabled) {
            if (mLogs != null) {
                mLogs.add(System.currentTimeMillis() + "-" + method + "-" + check);
            }
            // The Android log line is written even when the list is null.
            printSpecificCheckLog(TAG, method, check);
        }
    }

    protected void printSpecificCheckLog(String TAG, String method, String checkCounter) {

        if (mLogEnabled) {
            // For method "verify" and check "3", this logs "verify@3@1".
            Log.i(TAG, method + "@" + checkCounter + "@1");
        }

    }

    protected boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * With no entries this gives {"name":[]}; if building the JSON throws, it returns null.
     */
    protected String getLogs(String name) {
        String result = null;

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jArray = new JSONArray();

            if (mLogs != null) {
                for (String log : mLogs) {
                    jArray.put(log);
                }
            }
            jsonObject.put(name, jArray);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
