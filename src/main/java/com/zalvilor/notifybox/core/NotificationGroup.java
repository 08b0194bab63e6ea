/*
 * Holds a labelled LinkedList of NotificationItems with a latest-time value. A timestamp of -1,
 * set by the no-argument constructor, means not yet known, and getLatestTime then computes and
 * caches the largest item time. The copy constructor builds new NotificationItem objects, so the
 * copy's list and items are separate from the source's.
 */
package com.zalvilor.notifybox.core;

import com.zalvilor.notifybox.common.utils.AppUtils;

import java.util.LinkedList;

public class NotificationGroup {

    public LinkedList<NotificationItem> items;
    private String label;
    private long timestamp;
    /**
     * True only for groups built by the copy constructor.
     */
    private boolean copied;

    public NotificationGroup(NotificationGroup notificationGroup) {
        items = new LinkedList<>();
        copied = true;
        label = notificationGroup.getLabel();
        // Reading the source's latest time may compute and cache it on the source group as well.
        timestamp = notificationGroup.getLatestTime();
        if (!AppUtils.isListEmpty(notificationGroup.items)) {
            for (int i = 0; i < notificationGroup.items.size(); i++) {
                NotificationItem notificationItem =
                        new NotificationItem(notificationGroup.items.get(i));
                items.addLast(notificationItem);
            }
        }
    }

    public NotificationGroup() {
        timestamp = -1;
        items = new LinkedList<>();
    }

    /**
     * Example: for item times 100, 250 and 180 the result is 250, which is then cached, so items
     * added later do not change it. An empty list keeps -1 and is scanned again on each call.
     */
    public long getLatestTime() {
        if (timestamp == -1) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getTime() > timestamp) {
                    timestamp = items.get(i).getTime();
                }
            }
        }
        return timestamp;
    }

    public void setLatestTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
