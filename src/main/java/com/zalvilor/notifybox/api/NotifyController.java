package com.zalvilor.notifybox.api;

import android.service.notification.StatusBarNotification;

import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotificationBucket;
import com.zalvilor.notifybox.core.NotificationGroup;
import com.zalvilor.notifybox.core.NotificationInfo;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Store of captured notifications, as callers reach it through NotifyBoxEngine.getController():
 * parsing, adding, restoring, dismissing and clicking items, grouping per app and per day, and the
 * box's own notification.
 */
public interface NotifyController {
    void setEnabled(boolean enabled);

    boolean isEnabled();

    boolean isKeyFree(String key);

    int addNotify(NotificationInfo nt);

    boolean setGroupEnabled(String pkg, boolean enabled);

    void notifyListeners(String key, String pkg, int type);

    NotificationInfo getNotify(String key);

    void restoreNotify(NotificationInfo nt);

    void dismissNotify(String key);

    boolean clickNotify(String key);

    NotificationInfo parseNotification(StatusBarNotification sbn);

    void updateNotification();

    void expandStatusBar(int type);

    void notifyListenersChanged();

    LinkedList<NotificationGroup> getGroups();

    LinkedList<NotificationBucket> getDateGroups();

    void clearAll();

    void removeNotifiesOfPkg(String pkg);

    void removeNotifiesByPkgs(ArrayList<String> blackList);

    ArrayList<AppInfo> getBlockedApps();
}
