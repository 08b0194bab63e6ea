/*
 * Holds an on/off flag, which starts enabled, and a time, which starts at 0 until set.
 */
package com.zalvilor.notifybox.core;

public class SwitchState {

    private boolean enabled;
    private long time;

    public SwitchState() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
