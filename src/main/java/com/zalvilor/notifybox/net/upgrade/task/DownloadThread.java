/*
 * Downloads an upgrade APK through the system DownloadManager on its own thread and reports the
 * outcome to a subclass through onDownloadResult. run first clears any unfinished download left
 * from an earlier attempt. It then either reports a file already on disk at once, or enqueues a
 * new download, saves its id through AppUtils, registers a completion receiver and parks the
 * thread in a Looper loop. The receiver checks the finished download's status and reports the path
 * when it succeeded. For the download this thread enqueued, it also unregisters itself and quits
 * the loop, which lets run return.
 */
package com.zalvilor.notifybox.net.upgrade.task;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;
import com.zalvilor.notifybox.net.upgrade.file.ApkFile;

public abstract class DownloadThread extends Thread {
    private Context context;
    private UpgradeInfo upgradeInfo;
    private ApkFile apkFile;
    private DownloadManager downloadManager;
    /**
     * Id of the tracked download. removeStaleDownload reads it from AppUtils, the enqueue result
     * replaces it, and the receiver compares against it before shutting down.
     */
    private long downloadId;
    /**
     * Looper of this thread, set in startDownload and quit by the receiver; it stays null until
     * the loop is prepared.
     */
    private Looper looper;

    public DownloadThread(Context context, UpgradeInfo upgradeInfo) {
        this.context = context;
        this.upgradeInfo = upgradeInfo;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void run() {
        String url = upgradeInfo.getUrl();
        // With an empty URL nothing is done and onDownloadResult is never called.
        if (!TextUtils.isEmpty(url)) {
            removeStaleDownload();
            apkFile = new ApkFile(context, upgradeInfo.getUrl(), "" + upgradeInfo.getVersionCode());
            // A file kept from an earlier run for the same URL and version code is reported with
            // isExisted true, and no download is made.
            if (apkFile.exists()) {
                onDownloadResult(apkFile.getPath(), true);
            } else {
                try {
                    startDownload(apkFile);
                } catch (Exception e) {
                    onDownloadResult(null, false);
                }
            }
        }
    }

    private void removeStaleDownload() {
        // A stored id of 0 means no earlier download is known. A download that ended successfully
        // is left in place; one that is pending, running, paused or failed is removed so it does
        // not compete with the new request.
        downloadId = AppUtils.getDownloadId(context);
        if (downloadId != 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL != status) {
                    downloadManager.remove(downloadId);
                    Logger.error("remove down");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void startDownload(ApkFile apkFile) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(upgradeInfo.getUrl()));
        request.setTitle(context.getResources().getString(R.string.update_download_title));
        request.setDescription(context.getResources().getString(R.string.update_download_description));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(apkFile.getDirectory(), apkFile.getFileName());

        // Storing the id lets the next run find and remove this download if it never finishes.
        downloadId = downloadManager.enqueue(request);
        AppUtils.setDownloadId(context, downloadId);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
        context.getApplicationContext().registerReceiver(receiver, intentFilter);

        // Without this loop run would end right after enqueuing; the loop blocks the thread until
        // the receiver calls looper.quit.
        Looper.prepare();
        looper = Looper.myLooper();
        Looper.loop();
    }


    /**
     * isExisted is true when the APK was already on disk and false when it was just downloaded; a
     * failure passes a null path with false.
     */
    protected abstract void onDownloadResult(String filePath, boolean isExisted);


    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // The broadcast fires for every DownloadManager download of the app, so the id
                // from the intent is queried instead of being assumed to be this thread's.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downId);
                Cursor cursor = downloadManager.query(query);

                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        if (apkFile.exists()) {
                            onDownloadResult(apkFile.getPath(), false);
                        }
                    }
                }
                cursor.close();
                // Only the completion of this thread's own download unregisters the receiver and
                // ends the loop; other ids leave it listening.
                if (downId == downloadId) {
                    DownloadThread.this.context.getApplicationContext().unregisterReceiver(this);
                    looper.quit();
                }
            }
        }
    }
}
