/*
 * Stand-in for OkGo's Request (com.lzy.okgo), which no registry we reach serves. It carries the
 * common params and headers with its own (a null value is not sent, a key is sent once) and runs
 * on the OkHttp client that OkGo holds.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;

public abstract class Request<T, R extends Request> {
    protected final String url;
    private final HttpParams params = new HttpParams();
    private final HttpHeaders headers = new HttpHeaders();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Request(String url) {
        this.url = url;
        params.putAll(OkGo.getInstance().getCommonParams());
        headers.putAll(OkGo.getInstance().getCommonHeaders());
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> params) {
        this.params.putAll(params);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** The OkHttp request for these params (nulls already left out) and headers. */
    protected abstract okhttp3.Request generateRequest(Map<String, String> params, Headers headers);

    @SuppressWarnings("unchecked")
    public void execute(StringCallback callback) {
        Map<String, String> sent = new LinkedHashMap<>();
        params.forEach((key, value) -> {
            if (value != null) {
                sent.put(key, value);
            }
        });
        Headers.Builder headerBuilder = new Headers.Builder();
        headers.forEach((key, value) -> {
            if (value != null) {
                headerBuilder.set(key, value);
            }
        });
        okhttp3.Request request = generateRequest(sent, headerBuilder.build());
        mainHandler.post(() -> callback.onStart((Request<String, ? extends Request>) (Request) this));
        enqueue(OkGo.getInstance().getOkHttpClient().newCall(request), OkGo.getInstance().getRetryCount(), callback);
    }

    private void enqueue(Call call, int retriesLeft, StringCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                if (retriesLeft > 0) {
                    enqueue(failed.clone(), retriesLeft - 1, callback);
                } else {
                    deliver(callback, new Response<>(null, -1, e.getMessage()), false);
                }
            }

            @Override
            public void onResponse(Call answered, okhttp3.Response response) {
                String body;
                try (okhttp3.Response closed = response) {
                    body = closed.body().string();
                } catch (IOException e) {
                    onFailure(answered, e);
                    return;
                }
                deliver(callback, new Response<>(body, response.code(), response.message()), response.isSuccessful());
            }
        });
    }

    private void deliver(StringCallback callback, Response<String> response, boolean success) {
        mainHandler.post(() -> {
            try {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            } finally {
                callback.onFinish();
            }
        });
    }
}
