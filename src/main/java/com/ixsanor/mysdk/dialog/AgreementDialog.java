/*
 * Shows the privacy policy and the registration agreement in one web view, with two tabs that
 * switch between them. The URLs come from SharedPreferences keys "privacy" and "register", with an
 * empty string when nothing is stored. Confirming stores privacy_agree = true, calls onConform,
 * initializes BDConvert and dismisses. The exit button, the close icon, the back key and an
 * outside touch each call onCancel. The static show() creates and shows the dialog, then loads the
 * privacy URL after 200 ms.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bytedance.ads.convert.BDConvert;
import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.utils.SpPrefUtils;

import wendu.dsbridge.DWebView;

/**
 * 隐私协议/注册协议弹窗。
 */
public class AgreementDialog extends Dialog {
    private Activity mActivity;
    /**
     * Starts at 1 because show() first loads the privacy page, so the tab state matches the page
     * shown.
     */
    private int shownAgreement = 1;//default 1;1 为隐私协议，2 为注册协议
    private DialogDismissCallback dismissListener;

    public AgreementDialog(Activity activity, DialogDismissCallback listener) {
        super(activity, R.style.sdk_dialog_styles);
        this.mActivity = activity;
        this.dismissListener = listener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // 点击外部或返回键关闭时也通知取消
        setOnCancelListener(dialog -> {
            if (dismissListener != null) {
                dismissListener.onCancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set in onCreate, which runs on the first show(). Because of this, views
        // can only be looked up after show().
        setContentView(R.layout.sdk_dialog_agreement);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attrs);
        }
        initViews();
    }

    private void initViews() {
        LinearLayout privacyTab = findViewById(R.id.ll_agreement_switch_nav_index_yszc);
        LinearLayout registerTab = findViewById(R.id.ll_agreement_switch_nav_index_zcxy);
        View v_agreement_switch_nav_index_yszc = findViewById(R.id.v_agreement_switch_nav_index_yszc);
        View v_agreement_switch_nav_index_zcxy = findViewById(R.id.v_agreement_switch_nav_index_zcxy);
        Button okButton = findViewById(R.id.btn_ok);
        Button btnExit = findViewById(R.id.btn_exit);
        DWebView webView = findViewById(R.id.webView_dialogs);
        ImageView iv_close = findViewById(R.id.iv_close);
        iv_close.setVisibility(View.VISIBLE);

        btnExit.setOnClickListener((v)->{
            dismiss();
            if (dismissListener != null) {
                dismissListener.onCancel();
            }
        });
        privacyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already active does nothing, so the page is not
                // reloaded.
                if (shownAgreement != 1) {
                    shownAgreement = 1;
                    v_agreement_switch_nav_index_yszc.setVisibility(View.VISIBLE);
                    v_agreement_switch_nav_index_zcxy.setVisibility(View.INVISIBLE);
                    // 加载保存的隐私协议地址
                    webView.loadUrl(SpPrefUtils.getString(mActivity, "privacy", ""));
                }
            }
        });
        registerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shownAgreement != 2) {
                    shownAgreement = 2;
                    v_agreement_switch_nav_index_yszc.setVisibility(View.INVISIBLE);
                    v_agreement_switch_nav_index_zcxy.setVisibility(View.VISIBLE);
                    // 加载保存的注册协议地址
                    webView.loadUrl(SpPrefUtils.getString(mActivity, "register", ""));
                }
            }
        });
        okButton.setOnClickListener((v) -> {
                // The agreement flag is saved before onConform runs, so the callback already sees
                // privacy_agree as true. Tracking init and dismissal follow.
                SpPrefUtils.setBoolean(getContext(), "privacy_agree", true);
                if (dismissListener != null) {
                    dismissListener.onConform();
                }
                BDConvert.INSTANCE.init(getContext(), mActivity);
                dismiss();
        });
        iv_close.setOnClickListener((v) -> {
            dismiss();
            if (dismissListener != null) {
                dismissListener.onCancel();
            }
        });
    }

    /**
     * 静态方法用于显示弹窗并加载URL
     *
     * @param activity 执行活动
     */
    public static void show(final Activity activity, DialogDismissCallback listener) {
        final AgreementDialog dialog = new AgreementDialog(activity, listener);
        dialog.show();

        // This lookup works only because show() has just run onCreate and set the content view.
        final DWebView webView = dialog.findViewById(R.id.webView_dialogs);

        // 延迟加载隐私协议地址
        webView.postDelayed(() -> {
            // The privacy URL is loaded 200 ms after showing, through the web view's own message
            // queue.
            webView.loadUrl(SpPrefUtils.getString(activity, "privacy", ""));
        }, 200);
    }

    /**
     * onConform means the user agreed. onCancel covers every other way the dialog is closed.
     */
    public interface DialogDismissCallback {
        void onConform();

        void onCancel();
    }

}
