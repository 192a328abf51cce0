/*
 * Carries a list of harmful-app entries together with a success flag, status code and message for
 * one request.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

import java.util.ArrayList;
import java.util.List;

class HarmfulAppsResponseInternal extends Status {

    private List<HarmfulAppsData> harmfulAppsDataList = new ArrayList<>();

    void setHarmfulAppsDataList(List<HarmfulAppsData> list) {
        // Appends rather than replaces, so repeated calls accumulate entries; a null list is
        // ignored.
        if (list != null) {
            harmfulAppsDataList.addAll(list);
        }
    }

    List<HarmfulAppsData> getHarmfulAppsDataList() {
        return this.harmfulAppsDataList;
    }

    void setStatus(boolean success, String code, String message) {
        setStatus(success);
        setStatusCode(code);
        setMessage(message);
    }
}
