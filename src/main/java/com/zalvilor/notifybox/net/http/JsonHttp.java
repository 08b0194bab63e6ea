/*
 * Blocking request helper used by the feedback and upgrade calls, so it must run off the main
 * thread. It writes the body as UTF-8 JSON, checks the status, and parses the whole reply into one
 * JSONObject.
 */
package com.zalvilor.notifybox.net.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON object over HttpURLConnection and reads the JSON object answered.
 */
public class JsonHttp {

    /**
     * Blocks until answered; a non-2xx status is thrown as an IOException.
     */
    public static JSONObject post(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Output has to be enabled before getOutputStream is called, or the connection will
            // not send a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getResponseCode completes the request; a 404, for example, becomes IOException "HTTP
            // 404" before any body is read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the reply 4096 bytes at a time until end of stream, so the full reply is
            // decoded once as a whole and never split inside a multi-byte character.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // A reply that is not a JSON object, such as an array or an empty body, throws
            // JSONException.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }
    }
}
