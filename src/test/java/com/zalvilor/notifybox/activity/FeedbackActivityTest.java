/*
 * Exercises the feedback page end to end. A valid comment is posted to a local HTTP server and
 * stored as one file, after which a success toast shows and the page closes. An empty comment, a
 * bad email, the 200-character cap, a refused connection and a device with no network each get
 * their own answer while the page stays open. Submits go through the toolbar's submit item, and
 * toasts are read from the custom view that FeedbackToast uses.
 */
package com.zalvilor.notifybox.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the feedback page, submitted through its own menu item, against the stand-in server.
 */
public class FeedbackActivityTest extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by the test that starts a server; stopServer stops it after each test so port 8090
     * is free for the next one.
     */
    private com.sun.net.httpserver.HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void goodFeedbackReachesServerThenToastAndClose() throws Exception {
        File dir = tmp.newFolder("feedback");
        // The server class sits in the default package and is reached by reflection; start takes a
        // port and two files, and the test expects the first, a folder, to gain one file per
        // accepted feedback.
        Method start = Class.forName("NotifyBoxServer").getDeclaredMethod("start", int.class, File.class, File.class);
        start.setAccessible(true);
        // The post reaches this server only if server_base_url points at it on port 8090, so the
        // two must change together.
        server = (com.sun.net.httpserver.HttpServer) start.invoke(null, 8090, dir, new File(dir, "none"));
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity, "The box hides my alarms", "me@example.com");

        submit(activity);
        // Both the stored file and the toast appear outside the test thread, so await polls until
        // both are present.
        await(() -> dir.list().length == 1 && feedbackToastText() != null);

        String kept = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("The box hides my alarms") && kept.contains("me@example.com"));
        assertEquals(activity.getString(R.string.feedback_submit_success), feedbackToastText());
        // Advancing 1800 ms of looper time must reach the page's delayed finish, so that delay has
        // to stay within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badInputNoNetworkAndServerDownAreAnswered() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText comment = activity.findViewById(R.id.et_comments);
        TextView count = activity.findViewById(R.id.tv_inputCount);

        // Nothing has been typed yet, so the empty-comment check gives the answer.
        submit(activity);
        assertEquals(activity.getString(R.string.comment_null), feedbackToastText());

        // The comment is non-empty but the email is malformed, so the format error shows.
        type(activity, "Looks fine", "not-an-email");
        submit(activity);
        assertEquals(activity.getString(R.string.email_format_error), feedbackToastText());

        // Typing a 201st character at the end: the page keeps 200 and says so.
        comment.setText(new String(new char[200]).replace('\0', 'a'));
        comment.setSelection(200);
        comment.getText().insert(comment.getSelectionStart(), "b");
        assertEquals(200, comment.getText().length());
        assertEquals("200/200", count.getText().toString());
        // The cap warning is a plain text toast, so it is read with getTextOfLatestToast rather
        // than feedbackToastText.
        assertEquals("Your comment number should be within 200.", ShadowToast.getTextOfLatestToast());
        // Pasting three characters past the cap in the middle keeps the first, with the cursor after it.
        String half = new String(new char[100]).replace('\0', 'a');
        // 100 plus 99 characters makes 199, one below the cap, and position 100 lies between the
        // two halves.
        comment.setText(half + half.substring(1));
        comment.setSelection(100);
        // Inserting 3 characters at position 100 makes 202, two over the cap; the page keeps x and
        // drops yz to stay at 200, and the caret lands at 101, just after the kept character.
        comment.getText().insert(100, "xyz");
        assertEquals(half + "x" + half.substring(1), comment.getText().toString());
        assertEquals(101, comment.getSelectionStart());

        // No server is listening: the send fails and the page stays.
        type(activity, "Looks fine", "me@example.com");
        // This test starts no server, so the send fails and the no-net toast shows; await polls
        // because that failure arrives from a background thread.
        submit(activity);
        await(() -> activity.getString(R.string.feedback_submit_no_net).equals(feedbackToastText()));
        assertFalse(activity.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Marking both mobile and Wi-Fi disconnected leaves the page seeing no network at all.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // With no network, submit answers with a dialog instead of sending, so no await is needed
        // here.
        submit(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> shown = new ArrayList<>();
        // Searches the dialog's whole view tree for the connect-failure text; exactly one view
        // must show it.
        dialog.getWindow().getDecorView().findViewsWithText(shown,
                activity.getString(R.string.feedback_connect_fail), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    private static void type(FeedbackActivity activity, String comment, String email) {
        ((EditText) activity.findViewById(R.id.et_comments)).setText(comment);
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
    }

    private static void submit(FeedbackActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_submit);
        // Calls the activity's handler directly with the real menu item, then idles the main
        // looper so work posted by the handler runs before the assertions.
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FeedbackToast shows its text in a custom view. */
    private static String feedbackToastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null until a toast with a view has shown; otherwise the text comes from the
        // feedback_toast view, so the latest toast must be a FeedbackToast.
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.feedback_toast)).getText().toString();
    }
}
