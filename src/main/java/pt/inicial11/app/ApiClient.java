/*
 * Wraps the app's JSON HTTP API. Every call builds its URL from BASE and an action name and sends
 * the stored visitor id as a header; authenticated calls also send a bearer token from
 * SecureStore. Responses are parsed into a JSONObject, and a status of 400 or above becomes an
 * ApiException. A 401 on an authenticated call triggers one token rotation, unless another call
 * has rotated the token meanwhile, and one replay. Calls block on the network, so callers run them
 * off the main thread, as AlbumActivity does.
 */
package pt.inicial11.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class ApiClient {
    static final String BASE = System.getProperty("inicial11.api", "https://app.example/Mobile/api/index.php?action=");
    /** Shared by every instance, so calls that are refused together rotate the token once. */
    private static final Object ROTATION = new Object();
    private final SecureStore store;
    private final String visitorId;

    ApiClient(Context context) {
        store = new SecureStore(context);
        // The visitor id is created once and kept in shared preferences, so every later client
        // instance sends the same X-11Inicial-Visitor value.
        SharedPreferences metrics = context.getSharedPreferences("11inicial_metrics", Context.MODE_PRIVATE);
        String existing = metrics.getString("visitor_id", "");
        if (existing == null || existing.isEmpty()) {
            existing = UUID.randomUUID().toString();
            metrics.edit().putString("visitor_id", existing).apply();
        }
        visitorId = existing;
    }

    JSONObject get(String action) throws Exception { return request("GET", action, null, false); }
    JSONObject getAuth(String action) throws Exception { return request("GET", action, null, true); }
    /**
     * Used where signing in is optional. With no stored token it goes straight to an anonymous
     * GET. If the authenticated call still ends in 401 after rotation, the stored credentials are
     * cleared and the request is repeated anonymously; other errors pass through.
     */
    JSONObject getOptionalAuth(String action) throws Exception {
        if (store.token().isEmpty()) return get(action);
        try { return getAuth(action); }
        catch (ApiException e) {
            if (e.status != 401) throw e;
            store.clear();
            return get(action);
        }
    }
    JSONObject post(String action, JSONObject body, boolean authenticated) throws Exception { return request("POST", action, body, authenticated); }
    JSONObject postAuth(String action, JSONObject body) throws Exception { return request("POST", action, body, true); }

    private JSONObject request(String method, String action, JSONObject body, boolean authenticated) throws Exception {
        // The package-level entry points all allow one rotation retry.
        return request(method, action, body, authenticated, true);
    }

    private JSONObject request(String method, String action, JSONObject body, boolean authenticated, boolean retry) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + action).openConnection();
        connection.setRequestMethod(method);
        // Allows 12 s to connect and 25 s to read; going past either makes the call throw an
        // IOException.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-11Inicial-Visitor", visitorId);
        String token = "";
        if (authenticated) {
            token = store.token();
            // A missing token is reported as a 401 without sending anything, so callers handle it
            // like a server rejection; because it is thrown here, no rotation is tried.
            if (token.isEmpty()) throw new ApiException(401, "authentication_required");
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status;
        JSONObject json;
        // The connection is released even when reading or parsing the body throws.
        try {
            status = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, so the server's error JSON
            // is still available.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            StringBuilder response = new StringBuilder();
            // An error response without a body has no error stream.
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
            // An empty body becomes an empty object; a body that is not JSON throws JSONException.
            json = response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
        } finally { connection.disconnect(); }
        // On a rejected token, try once to rotate it and repeat the request.
        if (status == 401 && authenticated && retry) {
            String newToken;
            synchronized (ROTATION) {
                newToken = store.token();
                // A stored token other than the one sent was rotated by another call, so it is
                // replayed as it is; otherwise this call rotates it.
                if (newToken.equals(token)) {
                    newToken = "";
                    try {
                        // Passing retry as false stops both the rotation call and the replay from
                        // rotating again, so at most three requests are made. Rotation
                        // authenticates with the current token and posts an empty object.
                        JSONObject rotated = request("POST", "rotate_token", new JSONObject(), true, false);
                        newToken = rotated.optString("token", "");
                    } catch (Exception ignored) {
                        // Rotation failed; the original 401 is reported below.
                    }
                    if (!newToken.isEmpty()) store.saveToken(newToken);
                }
            }
            // The replay's own reply or error is what the caller gets.
            if (!newToken.isEmpty()) return request(method, action, body, true, false);
        }
        // Reached when rotation failed or returned no token, so the original status and the
        // server's error and message fields are reported.
        if (status >= 400) {
            throw new ApiException(status, json.optString("error", "request_failed"),
                    json.optString("message", ""));
        }
        return json;
    }

    /**
     * Carries the HTTP status and the server's error code; the message falls back to the code when
     * no message text is given, so (401, authentication_required) has that code as its message.
     */
    static class ApiException extends Exception {
        final int status;
        final String code;
        ApiException(int status, String code) { this(status, code, ""); }
        ApiException(int status, String code, String message) {
            super(message.isEmpty() ? code : message);
            this.status = status;
            this.code = code;
        }
    }
}
