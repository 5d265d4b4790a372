/*
 * Mutable holder for the chosen pay type, coupon id and safe password sent with an order; each
 * value may stay null when not set.
 */
package com.ixsanor.mysdk.model;

/**
 * 下单时的支付方式、优惠券和安全码。
 */
public class PayExtInfo {
    private String paytype;
    /**
     * Stays null when no coupon is chosen.
     */
    private String coupon_id;
    private String safepass;

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }

    public String getSafepass() {
        return safepass;
    }

    public void setSafepass(String safepass) {
        this.safepass = safepass;
    }
}
