/*
 * Sends this package's name and installed version code to the upgrade endpoint on a fresh thread,
 * and turns the reply's optional data object into an UpgradeInfo. The server's code reaches the
 * callback inside a Response, while transport or parse failures go to onFailure instead.
 */
package com.zalvilor.notifybox.net.upgrade.data;

import android.content.Context;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.AppVersion;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.net.http.JsonHttp;
import com.zalvilor.notifybox.net.http.NetError;
import com.zalvilor.notifybox.net.http.Response;
import com.zalvilor.notifybox.net.http.ResponseCallback;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Asks the server's upgrade endpoint for the latest release of this app.
 */
public class UpgradeRequest {

    /**
     * Posts {"package", "versionCode"} on a new thread; the answer's data, when present, becomes
     * the UpgradeInfo. The callback runs on that thread.
     */
    public static void send(Context context, final ResponseCallback<Response<UpgradeInfo>> callback) {
        // The url and package name are taken from the passed context before the thread starts, so
        // the worker never touches that context.
        final String url = context.getString(R.string.server_base_url) + "upgrade";
        final String packageName = context.getPackageName();
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("package", packageName);
                    // Read on the worker thread; it sends 0 when the package lookup fails.
                    body.put("versionCode", AppVersion.getVersionCode());
                    JSONObject answer = JsonHttp.post(url, body);
                    UpgradeInfo info = null;
                    // A reply without a data object still counts as success but carries null data,
                    // so callers must check getData before using it.
                    JSONObject data = answer.optJSONObject("data");
                    if (data != null) {
                        // Data that lacks url or an integer versionCode throws JSONException here
                        // and is reported as a failure rather than a null UpgradeInfo. The update
                        // flag is left false, because nothing here compares versions.
                        info = new UpgradeInfo(data.getString("url"), data.getInt("versionCode"));
                    }
                    callback.onSuccess(new Response<UpgradeInfo>(answer.optString("code"), info));
                } catch (IOException | JSONException e) {
                    Logger.error("UpgradeRequest send failed : " + e);
                    callback.onFailure(new NetError(e.toString()));
                }
            }
        }.start();
    }
}
