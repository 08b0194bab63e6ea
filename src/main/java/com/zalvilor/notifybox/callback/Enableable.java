/*
 * Declares a single boolean query, isEnabled, for implementers to answer.
 */
package com.zalvilor.notifybox.callback;

public interface Enableable {

    boolean isEnabled();

}
