package app.text;

import com.google.common.io.ByteStreams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP exchange the app.text tasks share: one request with HttpURLConnection, the answer
 * read as text (from the error stream too, since the services put their error JSON there).
 */
final class HttpJson {

    /** The status code and body of one answer. */
    static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        boolean isOk() {
            return code >= 200 && code < 300;
        }

        /** The body as JSON, or null when it is none. */
        JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }

    private HttpJson() {
    }

    /** POSTs {@code body} as JSON (or GETs when it is null) with the given headers. */
    static Response request(String url, Map<String, String> headers, JSONObject body, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, in == null ? "" : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8);
        }
    }

    /** {"key": message}, the error shape the callers read. */
    static JSONObject error(String key, String message) {
        try {
            return new JSONObject().put(key, message == null ? "Unknown error" : message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The service's {"error":{"message":…}} text, else the HTTP status with the body. */
    static String errorMessage(Response response) {
        JSONObject json = response.json();
        if (json != null) {
            JSONObject error = json.optJSONObject("error");
            if (error != null && error.has("message")) {
                return error.optString("message");
            }
            if (json.has("error")) {
                return json.optString("error");
            }
        }
        return "HTTP " + response.code + (response.body.isEmpty() ? "" : ": " + response.body);
    }
}
