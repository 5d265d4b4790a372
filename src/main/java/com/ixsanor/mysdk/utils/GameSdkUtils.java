package com.ixsanor.mysdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 日志开关、游戏渠道和 Activity 状态。
 */
public class GameSdkUtils {
    private static final GameSdkUtils instance = new GameSdkUtils();
    private volatile boolean log;

    public static GameSdkUtils getInstance() {
        return instance;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public boolean isLog() {
        return log;
    }

    /**
     * 游戏渠道，取自游戏 AndroidManifest 的 meta-data "channel"。
     */
    public String getChannel(Context context) {
        return getMetaData(context, "channel");
    }

    /**
     * true for an Activity that is neither finishing nor destroyed.
     */
    public boolean isActivityRunning(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A meta-data value of the game as text, or null. aapt keeps a numeric value as a number.
     */
    static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
