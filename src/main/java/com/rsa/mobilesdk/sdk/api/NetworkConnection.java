/*
 * Sends one HTTP request built from an ApiMethods entry and returns the body as a string. execute
 * checks its inputs, joins the base URL and path, and calls executeInternal up to three times,
 * rethrowing the last exception. executeInternal gets the connection from getConnection, writes
 * the body, treats status codes above 210 as failures, and releases the stream and connection in a
 * finally block.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.RsaLogger;
import com.rsa.mobilesdk.sdk.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Basic class that can communicate with an HTTP endpoint.
 */
class NetworkConnection extends BaseNetworkConnection {
    private static final String TAG = "NetworkConnection";

    private NetworkConnection() {
    }

    /**
     * Creates a new instance per call; no request state is kept between calls.
     */
    public static NetworkConnection getInstance() {
        return new NetworkConnection();
    }

    /**
     * Executes the HTTP call described by {@code _method} against {@code _url}, trying up to three times.
     *
     * @param _url         URL to run the API call on
     * @return the response body as a String, or null if the connection returned no stream
     * @throws Exception in case of any exception occurred.
     */
    String execute(String _url, ApiConstants.ApiMethods _method, Map<String, String> _header, String _postData) throws Exception {
        if (_url == null) {
            throw new IllegalArgumentException("URL should not be null");
        }
        if (_method == null) {
            throw new IllegalArgumentException("ApiMethods should not be null");
        }
        if (_method.getMethodName() == null) {
            throw new IllegalArgumentException("Method name should not be null");
        }
        if (_method.getMethodType() == null) {
            throw new IllegalArgumentException("Method type should not be null");
        }
        // count is both the loop guard and the success flag. Success sets it to 3 to leave the
        // loop, and each failure adds one. So fail, fail, succeed returns the third reply, while a
        // third failure rethrows that attempt's exception.
        int count = 0;
        String URL = _url + _method.getMethodName();
        RsaLogger.log(TAG, "Request Url=" + URL);
        String response = null;
        while (count < 3) {
            try {
                response = executeInternal(URL, _method.getMethodType(), _header, _postData);
                count = 3;
            } catch (Exception ex) {
                // Only failures that carry a message are logged; the count advances either way.
                if (ex.getMessage() != null) {
                    RsaLogger.log(TAG, ex.getMessage());
                }
                count++;
                if (count >= 3) {
                    throw ex;
                }
            }
        }
        return response;
    }

    private String executeInternal(String URL, String methodType, Map<String, String> _header, String _postData) throws Exception {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        String response = null;
        try {
            conn = getConnection(URL, methodType, _header, null);
            if (conn == null) {
                throw new IllegalStateException("HttpURLConnection/HttpsUrlConnection object should not be null");
            }
            // getOutputStream already opens the connection, so the later connect() only matters
            // when there is no body to send.
            if (_postData != null) {
                RsaLogger.logLengthy(TAG, "API POST Request=" + _postData);
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                out.write(_postData);
                out.flush();
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            // Codes up to 210 count as success. Anything higher, such as 401 or 500, throws
            // IOException, which execute counts as a failed attempt and retries.
            if (responseCode > 210) {
                throw new IOException("HTTP error code: " + responseCode + "HTTP message: " + responseMessage);
            }
            inputStream = conn.getInputStream();
            // A null stream leaves response null, which parseAndSetCommonFields reports as
            // INVALID_JSON.
            if (inputStream != null) {
                response = Utils.convertInputStreamToString(inputStream);
            }
            RsaLogger.logLengthy(TAG, "API Response=" + response);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
