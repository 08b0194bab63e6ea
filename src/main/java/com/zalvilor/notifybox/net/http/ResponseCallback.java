/*
 * Each request shown calls exactly one of these methods, once, from its worker thread.
 */
package com.zalvilor.notifybox.net.http;

/**
 * Receives the result of a request, called on the request's worker thread.
 */
public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onFailure(NetError error);
}
