/*
 * Asks the user to confirm logging out in a light-themed AlertDialog whose title and message are
 * TextViews built in code. The positive button sets isOK before calling onConfirm, and the dismiss
 * listener calls onCancel only while isOK is false, so any dismissal other than the positive
 * button ends as a cancel. show() resets isOK for each display, restyles both buttons, tints the
 * title divider and hides the floating view.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsanor.mysdk.view.floatview.FloatViewManager;

public class LogoutDialog {
    private AlertDialog dialog;

    /**
     * Marks that the dismissal came from the positive button; the dismiss listener reads it to
     * tell confirm from cancel.
     */
    private boolean isOK = false;

    private final Callback callback;

    public LogoutDialog(Activity activity, Callback callback) {
        this.callback = callback;
        initDialog(activity);
    }

    private void initDialog(Activity activity) {
        // 自定义标题内容
        TextView titleView = new TextView(activity);
        titleView.setText("温馨提示");
        titleView.setPadding(10, 25, 10, 10);
        titleView.setTextColor(Color.DKGRAY);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);

        //提示信息
        TextView message = new TextView(activity);
        message.setText("您确定要退出当前帐号吗？");
        message.setTextColor(Color.DKGRAY);
        message.setPadding(10, 25, 10, 10);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(13);

        // The negative button has no listener of its own; it only dismisses, which the dismiss
        // listener then reports as a cancel.
        dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setView(message)
                .setCustomTitle(titleView)
                .setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isOK = true;
                        if (callback != null)
                            callback.onConfirm();
                    }
                })
                .setNegativeButton("取 消", null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null && !isOK) {
                    callback.onCancel();
                }
            }
        });
    }

    public void show() {
        if (dialog != null) {
            // Reset so that showing again after a confirm can still report a cancel.
            isOK = false;

            dialog.show();

            // getButton returns the buttons only once the dialog has been created by show(), so
            // styling must follow it.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            positiveButton.setTextSize(18);
            positiveButton.setTextColor(Color.rgb(40, 141, 254));
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(18);
            negativeButton.setTextColor(Color.rgb(40, 141, 254));

            try {
                Context dialogContext = dialog.getContext();
                Resources resources = dialogContext.getResources();

                // If the id is not found, getIdentifier returns 0, findViewById yields null and
                // the resulting exception lands in the catch, leaving the dialog unchanged.
                int resId = resources.getIdentifier("android:id/titleDivider", null, null);
                View view = dialog.findViewById(resId);
                view.setBackgroundColor(Color.TRANSPARENT); // 设置标题分割线的颜色
                view.setVisibility(View.VISIBLE); // 显示
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Hidden on every show; nothing here shows it again after either outcome.
            FloatViewManager.getInstance().hideFloatView();
        }
    }

    public interface Callback {
        void onConfirm();

        void onCancel();
    }

}
