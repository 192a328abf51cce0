/*
 * Holds the fixed strings and codes that the API layer shares. These are the endpoint paths and
 * HTTP verb, the InternalMessages codes used when a reply cannot supply its own status, the
 * ApiMethods table that NetworkConnection reads to build each call, and the JSON key names that
 * ApiUtils writes into requests and reads from replies.
 */
package com.rsa.mobilesdk.sdk.api;

public final class ApiConstants {

    public static final String METHOD_TYPE_POST = "POST";

    /**
     * Paths that NetworkConnection.execute appends to the caller's base URL, so a base ending in
     * /api becomes /api/getNonce.
     */
    public static final String METHOD_GET_NONCE = "/getNonce";
    public static final String METHOD_VALIDATE_SAFETYNET_RESPONSE = "/validateSafetyNetResponse";

    public static final int METHOD_CODE_GET_NONCE = 1;
    public static final int METHOD_CODE_VALIDATE_SAFETYNET_RESPONSE = 2;
    /**
     * Private because only the INVALID entry uses it; that entry has no path or verb, so execute
     * rejects it with IllegalArgumentException.
     */
    private static final int METHOD_CODE_INVALID = -1;

    private ApiConstants() {
    }

    /**
     * Status code and text that ApiUtils writes onto an ApiResponse, with status false, when the
     * server reply cannot provide them itself.
     */
    public enum InternalMessages {
        SUCCESS(200, "Success"),
        GENERIC_ERROR_MESSAGE(1000, "Something went wrong while processing your request"),
        STATUS_NOT_AVAILABLE(1001, "Status is not available"),
        INVALID_JSON(1001, "Invalid JSON"),
        NONCE_NOT_AVAILABLE(1002, "Nonce is not available is JSON response");
        private int code;
        private String message;

        InternalMessages(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Ties a method code to its path and HTTP verb; execute refuses any entry whose path or verb
     * is null, as with INVALID.
     */
    public enum ApiMethods {
        GET_NONCE(METHOD_CODE_GET_NONCE, METHOD_GET_NONCE, METHOD_TYPE_POST),
        VALIDATE_SAFETYNET_RESPONSE(METHOD_CODE_VALIDATE_SAFETYNET_RESPONSE, METHOD_VALIDATE_SAFETYNET_RESPONSE, METHOD_TYPE_POST),
        INVALID(METHOD_CODE_INVALID, null, null);

        private int methodCode;
        private String methodName;
        private String methodType;

        ApiMethods(int code, String methodName, String methodType) {
            this.methodCode = code;
            this.methodName = methodName;
            this.methodType = methodType;
        }

        public int getMethodCode() {
            return methodCode;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getMethodType() {
            return methodType;
        }

    }

    /**
     * Key names that ApiUtils uses both for building request bodies and for reading replies;
     * package-private, so only this package sees them.
     */
    final class ApiRequestResponseConstants {
        /**
         * JSON parameters returned in response.
         * For Get nonce API
         */

        final static String KEY_STATUS = "status";
        final static String KEY_STATUS_DESCRIPTION = "statusDescription";
        final static String KEY_STATUS_CODE = "statusCode";
        final static String KEY_NONCE = "nonce";

        /**
         * JSON parameters returned in response.
         * For Validate SafetyNet API
         */
        final static String KEY_RESPONSE_VALIDATION = "responseValidation";
        final static String KEY_BASIC_INTEGRITY = "basicIntegrity";
        final static String KEY_CTS_PROFILE_MATCH = "ctsProfileMatch";

        /**
         * JSON parameters to be sent in request.
         * For Validate SafetyNet API
         */
        final static String KEY_JWS_RESPONSE = "jwsResponse";

        /**
         * JSON parameters to be sent in request.
         * For Get nonce API
         */
        final static String KEY_ANDROID_ID = "androidId";
        final static String KEY_APK_PACKAGENAME = "apkPackageName";
        final static String KEY_APK_CERTIFICATE_DIGENTS = "apkCertificateDigests";
    }
}
