/*
 * One pay method: type code and display name, read-only and filled by field name.
 */
package com.ixsanor.mysdk.model;

/**
 * 支付方式：type 为 alipay、wechat 或 ptb（平台币）。
 */
public class PayTypeModel {
    private String type;
    private String name;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
