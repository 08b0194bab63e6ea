/*
 * Groups NotificationItems under one timestamp; both fields are public, and the item list starts
 * empty.
 */
package com.zalvilor.notifybox.core;

import java.util.ArrayList;

public class NotificationBucket {
    public long                    timestamp;
    public ArrayList<NotificationItem> items = new ArrayList<>();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<NotificationItem> getItems() {
        return items;
    }
}
