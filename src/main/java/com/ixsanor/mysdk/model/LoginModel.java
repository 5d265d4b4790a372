/*
 * Login reply with token, username and fcm, filled by field name as Gson does.
 */
package com.ixsanor.mysdk.model;

/**
 * 登录结果；fcm 为 0 表示尚未实名。
 */
public class LoginModel {
    private String token;
    private String username;
    /**
     * A reply without fcm leaves 0, which the class comment reads as not yet real-named.
     */
    private int fcm;

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public int getFcm() {
        return fcm;
    }
}
