/*
 * Drives the app-management screen under Robolectric, using apps installed through
 * GuideActivityTest's helpers, and checks three things: how the list is grouped, that a tap flips
 * the engine's per-package switch, and that event lines name the settings as their source. Events
 * are read from the NT_EVENT log tag with everything from " -->" onward cut off. The log is
 * cleared on every read, so each assertion sees only what was logged since the previous read.
 * Logger.enabled is static, so it is switched off after every test.
 */
package com.zalvilor.notifybox.activity;

import android.support.v7.widget.RecyclerView;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalvilor.notifybox.activity.GuideActivityTest.appList;
import static com.zalvilor.notifybox.activity.GuideActivityTest.installApps;
import static com.zalvilor.notifybox.activity.GuideActivityTest.rows;
import static com.zalvilor.notifybox.activity.GuideActivityTest.search;
import static com.zalvilor.notifybox.activity.GuideActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: app management from the settings, the guide's list and search with events tagged
 * settings.
 */
public class ManualMgrActivityTest extends AppTestBase {

    /**
     * Logger.enabled is shared by every test in the run, so leaving it on here would put extra
     * lines into other tests' log checks.
     */
    @After
    public void quietLogger() {
        Logger.enabled = false;
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NT_EVENT")) {
            // Drops any spaces before "-->" and the rest of the line, so only the event text is
            // compared. For example, "EventName = x , from = settings  -->Caller.m(" becomes
            // "EventName = x , from = settings".
            events.add(item.msg.replaceAll(" *-->.*", ""));
        }
        // Clearing after each read makes consecutive calls return separate batches of events.
        ShadowLog.clear();
        return events;
    }

    @Test
    public void manageListsAppsAndTagsTapsAsSettings() {
        installApps();
        // Events reach the log only while the app's logger is on.
        Logger.enabled = true;
        ManualMgrActivity manage = Robolectric.buildActivity(ManualMgrActivity.class).setup().get();
        RecyclerView list = appList(manage);
        // The allow header comes first with its apps, then the disturb header with its apps.
        // Header texts come from string resources, so the check does not depend on their wording.
        assertEquals(Arrays.asList(manage.getString(R.string.manual_group_title_allow), "Skype", "WhatsApp",
                manage.getString(R.string.manual_group_title_disturb), "Arcade", "Calculator", "Camera"),
                rows(list));
        // Throws away the events logged while the screen opened, so the next check sees only the
        // tap's event.
        events();

        tap(list, "Calculator");
        // Calculator was listed under the disturb group, so a tap on it enables the package and
        // logs application_allow.
        assertTrue(NotifyBoxEngine.getInstance().isPkgEnabled("com.example.calc"));
        assertEquals(Arrays.asList("EventName = application_allow , from = settings , name = Calculator , com.example.calc"),
                events());

        // The query is upper case and still finds WhatsApp, so the search ignores case.
        RecyclerView results = search(manage, "WHATS");
        // Leaving the list for the search reports both groups' sizes, from the settings too.
        List<String> counts = events();
        assertEquals(2, counts.size());
        for (String event : counts) {
            assertTrue(event, event.contains(" , from = settings , number = "));
        }
        assertEquals(Arrays.asList("WhatsApp"), rows(results));
        tap(results, "WhatsApp");
        // WhatsApp was in the allow group, so tapping it in the results turns its package off.
        assertFalse(NotifyBoxEngine.getInstance().isPkgEnabled("com.whatsapp"));
    }
}
