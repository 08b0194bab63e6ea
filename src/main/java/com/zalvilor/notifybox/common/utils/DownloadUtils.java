/*
 * Logs the url and starts an ACTION_VIEW intent for it from the given activity; startActivity
 * throws ActivityNotFoundException when no app can handle the url.
 */
package com.zalvilor.notifybox.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a download url in whatever app handles it, such as the store or a browser.
 */
public class DownloadUtils {

    public static void openDownload(Activity activity, String url) {
        Logger.debugTrace("openDownload url = " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
}
