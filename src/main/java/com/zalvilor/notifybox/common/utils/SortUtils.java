/*
 * Sorts lists of AppInfo in place by label. One method sorts alphabetically ignoring case; the
 * other moves labels that start with a given prefix ahead of the rest. Both use Collections.sort,
 * which is stable, so apps whose labels compare equal keep their relative order. Labels and the
 * prefix must be non-null.
 */
package com.zalvilor.notifybox.common.utils;

import com.zalvilor.notifybox.core.AppInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtils {

    public static void sortByName(final List<AppInfo> list) {
        // An empty list is left alone; a null list throws NullPointerException here.
        if (list.size() != 0) {
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareApps((AppInfo) o1, (AppInfo) o2);
                }

                public int compareApps(AppInfo app1, AppInfo app2) {
                    // compareToIgnoreCase already orders the labels; the branches below only
                    // reduce its result to -1, 0 or 1.
                    int compare = app1.getLabel().compareToIgnoreCase(
                            app2.getLabel());
                    if (compare < 0) {
                        return -1;
                    } else if (compare > 0) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
    }

    // labels starting with the prefix come first, then alphabetical order
    public static void sortByPrefix(final List<AppInfo> list, final String prefix) {
        if (list.size() != 0) {
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareApps((AppInfo) o1, (AppInfo) o2);
                }

                public int compareApps(AppInfo app1, AppInfo app2) {
                    // Example with prefix "ca": "Maps", "camera", "Calendar" sort to "Calendar",
                    // "camera", "Maps". Both prefix matches go before Maps and are then ordered
                    // alphabetically among themselves.
                    if (!app1.getLabel().toLowerCase().startsWith(prefix.toLowerCase())
                            && app2.getLabel().toLowerCase().startsWith(prefix.toLowerCase())) {
                        return 1;
                    }

                    if (app1.getLabel().toLowerCase().startsWith(prefix.toLowerCase())
                            && !app2.getLabel().toLowerCase().startsWith(prefix.toLowerCase())) {
                        return -1;
                    }

                    int compare = app1.getLabel().compareToIgnoreCase(
                            app2.getLabel());
                    if (compare < 0) {
                        return -1;
                    } else if (compare > 0) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
    }

}
