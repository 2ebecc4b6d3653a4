/*
 * Performs one request synchronously inside run(), blocking the calling thread until the exchange
 * ends or times out. It builds the address (GET data as query parameters), percent-encodes double
 * quotes, writes any body, and reads the success or error stream. It then parses the text into a
 * JSONObject. The callback is called exactly once per run: with null on any exception, with a JSON
 * object and headers on 2xx, or with the parsed JSON (possibly null) otherwise.
 */
package abbi.io.abbisdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP exchange with a JSON body. GET data travels as query parameters (one per top-level
 * key); POST and PUT send the JSONObject or JSONArray as the body. A 2xx answer goes to
 * onResponse(json, headers) with lower-case header names, anything else to onResponse(json).
 */
public class HttpRequest implements Runnable {

    public enum Method {
        POST, GET, PUT
    }

    /**
     * Applied separately to connecting and to reading, so each can stall up to 15 s before
     * failing.
     */
    private static final int TIMEOUT_MS = 15000;

    private final URL url;
    private final Object body;
    private final Method method;
    private final boolean fallback;
    private final ResponseCallback callback;

    /**
     * @param fallback when true, an error answer that is not JSON is still handed on, as
     *                 {"data":{"msg":text}}, so the caller can show the server's message.
     */
    public HttpRequest(URL url, Object body, Method method, boolean fallback, ResponseCallback callback) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.fallback = fallback;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        int status;
        String text;
        Map<String, List<String>> headers = new HashMap<>();
        try {
            // Only GET folds the data into the address. Other methods keep url as given and send
            // the data as the body below.
            URL target = method == Method.GET ? withQuery(url, body) : url;
            // Quotes in an address (such as categories=["goal"]) go percent-encoded, as Android's
            // HTTP stack sends them; servers refuse them raw.
            target = new URL(target.toString().replace("\"", "%22"));
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            // A null body sends neither Content-Type nor output. The body goes through toString,
            // so a JSONObject or JSONArray is sent as its JSON text.
            if (method != Method.GET && body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error codes, so 4xx and 5xx are read
            // from the error stream instead. That stream may be null, which is why an empty text
            // is allowed.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            text = in == null ? "" : read(in);
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null key and is skipped. Lower-casing merges
                // headers differing only in case, and the last one seen wins.
                if (entry.getKey() != null) {
                    headers.put(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
        } catch (Exception e) {
            SdkLog.error("HTTP %s %s failed: %s", method, url, e.getMessage());
            // A malformed URL, timeout or I/O error all end here, with null and no headers.
            callback.onResponse(null);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        JSONObject json = parse(text);
        if (status >= 200 && status < 300) {
            // An empty or non-JSON success body still yields an empty object, so the success path
            // never passes null.
            callback.onResponse(json != null ? json : new JSONObject(), headers);
        } else {
            SdkLog.error("HTTP %s %s answered %d", method, url, status);
            // Example: a 502 with body "Bad gateway" and fallback set gives {"data":{"msg":"Bad
            // gateway"}}. Without fallback, the callback gets null.
            if (json == null && fallback && !text.isEmpty()) {
                json = new JSONObject();
                try {
                    json.put("data", new JSONObject().put("msg", text));
                } catch (Exception ignored) {
                }
            }
            callback.onResponse(json);
        }
    }

    private static URL withQuery(URL url, Object data) throws Exception {
        if (!(data instanceof JSONObject) || ((JSONObject) data).length() == 0) {
            return url;
        }
        JSONObject json = (JSONObject) data;
        StringBuilder query = new StringBuilder(url.toString());
        // Continues an existing query with '&' rather than starting a second '?'.
        char separator = url.getQuery() == null ? '?' : '&';
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is turned into text with String.valueOf, so nested objects or arrays
            // travel as encoded JSON text. Parameters follow the JSONObject's key order.
            query.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(json.opt(key)), "UTF-8"));
            separator = '&';
        }
        return new URL(query.toString());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }

    /**
     * A JSON array answer is wrapped as {"data":[...]}; text that is not JSON gives null.
     */
    private static JSONObject parse(String text) {
        // Only the first non-blank character decides how the text is parsed. Text starting with
        // anything else gives null without an error log; malformed JSON is logged and also gives
        // null.
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONObject().put("data", new JSONArray(trimmed));
            }
        } catch (Exception e) {
            SdkLog.error("Response is not JSON: %s", e.getMessage());
        }
        return null;
    }
}
