/*
 * Declares one callback, onToggle, that receives a boolean checked flag.
 */
package com.zalvilor.notifybox.callback;

public interface ToggleListener {

    void onToggle(boolean checked);

}
