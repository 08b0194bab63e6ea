/*
 * Checks the two list orders SortUtils applies in place to AppInfo lists. Small helpers build apps
 * from bare labels and read the labels back, so each test compares plain string lists.
 */
package com.zalvilor.notifybox.common.utils;

import com.zalvilor.notifybox.core.AppInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The orders the app lists and the search results are shown in.
 */
public class SortUtilsTest {

    /**
     * Each label becomes an AppInfo with package "pkg." plus the label and the third flag false,
     * so only the label differs between items.
     */
    private static List<AppInfo> apps(String... labels) {
        List<AppInfo> apps = new ArrayList<>();
        for (String label : labels) {
            apps.add(new AppInfo("pkg." + label, label, false));
        }
        return apps;
    }

    private static List<String> labels(List<AppInfo> apps) {
        List<String> labels = new ArrayList<>();
        for (AppInfo app : apps) {
            labels.add(app.getLabel());
        }
        return labels;
    }

    @Test
    public void sortByNameIgnoresCase() {
        // Plain String order would put "Banana" before the lower-case labels, so this order proves
        // case is ignored.
        List<AppInfo> list = apps("cherry", "Banana", "apple");
        SortUtils.sortByName(list);
        assertEquals(Arrays.asList("apple", "Banana", "cherry"), labels(list));
    }

    @Test
    public void sortByPrefixPutsLabelsStartingWithThePrefixFirst() {
        // "calc" and "Camera" start with "CA" regardless of case and come first in name order.
        // "Arcade" and "Scanner" hold "ca" inside but not at the start, so they sort with the
        // rest.
        List<AppInfo> list = apps("Scanner", "Camera", "Arcade", "calc", "Alarm");
        SortUtils.sortByPrefix(list, "CA");
        assertEquals(Arrays.asList("calc", "Camera", "Alarm", "Arcade", "Scanner"), labels(list));
    }
}
