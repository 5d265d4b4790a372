/*
 * Wraps android.util.Log so that each level first checks GameSdkUtils' log flag at call time,
 * letting setLog take effect on the next call. The one-argument i and d use the tag "SQGamesSdk";
 * printLog and printErrorLog are just i and e under another name.
 */
package com.ixsanor.mysdk.utils;

import android.util.Log;

/**
 * SDK 日志，只在日志开关（GameSdkUtils.setLog）打开时输出。
 */
public class Logger {
    /**
     * Default tag used by the one-argument methods.
     */
    private static final String TAG = "SQGamesSdk";

    public static void i(String tag, String msg) {
        // The caller has already built msg by now; only the output is skipped while the flag is
        // off.
        if (GameSdkUtils.getInstance().isLog()) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (GameSdkUtils.getInstance().isLog()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (GameSdkUtils.getInstance().isLog()) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (GameSdkUtils.getInstance().isLog()) {
            Log.w(tag, msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void printLog(String tag, String msg) {
        i(tag, msg);
    }

    public static void printErrorLog(String tag, String msg) {
        e(tag, msg);
    }
}
