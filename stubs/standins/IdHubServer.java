// Stand-in for the ID hub that the ID-document SDK calls: a small HTTP server on a free loopback
// port. Its licence endpoint always refuses, so it never hands out a token. It keeps each
// session's resource groups (the documents to acquire, as the bank sets them up), stores every
// uploaded part and the document type sent with it (as the group's currentType), and marks a
// group loaded when all its parts are uploaded.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdHubServer implements Closeable {
    private static final Pattern GROUPS = Pattern.compile("/api/sessions/([^/]+)/resourcegroups");
    private static final Pattern PART = Pattern.compile("/api/sessions/([^/]+)/resourcegroups/([^/]+)/resources/([^/]+)");
    private static final Pattern OPERATION = Pattern.compile("/api/sessions/([^/]+)/resourcegroups/([^/]+)/operations/([^/]+)");

    private final HttpServer server;
    private final Map<String, JSONArray> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();

    private IdHubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static IdHubServer start() throws IOException {
        return new IdHubServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A session and its resource groups: id, name, userId, isOptional, allowedTypes, resources [{id, description}]. */
    public void addSession(String sessionId, JSONArray groups) {
        sessions.put(sessionId, groups);
    }

    /** The bytes of the file uploaded for a part, or null. */
    public byte[] uploadedPart(String sessionId, String groupId, String resourceId) {
        return parts.get(sessionId + "/" + groupId + "/" + resourceId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String reply;
        try {
            Matcher m;
            if (path.equals("/api/license/token")) {
                code = 401;
                reply = "{\"error\":\"invalid_grant\",\"error_description\":\"licence refused\"}";
            } else if (!authorized(exchange)) {
                code = 401;
                reply = "{\"error\":\"invalid_token\"}";
            } else if ((m = GROUPS.matcher(path)).matches() && sessions.containsKey(m.group(1))) {
                reply = sessions.get(m.group(1)).toString();
            } else if ((m = PART.matcher(path)).matches() && group(m) != null && part(group(m), m.group(3)) != null) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] file = formPart(contentType, body, "filename=");
                byte[] type = formPart(contentType, body, "name=\"type\"");
                if (type != null) {
                    group(m).put("currentType", new String(type, StandardCharsets.UTF_8));
                }
                if (file == null) {
                    code = 400;
                    reply = "{\"error\":\"no file part\"}";
                } else {
                    parts.put(m.group(1) + "/" + m.group(2) + "/" + m.group(3), file);
                    part(group(m), m.group(3)).put("isLoaded", true);
                    reply = new JSONObject().put("id", m.group(3)).put("size", file.length).toString();
                }
            } else if ((m = OPERATION.matcher(path)).matches() && group(m) != null) {
                JSONObject group = group(m);
                boolean loaded = true;
                JSONArray resources = group.getJSONArray("resources");
                for (int i = 0; i < resources.length(); i++) {
                    loaded &= resources.getJSONObject(i).optBoolean("isLoaded");
                }
                group.put("isLoaded", loaded);
                reply = group.toString();
            } else {
                code = 404;
                reply = "{\"error\":\"not found\"}";
            }
        } catch (JSONException e) {
            code = 500;
            reply = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.toLowerCase().startsWith("bearer ")
                && !authorization.substring(7).trim().isEmpty() && !authorization.substring(7).trim().equals("null");
    }

    private JSONObject group(Matcher m) throws JSONException {
        JSONArray groups = sessions.get(m.group(1));
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("id").equals(m.group(2))) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject part(JSONObject group, String resourceId) throws JSONException {
        JSONArray resources = group.getJSONArray("resources");
        for (int i = 0; i < resources.length(); i++) {
            if (resources.getJSONObject(i).getString("id").equals(resourceId)) {
                return resources.getJSONObject(i);
            }
        }
        return null;
    }

    /** The body of the multipart/form-data part whose headers hold the marker. */
    static byte[] formPart(String contentType, byte[] body, String marker) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains(marker)) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
