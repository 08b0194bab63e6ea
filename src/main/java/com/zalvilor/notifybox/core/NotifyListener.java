/*
 * Callback for a single updated item and for a full refresh.
 */
package com.zalvilor.notifybox.core;

public interface NotifyListener {

    void onItemUpdated(String key, String packageName, int situation);

    void onRefresh();
}
