// Stand-in for the SafetyNet validation server that the RSA SDK calls: a small HTTP server on a
// free loopback port. /getNonce issues a nonce to a caller with the right access key;
// /validateSafetyNetResponse reads the JWS payload and checks its nonce against those it issued
// (each one usable once). responseValidation bits: 1 basicIntegrity false, 2 ctsProfileMatch
// false, 4 nonce not issued here, 8 package other than the one the nonce was issued to.
package standins;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SafetyNetValidationServer implements Closeable {
    private final HttpServer server;
    private final String accessKeyHeader;
    private final Map<String, String> issuedNonces = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private SafetyNetValidationServer(String accessKey) throws IOException {
        accessKeyHeader = Base64.encodeToString(accessKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getNonce", exchange -> serve(exchange, this::getNonce));
        server.createContext("/validateSafetyNetResponse", exchange -> serve(exchange, this::validate));
        server.start();
    }

    /** Starts the server for callers that send this access key. */
    public static SafetyNetValidationServer start(String accessKey) throws IOException {
        return new SafetyNetValidationServer(accessKey);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private JSONObject getNonce(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
        if (!accessKeyHeader.equals(exchange.getRequestHeaders().getFirst("AccessKey"))) {
            return status(false, 401, "Invalid access key");
        }
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        String encoded = Base64.encodeToString(nonce, Base64.NO_WRAP);
        issuedNonces.put(encoded, request.getString("apkPackageName"));
        return status(true, 200, "Success").put("nonce", encoded);
    }

    private JSONObject validate(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
        if (!accessKeyHeader.equals(exchange.getRequestHeaders().getFirst("AccessKey"))) {
            return status(false, 401, "Invalid access key");
        }
        String[] parts = request.getString("jwsResponse").split("\\.");
        if (parts.length != 3) {
            return status(false, 400, "Malformed JWS");
        }
        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        String packageName = issuedNonces.remove(payload.optString("nonce"));
        boolean basicIntegrity = packageName != null && payload.optBoolean("basicIntegrity", false);
        boolean ctsProfileMatch = packageName != null && payload.optBoolean("ctsProfileMatch", false);
        int validation = (basicIntegrity ? 0 : 1) | (ctsProfileMatch ? 0 : 2);
        if (packageName == null) {
            validation |= 4;
        } else if (!packageName.equals(payload.optString("apkPackageName"))) {
            validation |= 8;
        }
        JSONObject reply = packageName == null ? status(false, 403, "Nonce was not issued by this server")
                : status(true, 200, "Success");
        return reply.put("responseValidation", validation)
                .put("basicIntegrity", String.valueOf(basicIntegrity))
                .put("ctsProfileMatch", String.valueOf(ctsProfileMatch));
    }

    private static JSONObject status(boolean status, int code, String description) throws JSONException {
        return new JSONObject().put("status", status).put("statusCode", code).put("statusDescription", description);
    }

    private interface Endpoint {
        JSONObject answer(HttpExchange exchange) throws IOException, JSONException;
    }

    /** Answers with the endpoint's JSON, or 400 when the request is not the JSON it reads. */
    private static void serve(HttpExchange exchange, Endpoint endpoint) throws IOException {
        byte[] bytes;
        int code = 200;
        try {
            bytes = endpoint.answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            bytes = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
