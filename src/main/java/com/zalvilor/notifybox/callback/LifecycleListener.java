package com.zalvilor.notifybox.callback;

/**
 * Paired callbacks for resume and pause.
 */
public interface LifecycleListener {

    void onResume();

    void onPause();

}
