package com.zalvilor.notifybox.callback;

/**
 * Paired callbacks around a data load: before it starts and after it ends.
 */
public interface LifecycleListener {

    void onDataLoading();

    void onDataLoaded();

}
