package com.zalvilor.notifybox.service;

import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.core.NotificationGroup;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.provider.NotificationContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationMonitorTest extends AppTestBase {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private static final String BANK = "com.example.bank";
    private static final String GONE = "com.example.gone";

    @Test
    public void capturesOtherAppsNotificationsIntoTheBox() throws Exception {
        awaitEngineLoad();
        Application app = RuntimeEnvironment.getApplication();
        installApp(app, CHAT, 11);
        installApp(app, MAIL, 12);
        installApp(app, BANK, 13);
        NotifyBoxEngine box = (NotifyBoxEngine) NotifyBoxEngine.getController();
        box.setPkgEnabled(BANK, true);

        ServiceController<NotificationMonitor> controller =
                Robolectric.buildService(NotificationMonitor.class).create();
        NotificationMonitor monitor = controller.get();
        ShadowNotificationListenerService listener = Shadow.extract(monitor);
        long now = System.currentTimeMillis();
        listener.addActiveNotification(sbn(CHAT, 1, "Ann", "hi", false, now - 4000));
        // A title alone is enough.
        listener.addActiveNotification(sbn(MAIL, 2, "Bob", null, false, now - 3000));
        listener.addActiveNotification(sbn(BANK, 3, "Bank", "paid", false, now - 2000));
        listener.addActiveNotification(sbn(CHAT, 4, "Call", "in call", true, now - 2000));
        listener.addActiveNotification(sbn(MAIL, 5, null, null, false, now - 2000));
        listener.addActiveNotification(sbn(GONE, 8, "Gone", "x", false, now - 2000));

        // onBind syncs the active notifications 500 ms later; the allowed, ongoing, text-less
        // and not installed ones stay where they are.
        controller.bind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, box.getCount());
        assertEquals(4, monitor.getActiveNotifications().length);

        StatusBarNotification posted = sbn(CHAT, 6, "Ann", "again", false, now - 1000);
        listener.addActiveNotification(posted);
        monitor.onNotificationPosted(posted);
        StatusBarNotification allowedPost = sbn(BANK, 7, "Bank", "due", false, now);
        monitor.onNotificationPosted(allowedPost);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, box.getCount());

        // A removal of an allowed app's notification is recorded; a captured app's is not.
        monitor.onNotificationRemoved(sbn(CHAT, 9, "Ann", "x", false, now));
        assertEquals(0, AppUtils.getSendLocalNtId(app));
        monitor.onNotificationRemoved(allowedPost);
        assertEquals(7, AppUtils.getSendLocalNtId(app));

        // Taking the bank off the allowed list moves its active notification in as well.
        box.setPkgEnabled(BANK, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, box.getCount());
        List<String> left = new ArrayList<>();
        for (StatusBarNotification s : monitor.getActiveNotifications()) {
            left.add(s.getPackageName() + ":" + s.getId());
        }
        assertEquals(List.of(CHAT + ":4", MAIL + ":5", GONE + ":8"), left);
        List<String> labels = new ArrayList<>();
        for (NotificationGroup g : box.getGroups()) {
            labels.add(g.getLabel() + "=" + g.items.size());
        }
        assertEquals(List.of(CHAT + "=2", BANK + "=1", MAIL + "=1"), labels);
        Cursor c = app.getContentResolver().query(NotificationContract.CONTENT_URI,
                null, null, null, null);
        assertEquals(4, c.getCount());
        c.close();

        Notification fg = shadowOf(monitor).getLastForegroundNotification();
        assertEquals(R.string.app_name, shadowOf(monitor).getLastForegroundNotificationId());
        assertEquals(R.layout.notification_layout, fg.contentView.getLayoutId());
        View shown = fg.contentView.apply(app, new FrameLayout(app));
        assertEquals("Notify Box manage 4 items",
                ((TextView) shown.findViewById(R.id.noti_count)).getText().toString());
        assertEquals("1 min ago",
                ((TextView) shown.findViewById(R.id.noti_time)).getText().toString());
        // One icon per group, newest group first.
        assertEquals(11, iconOf(shown, R.id.img1).getWidth());
        assertEquals(13, iconOf(shown, R.id.img2).getWidth());
        assertEquals(12, iconOf(shown, R.id.img3).getWidth());
        assertNull(iconOf(shown, R.id.img4));
    }

    @Test
    public void removalOfAnAllowedAppWithAStyledLabelIsRecorded() throws Exception {
        awaitEngineLoad();
        SpannableString label = new SpannableString("Bank");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        installApp(BANK, "Bank").getInternalMutablePackageInfo(BANK).applicationInfo.nonLocalizedLabel = label;
        NotifyBoxEngine.getInstance().setPkgEnabled(BANK, true);
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        monitor.onNotificationRemoved(sbn(BANK, 7, "Bank", "due", false, System.currentTimeMillis()));
        assertEquals(7, AppUtils.getSendLocalNtId(RuntimeEnvironment.getApplication()));
    }

    private static Bitmap iconOf(View shown, int id) {
        return ((BitmapDrawable) ((ImageView) shown.findViewById(id)).getDrawable()).getBitmap();
    }

    private static void installApp(Application app, String pkg, int iconSize) {
        installApp(pkg, pkg.substring(pkg.lastIndexOf('.') + 1)).setApplicationIcon(pkg,
                new BitmapDrawable(app.getResources(),
                        Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)));
    }

    private static StatusBarNotification sbn(String pkg, int id, String title, String text,
                                             boolean ongoing, long postTime) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        if (ongoing) {
            n.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, n,
                Process.myUserHandle(), null, postTime);
    }
}
