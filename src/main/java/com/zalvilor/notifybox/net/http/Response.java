/*
 * Pairs the answer's code string with typed data, both fixed at construction; the requests here
 * pass an empty code when the server sent none.
 */
package com.zalvilor.notifybox.net.http;

/**
 * A server answer: its code ("200" on success) and the data it carried, null when none.
 */
public class Response<T> {
    private String code;
    private T data;

    public Response(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
