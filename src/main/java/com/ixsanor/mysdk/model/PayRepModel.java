/*
 * Reply listing the pay types and coupons on offer, filled by field name as Gson does.
 */
package com.ixsanor.mysdk.model;

import java.util.List;

/**
 * 可用的支付方式和优惠券。
 */
public class PayRepModel {
    /**
     * Null, not empty, when the reply has no "paytype" key.
     */
    private List<PayTypeModel> paytype;
    private List<CouponModel> coupon;

    public List<PayTypeModel> getPaytype() {
        return paytype;
    }

    public List<CouponModel> getCoupon() {
        return coupon;
    }
}
