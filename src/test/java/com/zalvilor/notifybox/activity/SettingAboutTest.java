/*
 * Checks the settings screen, the About screen with its EULA and privacy pages, and the blank
 * activity that forwards to the system listener settings. The persistent-switch test creates the
 * listener service and flips the setting. It then hands the service its own last foreground
 * notification, the way the system passes a posted notification back, and reads the service shadow
 * to see whether foreground was stopped. Page texts are compared with the asset files read from
 * the source tree, so the run needs the module directory as its working directory.
 */
package com.zalvilor.notifybox.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.service.NotificationMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, About with its EULA and privacy pages, and the listener settings shortcut. */
public class SettingAboutTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void persistentSwitchIsKeptAndReachesTheBoxNotification() {
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        // The controller is enabled after the service exists, so the posts below reach the
        // monitor's handling.
        NotifyBoxEngine.getController().setEnabled(true);
        ShadowService service = shadowOf(monitor);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox status = settings.findViewById(R.id.status);
        // In a fresh app the box notification setting starts on.
        assertTrue(status.isChecked());

        // Off: the flag is kept, and the box notification, once posted again, leaves the bar.
        settings.findViewById(R.id.notiStatus).performClick();
        assertFalse(AppUtils.getLocalNtFlag(app));
        monitor.onNotificationPosted(boxPosted(service));
        assertTrue(service.isForegroundStopped());
        // A new activity reads the stored flag, so the unchecked state outlives the screen that
        // changed it.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.status)).isChecked());

        // On: the box notification is rebuilt and stays.
        status.performClick();
        assertTrue(AppUtils.getLocalNtFlag(app));
        monitor.onNotificationPosted(boxPosted(service));
        // boxPosted reads the service's last foreground notification, so this post carries the
        // rebuilt one.
        assertFalse(service.isForegroundStopped());

        // Each row is checked by the class name of the next started activity. assertOpens takes
        // that intent from the queue, so the calls must follow the click order.
        assertOpens(settings, R.id.notiApp, ManualMgrActivity.class);
        assertOpens(settings, R.id.notiFeedback, FeedbackActivity.class);
        assertOpens(settings, R.id.notiAbout, AboutActivity.class);
    }

    @Test
    public void aboutShowsVersionAndLinksShowTheirTexts() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Notify Box version 1.0",
                ((TextView) about.findViewById(R.id.tv_aboutAppVersion)).getText().toString());

        // Both links open PrivacyPolicyActivity. The intent from the link decides which title and
        // text it shows.
        PrivacyPolicyActivity eula = openPage(about, R.id.tv_aboutEULA);
        assertEquals("End-User Licence Agreement", text(eula, R.id.tv_title));
        assertEquals(asset("EULA.txt"), text(eula, R.id.tv_content));

        PrivacyPolicyActivity policy = openPage(about, R.id.tv_aboutPrivacyPolicy);
        assertEquals("Privacy Policy", text(policy, R.id.tv_title));
        assertEquals(asset("Privacy_Policy.txt"), text(policy, R.id.tv_content));
    }

    @Test
    public void blankActivityOpensListenerSettingsAndClosesOnReturn() {
        ActivityController<NtBlankActivity> blank =
                Robolectric.buildActivity(NtBlankActivity.class).setup();
        // On setup the blank activity opens the listener settings and stays open.
        Intent opened = shadowOf(blank.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened.getAction());
        assertFalse(blank.get().isFinishing());
        // Coming back after stop and restart makes it finish itself.
        blank.pause().stop().restart();
        assertTrue(blank.get().isFinishing());

        Intent finish = new Intent(app, NtBlankActivity.class).putExtra("finish_tag", true);
        // With the finish_tag extra set, it finishes straight away and starts nothing.
        NtBlankActivity closing = Robolectric.buildActivity(NtBlankActivity.class, finish).setup().get();
        assertTrue(closing.isFinishing());
        assertNull(shadowOf(closing).getNextStartedActivity());
    }

    /** The box notification as the system hands it back to the listener after startForeground. */
    private StatusBarNotification boxPosted(ShadowService service) {
        // Posted under the app's own package, with R.string.app_name as the notification id and
        // the service's last foreground notification as its content.
        return new StatusBarNotification(app.getPackageName(), app.getPackageName(),
                R.string.app_name, null, 0, 0, service.getLastForegroundNotification(),
                UserHandle.CURRENT, null, System.currentTimeMillis());
    }

    private static void assertOpens(Activity from, int row, Class<?> target) {
        from.findViewById(row).performClick();
        assertEquals(target.getName(),
                shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static PrivacyPolicyActivity openPage(Activity about, int link) {
        about.findViewById(link).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        // The link's intent is used to build the page activity, so any extras the link sets reach
        // it.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String asset(String name) throws Exception {
        // A path relative to the working directory, read as UTF-8 to match the screen's text.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)),
                StandardCharsets.UTF_8);
    }
}
