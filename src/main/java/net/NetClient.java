/*
 * Sends one POST through HttpURLConnection and turns the status, the body or an exception into a
 * handler callback carrying the body text.
 */
package net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import annotation.WorkerThread;
import applog.api.ResponseHandler;

/** Posts on the calling thread: 2xx with a JSON body goes to onResponse, anything else to onFailure. */
public class NetClient {

    @WorkerThread
    public void post(String url, Map<String, String> headers, byte[] body, ResponseHandler h) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read limits make a silent server end in a timeout exception,
            // which reaches onFailure instead of hanging the worker.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            headers.forEach(conn::setRequestProperty);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // Error bodies come from the error stream, which can be null; that case reads as an
            // empty string, so a 503 with no body gives "HTTP 503: ".
            InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
            String response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code / 100 != 2) {
                h.onFailure("HTTP " + code + ": " + response);
                return;
            }
            JSONObject json;
            // A 2xx body that is empty or not a JSON object fails here and is reported with its
            // text instead of reaching onResponse.
            try {
                json = new JSONObject(response);
            } catch (Exception e) {
                h.onFailure("not JSON: " + response);
                return;
            }
            h.onResponse(json);
        } catch (Exception e) {
            h.onFailure(e.toString());
        } finally {
            // disconnect in finally runs on every path, including both early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
