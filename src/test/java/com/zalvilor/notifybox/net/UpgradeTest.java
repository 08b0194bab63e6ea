/*
 * Runs the upgrade flow against a local HTTP server started by reflection from a release file. A
 * broadcast starts the check thread, which starts a request thread, and any offer arrives as a
 * sticky UpgradeEvent the list screen turns into a dialog. The dialog tests depend on the date
 * stored after each showing. The download test covers both paths of DownloadThread: the APK
 * already on disk, or enqueued with DownloadManager until its completion broadcast. Each check
 * clears sticky events first and joins the worker threads before reading the result.
 */
package com.zalvilor.notifybox.net;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.activity.NotificationListActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.net.upgrade.data.UpgradeRequest;
import com.zalvilor.notifybox.net.upgrade.event.UpgradeEvent;
import com.zalvilor.notifybox.net.upgrade.file.ApkFile;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;
import com.zalvilor.notifybox.net.upgrade.task.DownloadThread;
import com.zalvilor.notifybox.net.upgrade.task.UpgradeCheckThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the splash's upgrade broadcast against the stand-in server, the list screen's dialog, and
 * the APK download.
 */
public class UpgradeTest extends AppTestBase {
    /**
     * Port 8090 matches the port passed in startServer. The same string is checked as the dialog's
     * view intent and the download request's URI.
     */
    private static final String URL = "http://127.0.0.1:8090/notifybox-2.apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The JDK's built-in HTTP server; it is stopped after each test if still running.
     */
    private com.sun.net.httpserver.HttpServer server;

    @Before
    public void listIsShownAfterGuide() throws Exception {
        // With the guide marked done, launching shows the notification list screen that receives
        // the upgrade event.
        AppUtils.setNeedGuide(app, false);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newerReleaseShowsDialogFirstTimeThenOnALaterDayAndUpdateOpensIt() throws Exception {
        // The release file advertises version 2, the build this test expects to be offered;
        // version 1 in the next test expects none.
        startServer(2);
        // The check answers before the list screen exists: the sticky event waits for it.
        assertNotNull(checkUpgrade());
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        // Moving the main looper's clock 1.5 s ahead runs delayed posts, which lets the dialog
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, after which the activity has started an ACTION_VIEW for
        // the release URL and closed the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
        assertFalse(first.isShowing());

        // A showing on the same day suppresses the next offer.
        assertNull("same day", checkUpgrade());
        // Today as a yyyyMMdd number; subtracting one always gives a smaller stored number, which
        // the check treats as an earlier day.
        long today = Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        AppUtils.setShowUpdateDialogDate(app, today - 1);
        assertNotNull("a later day", checkUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        AppUtils.setShowUpdateDialogDate(app, today - 1);
        // After the offer on a later day, backdating the stored date again brings no third offer.
        assertNull("only once more", checkUpgrade());
    }

    @Test
    public void equalReleaseOrServerDownShowsNothing() throws Exception {
        // The list screen exists before the checks, so a dialog could show if any event were
        // posted.
        Robolectric.buildActivity(NotificationListActivity.class).setup();
        startServer(1);
        assertNull(checkUpgrade());
        // With the server stopped, the failed request also leaves no event, and no dialog appears
        // after idling.
        server.stop(0);
        server = null;
        assertNull(checkUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadThreadReportsApkThereElseEnqueuesItAndReportsCompletion() throws Exception {
        UpgradeInfo info = new UpgradeInfo(URL, 2);
        // ApkFile gives the path this release's APK is saved to; createNewFile must succeed, so
        // nothing was there before.
        File apk = new File(new ApkFile(app, URL, "2").getPath());
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        DownloadThread there = download(info, results);
        there.join(10000);
        // A file already at the path is reported with true at once, and the thread ends without
        // downloading.
        assertEquals(apk.getPath() + " true", results.poll());

        assertTrue(apk.delete());
        DownloadThread downloading = download(info, results);
        long end = System.currentTimeMillis() + 10000;
        // The completion receiver's registration is the sign the thread has enqueued the download;
        // polled every 20 ms for up to ten seconds.
        while (shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof DownloadThread.DownloadCompleteReceiver)) {
            assertTrue("no download started", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The enqueued download's id is read back from AppUtils, where DownloadThread stored it.
        long id = AppUtils.getDownloadId(app);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(URL, request.getUri().toString());
        assertEquals(apk.getPath(), request.getDestination().getPath());

        // Another download's end leaves the thread waiting; then DownloadManager has written the
        // file and says so, and the thread stops listening and ends.
        assertTrue(apk.createNewFile());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // id + 1 is sent first as another download's completion; only the matching id ends the
        // wait.
        for (long done : new long[]{id + 1, id}) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The file was fetched rather than found, so the flag is false.
        assertEquals(apk.getPath() + " false", results.poll(10, TimeUnit.SECONDS));
        downloading.join(10000);
        assertFalse(downloading.isAlive());
        // Once done, the thread has unregistered its completion receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof DownloadThread.DownloadCompleteReceiver));
    }

    private void startServer(int versionCode) throws Exception {
        // The release file holds versionCode and url as key=value lines.
        File release = tmp.newFile();
        try (FileWriter out = new FileWriter(release)) {
            out.write("versionCode=" + versionCode + "\nurl=" + URL + "\n");
        }
        // The server class lives in the default package, so it is found by name. Its static start
        // takes the port, a folder to serve and the release file, and returns the running server.
        Method start = Class.forName("NotifyBoxServer").getDeclaredMethod("start", int.class, File.class, File.class);
        start.setAccessible(true);
        server = (com.sun.net.httpserver.HttpServer) start.invoke(null, 8090, tmp.newFolder(), release);
    }

    /**
     * Sends the splash's broadcast, waits for the receiver's check and its request to end, and
     * returns the upgrade event it left for the list screen, if any.
     */
    private UpgradeEvent checkUpgrade() throws InterruptedException {
        // Clearing sticky events first keeps an event from an earlier check from being read as
        // this check's result.
        EventBus.getDefault().removeAllStickyEvents();
        // The broadcast the splash sends, with upgrade mode 1.
        app.sendBroadcast(new Intent("com.zalvilor.notifybox.UPGRADE").putExtra("upgrade_mode", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The check thread starts the request thread, so a second look finds the latter.
        for (int round = 0; round < 2; round++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof UpgradeCheckThread || t.getClass().getEnclosingClass() == UpgradeRequest.class) {
                    // Each worker gets up to ten seconds, so a stuck request slows the test but
                    // cannot hang it.
                    t.join(10000);
                }
            }
        }
        // Null when the check posted no event.
        return EventBus.getDefault().getStickyEvent(UpgradeEvent.class);
    }

    /** Starts a download as a caller would; the thread then loops for the completion broadcast. */
    private DownloadThread download(UpgradeInfo info, final BlockingQueue<String> results) {
        DownloadThread thread = new DownloadThread(app, info) {
            @Override
            protected void onDownloadResult(String filePath, boolean isExisted) {
                // Reports each result as "path flag" so tests can compare one string.
                results.add(filePath + " " + isExisted);
            }
        };
        // A daemon thread still waiting for a broadcast cannot keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
