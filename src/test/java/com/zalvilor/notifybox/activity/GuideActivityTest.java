/*
 * Drives the first-run guide against packages installed into Robolectric's package manager. The
 * list shows an allowed group and a refused group, each sorted by label. Taps flip an app's state
 * and icon in place, and group titles fold and unfold. Next waits for notification listener
 * access, and a toolbar search filters without regard to case, putting prefix matches first.
 * Helpers read rows by laying the RecyclerView out at a fixed large size and taking each child's
 * label or group title.
 */
package com.zalvilor.notifybox.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3: the first-run guide's allowed and refused groups, a tap flipping an app, Next with
 * and without listener access, and the toolbar search.
 */
public class GuideActivityTest extends AppTestBase {

    /**
     * Installs WhatsApp and Skype (on the engine's default allowed list) and three other apps,
     * then reloads the engine's packages as the app does at start.
     */
    static void installApps() {
        // Two of these five packages are on the engine's default allowed list; the other three
        // start refused.
        String[][] apps = {{"com.whatsapp", "WhatsApp"}, {"com.skype.raider", "Skype"},
                {"com.example.camera", "Camera"}, {"com.example.calc", "Calculator"},
                {"com.example.arcade", "Arcade"}};
        for (String[] app : apps) {
            installApp(app[0], app[1]);
        }
        // The reload makes the engine pick up packages installed after the app started.
        NotifyBoxEngine.getInstance().loadPkgs();
    }

    /** Lays the list out and returns each row's text: group titles and app labels. */
    static List<String> rows(RecyclerView list) {
        // Runs pending layouts and lets change animations end, so only the rebound rows are left;
        // then lays the list out tall enough for every row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An exact 1080 by 5000 px is tall enough for every row these tests show, so all rows
        // become children; a much longer list would be cut off.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.tv_listItemName);
            // App rows carry tv_listItemName and group headers carry tv_group_title; a row that
            // has the first is read as an app.
            texts.add((text != null ? text : (TextView) row.findViewById(R.id.tv_group_title))
                    .getText().toString());
        }
        return texts;
    }

    /** Taps the row showing label through the row's own click listener. */
    static void tap(RecyclerView list, String label) {
        // The index from rows matches getChildAt, because rows has just laid the list out and
        // lists the children in order.
        int index = rows(list).indexOf(label);
        assertTrue(label, index >= 0);
        list.getChildAt(index).performClick();
    }

    static int statusIcon(RecyclerView list, String label) {
        int index = rows(list).indexOf(label);
        // Returns the drawable resource that the status view's background was created from, so an
        // icon can be compared with R.drawable ids.
        return shadowOf(list.getChildAt(index).findViewById(R.id.cb_listItemStatus).getBackground())
                .getCreatedFromResId();
    }

    /** Loads the app list of the fragment shown in the activity and returns its RecyclerView. */
    static RecyclerView appList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_guideManualMgr);
        // The adapter appears only once the app list has loaded, so await polls and drives the
        // looper until then.
        await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void guideShowsGroupsFlipsAppsAndMovesOnAfterAccess() {
        installApps();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        RecyclerView list = appList(guide);
        String allow = guide.getString(R.string.manual_group_title_allow);
        String disturb = guide.getString(R.string.manual_group_title_disturb);
        // The allowed title comes first with its apps by label, then the refused title with its
        // apps by label: two titles plus five apps make seven rows.
        assertEquals(Arrays.asList(allow, "Skype", "WhatsApp", disturb, "Arcade", "Calculator", "Camera"),
                rows(list));

        tap(list, "Camera");
        // Each tap flips the app in the engine and swaps its icon, but the row stays in its first
        // group; the folded list below still shows Camera under the refused title.
        tap(list, "WhatsApp");
        assertTrue(NotifyBoxEngine.getInstance().isPkgEnabled("com.example.camera"));
        assertFalse(NotifyBoxEngine.getInstance().isPkgEnabled("com.whatsapp"));
        assertEquals(R.drawable.status_allow, statusIcon(list, "Camera"));
        assertEquals(R.drawable.status_lanjie, statusIcon(list, "WhatsApp"));
        // A group's title folds its apps away and back.
        tap(list, allow);
        // Folding the allowed title hides its two app rows, leaving five; the second tap brings
        // all seven back.
        assertEquals(Arrays.asList(allow, disturb, "Arcade", "Calculator", "Camera"), rows(list));
        tap(list, allow);
        assertEquals(7, rows(list).size());

        // Without listener access, Next asks for it and stays.
        guide.findViewById(R.id.id_guide_fir_nxt_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertNull(shadowOf(guide).getNextStartedActivity());
        dialog.dismiss();

        // Writes the app's listener component, as package/class, to the secure setting the system
        // keeps for granted listeners, so Next now finds access.
        Settings.Secure.putString(guide.getContentResolver(), "enabled_notification_listeners",
                "com.zalvilor.notifybox/com.zalvilor.notifybox.service.NotificationMonitor");
        guide.findViewById(R.id.id_guide_fir_nxt_btn).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), next.getComponent().getClassName());
        // Passing the guide clears its flag, so later starts go straight to the list.
        assertFalse(AppUtils.getNeedGuide(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideWithoutAppsShowsNoRowsAndCloses() {
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class).setup();
        // None of installApps' packages are installed, so the list has no items; the lifecycle is
        // then run down to destroy with that empty list.
        assertEquals(0, appList(guide.get()).getAdapter().getItemCount());
        guide.pause().stop().destroy();
    }

    /** Expands the toolbar search and types text, as a user does. */
    static RecyclerView search(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.guide_action_search);
        // expandActionView returns false when the item refuses to expand, so this assertion fails
        // if search cannot open.
        assertTrue(item.expandActionView());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = activity.findViewById(R.id.rv_guideManualMgr);
        // The results are looked up by the rv_guideManualMgr id, and await waits until that list
        // has its layout manager before typing.
        await(() -> results.getLayoutManager() != null);
        ((SearchView) item.getActionView()).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void searchShowsPrefixMatchesFirstAndTapFlipsApp() {
        installApps();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        appList(guide);
        RecyclerView results = search(guide, "cA");
        // Matching ignores case: Calculator and Camera start with ca and come first, while Arcade
        // holds ca inside its name and follows; the two default-list apps contain no ca and are
        // left out.
        assertEquals(Arrays.asList("Calculator", "Camera", "Arcade"), rows(results));

        tap(results, "Arcade");
        // Tapping a search result flips the app in the engine and its icon, just as a tap on the
        // main list does.
        assertTrue(NotifyBoxEngine.getInstance().isPkgEnabled("com.example.arcade"));
        assertEquals(R.drawable.status_allow, statusIcon(results, "Arcade"));
    }
}
