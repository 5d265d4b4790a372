/*
 * Runs the show action on the main thread, at once if already there, and checks the activity only
 * when the action actually runs. A show posted before the activity finished or was destroyed is
 * therefore dropped instead of opening a dialog on a dead window.
 */
package com.ixsanor.mysdk.utils;

import android.app.Activity;

/**
 * 弹窗只在 Activity 未结束、未销毁时于主线程显示。
 */
public class DialogUtils {

    public static void showDialog(Activity activity, Runnable show) {
        CommonUtils.getInstance().runOnUiThread(() -> {
            if (GameSdkUtils.getInstance().isActivityRunning(activity)) {
                show.run();
            }
        });
    }
}
