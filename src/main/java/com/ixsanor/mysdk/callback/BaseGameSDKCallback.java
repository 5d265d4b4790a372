package com.ixsanor.mysdk.callback;

import android.os.Bundle;

/**
 * SDK统一回调接口（用户/支付/登出等）。
 */
public interface BaseGameSDKCallback {

    /**
     * SDK 回调方法
     *
     * @param status_code 状态码
     * @param bundle      额外数据包，根据具体场景返回不同信息
     */
    void onSuccess(int status_code, Bundle bundle);

    /**
     * The failure path carries a text message instead of a Bundle.
     */
    void onFailure(int status_code, String info);
}
