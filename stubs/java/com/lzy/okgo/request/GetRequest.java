/*
 * Stand-in for OkGo's GetRequest (com.lzy.okgo), which no registry we reach serves: the params go
 * as a query string.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest(Map<String, String> params, Headers headers) {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        params.forEach(query::addQueryParameter);
        return new okhttp3.Request.Builder().url(query.build()).headers(headers).get().build();
    }
}
