package com.zalvilor.notifybox.store;

import android.service.notification.StatusBarNotification;

import com.zalvilor.notifybox.core.NotificationBucket;
import com.zalvilor.notifybox.core.NotificationGroup;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotifyListener;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Store of captured notifications. It exposes current buckets and grouped history as LinkedLists,
 * NotifyListener registration, per-package ignore and block checks, lookup and removal by
 * notification key, and persistence through save, saveList and saveRecord.
 */
public interface NotifyController {
    NotificationInfo toItem(StatusBarNotification notification);

    LinkedList<NotificationBucket> getNotifications();

    LinkedList<NotificationGroup> getHistory();

    int getCount();

    void removeAt(int index);

    int indexOf(NotificationInfo item);

    boolean getFlag(String key, boolean defaultValue);

    void addRule(NotifyListener listener);

    void removeRule(NotifyListener listener);

    boolean isIgnored(String packageName);

    boolean isBlocked(String packageName);

    boolean isListening();

    void clear();

    void setListening(boolean listening);

    void removeApp(String packageName);

    void removeKey(String key);

    NotificationInfo findByKey(String key);

    void save();

    void refresh();

    void saveList(ArrayList<String> adds);

    void setServiceEnabled(boolean enabled);

    void saveRecord(String packageName, String groupTitle, int count);

    void update(NotificationInfo item);
}
