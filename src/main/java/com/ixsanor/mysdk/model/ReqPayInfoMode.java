/*
 * Order reply: the SDK's order id and the H5 page address, read-only.
 */
package com.ixsanor.mysdk.model;

/**
 * 下单结果：订单号和 H5 支付页。
 */
public class ReqPayInfoMode {
    private String orderid;
    private String url_h5;

    public String getOrderid() {
        return orderid;
    }

    public String getUrl_h5() {
        return url_h5;
    }
}
