/*
 * Gives the tests a common runner and an after-test reset of static state. It also provides
 * helpers that install packages into the shadow package manager and wait for background threads
 * while driving the main looper.
 */
package com.zalvilor.notifybox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.zalvilor.notifybox.appmgmt.AppListFragment;
import com.zalvilor.notifybox.appmgmt.NotificationListFragment;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.view.PermitWindowManager;
import com.zalvilor.notifybox.core.AppIconCache;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.net.UpgradeDialog;
import com.zalvilor.notifybox.provider.database.DatabaseHelper;
import com.zalvilor.notifybox.service.NotificationMonitor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * Robolectric keeps one class loader for many tests, so the app's singletons would outlive the
 * Application that made them. Each test ends by dropping them, and the next test's NtApplication
 * builds them anew, as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void dropSingletons() throws Exception {
        // Each name must match its declared static field exactly; a renamed field makes
        // getDeclaredField throw, and every test then fails in teardown.
        clear(NotifyBoxEngine.class, "INSTANCE");
        clear(AppIconCache.class, "instance");
        clear(DatabaseHelper.class, "instance");
        clear(AppListFragment.class, "instance");
        clear(NotificationListFragment.class, "instance");
        clear(PermitWindowManager.class, "instance");
        clear(UpgradeDialog.class, "instance");
        clear(NotificationMonitor.class, "instance");
        clear(NotificationMonitor.class, "handler");
        Field shown = AppUtils.class.getDeclaredField("permitWindowShown");
        shown.setAccessible(true);
        // A primitive boolean cannot be set to null, so this flag is put back to false with
        // setBoolean instead of clear.
        shown.setBoolean(null, false);
        // Screens of this test stay subscribed to the default bus unless it is dropped too.
        clear(EventBus.class, "defaultInstance");
    }

    /** Installs another app with a label and a launcher activity, as the engine wants them. */
    protected static ShadowPackageManager installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel makes loadLabel return the given label without needing a string
        // resource.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(
                RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // Registers the launcher activity for a MAIN/LAUNCHER intent restricted to this package,
        // so the engine's launcher lookup for the package finds it.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        return pm;
    }

    /**
     * loadPkgs hands loadFromDb to the engine's own worker thread. Its messages run in order, so
     * a marker posted after it has run once loadFromDb is done.
     */
    protected static void awaitEngineLoad() throws Exception {
        // The worker field is private, so it is read reflectively; its handler is found with
        // getField, which sees only public fields.
        Field workerField = NotifyBoxEngine.class.getDeclaredField("worker");
        workerField.setAccessible(true);
        Object worker = workerField.get(NotifyBoxEngine.getInstance());
        CountDownLatch done = new CountDownLatch(1);
        Field handler = worker.getClass().getField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(worker)).post(done::countDown);
        // Fails the test if the worker has not reached the marker within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Lets the app's background threads and the main looper run until done, for 10 s at most. */
    protected static void await(BooleanSupplier done) {
        // The limit is wall-clock time, checked before each pause; a condition that is already
        // true returns at once without any idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping 20 ms of real time lets other threads make progress. idleFor then advances
            // the paused main looper by 20 ms and runs whatever was posted or delayed, so each
            // round moves both kinds of work.
            LockSupport.parkNanos(20_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for static fields; setting the value to null drops the
        // reference held there.
        field.set(null, null);
    }
}
