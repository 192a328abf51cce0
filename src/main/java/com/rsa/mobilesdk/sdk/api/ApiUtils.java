/*
 * Converts between Java values and the JSON bodies of the two API calls. The create methods build
 * request strings. The parse methods first copy status, statusDescription and statusCode into the
 * ApiResponse through parseAndSetCommonFields, then read the fields specific to the call. When the
 * reply lacks a status or cannot be parsed, an InternalMessages entry supplies the code and text
 * instead, and status is set to false.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiUtils {

    private ApiUtils() {
    }

    /**
     * Produces a body such as
     * {"androidId":…,"apkPackageName":…,"apkCertificateDigests":["d1","d2"]}, and an empty digest
     * list gives an empty array.
     */
    static String createGetNonceRequest(String androidId, String packageName,
                                        List<String> apkCertificateDigests) throws JSONException {
        JSONObject requestJson = new JSONObject();
        requestJson.put(ApiConstants.ApiRequestResponseConstants.KEY_ANDROID_ID, androidId);
        requestJson.put(ApiConstants.ApiRequestResponseConstants.KEY_APK_PACKAGENAME, packageName);
        JSONArray jsonArray = new JSONArray();
        for (String str : apkCertificateDigests) {
            jsonArray.put(str);
        }
        requestJson.put(ApiConstants.ApiRequestResponseConstants.KEY_APK_CERTIFICATE_DIGENTS, jsonArray);
        return requestJson.toString();
    }

    static String createValidateSafetynetResponseRequest(String androidId, String jwsResponse) throws JSONException {
        JSONObject requestJson = new JSONObject();
        requestJson.put(ApiConstants.ApiRequestResponseConstants.KEY_ANDROID_ID, androidId);
        requestJson.put(ApiConstants.ApiRequestResponseConstants.KEY_JWS_RESPONSE, jwsResponse);
        return requestJson.toString();
    }

    static ApiResponse<Nonce> parseGetNonceResponse(String response) throws JSONException {
        ApiResponse<Nonce> apiResponse = new ApiResponse<>();
        parseAndSetCommonFields(apiResponse, response);
        // The nonce is read only when the server reported success; a false status leaves the
        // payload null and keeps the server's own code and description.
        if (apiResponse.isStatus()) {
            JSONObject jsonObject = new JSONObject(response);
            // Rejects a missing key or a nonce whose text equals "null"; either case turns status
            // to false with NONCE_NOT_AVAILABLE, code 1002, and leaves the payload null.
            if (jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_NONCE) && jsonObject
                    .getString(ApiConstants.ApiRequestResponseConstants.KEY_NONCE) != null && !jsonObject
                    .getString(ApiConstants.ApiRequestResponseConstants.KEY_NONCE).equals("null")) {
                Nonce nonce = new Nonce(jsonObject.getString(ApiConstants.ApiRequestResponseConstants.KEY_NONCE));
                apiResponse.setResponse(nonce);
            } else {
                setCommonResponseProperties(apiResponse, false, ApiConstants.InternalMessages.NONCE_NOT_AVAILABLE);
            }
        }
        return apiResponse;

    }

    static ApiResponse<ValidateSafetynetResponse> parseValidateSafetynetResponse(String response) throws JSONException {
        ApiResponse<ValidateSafetynetResponse> apiResponse = new ApiResponse<>();
        // Unlike the nonce parser, this one reads the fields below whatever the status is, so a
        // failed status still yields a payload.
        parseAndSetCommonFields(apiResponse, response);
        // Parses the reply a second time, outside the common helper's catch, so a body that is not
        // valid JSON throws JSONException here, and ApiManagerHelper turns that into a null
        // result.
        JSONObject jsonObject = new JSONObject(response);
        // Defaults kept when a key is absent: -1 for the validation code and empty strings for the
        // two checks.
        int responseValidation = -1;
        String ctsProfileMatch = "";
        String basicIntegrity = "";
        if (jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_RESPONSE_VALIDATION)) {
            responseValidation = jsonObject.getInt(ApiConstants.ApiRequestResponseConstants.KEY_RESPONSE_VALIDATION);
        }
        if (jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_CTS_PROFILE_MATCH)) {
            ctsProfileMatch = jsonObject.getString(ApiConstants.ApiRequestResponseConstants.KEY_CTS_PROFILE_MATCH);
        }
        if (jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_BASIC_INTEGRITY)) {
            basicIntegrity = jsonObject.getString(ApiConstants.ApiRequestResponseConstants.KEY_BASIC_INTEGRITY);
        }
        ValidateSafetynetResponse validateSafetynetResponse = new ValidateSafetynetResponse(responseValidation,
                ctsProfileMatch, basicIntegrity);

        apiResponse.setResponse(validateSafetynetResponse);
        return apiResponse;
    }

    /**
     * Fills the status fields from the reply or, failing that, from InternalMessages. A null reply
     * or a JSONException gives status false with INVALID_JSON, code 1001, and a reply without a
     * status key gives STATUS_NOT_AVAILABLE, also 1001.
     */
    private static void parseAndSetCommonFields(ApiResponse apiResponse, String response) {
        try {
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_STATUS)) {
                    setCommonResponseProperties(apiResponse, false, ApiConstants.InternalMessages.STATUS_NOT_AVAILABLE);
                } else {
                    // If status reads as true but a later getString or getInt throws, the catch
                    // overwrites status to false with INVALID_JSON. Description and code are
                    // optional and are left unset when absent.
                    apiResponse.setStatus(jsonObject.getBoolean(ApiConstants.ApiRequestResponseConstants.KEY_STATUS));
                    if (jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_STATUS_DESCRIPTION)) {
                        apiResponse.setStatusDescription(jsonObject.getString(ApiConstants.ApiRequestResponseConstants.KEY_STATUS_DESCRIPTION));
                    }
                    if (jsonObject.has(ApiConstants.ApiRequestResponseConstants.KEY_STATUS_CODE)) {
                        apiResponse.setStatusCode(jsonObject.getInt(ApiConstants.ApiRequestResponseConstants.KEY_STATUS_CODE));
                    }
                }
            } else {
                setCommonResponseProperties(apiResponse, false, ApiConstants.InternalMessages.INVALID_JSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setCommonResponseProperties(apiResponse, false, ApiConstants.InternalMessages.INVALID_JSON);
        }
    }

    /**
     * Sets all three fields together, so a later failure such as a missing nonce replaces whatever
     * status the server sent.
     */
    private static void setCommonResponseProperties(ApiResponse apiResponse, boolean status, ApiConstants.InternalMessages internalMessages) {
        apiResponse.setStatus(status);
        apiResponse.setStatusCode(internalMessages.getCode());
        apiResponse.setStatusDescription(internalMessages.getMessage());
    }
}
