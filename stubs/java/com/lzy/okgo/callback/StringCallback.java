/*
 * Stand-in for OkGo's StringCallback (com.lzy.okgo), which no registry we reach serves. Every
 * method is called on the main thread: onStart, then onSuccess for a 2xx answer or onError for
 * any other answer or a failure, then onFinish.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class StringCallback {

    public void onStart(Request<String, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
    }

    public void onFinish() {
    }
}
