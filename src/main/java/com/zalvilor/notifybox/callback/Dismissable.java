/*
 * Declares one no-argument callback, onDismiss, for implementers to supply.
 */
package com.zalvilor.notifybox.callback;

public interface Dismissable {
    void onDismiss();
}
