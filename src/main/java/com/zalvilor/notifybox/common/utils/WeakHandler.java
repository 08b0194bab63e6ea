/*
 * Handler that keeps its target only through a WeakReference, so queued messages do not by
 * themselves keep the target alive.
 */
package com.zalvilor.notifybox.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class WeakHandler<T> extends Handler {
    private WeakReference<T> ref;

    /**
     * Uses Handler's no-argument constructor, which binds to the calling thread's Looper, so it
     * must be called on a thread that has one.
     */
    public WeakHandler(T reference) {
        this.ref = new WeakReference<T>(reference);
    }

    public WeakHandler(T reference, Looper loop) {
        super(loop);
        this.ref = new WeakReference<T>(reference);
    }

    /**
     * get() on the result returns null once the target has been collected, so subclasses must
     * check it.
     */
    protected WeakReference<T> getReference() {
        return this.ref;
    }
}
