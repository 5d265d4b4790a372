/*
 * Explains the secondary-account feature in a light-theme AlertDialog with a custom centered
 * title, a message and a single confirm button. The dialog is built once in the constructor, and
 * show() can display it again later. The confirm button dismisses it and sets isOK, which show()
 * resets to false each time.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

/**
 * 介绍小号功能的弹窗。
 */
public class AboutTrumpetDialog {

    private AlertDialog dialog;

    private boolean isOK = false;

    /**
     * The Activity is used only while building the views and the AlertDialog.
     */
    public AboutTrumpetDialog(Activity activity) {
        initDialog(activity);
    }

    private void initDialog(Activity activity) {
        TextView title = new TextView(activity);
        title.setText("关于小号");
        title.setPadding(10, 35, 10, 10);
        title.setTextColor(Color.DKGRAY);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(23);
        TextView message = new TextView(activity);
        message.setText("解决同区服玩多个角色需要重复创建账号的问题,同时也避免账号过多不易记住。");
        message.setTextColor(Color.DKGRAY);
        message.setPadding(10, 35, 10, 10);
        message.setGravity(Gravity.LEFT);
        message.setTextSize(16);
        // The title and message TextViews replace the default title and body, so their padding,
        // colors and sizes set the whole look.
        dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(message).setCustomTitle(title).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isOK =true;
            }

        }).create();
    }

    public void show() {
        if (dialog != null) {
            // isOK is cleared before each display, so it is true only after the confirm button has
            // been pressed during this showing.
            isOK =false;
            dialog.show();
            // The buttons are fetched after show(), once the dialog's views exist, and then
            // restyled to 18sp blue.
            Button positiveButton = dialog.getButton(
                    AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(18);
            positiveButton.setTextColor(Color.rgb(40, 141, 254));
            Button negativeButton = dialog.getButton(
                    AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(18);
            negativeButton.setTextColor(Color.rgb(40, 141, 254));
        }
    }
}
