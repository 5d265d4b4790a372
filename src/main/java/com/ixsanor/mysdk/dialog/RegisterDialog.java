/*
 * Collects a new username and password in a centered dialog that the login form opens from its
 * register button. The register button requires both trimmed fields to be non-empty, then passes
 * them with this dialog to onConform and leaves the dialog open for the callback to close. The
 * back text reports onCancel and then dismisses, while an outside touch or the back key dismisses
 * with no callback. The eye icon toggles masking through isShowPwd the same way the login form
 * does.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.utils.CommonUtils;

public class RegisterDialog extends Dialog {

    private Activity            mActivity;
    /**
     * May be null; the back text and the register button both check before calling it.
     */
    private DialogDismissCallback dismissListener;
    public  interface DialogDismissCallback{
        void onConform(String username, String password, Dialog dialog);
        void onCancel();
    }
    public RegisterDialog(Activity activity, DialogDismissCallback dismissListener) {
        super(activity,R.style.sdk_dialog_styles);
        this.mActivity = activity;
        this.dismissListener = dismissListener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_reg_fragment_layout);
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
    /**
     * True means the password is masked and the next eye click reveals it.
     */
    private boolean isShowPwd = true;
    private void initViews() {
        TextView  tv_back = findViewById(R.id.tv_back);
        TextView  tv_register_service = findViewById(R.id.tv_register_service);

        EditText  et_username = findViewById(R.id.et_username);
        EditText  et_pwd = findViewById(R.id.et_pwd);

        ImageView clean = findViewById(R.id.iv_clean);
        ImageView clean2 = findViewById(R.id.iv_clean2);
        ImageView pwd_eye = findViewById(R.id.iv_pwd_eye);

        Button  btn_register = findViewById(R.id.btn_register);

        tv_back.setVisibility(View.VISIBLE);

        // onCancel runs before dismiss(), the reverse order of the login dialog's close icon.
        tv_back.setOnClickListener(v -> {
            if (dismissListener != null) {
                dismissListener.onCancel();
            }
            dismiss();
        });

        //打开用户协议弹窗
        tv_register_service.setOnClickListener(v -> AgreementDialog.show(mActivity, null));

        //清空输入 --账号
        clean.setOnClickListener(v -> et_username.setText(""));

        //隐藏/显示 密码
        pwd_eye.setOnClickListener(v -> {
            if (isShowPwd) {
                isShowPwd = false;
                et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                pwd_eye.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.sdk_icon_eye_on));
            } else {
                isShowPwd = true;
                et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                pwd_eye.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.sdk_icon_eye_off));
            }
            // Puts the cursor back at the end after the transformation change.
            et_pwd.setSelection(et_pwd.getText().toString().length());
        });

        //清空输入 --密码
        clean2.setOnClickListener(v -> et_pwd.setText(""));

        //点击註冊
        btn_register.setOnClickListener(v -> {
            String username = et_username.getText().toString().trim();
            String password = et_pwd.getText().toString().trim();
            // Either empty field triggers the same combined toast, so the message does not say
            // which one is missing.
            if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
                CommonUtils.getInstance().showToast(mActivity, "请输入账号和密码");
                return;
            }
            if (dismissListener != null) {
                // this is the RegisterDialog here because a lambda does not rebind it.
                dismissListener.onConform(username, password, this);
            }
        });
    }

    /**
     * Returns nothing; the caller reaches the dialog only through the argument passed to
     * onConform.
     */
    public static void show(Activity activity,DialogDismissCallback callback) {
        final RegisterDialog dialog = new RegisterDialog(activity, callback);
        dialog.show();
    }
}
