/*
 * Shows a centered modal login form with two modes, game account plus password or phone plus SMS
 * code, switched by two tabs that swap which input panel is visible and record the choice in
 * loginMode. Saved credentials from SpPrefUtils prefill the account fields when the views are
 * built. The login button validates only the active mode's fields and passes them, with a mode
 * flag and this dialog, to onConform; the dialog stays open, so closing it after login is up to
 * the callback. Registration runs in a RegisterDialog whose input is forwarded through onRegister,
 * and the close icon, an outside touch and the back key each report onCancel.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.utils.CommonUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.view.CountDownView;

public class LoginDialog extends Dialog {

    private Activity            mActivity;
    /**
     * Must be non-null: the cancel listener and the close icon call it without checking, while the
     * send-code and login paths check for null first.
     */
    private DialogDismissCallback dismissListener;
    /**
     * onConform gets isAccountLogin true with username and password, or false with phone and code;
     * onSendCode gets an 11-character phone; onRegister relays the RegisterDialog's input and that
     * dialog, not this one.
     */
    public  interface DialogDismissCallback{
        void onConform(boolean isAccountLogin,String accountOrPhone, String passwordOrCode, Dialog dialog);
        void onCancel();
        void onSendCode(String phone);
        void onRegister(String username, String password, Dialog dialog);
    }
    public LoginDialog(Activity activity, DialogDismissCallback dismissListener) {
        super(activity,R.style.sdk_dialog_styles);
        this.mActivity = activity;
        this.dismissListener = dismissListener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // 点击外部或返回键关闭时也通知取消
        setOnCancelListener(dialog -> dismissListener.onCancel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_login_fragment_layout);
        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // WRAP_CONTENT in both directions sizes the window to the layout rather than to the
            // theme's default width.
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        // Runs after setContentView because every findViewById inside it looks up this layout.
        initViews();
    }
    /**
     * True means the password is masked and the next eye click reveals it; it starts true, so the
     * first click switches to plain text.
     */
    private boolean isShowPwd = true;
    /**
     * Any value other than 1 takes the phone branch when logging in.
     */
    private int loginMode = 1;//1：游戏账号 2：手机登录
    private void initViews() {
        LinearLayout  ll_switch_nav_index_account = findViewById(R.id.ll_switch_nav_index_account);
        LinearLayout  ll_switch_nav_index_phone = findViewById(R.id.ll_switch_nav_index_phone);
        LinearLayout  ll_normal_login_account = findViewById(R.id.ll_normal_login_account);
        LinearLayout  ll_normal_login_phone = findViewById(R.id.ll_normal_login_phone);

        View switch_nav_index_account = findViewById(R.id.v_switch_nav_index_account);
        View switch_nav_index_phone = findViewById(R.id.v_switch_nav_index_phone);

        ImageView mCloseIv = findViewById(R.id.iv_close);
        ImageView pwd_eye = findViewById(R.id.iv_pwd_eye);
        ImageView clean = findViewById(R.id.iv_clean);
        ImageView clean2 = findViewById(R.id.iv_clean2);
        ImageView clean3 = findViewById(R.id.iv_clean3);
        ImageView clean4 = findViewById(R.id.iv_clean4);

        EditText  et_username = findViewById(R.id.et_username);
        EditText  et_pwd = findViewById(R.id.et_pwd);
        EditText  et_phone = findViewById(R.id.et_phone);
        EditText  et_phone_code = findViewById(R.id.et_phone_code);

        Button  btn_register = findViewById(R.id.btn_register);
        Button  btn_login = findViewById(R.id.btn_login);

        TextView tv_register_service = findViewById(R.id.tv_register_service);
        CountDownView countDownView = findViewById(R.id.count_down_view);
        countDownView.setEnabled(true);

        mCloseIv.setVisibility(View.VISIBLE);

        // The account panel is shown first to match the initial loginMode of 1; the tab underline
        // views keep their layout-defined visibility until a tab is clicked.
        ll_normal_login_account.setVisibility(View.VISIBLE);
        ll_normal_login_phone.setVisibility(View.GONE);


        //初始化数据
        String username = SpPrefUtils.getString(mActivity, "inputUsername", "");
        // Stored values fill the fields only when non-empty, and the cursor moves to the end of
        // the text so typing appends.
        if(!TextUtils.isEmpty(username)){
            et_username.setText(username);
            et_username.setSelection(et_username.getText().toString().length());
        }
        String password = SpPrefUtils.getString(mActivity, "inputPassword", "");
        if(!TextUtils.isEmpty(password)){
            et_pwd.setText(password);
            et_pwd.setSelection(et_pwd.getText().toString().length());
        }

        //游戏账号登陆
        ll_switch_nav_index_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the already active tab does nothing; otherwise underline, panel and
                // mode change together, keeping loginMode in step with the visible panel.
                if(loginMode != 1){
                    loginMode = 1;
                    switch_nav_index_account.setVisibility(View.VISIBLE);
                    switch_nav_index_phone.setVisibility(View.INVISIBLE);
                    ll_normal_login_account.setVisibility(View.VISIBLE);
                    ll_normal_login_phone.setVisibility(View.GONE);
                }
            }
        });
        //手机号登陆
        ll_switch_nav_index_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loginMode != 2){
                    loginMode = 2;
                    switch_nav_index_account.setVisibility(View.INVISIBLE);
                    switch_nav_index_phone.setVisibility(View.VISIBLE);
                    ll_normal_login_account.setVisibility(View.GONE);
                    ll_normal_login_phone.setVisibility(View.VISIBLE);
                }
            }
        });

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
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text.
            et_pwd.setSelection(et_pwd.getText().toString().length());
        });

        //清空输入 --账号
        clean.setOnClickListener(v -> et_username.setText(""));
        //清空输入 --密码
        clean2.setOnClickListener(v -> et_pwd.setText(""));

        //清空输入 --手机号
        clean3.setOnClickListener(v -> et_phone.setText(""));
        //清空输入 --验证码
        clean4.setOnClickListener(v -> et_phone_code.setText(""));

        //打开用户协议弹窗
        tv_register_service.setOnClickListener(v -> AgreementDialog.show(mActivity, null));

        //打开注册弹窗
        btn_register.setOnClickListener(v -> {
            // Opens on top of this dialog without closing it; the RegisterDialog instance goes to
            // onRegister so the caller can dismiss it, and its onCancel is left empty because the
            // login form underneath stays as it was.
            RegisterDialog.show(mActivity, new RegisterDialog.DialogDismissCallback() {
                @Override
                public void onConform(String regUsername, String regPassword, Dialog dialog) {
                    dismissListener.onRegister(regUsername,regPassword,dialog);
                }

                @Override
                public void onCancel() {

                }
            });
        });


        //点击获取验证码
        countDownView.setOnClickListener(v -> {
            String phone = et_phone.getText().toString().trim();
            // Only the trimmed length is checked: exactly 11 characters passes, so a 10-digit
            // entry gets the toast and no code request.
            if(phone.length() != 11){
                CommonUtils.getInstance().showToast(mActivity, "手机号码格式不正确");
                return;
            }
            if (dismissListener != null) {
                // The countdown starts before the request is made, whatever onSendCode later does.
                countDownView.startCountDownTime();
                dismissListener.onSendCode(phone);
            }
        });
        // 点击登陆事件
        btn_login.setOnClickListener(v ->{
            // All four fields are read on every click, but only the pair that belongs to loginMode
            // is validated and sent.
            String inputUsername = et_username.getText().toString().trim();
            String inputPassword = et_pwd.getText().toString().trim();

            String phone = et_phone.getText().toString().trim();
            String phoneCode = et_phone_code.getText().toString().trim();

            if(loginMode == 1){
                if(TextUtils.isEmpty(inputUsername)){
                    CommonUtils.getInstance().showToast(mActivity, "请输入用户名");
                    return;
                }
                if(TextUtils.isEmpty(inputPassword)){
                    CommonUtils.getInstance().showToast(mActivity, "请输入密码");
                    return;
                }
                if (dismissListener != null) {
                    // Inside a lambda this is the LoginDialog, so the callback receives the dialog
                    // it can dismiss.
                    dismissListener.onConform(true,inputUsername, inputPassword, this);
                }
            }else{
                if(TextUtils.isEmpty(phone)){
                    CommonUtils.getInstance().showToast(mActivity, "请输入手机号码");
                    return;
                }
                if(TextUtils.isEmpty(phoneCode)){
                    CommonUtils.getInstance().showToast(mActivity, "请输入验证码");
                    return;
                }
                if (dismissListener != null) {
                    dismissListener.onConform(false,phone, phoneCode, this);
                }
            }
        });
        // 点击关闭事件
        mCloseIv.setOnClickListener(view -> {
            // dismiss() does not fire the OnCancelListener, so onCancel is called explicitly here
            // and reaches the callback once.
            dismiss();
            dismissListener.onCancel();
        });
    }

    /**
     * Returns the shown dialog so the caller can keep a handle and dismiss it later.
     */
    public static Dialog show(Activity activity,DialogDismissCallback callback) {
        final LoginDialog dialog = new LoginDialog(activity, callback);
        dialog.show();
        return dialog;
    }
}
