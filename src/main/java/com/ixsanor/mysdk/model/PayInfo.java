/*
 * Plain setter bean the game fills before paying: amount, sid, its own order id and goods name,
 * all kept as strings.
 */
package com.ixsanor.mysdk.model;

/**
 * 游戏填写的支付信息，money 如 "6.00"。
 */
public class PayInfo {
    /**
     * As a string, "6.00" stays exactly as the game wrote it, with no floating-point rounding.
     */
    private String money;
    private String sid;
    /**
     * The game's own order id, separate from the SDK order id in ReqPayInfoMode.
     */
    private String orderid;
    private String goodsName;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
