/*
 * Contract for the two server calls: fetching a nonce for an app on a device, and sending a JWS
 * response for validation. Each returns the parsed reply wrapped in an ApiResponse.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.util.List;

public interface ApiManager {

    ApiResponse<Nonce> getNonce(String url, String accessKey, String tenantID, String androidId, String packageName,
                                List<String> apkCertificateDigests);

    ApiResponse<ValidateSafetynetResponse> validateSafetynetResponse(String url, String accessKey, String tenantID,
                                                                     String androidId, String jwsResponse);
}
