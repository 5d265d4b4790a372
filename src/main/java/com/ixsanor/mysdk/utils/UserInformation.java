/*
 * Singleton holding the pid, gid and cpsid that CommonUtils.getSign adds to every signature.
 * initCellPhoneInfo has to run before the getters, which return null until then. A value missing
 * from the meta-data stays null, and a numeric one comes back as its text, e.g. 100 as "100".
 */
package com.ixsanor.mysdk.utils;

import android.content.Context;

/**
 * 游戏的 pid、gid、cpsid，取自游戏 AndroidManifest 的 meta-data。
 */
public class UserInformation {
    private static final UserInformation instance = new UserInformation();
    private String pid;
    private String gid;
    private String cpsid;

    public static UserInformation getInstance() {
        return instance;
    }

    /**
     * Each call reads all three again and overwrites the earlier values.
     */
    public void initCellPhoneInfo(Context context) {
        pid = GameSdkUtils.getMetaData(context, "pid");
        gid = GameSdkUtils.getMetaData(context, "gid");
        cpsid = GameSdkUtils.getMetaData(context, "cpsid");
    }

    public String getPid() {
        return pid;
    }

    public String getGid() {
        return gid;
    }

    public String getCpsid() {
        return cpsid;
    }
}
