/*
 * All SDK values go to one private SharedPreferences file, "sq_games_sdk", so keys from different
 * callers share a single namespace. Getters return the default when a key is absent, and a key
 * stored under another type throws ClassCastException on read. Setters use apply(), which updates
 * the in-memory copy at once, so a read right after sees the new value, and writes the disk in the
 * background.
 */
package com.ixsanor.mysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储，都在同一个 SharedPreferences 文件里。
 */
public class SpPrefUtils {
    private static final String FILE_NAME = "sq_games_sdk";

    private static SharedPreferences sp(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply() gives no result, so a failed disk write is not reported here.
        sp(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // Removing a key that is not there does nothing.
        sp(context).edit().remove(key).apply();
    }
}
