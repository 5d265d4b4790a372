package com.ixsanor.mysdk.callback;

/**
 * 网络响应的通用回调接口。
 */

public interface ResponseCallback<T> {
    /*** 请求成功时调用*/
    void onSuccess(T respData);

    /*** 请求失败时调用**/
    void onFailure(int status, String msg);

}
