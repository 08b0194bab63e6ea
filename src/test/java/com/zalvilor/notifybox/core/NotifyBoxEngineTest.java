/*
 * Drives the shared NotifyBoxEngine singleton through adds, restores, dismissals and package
 * removals. After each step it reads the package groups and the per-day buckets back as compact
 * strings. Groups are ordered by their latest post time, newest first, and entries within the day
 * buckets by post time. Items are named "pkg:id". Other tests check parsing of a posted
 * notification, that the stored rows match the in-memory count, and the "::"-separated
 * allowed-package list kept through AppUtils.
 */
package com.zalvilor.notifybox.core;

import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.provider.NotificationContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotifyBoxEngineTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The engine comes from the static getController and is cast to its concrete class to reach
     * the methods tested here.
     */
    private final NotifyBoxEngine box = (NotifyBoxEngine) NotifyBoxEngine.getController();

    @Before
    public void storedBoxLoaded() throws Exception {
        // Every test starts from the box AppTestBase has waited to finish loading, so adds here
        // are not mixed with items arriving from the load.
        awaitEngineLoad();
    }

    @Test
    public void addAndRestoreKeepTheRulesOfOrder() {
        // Three packages with falling times give groups in add order: a at 50, b at 40, c at 30.
        box.addNotify(info("a", 1, 50));
        box.addNotify(info("b", 2, 40));
        box.addNotify(info("c", 3, 30));
        assertEquals("[a, b, c]", groupLabels());
        // c's newer item at 45 lifts c's group above b at 40.
        box.addNotify(info("c", 4, 45));
        assertEquals("[a, c, b]", groupLabels());
        // a's latest time is still 50, so an older item leaves it first.
        box.addNotify(info("a", 5, 42));
        assertEquals("[a, c, b]", groupLabels());
        // An equal time lands after the existing item.
        box.addNotify(info("b", 6, 40));
        // Entries run newest first: 50, 45, 42, 40, 40, 30, with b:6 after b:2 at the shared 40.
        assertEquals("[a:1, c:4, a:5, b:2, b:6, c:3]", entryKeys());

        // No de-duplication: the map keeps one, entries and the group gain another.
        box.addNotify(info("a", 1, 50));
        // The count stays at 6 because the map is keyed by name, while a's group now holds a:1,
        // a:5 and a:1 again.
        assertEquals(6, box.getCount());
        assertEquals("[a:1, a:1, c:4, a:5, b:2, b:6, c:3]", entryKeys());
        assertEquals(3, box.getGroups().get(0).items.size());

        // restoreNotify puts the item and its group first whatever its time.
        box.restoreNotify(info("c", 3, 20));
        // substring(1, 4) skips the list's opening bracket and reads the first key.
        assertEquals("c:3", entryKeys().substring(1, 4));
        assertEquals("[c, a, b]", groupLabels());
        // The group's latest time is now 20 even though c:4 at 45 remains, so it follows the
        // group's first item rather than the maximum.
        assertEquals(20, box.getGroups().get(0).getLatestTime());
    }

    @Test
    public void restoreAfterDismissKeepsThePackageGroup() {
        box.addNotify(info("a", 1, 50));
        box.addNotify(info("a", 2, 40));
        box.addNotify(info("b", 3, 45));
        box.dismissNotify("a:1");
        // a:2 still held a's group open, so the restored a:1 rejoins it first and the group keeps
        // both items.
        box.restoreNotify(info("a", 1, 50));
        assertEquals("[a, b]", groupLabels());
        assertEquals(2, box.getGroups().get(0).items.size());
        // b's group went with its last notification; restoring it brings the group back.
        box.dismissNotify("b:3");
        box.restoreNotify(info("b", 3, 45));
        assertEquals("[b, a]", groupLabels());
    }

    @Test
    public void styledTitleAndTextAreRead() {
        // installApp comes from AppTestBase and registers the package with a label.
        // parseNotification then has an installed app to resolve.
        installApp("com.example.chat", "Chat");
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, new SpannableString("Ann"));
        n.extras.putCharSequence(Notification.EXTRA_TEXT, new SpannableString("hi"));
        // StatusBarNotification arguments: package, op package, id 1, no tag, uid 10001, pid 0,
        // the notification, this process's user, no group key, post time 50.
        NotificationInfo parsed = box.parseNotification(new StatusBarNotification(
                "com.example.chat", "com.example.chat", 1, null, 10001, 0, n,
                Process.myUserHandle(), null, 50));
        // Spanned extras come back equal to plain strings, so the parser reads the text out of the
        // CharSequence values.
        assertEquals("Ann", parsed.getTitle());
        assertEquals("hi", parsed.getText());
    }

    @Test
    public void dismissAndRemovalsKeepGroupsAndStoreInStep() {
        box.addNotify(info("a", 1, 50));
        box.addNotify(info("a", 2, 40));
        box.addNotify(info("b", 3, 45));
        box.addNotify(info("c", 4, 30));

        // Dismissing a's newest item makes its latest time 40, behind b.
        box.dismissNotify("a:1");
        assertEquals("[b, a, c]", groupLabels());
        // After dismissing a:1, index 1 is a's group, now ranked by a:2 at 40.
        assertEquals(40, box.getGroups().get(1).getLatestTime());
        // c:4 was c's only item, so dismissing it removes the whole group.
        box.dismissNotify("c:4");
        assertEquals("[b, a]", groupLabels());
        // removeNotifiesOfPkg drops every a item and its group in one call, leaving b:3 as the
        // only entry.
        box.removeNotifiesOfPkg("a");
        assertEquals("[b]", groupLabels());
        assertEquals("[b:3]", entryKeys());

        // Letting d through flags its items; removeNotifiesByPkgs then drops them and its group.
        box.addNotify(info("d", 5, 60));
        box.addNotify(info("d", 6, 55));
        // setGroupEnabled returns true here because it changes d's state.
        assertTrue(box.setGroupEnabled("d", true));
        ArrayList<String> through = new ArrayList<>(List.of("d"));
        box.removeNotifiesByPkgs(through);
        assertEquals("[b]", groupLabels());
        assertEquals("[b:3]", entryKeys());
        assertEquals(1, box.getCount());
        // The content provider's table must hold the same single row as the in-memory box, so
        // removals reach storage too.
        Cursor c = app.getContentResolver().query(NotificationContract.CONTENT_URI,
                null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void dateGroupsSplitByCalendarDay() {
        // Right after loading an empty store there are no day buckets.
        assertTrue(box.getDateGroups().isEmpty());
        // Only the hour is set, so minutes and seconds stay those of now. today8 is two hours
        // earlier, and twelve hours back from 10:00 falls at 22:xx on the previous day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        long today10 = day.getTimeInMillis();
        long today8 = today10 - 2 * 3600_000L;
        long yesterday22 = today10 - 12 * 3600_000L;
        box.addNotify(info("a", 1, yesterday22));
        box.addNotify(info("b", 2, today8));
        box.addNotify(info("a", 3, today10));

        // Buckets run newest day first, and each bucket's timestamp is its newest item: today
        // holds a:3 and b:2 under 10:00, yesterday holds a:1.
        List<NotificationBucket> days = box.getDateGroups();
        assertEquals(2, days.size());
        assertEquals(today10, days.get(0).getTimestamp());
        assertEquals(2, days.get(0).getItems().size());
        assertEquals(yesterday22, days.get(1).getTimestamp());
        assertEquals("a:1", days.get(1).getItems().get(0).getName());
    }

    @Test
    public void allowedPackagesKeepTheDoubleColonFormat() {
        // First run: the guide is pending, so loadPkgs wrote the default list.
        String defaults = AppUtils.getAllowedPackages(app);
        // The stored list opens, separates and closes every package name with "::", so each entry
        // sits between two separators.
        assertTrue(defaults, defaults.matches("(::[^:]+)+::"));
        assertTrue(defaults.startsWith("::com.tencent.mm::com.tencent.mobileqq::"));
        assertTrue(defaults.endsWith("::com.linkedin.android::"));

        // Starting from an empty list, enabling a package appends it wrapped as "::name::".
        AppUtils.setAllowedPackages(app, "");
        box.addNotify(info("com.example.ab", 1, 50));
        assertTrue(box.setPkgEnabled("com.example.ab", true));
        assertEquals("::com.example.ab::", AppUtils.getAllowedPackages(app));
        // Enabling drops what the box held for the package.
        assertEquals(0, box.getCount());
        // "com.example.a" is a prefix of an enabled name and "ab" a suffix of it, yet both are new
        // entries. Matching is on whole names between separators; a repeat enable returns false.
        assertTrue(box.setPkgEnabled("com.example.a", true));
        assertTrue(box.setPkgEnabled("ab", true));
        assertFalse(box.setPkgEnabled("com.example.a", true));
        assertEquals("::com.example.ab::com.example.a::ab::", AppUtils.getAllowedPackages(app));

        // Disabling removes only the exact entry, and a second disable finds nothing and returns
        // false.
        assertTrue(box.setPkgEnabled("com.example.ab", false));
        assertFalse(box.setPkgEnabled("com.example.ab", false));
        assertEquals("::com.example.a::ab::", AppUtils.getAllowedPackages(app));

        // Once the guide is done, loadPkgs keeps the user's list.
        AppUtils.setNeedGuide(app, false);
        box.loadPkgs();
        assertEquals("::com.example.a::ab::", AppUtils.getAllowedPackages(app));
        // With the guide pending again, loadPkgs replaces the user's list with the defaults
        // captured at the start.
        AppUtils.setNeedGuide(app, true);
        box.loadPkgs();
        assertEquals(defaults, AppUtils.getAllowedPackages(app));
    }

    /**
     * Group labels in the engine's current group order.
     */
    private String groupLabels() {
        List<String> labels = new ArrayList<>();
        for (NotificationGroup g : box.getGroups()) {
            labels.add(g.getLabel());
        }
        return labels.toString();
    }

    /**
     * Flattens the day buckets in order, so the result is the engine's whole entry order across
     * days.
     */
    private String entryKeys() {
        List<String> keys = new ArrayList<>();
        for (NotificationBucket b : box.getDateGroups()) {
            for (NotificationItem item : b.getItems()) {
                keys.add(item.getName());
            }
        }
        return keys.toString();
    }

    /**
     * Builds a minimal notification whose key in the engine reads "pkg:id" and whose title is "t"
     * plus the id.
     */
    private static NotificationInfo info(String pkg, int id, long time) {
        NotificationInfo info = new NotificationInfo();
        info.setPackageName(pkg);
        info.setId(id);
        info.setPostTime(time);
        info.setTitle("t" + id);
        return info;
    }
}
