/*
 * OkHttp interceptor that reads the stored "token" from SpPrefUtils on every request and, when it
 * is not empty, sends it as a "token" header. Because it is read per request, a token saved or
 * removed takes effect on the next call; with no token the request passes through unchanged.
 */
package com.ixsanor.mysdk.interceptor;

import android.content.Context;
import android.text.TextUtils;

import com.ixsanor.mysdk.utils.SpPrefUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 登录后每个请求带上 token 头。
 */
public class TokenInterceptor implements Interceptor {
    private final Context context;

    public TokenInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = SpPrefUtils.getString(context, "token", null);
        if (!TextUtils.isEmpty(token)) {
            // header() replaces any "token" header already set instead of adding a second one.
            request = request.newBuilder().header("token", token).build();
        }
        return chain.proceed(request);
    }
}
