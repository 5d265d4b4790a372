package com.ixsanor.mysdk.model;

/**
 * 订单状态：1 待支付，2 已支付，3 支付失败。
 */
public class PayStatusModel {
    private int status;

    public int getStatus() {
        return status;
    }
}
