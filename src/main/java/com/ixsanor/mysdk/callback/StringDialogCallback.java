/*
 * Shows a non-cancelable loading dialog with a looping frame animation while an OkGo string
 * request runs. The dialog is built once in the constructor, shown from onStart and dismissed from
 * onFinish. Subclasses supply the response handling.
 */
package com.ixsanor.mysdk.callback;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixsanor.mysdk.R;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.base.Request;

/**
 * 带 Loading 弹窗的字符串回调（自动显示/关闭）。
 */
public abstract class StringDialogCallback extends StringCallback {

    /**
     * Both callbacks post their UI work through this main-looper handler, so the dialog is touched
     * on the main thread whichever thread calls them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Dialog dialog;

    private AnimationDrawable anim;


    public StringDialogCallback(Activity activity) {
        dialog = new Dialog(activity, R.style.sdk_loading_dialog_style);
        dialog.setContentView(R.layout.sdk_loading_dialog_layouts);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        ImageView view = dialog.findViewById(R.id.iv_anim);
        // This cast requires the iv_anim background in the layout to be an AnimationDrawable, or
        // it throws ClassCastException.
        anim = (AnimationDrawable) view.getBackground();
        // Not one-shot, so the frames loop until onFinish stops them.
        anim.setOneShot(false);
    }

    /**
     * 在开始执行网络请求的时候调用
     */
    @Override
    public void onStart(Request<String, ? extends Request> request) {
        mainHandler.post(() -> {
            // The isShowing check keeps a second onStart from showing the dialog again or
            // restarting the animation.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                if(anim!=null){
                    anim.start();
                }
            }
        });
    }

    /**
     * 在结束网络请求的时候调用
     */
    @Override
    public void onFinish() {
        mainHandler.post(() -> {
            // This dismisses and stops the animation only if the dialog is showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                if(anim!=null){
                    anim.stop();
                }
            }
        });
    }
}
