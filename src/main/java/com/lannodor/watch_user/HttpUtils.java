/*
 * Sends GET and POST requests through HttpURLConnection, both going through one private request
 * method that sets the method, an optional bearer token and an optional JSON body, then reads the
 * whole response body as UTF-8 text. Status codes outside 200 to 299 and I/O errors are logged
 * with the method and URL and give null, so callers test for null instead of catching exceptions.
 * The class holds no state, so a new instance per call works.
 */
package com.lannodor.watch_user;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP calls to the backend; run them off the UI thread. Each returns the response body,
 * or null when the request fails or the server refuses it.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /** GET url with params as an encoded query string, authorized by accessToken when one is given. */
    public String get(String url, String accessToken, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? (url.contains("?") ? "&" : "?") : "&")
                        .append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            }
        }
        return request("GET", url + query, accessToken, null);
    }

    /** POST a JSON body to url. */
    public String post(String url, String json) {
        return request("POST", url, null, json);
    }

    private String request(String method, String url, String accessToken, String json) {
        HttpURLConnection connection = null;
        try {
            // Opening creates the connection object only; the request goes out at getOutputStream
            // or getResponseCode.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (accessToken != null)
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (json != null) {
                // setDoOutput has to come before getOutputStream, which otherwise fails for a
                // request with a body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Waits for the status line, sending the request first if no body was written.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, method + " " + url + ": HTTP " + code);
                return null;
            }
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                // Stops at -1, the end of the stream; the buffer is never empty, so read does not
                // return 0 before then.
                while ((len = is.read(buffer)) > 0)
                    body.write(buffer, 0, len);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            Log.e(TAG, method + " " + url + ": " + e);
            return null;
        } finally {
            // Runs on every path, the early null returns included, so the connection is always
            // released.
            if (connection != null)
                connection.disconnect();
        }
    }
}
