/*
 * Declares one callback, onTextChanged, that receives a String argument.
 */
package com.zalvilor.notifybox.callback;

public interface TextListener {

    void onTextChanged(String text);

}
