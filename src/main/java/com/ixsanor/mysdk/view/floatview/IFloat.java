/*
 * Declares what a floating view must do (start on an activity, hide, refresh, stop its watchdog)
 * and the constants it shares: side codes, key names and message codes.
 */
package com.ixsanor.mysdk.view.floatview;

import android.app.Activity;

public interface IFloat {
    void startFloatView(Activity activity);
    void hideView();
    void notifyUpdate();
    void stopWatchDog();

    String KEY_FLOAT_SIDE = "KEY_FLOAT_SIDE";
    int FLOAT_SHOW_SIDE_LEFT = 1;
    int FLOAT_SHOW_SIDE_RIGHT = 2;
    int MSG_STATIC_ALPHA_HIDE = 1000;
    /**
     * Message codes follow on from 1000: 1001, 1002 and 1003.
     */
    int MSG_STATIC_FLOAT_CLICK = MSG_STATIC_ALPHA_HIDE + 1;
    int MSG_STATIC_FLOAT_SHOW_TIPS = MSG_STATIC_FLOAT_CLICK + 1;
    int MSG_STATIC_FLOAT_HIDE_TIPS = MSG_STATIC_FLOAT_SHOW_TIPS + 1;
    String KEY_FLOAT_Y = "KEY_FLOAT_Y";

    // 状态检查阈值时间（毫秒）
    long FLOAT_STATE_CHECK_THRESHOLD = 500;
}
