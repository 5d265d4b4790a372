/*
 * Stand-in for OkGo's PostRequest (com.lzy.okgo), which no registry we reach serves: the params go
 * as a form body.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest(Map<String, String> params, Headers headers) {
        FormBody.Builder body = new FormBody.Builder();
        params.forEach(body::add);
        return new okhttp3.Request.Builder().url(url).headers(headers).post(body.build()).build();
    }
}
