/*
 * Implements both server calls by the same steps: reject null required inputs, build the JSON body
 * with ApiUtils, add headers, send it through NetworkConnection, and parse the reply with
 * ApiUtils. Every exception along the way, the argument checks included, is logged and swallowed.
 * Callers therefore get null instead of an exception and must treat null as failure.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.RsaLogger;
import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiManagerHelper implements ApiManager {

    private static final String TAG = "ApiManagerHelper";

    private NetworkConnection mNetworkConnection;

    private ApiManagerHelper() {
        mNetworkConnection = NetworkConnection.getInstance();
    }

    /**
     * Returns a fresh helper on each call, and each helper holds its own NetworkConnection.
     */
    public static ApiManager getInstance() {
        return new ApiManagerHelper();
    }

    @Override
    public ApiResponse<Nonce> getNonce(String url, String accessKey, String tenantID, String androidId, String packageName,
                                       List<String> apkCertificateDigests) {
        ApiResponse<Nonce> result = null;
        try {
            // These checks throw inside the try, so a missing argument ends as a logged null
            // result, not as an exception at the caller. tenantID is not checked because
            // getHeaders leaves it out when it is null.
            if (accessKey == null) {
                throw new IllegalArgumentException("AccessKey should not be null");
            }
            if (androidId == null) {
                throw new IllegalArgumentException("Android Id should not be null");
            }
            if (packageName == null) {
                throw new IllegalArgumentException("PackageName should not be null");
            }
            if (apkCertificateDigests == null) {
                throw new IllegalArgumentException("apkCertificateDigests should not be null");
            }
            String request = ApiUtils.createGetNonceRequest(androidId, packageName, apkCertificateDigests);
            Map<String, String> headers = getHeaders(accessKey, tenantID);
            // The url is passed on unchecked; execute throws if it is null, and retries a failing
            // request up to three times before giving up.
            String response = mNetworkConnection.execute(url, ApiConstants.ApiMethods.GET_NONCE, headers, request);
            result = ApiUtils.parseGetNonceResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            RsaLogger.withCause(TAG, e);
        }
        return result;
    }

    @Override
    public ApiResponse<ValidateSafetynetResponse> validateSafetynetResponse(String url, String accessKey, String tenantID,
                                                                            String androidId, String jwsResponse) {
        ApiResponse<ValidateSafetynetResponse> result = null;
        try {
            if (accessKey == null) {
                throw new IllegalArgumentException("AccessKey should not be null");
            }
            if (androidId == null) {
                throw new IllegalArgumentException("Android Id should not be null");
            }
            if (jwsResponse == null) {
                throw new IllegalArgumentException("JWS response should not be null");
            }
            String request = ApiUtils.createValidateSafetynetResponseRequest(androidId, jwsResponse);
            Map<String, String> headers = getHeaders(accessKey, tenantID);
            String response = mNetworkConnection.execute(url, ApiConstants.ApiMethods.VALIDATE_SAFETYNET_RESPONSE, headers, request);
            result = ApiUtils.parseValidateSafetynetResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            RsaLogger.withCause(TAG, e);
        }
        return result;
    }

    /**
     * Headers used by both calls: the JSON content type and the access key, plus TenantId only
     * when one was given. A null tenant therefore sends two headers instead of three.
     */
    private Map<String, String> getHeaders(String accessKey, String tenantID) {
        Map<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        headers.put("AccessKey", accessKey);

        if (tenantID != null) {
            headers.put("TenantId", tenantID);
        }
        return headers;
    }
}
