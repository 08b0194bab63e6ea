/*
 * Drives the launch path under Robolectric in two states. On a first run, the splash shows its
 * fragment, waits, then opens the guide with the engine loaded and the default allowed list
 * written. Once the guide flag is cleared, the splash opens the notification list at once. Each
 * test reads the next started activity from the splash's shadow and checks that the splash
 * finishes.
 */
package com.zalvilor.notifybox;

import android.content.Intent;
import android.os.Looper;

import com.zalvilor.notifybox.activity.GuideActivity;
import com.zalvilor.notifybox.activity.NotificationListActivity;
import com.zalvilor.notifybox.activity.SplashActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the real NtApplication, then the manifest's launcher activity.
 * The README's start command runs this class and prints the screen that shows.
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void firstRunShowsSplashThenGuide() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NtApplication);
        // Resolving the launch intent through the package manager tests the manifest's launcher
        // entry rather than naming an activity directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start, resume and visible, so the splash's fragment is attached by
        // the time it is checked.
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, launch).setup();
        System.out.println("Screen showing: " + splash.get().getClass().getSimpleName());
        assertTrue(splash.get().getSupportFragmentManager().findFragmentById(R.id.splash_root) != null);

        // Advances the main looper clock three seconds so the splash's delayed move runs; a longer
        // delay in the splash would leave next null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("Screen showing: " + next.getComponent().getShortClassName());
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The allowed list keeps each package wrapped in double colons, and one of the engine's
        // default packages must already be on it.
        assertTrue(NotifyBoxEngine.getInstance().getPkgNames() != null);
        // The default allowed list is written while the guide is pending.
        assertTrue(AppUtils.getAllowedPackages(splash.get()).contains("::com.whatsapp::"));
    }

    @Test
    public void laterRunGoesStraightToTheList() {
        // Clearing the flag before the splash is built picks the list branch. No looper time is
        // advanced, so this start is already recorded once setup returns.
        AppUtils.setNeedGuide(RuntimeEnvironment.getApplication(), false);
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
