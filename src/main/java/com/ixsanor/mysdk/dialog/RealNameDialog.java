/*
 * Collects a name and an ID card number in a centered dialog and hands both, trimmed, to the
 * callback along with the dialog. The confirm button only checks that each field is non-empty
 * after trimming, showing one toast per missing field with the name checked first. The dialog
 * never closes itself on confirm, so dismissing it is left to onConform; an outside touch or the
 * back key closes it without any callback.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.utils.CommonUtils;

/**
 * 实名弹窗
 * 实名制认证制度
 */
public class RealNameDialog extends Dialog {

    private Activity            mActivity;
    /**
     * May be null; the confirm button then still validates input but sends nothing.
     */
    private DialogDismissCallback dismissListener;
    public  interface DialogDismissCallback{
        void onConform(String name, String idcard, Dialog dialog);
    }
    public RealNameDialog(Activity activity, DialogDismissCallback dismissListener) {
        super(activity,R.style.sdk_dialog_styles);
        this.mActivity = activity;
        this.dismissListener = dismissListener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_dialog_realname);
        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        initViews();
    }

    private void initViews() {
        EditText et_realname_name = findViewById(R.id.et_realname_name);
        EditText et_realname_idcard = findViewById(R.id.et_realname_idcard);
        Button btn_realname = findViewById(R.id.btn_realname);
        btn_realname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty.
                String name = et_realname_name.getText().toString().trim();
                String idcard = et_realname_idcard.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    CommonUtils.getInstance().showToast(mActivity, "请输入姓名");
                    return;
                }
                if(TextUtils.isEmpty(idcard)){
                    CommonUtils.getInstance().showToast(mActivity, "请输入身份证号");
                    return;
                }
                if (dismissListener != null) {
                    // RealNameDialog.this is needed because inside the anonymous listener plain
                    // this would be the OnClickListener.
                    dismissListener.onConform(name, idcard, RealNameDialog.this);
                }
            }
        });
    }

    /**
     * Returns nothing, so the only reference the caller gets to the dialog is the one passed to
     * onConform.
     */
    public static void show(Activity activity,DialogDismissCallback callback) {
        final RealNameDialog dialog = new RealNameDialog(activity, callback);
        dialog.show();
    }
}
