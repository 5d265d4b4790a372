/*
 * A TextView used as a send-code button: startCountDownTime saves the current text, disables the
 * view, and starts a 60 s CountDownTimer that ticks every second. Each tick shows the remaining
 * seconds, such as "60s", and onFinish puts the saved text back and enables the view again.
 */
package com.ixsanor.mysdk.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 获取验证码按钮：60 秒倒计时内不可点，显示剩余秒数，结束后恢复原文字。
 */
public class CountDownView extends TextView {
    /**
     * Text in place when the countdown started; onFinish restores it.
     */
    private CharSequence normalText;

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDownTime() {
        normalText = getText();
        setEnabled(false);
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is usually a little under a whole second, e.g. 59990 ms, and
                // rounding turns it into 60 instead of 59.
                setText(Math.round(millisUntilFinished / 1000.0) + "s");
            }

            @Override
            public void onFinish() {
                setText(normalText);
                setEnabled(true);
            }
        }.start();
    }
}
