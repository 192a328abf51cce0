package com.rsa.mobilesdk.sdk.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the HTTP(S) connections of NetworkConnection.
 */
abstract class BaseNetworkConnection {
    /**
     * Applies to both connect and read, so a stalled server can hold a request up to 30 s in each
     * phase.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * A connection ready for the request: method, headers and timeouts set, output enabled for
     * POST. An HTTPS connection uses the given socket factory, or the default one when null.
     */
    protected HttpURLConnection getConnection(String url, String methodType, Map<String, String> headers,
                                              SSLSocketFactory socketFactory) throws IOException {
        // openConnection does not connect yet. Everything below must be set before the first write
        // or read, because later header changes throw IllegalStateException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A plain HTTP connection ignores the factory.
        if (socketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        connection.setRequestMethod(methodType);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setDoInput(true);
        // Only the POST method type enables a request body.
        connection.setDoOutput(ApiConstants.METHOD_TYPE_POST.equals(methodType));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }
}
