/*
 * Builds the feedback url from the server_base_url resource and posts the comment and email as
 * JSON through JsonHttp on a fresh thread. It reports either the answer's code or the caught error
 * to the ResponseCallback.
 */
package com.zalvilor.notifybox.net.api.feedback;

import android.content.Context;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.net.http.JsonHttp;
import com.zalvilor.notifybox.net.http.NetError;
import com.zalvilor.notifybox.net.http.Response;
import com.zalvilor.notifybox.net.http.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends a feedback comment and optional email to the server's feedback endpoint.
 */
public class FeedbackApi {

    /**
     * Posts {"comments", "email"} on a new thread; the callback runs on that thread.
     */
    public static void send(Context context, final String comments, final String email,
                            final ResponseCallback<Response<Object>> callback) {
        // The resource is read on the caller's thread, before the worker starts. Nothing adds a
        // slash before "feedback", so the base url must end with one.
        final String url = context.getString(R.string.server_base_url) + "feedback";
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("comments", comments);
                    body.put("email", email);
                    JSONObject answer = JsonHttp.post(url, body);
                    // Success means only that a 2xx JSON object came back. The server's own code
                    // is passed on, or an empty string when the answer has none, and callers judge
                    // the outcome from it.
                    callback.onSuccess(new Response<Object>(answer.optString("code"), null));
                } catch (IOException | JSONException e) {
                    Logger.error("FeedbackApi send failed : " + e);
                    // Network, HTTP-status and parse failures all arrive here as a NetError whose
                    // message is the exception's toString.
                    callback.onFailure(new NetError(e.toString()));
                }
            }
        }.start();
    }
}
