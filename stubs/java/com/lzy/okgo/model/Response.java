/*
 * Stand-in for OkGo's Response (com.lzy.okgo), which no registry we reach serves: the body, the
 * HTTP code (-1 when no answer came) and the message of one request.
 */
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final int code;
    private final String message;

    public Response(T body, int code, String message) {
        this.body = body;
        this.code = code;
        this.message = message;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
