/*
 * Sub-account with openid and name and no setters; a Gson read like the one in ResponseUtils fills
 * the fields by their names.
 */
package com.ixsanor.mysdk.model;

/**
 * 小号。
 */
public class ChildUserModel {
    private String openid;
    private String name;

    public String getOpenid() {
        return openid;
    }

    public String getName() {
        return name;
    }
}
