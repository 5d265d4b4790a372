/*
 * Coupon with id, title and amount; no setters, so the fields are filled by name, as Gson does.
 */
package com.ixsanor.mysdk.model;

/**
 * 优惠券。
 */
public class CouponModel {
    private String id;
    private String title;
    /**
     * A missing amount reads as 0.0.
     */
    private double money;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getMoney() {
        return money;
    }
}
