/*
 * Runs the notification list screen end to end. Notifications enter the box through the engine
 * controller's parse and add calls, the activity is built under Robolectric, and rows are read
 * from the RecyclerView's children and its adapter's item count. After each action, idle advances
 * the main looper by 500 ms so that animations and posted updates finish before any assertion. The
 * tests cover the by-time list (day headers, folding, tap, swipe), the by-app list (groups,
 * letting an app through, delete), clear all, removed packages and the tips popup. The engine
 * singleton, the sort style flag and the provider's stored rows are checked directly against what
 * the screen shows.
 */
package com.zalvilor.notifybox.activity;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.view.PermitWindowManager;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.receiver.PkgReceiver;
import com.zalvilor.notifybox.service.NotificationMonitor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screen as the box's user sees it after the first run: notifications of two installed
 * apps held in the box, shown by time or by app.
 * A tall screen keeps every row laid out.
 */
@Config(qualifiers = "w400dp-h1000dp")
public class NotificationListActivityTest extends AppTestBase {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    /**
     * One day in milliseconds, 86,400,000. Subtracting it pushes a row into the previous day's
     * group.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    /**
     * Set in installTwoApps and used as the newest post time. Older rows subtract a few
     * milliseconds or whole days from it.
     */
    private long now;

    @Before
    public void installTwoApps() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Noon today, so rows a few seconds apart never straddle midnight.
        Calendar noon = Calendar.getInstance();
        // Only the hour is set, so minutes and seconds keep their current values and now lands
        // somewhere in the noon hour.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        now = noon.getTimeInMillis();
        awaitEngineLoad();
        // Marks the guide as done, matching the screen as a user sees it after the first run.
        AppUtils.setNeedGuide(app, false);
        install(CHAT, "Chat");
        install(MAIL, "Mail");
    }

    @Test
    public void timeListGroupsDaysFoldsTapsAndSwipes() {
        // With listener access set, the permission tip stays hidden
        // (clearAllSlidesRowsOutAndEmptiesTheBox checks this).
        // tipsAfterTenHeldAndPermissionTipOpensSettings skips this step and sees the tip.
        grantListenerAccess();
        hold(CHAT, 1, now, "chat today");
        hold(MAIL, 2, now - 1000, "mail today");
        hold(CHAT, 3, now - DAY, "chat yesterday");
        hold(MAIL, 4, now - 2 * DAY, "mail before");
        ActivityController<NotificationListActivity> list = start();
        RecyclerView rv = list.get().findViewById(R.id.notification_list);

        // Three day headers plus four rows: Today, chat today, mail today, Yesterday, chat
        // yesterday, the earlier day's header, mail before. That puts them at indices 0 to 6.
        assertEquals(7, rv.getAdapter().getItemCount());
        assertEquals("Today", text(rv.getChildAt(0), R.id.group_time));
        assertEquals("chat today", text(rv.getChildAt(1), R.id.app_noti_title));
        assertEquals("Mail", text(rv.getChildAt(2), R.id.app_lable));
        assertEquals("Yesterday", text(rv.getChildAt(3), R.id.group_time));
        assertEquals("chat yesterday", text(rv.getChildAt(4), R.id.app_noti_title));
        assertEquals("mail before", text(rv.getChildAt(6), R.id.app_noti_title));

        // A header tap folds its day and a second tap brings the rows back in place.
        rv.getChildAt(0).performClick();
        idle();
        // Folding Today hides its two rows (7 - 2 = 5), so the Yesterday header moves up to index
        // 1.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("Yesterday", text(rv.getChildAt(1), R.id.group_time));
        rv.getChildAt(0).performClick();
        idle();
        assertEquals(7, rv.getAdapter().getItemCount());
        assertEquals("mail today", text(rv.getChildAt(2), R.id.app_noti_title));

        // A row tap fires the notification's own intent and takes it out of the box.
        rv.getChildAt(1).findViewById(R.id.touchView).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("chat://1"), opened.getData());
        assertEquals(3, NotifyBoxEngine.getInstance().getCount());
        assertNull(NotifyBoxEngine.getController().getNotify(CHAT + ":1"));
        assertEquals(6, rv.getAdapter().getItemCount());

        // Yesterday, now the third row, folds and unfolds under its own header.
        rv.getChildAt(2).performClick();
        idle();
        assertEquals("mail before", text(rv.getChildAt(4), R.id.app_noti_title));
        rv.getChildAt(2).performClick();
        idle();
        assertEquals("chat yesterday", text(rv.getChildAt(3), R.id.app_noti_title));

        // A short drag snaps back; a drag past 500 px dismisses yesterday's only row and header.
        View row = rv.getChildAt(3).findViewById(R.id.touchView);
        swipe(row, 200);
        assertEquals(3, NotifyBoxEngine.getInstance().getCount());
        swipe(row, 600);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, NotifyBoxEngine.getInstance().getCount());
        assertNull(NotifyBoxEngine.getController().getNotify(CHAT + ":3"));
        // Six items minus chat yesterday and its now-empty header leaves Today, mail today, the
        // earlier header and mail before, so mail before sits at index 3.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("mail before", text(rv.getChildAt(3), R.id.app_noti_title));
    }

    @Test
    public void appListGroupsPerAppLetsAppThroughAndDeletes() {
        grantListenerAccess();
        hold(CHAT, 1, now, "chat 1");
        hold(MAIL, 2, now - 1000, "mail 2");
        hold(CHAT, 3, now - 2000, "chat 3");
        hold(CHAT, 5, now - 3000, "chat 5");
        ActivityController<NotificationListActivity> list = start();
        // switchList turns on the by-app list, and the choice is stored as the sort style flag
        // checked next.
        list.get().findViewById(R.id.switchList).performClick();
        idle();
        assertTrue(AppUtils.getSortStyle(app));
        RecyclerView rv = list.get().findViewById(R.id.notification_list);
        RecyclerView.Adapter<?> rows = rv.getAdapter();

        // The Chat header with its three rows, then the Mail header with one row. Within a group
        // rows go newest first (chat 1, chat 3, chat 5), so chat 3 is at index 2. By-app rows show
        // their title in notiTitle, not app_noti_title.
        assertEquals(6, rows.getItemCount());
        assertEquals("Chat", text(rv.getChildAt(0), R.id.app_lable));
        assertEquals("chat 3", text(rv.getChildAt(2), R.id.notiTitle));
        assertEquals("Mail", text(rv.getChildAt(4), R.id.app_lable));
        assertEquals("mail 2", text(rv.getChildAt(5), R.id.notiTitle));

        // Tap and swipe work on the app's rows as on the timeline.
        rv.getChildAt(1).findViewById(R.id.touchView).performClick();
        idle();
        assertEquals(Uri.parse("chat://1"), shadowOf(app).getNextStartedActivity().getData());
        // After the tap removed chat 1, index 1 holds chat 3. The swipe removes it too: the box
        // goes from 3 to 2 and the list to Chat, chat 5, Mail, mail 2.
        swipe(rv.getChildAt(1).findViewById(R.id.touchView), 600);
        assertEquals(2, NotifyBoxEngine.getInstance().getCount());
        assertEquals(4, rows.getItemCount());
        assertEquals("chat 5", text(rv.getChildAt(1), R.id.notiTitle));

        // Letting Mail through puts a placeholder in place of its rows; they stay until stop.
        rv.getChildAt(2).findViewById(R.id.app_block).performClick();
        idle();
        assertTrue(NotifyBoxEngine.getInstance().isPkgEnabled(MAIL));
        assertEquals(R.layout.app_noti_disable_layout, rows.getItemViewType(3));
        assertEquals(4, rows.getItemCount());

        // Delete drops the whole Chat group from the list and the box.
        rv.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        idle();
        assertEquals(2, rows.getItemCount());
        assertEquals("Mail", text(rv.getChildAt(0), R.id.app_lable));
        assertEquals(1, NotifyBoxEngine.getInstance().getCount());

        // Stopping the screen lets the allowed app's held notification go: it leaves both the box
        // and the provider.
        list.pause().stop();
        assertEquals(0, NotifyBoxEngine.getInstance().getCount());
        assertEquals(0, storedRows());
        list.destroy();
    }

    @Test
    public void clearAllSlidesRowsOutAndEmptiesTheBox() {
        grantListenerAccess();
        hold(CHAT, 1, now, "chat 1");
        hold(MAIL, 2, now - 1000, "mail 2");
        hold(CHAT, 3, now - DAY, "chat 3");
        ActivityController<NotificationListActivity> list = start();
        // Listener access is granted here, so the tip row stays hidden.
        assertEquals(View.GONE, list.get().findViewById(R.id.tips).getVisibility());
        TextView title = list.get().findViewById(R.id.second_title);
        assertEquals("In the box: 3 notifications", title.getText().toString());

        // Clear all empties the adapter, the engine and the provider, shows the empty view, and
        // updates the count in the second title.
        list.get().findViewById(R.id.clearAll).performClick();
        idle();
        RecyclerView rv = list.get().findViewById(R.id.notification_list);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.empty).getVisibility());
        assertEquals(0, NotifyBoxEngine.getInstance().getCount());
        assertEquals(0, storedRows());
        assertEquals("In the box: 0 notifications", title.getText().toString());

        // By app: new notifications reach the list from the listener, and clear all empties it.
        list.get().findViewById(R.id.switchList).performClick();
        idle();
        // Builds and enables the listener service after switching to the by-app list, so the two
        // posts below arrive as live notifications: two headers and two rows.
        NotificationMonitor monitor = listening();
        monitor.onNotificationPosted(posted(CHAT, 4, now, "chat 4"));
        monitor.onNotificationPosted(posted(MAIL, 5, now, "mail 5"));
        idle();
        // The list view is looked up again after the switch before it is counted.
        rv = list.get().findViewById(R.id.notification_list);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("In the box: 2 notifications", title.getText().toString());
        list.get().findViewById(R.id.clearAll).performClick();
        idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, NotifyBoxEngine.getInstance().getCount());
        assertEquals(0, storedRows());
        assertEquals("In the box: 0 notifications", title.getText().toString());

        // Leaving while the rows slide out: back on the list, new rows still lay out.
        monitor.onNotificationPosted(posted(CHAT, 6, now, "chat 6"));
        idle();
        list.get().findViewById(R.id.clearAll).performClick();
        list.pause().stop().restart().start().resume();
        monitor.onNotificationPosted(posted(MAIL, 7, now, "mail 7"));
        idle();
        assertEquals("mail 7", text(rv.getChildAt(1), R.id.notiTitle));
    }

    @Test
    public void clearAllCutShortByLeavingStillLaysOutRowsOnReturn() {
        // No listener access is granted here. The list opens on the time view, with one Today
        // header above both rows.
        hold(CHAT, 1, now, "chat 1");
        hold(MAIL, 2, now - 1000, "mail 2");
        ActivityController<NotificationListActivity> list = start();
        // The user leaves before the rows have slid out, and comes back once a new one is held.
        list.get().findViewById(R.id.clearAll).performClick();
        list.pause().stop();
        // The box is emptied at the click itself, even though the looper never ran the slide-out.
        assertEquals(0, NotifyBoxEngine.getInstance().getCount());

        // Held while the screen is stopped, so it must appear when the screen comes back.
        hold(CHAT, 3, now, "chat 3");
        list.restart().resume();
        idle();
        RecyclerView rv = list.get().findViewById(R.id.notification_list);
        // Two children: the Today header and chat 3. This shows the rows are laid out again after
        // the slide-out was cut off.
        assertEquals(2, rv.getChildCount());
        assertEquals("chat 3", text(rv.getChildAt(1), R.id.app_noti_title));
    }

    @Test
    public void rowOfRemovedAppKeepsNothingOfAnotherRow() {
        // Mail is the newest, so its row sits right under the Today header at index 1, above chat
        // 1.
        hold(MAIL, 2, now, "mail 2");
        hold(CHAT, 1, now - 1000, "chat 1");
        hold(CHAT, 3, now - DAY, "chat 3");
        ActivityController<NotificationListActivity> list = start();
        RecyclerView rv = list.get().findViewById(R.id.notification_list);
        new PkgReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)));

        // Today folds and unfolds: its rows come back in recycled views.
        rv.getChildAt(0).performClick();
        idle();
        rv.getChildAt(0).performClick();
        idle();
        // The removed app's row is rebuilt into a reused view and must show an empty title, not
        // text left over from chat 1 or another row.
        assertEquals("", text(rv.getChildAt(1), R.id.app_noti_title));
        assertEquals("chat 1", text(rv.getChildAt(2), R.id.app_noti_title));
        // A tap on the removed app's row dismisses no other notification.
        rv.getChildAt(1).findViewById(R.id.touchView).performClick();
        idle();
        assertEquals(2, NotifyBoxEngine.getInstance().getCount());
    }

    @Test
    public void appListRowOfRemovedAppKeepsNothingOfAnotherRow() {
        hold(CHAT, 1, now, "chat 1");
        // In the by-app list these give Chat, chat 1, chat 3, then Mail and mail 2.
        hold(CHAT, 3, now - 500, "chat 3");
        hold(MAIL, 2, now - 1000, "mail 2");
        ActivityController<NotificationListActivity> list = start();
        list.get().findViewById(R.id.switchList).performClick();
        idle();
        RecyclerView rv = list.get().findViewById(R.id.notification_list);
        new PkgReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)));

        // Chat's rows are tapped away: Mail's header and row come back in recycled views.
        rv.getChildAt(1).findViewById(R.id.touchView).performClick();
        idle();
        // Each tap removes the Chat row at index 1, so after two taps the Chat group is gone and
        // Mail's header and row move up to indices 0 and 1.
        rv.getChildAt(1).findViewById(R.id.touchView).performClick();
        idle();
        assertEquals("", text(rv.getChildAt(0), R.id.app_lable));
        assertEquals("", text(rv.getChildAt(1), R.id.notiTitle));
        // Tap and delete are both sent before idling, on the removed app's row and header. Neither
        // changes the list, which stays at two items.
        rv.getChildAt(1).findViewById(R.id.touchView).performClick();
        rv.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        idle();
        assertEquals(2, rowsOf(list).getItemCount());
    }

    @Test
    public void tipsAfterTenHeldAndPermissionTipOpensSettings() {
        // Nine rows with post times now - 1 to now - 9, so chat 1 is the newest. Ten held triggers
        // the popup, so none shows yet.
        for (int id = 1; id <= 9; id++) {
            hold(CHAT, id, now - id, "chat " + id);
        }
        ActivityController<NotificationListActivity> list = start();
        assertNull(shadowOf(app).getLatestPopupWindow());

        View tips = list.get().findViewById(R.id.tips);
        // Listener access is not granted, so the tip row shows. Tapping it shows the permit
        // overlay and opens the system listener settings.
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.performClick();
        assertTrue(PermitWindowManager.getInstance(app).isShowing());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        listening().onNotificationPosted(posted(MAIL, 10, now, "mail 10"));
        idle();
        // The tenth notification arrives through the listener: ten rows plus one Today header.
        assertEquals(10, rowsOf(list).getItemCount() - 1);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The show-tips flag is turned off when the popup appears. The popup is then dismissed
        // once five seconds of looper time pass.
        assertFalse(AppUtils.getShowTips(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(popup.isShowing());
    }

    // ---- helpers ----

    private ActivityController<NotificationListActivity> start() {
        // setup runs the activity through create, start, resume and visible. idle then lets the
        // first load reach the list.
        ActivityController<NotificationListActivity> list =
                Robolectric.buildActivity(NotificationListActivity.class).setup();
        idle();
        return list;
    }

    private static RecyclerView.Adapter<?> rowsOf(ActivityController<NotificationListActivity> list) {
        return ((RecyclerView) list.get().findViewById(R.id.notification_list)).getAdapter();
    }

    private void idle() {
        // 500 ms of looper time covers the fold, slide and snap animations these tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void swipe(View view, float distance) {
        // All events share a down time. The first move of 20 px comes before the long move to 10 +
        // distance, and the up event lands at the same x.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10 + distance, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
        // Lets the snap back or dismiss animation finish before the caller checks anything.
        idle();
    }

    private int storedRows() {
        // Counts the rows the app's content provider holds for main. try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.zalvilor.notifybox.provider/main"), null, null, null, null)) {
            return c.getCount();
        }
    }

    private void grantListenerAccess() {
        // Puts the monitor's component into the secure setting listing enabled notification
        // listeners, the way the system records granted access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.zalvilor.notifybox/com.zalvilor.notifybox.service.NotificationMonitor");
    }

    /** Installs a launchable app and tells the engine through the manifest's package receiver. */
    private void install(String pkg, String label) {
        // installApp comes from the base class. The receiver call is what makes the engine learn
        // of the new package.
        installApp(pkg, label);
        new PkgReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** Holds a notification in the box as the listener service's sync does: parsed, then added. */
    private void hold(String pkg, int id, long postTime, String title) {
        NotificationInfo parsed = NotifyBoxEngine.getController().parseNotification(
                posted(pkg, id, postTime, title));
        // The parse must accept the notification, or the add below would be passed null.
        assertNotNull(parsed);
        NotifyBoxEngine.getController().addNotify(parsed);
    }

    /** The listener service, bound and synced, so it takes new notifications as they come. */
    private NotificationMonitor listening() {
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        // The controller is enabled after the service is created, so posts to the monitor from
        // then on are taken into the box.
        NotifyBoxEngine.getController().setEnabled(true);
        return monitor;
    }

    private StatusBarNotification posted(String pkg, int id, long postTime, String title) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, "text " + id);
        n.contentIntent = PendingIntent.getActivity(app, id,
                new Intent(Intent.ACTION_VIEW, Uri.parse("chat://" + id)), PendingIntent.FLAG_IMMUTABLE);
        // Package as both pkg and opPkg, no tag, uid and pid 0, and the given post time. The
        // controller key is then the package, a colon and the id.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, UserHandle.CURRENT, null, postTime);
    }
}
