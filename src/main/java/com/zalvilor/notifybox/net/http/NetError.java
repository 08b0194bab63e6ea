/*
 * Carries one message string from a failed request to its callback; the requests here fill it with
 * the caught exception's toString.
 */
package com.zalvilor.notifybox.net.http;

/**
 * Why a request failed: no connection, a non-2xx status or an answer that could not be read.
 */
public class NetError {
    private String errorMessage;

    public NetError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
