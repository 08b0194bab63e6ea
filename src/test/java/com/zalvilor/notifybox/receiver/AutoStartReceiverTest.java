package com.zalvilor.notifybox.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.activity.NotificationListActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.service.NotificationMonitor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A tap on the box's own notification, which broadcasts to AutoStartReceiver. */
public class AutoStartReceiverTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void quietLogger() {
        Logger.enabled = false;
    }

    @Test
    public void boxTapOpensListUnlessShowingAndCountsOncePerDay() {
        Logger.enabled = true;
        AppUtils.setNeedGuide(app, false);
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();

        tapBox(monitor);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                AppUtils.getSendLocalNtTimes(app));

        // The list screen, once started, stops the second broadcast; the event is not sent again.
        ActivityController<NotificationListActivity> list =
                Robolectric.buildActivity(NotificationListActivity.class, opened).setup();
        tapBox(monitor);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, clickEvents());

        // Stopped, it lets the tap through again; on a later day the event goes out again.
        list.pause().stop();
        AppUtils.setSendLocalNtTimes(app, "2000-01-01");
        tapBox(monitor);
        assertEquals(NotificationListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, clickEvents());
    }

    /** Fires the box notification's broadcast at a fresh receiver, as the system would. */
    private void tapBox(NotificationMonitor monitor) {
        Intent tap = shadowOf(shadowOf(monitor).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        new AutoStartReceiver().onReceive(app, tap);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long clickEvents() {
        return ShadowLog.getLogsForTag("NT_EVENT").stream()
                .filter(log -> log.msg.contains("notification_tool_click")).count();
    }
}
