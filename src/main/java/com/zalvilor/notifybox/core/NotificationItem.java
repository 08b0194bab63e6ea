/*
 * Stores a name and time that do not change after construction; the copy constructor duplicates
 * both values.
 */
package com.zalvilor.notifybox.core;

public class NotificationItem {
    private String name;
    private long  time;

    public NotificationItem(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public NotificationItem(NotificationItem item) {
        name = item.getName();
        time = item.getTime();
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }
}
