/*
 * Checks the shared utilities under Robolectric: the MD5 helpers and APK file names, network type
 * detection and its listener broadcast, a grid view that measures all its rows, the logger, the
 * permission overlay, the loading spinner's animation and the feedback toast. Time-based behaviour
 * is driven through the main looper shadow, advanced by exact durations to hit timer edges. Static
 * state such as the network listeners and Logger.enabled is restored in finally blocks, so a
 * failed assertion does not carry it into other tests.
 */
package com.zalvilor.notifybox.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.activity.FeedbackActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.Md5Util;
import com.zalvilor.notifybox.common.utils.NetStatusWatcher;
import com.zalvilor.notifybox.common.utils.NetStatusWatcher.NetStatusListener;
import com.zalvilor.notifybox.common.utils.NetStatusWatcher.NetworkType;
import com.zalvilor.notifybox.common.view.FeedbackToast;
import com.zalvilor.notifybox.common.view.LoadingView;
import com.zalvilor.notifybox.common.view.ScrollGridView;
import com.zalvilor.notifybox.net.upgrade.file.ApkFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the shared utilities do what their comments say. WeakHandler is left out: it only hands
 * back its weak reference, and each caller's handleMessage decides what to drop.
 */
public class UtilitiesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The main looper's shadow. The overlay and loading view tests advance it to run delayed
     * messages.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Test
    public void md5NamesTheDownloadedApkByTheUrlDigest() throws Exception {
        String url = "https://example.org/notifybox.apk";
        // Works out the expected digest on its own with MessageDigest. %032x pads leading zero
        // digits that BigInteger drops, so a digest starting with byte 0x0a still yields 32 hex
        // characters.
        String hex = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())));
        // The file name is the package, _7_ for the version passed in, the URL's digest, then
        // .apk.
        assertEquals(app.getPackageName() + "_7_" + hex + ".apk",
                new ApkFile(app, url, "7").getFileName());
        // Fixed digests tie Md5Util.md5 to lowercase standard MD5 hex. A null input returns null
        // instead of throwing.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertNull(Md5Util.md5(null));
        // Each byte becomes two lowercase digits with its leading zero kept: 0xA5 gives a5 and
        // 0x0F gives 0f.
        assertEquals("a50f", Md5Util.toHex(new byte[]{(byte) 0xA5, 0x0F}));
    }

    @Test
    public void detectNetworkTypeMapsStatesAndBroadcastReachesListeners() throws Exception {
        // No active network and a disconnected Wi-Fi both give _NONE, while a Wi-Fi still
        // connecting already counts as _WIFI.
        assertEquals(NetworkType._NONE, typeFor(null));
        assertEquals(NetworkType._NONE, typeFor(info(ConnectivityManager.TYPE_WIFI, 0,
                NetworkInfo.State.DISCONNECTED)));
        assertEquals(NetworkType._WIFI, typeFor(info(ConnectivityManager.TYPE_WIFI, 0,
                NetworkInfo.State.CONNECTING)));
        // Each pair holds a mobile subtype and the ordinal of the expected type, turned back into
        // a constant with values(). A raw 17 maps to _3G and NR to _UNKNOWN.
        int[][] mobile = {
                {TelephonyManager.NETWORK_TYPE_EDGE, NetworkType._2G.ordinal()},
                {TelephonyManager.NETWORK_TYPE_HSPA, NetworkType._3G.ordinal()},
                {TelephonyManager.NETWORK_TYPE_LTE, NetworkType._4G.ordinal()},
                {17, NetworkType._3G.ordinal()},
                {TelephonyManager.NETWORK_TYPE_NR, NetworkType._UNKNOWN.ordinal()}};
        for (int[] m : mobile) {
            assertEquals("subtype " + m[0], NetworkType.values()[m[1]], typeFor(info(
                    ConnectivityManager.TYPE_MOBILE, m[0], NetworkInfo.State.CONNECTED)));
        }
        // A connected network that is neither Wi-Fi nor mobile gives _UNKNOWN.
        assertEquals(NetworkType._UNKNOWN, typeFor(info(ConnectivityManager.TYPE_ETHERNET, 0,
                NetworkInfo.State.CONNECTED)));

        // Leaves an LTE mobile network active, so the broadcast below reports 4G.
        typeFor(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkInfo.State.CONNECTED));
        final List<String> heard = new ArrayList<>();
        NetStatusListener a = type -> heard.add("a" + type.getDisplayName());
        NetStatusListener b = type -> heard.add("b" + type.getDisplayName());
        // Listeners are static. They are called in the order they were added, so a hears before b.
        NetStatusWatcher.addNetStatusListener(a);
        NetStatusWatcher.addNetStatusListener(b);
        // The finally block removes both listeners even if onReceive throws, so they are never
        // left registered for later tests.
        try {
            new NetStatusWatcher().onReceive(app,
                    new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } finally {
            NetStatusWatcher.removeNetStatusListener(a);
            NetStatusWatcher.removeNetStatusListener(b);
        }
        assertEquals(Arrays.asList("a4G", "b4G"), heard);
    }

    @Test
    public void scrollGridViewMeasuresEveryRow() {
        ScrollGridView grid = new ScrollGridView(app);
        // Five 100 x 50 cells in two columns make three rows.
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<String>(app, 0, Arrays.asList("1", "2", "3", "4", "5")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = new View(app);
                cell.setLayoutParams(new AbsListView.LayoutParams(100, 50));
                return cell;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // The height spec is EXACTLY 60, yet the view measures all three rows: 3 x 50 = 150.
        assertEquals(150, grid.getMeasuredHeight());
    }

    @Test
    public void loggerWritesOnlyWhileEnabledAndNamesTheCaller() {
        ShadowLog.clear();
        // While disabled, both calls return -1 and write nothing under either tag.
        assertEquals(-1, Logger.error("off"));
        assertEquals(-1, Logger.errorTrace("off"));
        assertTrue(ShadowLog.getLogsForTag("ntmgr").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("nt_hu0hu").isEmpty());
        Logger.enabled = true;
        try {
            Logger.info("Box", "hello");
            Logger.errorTrace("boom");
        } finally {
            Logger.enabled = false;
        }
        // Log lines name their call site as the class, the method and an opening parenthesis.
        String caller = getClass().getName() + ".loggerWritesOnlyWhileEnabledAndNamesTheCaller(";
        ShadowLog.LogItem info = ShadowLog.getLogsForTag("ntmgr").get(0);
        assertEquals(Log.INFO, info.type);
        // info writes "[tag] message at" followed by the caller, at INFO level under ntmgr.
        assertTrue(info.msg, info.msg.startsWith("[Box] hello at " + caller));
        ShadowLog.LogItem trace = ShadowLog.getLogsForTag("nt_hu0hu").get(0);
        assertEquals(Log.ERROR, trace.type);
        // errorTrace pads the message to ten characters ("boom" plus six spaces) before "-->" and
        // the caller, at ERROR level under nt_hu0hu.
        assertTrue(trace.msg, trace.msg.startsWith("boom      -->" + caller));
    }

    @Test
    public void permitOverlayShowsOnceAndGoesOnTouchOrAfterItsDelay() {
        ShadowWindowManagerImpl windows =
                Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        AppUtils.showPermitWindow(app);
        // A second call while the overlay shows adds no second window.
        AppUtils.showPermitWindow(app);
        assertEquals(1, windows.getViews().size());
        View overlay = windows.getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, params.type);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        TextView text = (TextView) ((ViewGroup) overlay).getChildAt(0);
        assertEquals(app.getString(R.string.permit_text), text.getText().toString());

        // At 3999 ms the overlay is still up, and one more millisecond removes it, so the timeout
        // is exactly 4000 ms.
        main.idleFor(Duration.ofMillis(3999));
        assertEquals(1, windows.getViews().size());
        main.idleFor(Duration.ofMillis(1));
        assertTrue(windows.getViews().isEmpty());

        AppUtils.showPermitWindow(app);
        overlay = windows.getViews().get(0);
        // A touch removes the overlay at once. The timeout still pending from this show brings
        // nothing back when it fires.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(windows.getViews().isEmpty());
        main.idleFor(Duration.ofSeconds(5));
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void loadingViewChasesItsArcOnlyWhileDrawn() {
        // Runs all pending tasks first, so the next check sees only what the constructor
        // schedules.
        main.idle();
        LoadingView view = new LoadingView(app);
        // Zero means nothing is scheduled, so building the view does not start the animation.
        assertTrue(main.getNextScheduledTaskTime().isZero());

        // A 200 x 200 canvas: the arc's oval is inset by 10, giving centre 100 and radius 90.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ShadowLegacyCanvas shadowCanvas = Shadow.extract(canvas);
        // Set to -8 so that, with 8 added, the first frame's arc starts at 0.
        float start = -8;
        long delay = 25;
        // Set once a frame arrives after a 30 ms step at the 300 degree clamp. Later frames skip
        // the start-angle check while it is true.
        boolean shrinking = false;
        boolean grewAgain = false;
        for (int frame = 0; frame < 400 && !grewAgain; frame++) {
            view.draw(canvas);
            // One arc and two circles are drawn per frame, and the second circle of each frame is
            // the tail dot.
            ShadowCanvas.ArcPaintHistoryEvent arc = shadowCanvas.getDrawnArc(frame);
            assertEquals(new RectF(10, 10, 190, 190), arc.oval);
            // The dot at the arc's tail sits on the circle of radius 90 around the centre.
            ShadowCanvas.CirclePaintHistoryEvent tail = shadowCanvas.getDrawnCircle(2 * frame + 1);
            double end = Math.toRadians(arc.startAngle + arc.sweepAngle);
            assertEquals(100 + 90 * Math.cos(end), tail.centerX, 0.01);
            assertEquals(100 + 90 * Math.sin(end), tail.centerY, 0.01);
            if (frame == 0) {
                assertEquals(10f, arc.sweepAngle, 0);
            }
            // delay holds the step scheduled by the previous frame: 30 follows the frame where
            // growth stopped, and 50 follows the frame where shrinking reached 30 degrees.
            if (delay == 30) {
                // Growing ended: the arc was clamped to 300 degrees and now shrinks.
                assertEquals(300f, arc.sweepAngle, 0);
                shrinking = true;
            } else if (delay == 50) {
                assertTrue(shrinking);
                assertEquals(30f, arc.sweepAngle, 0);
                grewAgain = true;
            } else if (!shrinking) {
                // While growing, every 25 ms frame moves the start forward by 8 degrees: 0, 8, 16
                // and so on.
                assertEquals(start + 8, arc.startAngle, 0);
            }
            start = arc.startAngle;
            // Time until the next scheduled message. Only 25, 30 or 50 ms steps are allowed.
            delay = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertTrue("delay " + delay, delay == 25 || delay == 30 || delay == 50);
            // Advancing exactly to the next message draws one frame per pass. The 400 frame cap
            // ends the loop if the arc never grows again.
            main.idleFor(Duration.ofMillis(delay));
        }
        assertTrue(grewAgain);
        // Without further draws, the pending message was the last.
        assertTrue(main.getNextScheduledTaskTime().isZero());
    }

    @Test
    public void feedbackToastReusesItsFullWidthBarAtTheBottom() {
        // A real activity supplies the display metrics and resources used for the toast's size.
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        FeedbackToast feedback = new FeedbackToast(activity);
        // Cancelling before anything has been shown must not throw.
        feedback.cancel();
        feedback.show("first");
        Toast first = ShadowToast.getLatestToast();
        feedback.show("second");
        Toast toast = ShadowToast.getLatestToast();
        // The same Toast object is reused across shows and shown twice, with its text replaced.
        assertSame(first, toast);
        assertEquals(2, ShadowToast.shownToastCount());
        TextView message = toast.getView().findViewById(R.id.feedback_toast);
        assertEquals("second", message.getText().toString());
        // The message fills the screen width in pixels and is feedback_toast_height tall.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                message.getLayoutParams().width);
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.feedback_toast_height),
                message.getLayoutParams().height);
        assertEquals(Gravity.BOTTOM, toast.getGravity());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        feedback.cancel();
        // cancel reaches the reused toast, which the shadow records as cancelled.
        assertTrue(shadowOf(toast).isCancelled());
    }

    private NetworkType typeFor(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network on the connectivity shadow before detection. Null means no
        // active network.
        shadowOf(cm).setActiveNetworkInfo(info);
        return NetStatusWatcher.detectNetworkType(app);
    }

    private static NetworkInfo info(int type, int subtype, NetworkInfo.State state) {
        // CONNECTED and CONNECTING map to the matching detailed states, and any other state maps
        // to DISCONNECTED. The network is always marked available.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : state == NetworkInfo.State.CONNECTING
                ? NetworkInfo.DetailedState.CONNECTING : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state);
    }
}
