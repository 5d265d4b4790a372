/*
 * Drives the login flows through their dialogs: account and phone-code login, registration,
 * automatic login with a stored token, the real-name check and sub-account management. Each test
 * works the views, then checks toasts, the requests the server recorded, the stored preferences
 * and what the game's Calls callback heard. A good login is not reported to the game while the
 * real-name dialog is up; success arrives once a sub-account is picked, as realNameCheck and
 * subAccounts show.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsanor.mysdk.dialog.AgreementDialog;
import com.ixsanor.mysdk.dialog.LoginDialog;
import com.ixsanor.mysdk.dialog.RealNameDialog;
import com.ixsanor.mysdk.dialog.RegisterDialog;
import com.ixsanor.mysdk.dialog.TrumpetDialog;
import com.ixsanor.mysdk.model.ChildUserModel;
import com.ixsanor.mysdk.stub.SdkServerStandIn;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.view.CountDownView;
import com.ixsanor.mysdk.view.floatview.FloatViewManager;
import com.lzy.okgo.OkGo;

import org.junit.Test;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;

public class LoginTest extends SdkTestBase {

    @Test
    public void accountLogin() {
        initWithConsent();
        Calls calls = new Calls();
        String name = newName();
        LoginDialog login = register(calls, name, "secret");
        // The dialog opens on the account tab with the phone fields hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_normal_login_account).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_normal_login_phone).getVisibility());

        int logins = server.count("/android/sdk/login");
        click(login, R.id.btn_login);
        assertEquals("请输入用户名", toast());
        type(login, R.id.et_username, name);
        click(login, R.id.btn_login);
        assertEquals("请输入密码", toast());
        // Neither empty-field case reaches the server: the login count is unchanged.
        assertEquals(logins, server.count("/android/sdk/login"));

        EditText password = login.findViewById(R.id.et_pwd);
        ImageView eye = login.findViewById(R.id.iv_pwd_eye);
        type(login, R.id.et_pwd, "wrong");
        // The eye toggles between plain text with the open-eye icon and masked text with the
        // closed-eye icon.
        click(login, R.id.iv_pwd_eye);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.sdk_icon_eye_on, shadowOf(eye.getDrawable()).getCreatedFromResId());
        click(login, R.id.iv_pwd_eye);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.sdk_icon_eye_off, shadowOf(eye.getDrawable()).getCreatedFromResId());

        click(login, R.id.btn_login);
        await(() -> calls.list.size() == 1);
        // A rejected password becomes onFailure with code 0 and the server's message, shown also
        // as a toast, and the dialog stays open.
        assertEquals("onFailure 0 用户名或密码错误", calls.last());
        assertEquals("用户名或密码错误", toast());
        assertTrue(login.isShowing());

        click(login, R.id.iv_clean2);
        assertEquals("", password.getText().toString());
        type(login, R.id.et_pwd, "secret");
        click(login, R.id.btn_login);
        // A good login moves on to the real-name dialog; the callback list still holds only the
        // earlier failure, so no success has been reported yet.
        await(() -> onScreen() instanceof RealNameDialog);
        assertFalse(login.isShowing());
        assertEquals(1, calls.list.size());
        // The authority header shows which host served the login request; sub-account adds are
        // checked against another host below.
        assertEquals("api.sdk.example", server.last("/android/sdk/login").headers.get(":authority"));
        assertEquals(name, SpPrefUtils.getString(activity, "username", null));
        // fcm 0 is stored for an account that has not passed the real-name check; realNameCheck
        // sees it become 1.
        assertEquals(0, SpPrefUtils.getInt(activity, "fcm", -1));
        // The login is also reported to the ad-conversion SDK as a register-type login event.
        assertTrue(adReports().contains("register login true"));

        // The name is filled in the next time the dialog opens; the password is not kept.
        SpPrefUtils.remove(activity, "token");
        sdk.sdkLogin(activity, calls);
        Dialog again = onScreen();
        assertEquals(name, ((EditText) again.findViewById(R.id.et_username)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.et_pwd)).getText().toString());
        assertFalse(activity.getSharedPreferences("sq_games_sdk", 0).contains("inputPassword"));
        click(again, R.id.iv_clean);
        assertEquals("", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void phoneLogin() {
        initWithConsent();
        Calls calls = new Calls();
        sdk.sdkLogin(activity, calls);
        Dialog login = onScreen();
        // The tab control switches to phone login, hiding the account fields.
        click(login, R.id.ll_switch_nav_index_phone);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_normal_login_phone).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_normal_login_account).getVisibility());

        CountDownView getCode = login.findViewById(R.id.count_down_view);
        int sms = server.count("/android/sdk/sms");
        type(login, R.id.et_phone, "1380000");
        click(login, R.id.count_down_view);
        // Seven digits fail the format check, and no SMS request is sent.
        assertEquals("手机号码格式不正确", toast());
        assertEquals(sms, server.count("/android/sdk/sms"));

        // "139" plus eight digits taken from the clock gives an 11-digit number that differs from
        // run to run.
        String mobile = String.format("139%08d", System.nanoTime() % 100000000);
        type(login, R.id.et_phone, mobile);
        click(login, R.id.count_down_view);
        assertFalse(getCode.isEnabled());
        // The code button is disabled with a 60 s countdown; after 30 s it reads 30s, and after 61
        // s in all it is enabled with its original label.
        assertEquals("60s", getCode.getText().toString());
        await(() -> "验证码发送成功".equals(toast()));
        // Sending a code reports nothing to the game.
        assertTrue(calls.list.isEmpty());
        idleFor(30000);
        assertEquals("30s", getCode.getText().toString());
        idleFor(31000);
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        // Picks a code that differs from the one the server issued: if it issued 000000 this types
        // 111111, otherwise 000000.
        type(login, R.id.et_phone_code, "000000".equals(server.smsCode(mobile)) ? "111111" : "000000");
        click(login, R.id.btn_login);
        // The wrong code is the single callback so far, so the good code below adds no second one.
        await(() -> calls.list.size() == 1);
        assertEquals("验证码错误", toast());

        type(login, R.id.et_phone_code, server.smsCode(mobile));
        click(login, R.id.btn_login);
        await(() -> onScreen() instanceof RealNameDialog);
        assertEquals(1, calls.list.size());
        // A phone login stores the phone number as the username.
        assertEquals(mobile, SpPrefUtils.getString(activity, "username", null));
    }

    @Test
    public void registration() {
        initWithConsent();
        Calls calls = new Calls();
        sdk.sdkLogin(activity, calls);
        click(onScreen(), R.id.btn_register);
        Dialog register = onScreen();
        assertTrue(register instanceof RegisterDialog);
        click(register, R.id.btn_register);
        // Empty fields give a toast and no account.
        assertEquals("请输入账号和密码", toast());

        click(register, R.id.tv_register_service);
        Dialog agreement = onScreen();
        assertTrue(agreement instanceof AgreementDialog);
        idleFor(300);
        // The agreement's web view is checked after 300 ms of idle time.
        assertEquals("http://api.sdk.example/agreement/privacy",
                shadowOf((WebView) agreement.findViewById(R.id.webView_dialogs)).getLastLoadedUrl());
        click(agreement, R.id.iv_close);

        String name = newName();
        type(register, R.id.et_username, name);
        type(register, R.id.et_pwd, "secret");
        click(register, R.id.btn_register);
        await(() -> !register.isShowing());
        // Back at the login dialog, where the player signs in; the game has heard nothing yet.
        assertTrue(onScreen() instanceof LoginDialog);
        assertTrue(calls.list.isEmpty());
        // A registration is reported to the ad-conversion SDK as a register event.
        assertTrue(adReports().contains("register register true"));

        register(calls, name, "other");
        // A name already taken gives failure code 0 with the server's message.
        assertEquals("onFailure 0 用户名已存在", calls.last());
        assertEquals("用户名已存在", toast());

        // Every request through this client fails at the network layer, and the game hears code -1
        // with the exception's message.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("network is unreachable");
        }).build());
        register(calls, newName(), "secret");
        assertEquals("onFailure -1 network is unreachable", calls.last());
    }

    @Test
    public void autoLoginUsesTheStoredToken() {
        Calls first = new Calls();
        loginNewAccount(first);
        String token = SpPrefUtils.getString(activity, "token", null);

        // Closes the real-name dialog left by the first login.
        onScreen().dismiss();
        Calls calls = new Calls();
        sdk.sdkLogin(activity, calls);
        // A stored token skips the dialog: quick login sends it in the token header and goes on to
        // the real-name dialog without reporting yet.
        await(() -> onScreen() instanceof RealNameDialog);
        assertTrue(calls.list.isEmpty());
        assertEquals(token, server.last("/android/sdk/quick_login").headers.get("token"));

        // A token the server does not know gives failure code 0 with the expired-login message.
        SpPrefUtils.setString(activity, "token", "unknown");
        Calls refused = new Calls();
        sdk.sdkLogin(activity, refused);
        await(() -> refused.last() != null);
        assertEquals("onFailure 0 登录已失效，请重新登录", refused.last());
    }

    @Test
    public void realNameCheck() {
        Calls calls = new Calls();
        loginNewAccount(calls);
        Dialog realName = onScreen();
        click(realName, R.id.btn_realname);
        // The name is checked before the id number, each with its own toast.
        assertEquals("请输入姓名", toast());
        type(realName, R.id.et_realname_name, "张三");
        click(realName, R.id.btn_realname);
        assertEquals("请输入身份证号", toast());
        type(realName, R.id.et_realname_idcard, "1101");
        click(realName, R.id.btn_realname);
        // A four-digit id fails the format check and the dialog stays open.
        await(() -> "身份证号码格式不正确".equals(toast()));
        assertTrue(realName.isShowing());

        // An 18-character id passes and the flow moves on to the sub-account list.
        type(realName, R.id.et_realname_idcard, "110101199003077777");
        click(realName, R.id.btn_realname);
        await(() -> onScreen() instanceof TrumpetDialog);
        assertFalse(realName.isShowing());
        assertEquals(1, calls.list.size());
        // The name is sent URL-encoded as UTF-8 in the realname parameter.
        assertEquals(URLEncoder.encode("张三", StandardCharsets.UTF_8), server.last("/android/sdk/fcm").params.get("realname"));

        // Checked now, the next login goes straight to the sub-accounts; the game hears one
        // success, with the chosen sub-account.
        onScreen().dismiss();
        Calls again = new Calls();
        sdk.sdkLogin(activity, again);
        // After the check, the next login skips the real-name dialog and fcm is stored as 1.
        await(() -> onScreen() instanceof TrumpetDialog);
        assertTrue(again.list.isEmpty());
        assertEquals(1, SpPrefUtils.getInt(activity, "fcm", 0));
        ((ListView) onScreen().findViewById(R.id.lv_trumpet)).performItemClick(null, 0, 0);
        idle();
        // Exactly one success, carrying the picked sub-account's openid in its bundle.
        assertEquals(List.of("onSuccess 1"), again.list);
        assertNotNull(again.bundles.get(0).getString("openid"));
    }

    @Test
    public void subAccounts() {
        Calls calls = new Calls();
        String name = loginNewAccount(calls);
        Calls trumpetCalls = new Calls();
        sdk.sdkTrumpet(activity, trumpetCalls);
        await(() -> onScreen() instanceof TrumpetDialog);
        Dialog trumpet = onScreen();
        // The header shows the account name and the limit the server reports.
        assertEquals(name, ((TextView) trumpet.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("可创建" + SdkServerStandIn.SUB_LIMIT + "个小号，创建后不可删除或者修改",
                ((TextView) trumpet.findViewById(R.id.tv_trumpet_tip)).getText().toString());
        ListView list = trumpet.findViewById(R.id.lv_trumpet);
        // A new account starts with one sub-account.
        assertEquals(1, list.getAdapter().getCount());

        click(trumpet, R.id.iv_about);
        Dialog about = onScreen();
        assertTrue(find(about.getWindow().getDecorView(), TextView.class, "关于小号") != null);
        about.dismiss();

        int adds = server.count("/android/sdk/add_sub");
        click(trumpet, R.id.btn_add);
        AlertDialog add = (AlertDialog) onScreen();
        // Confirming with an empty name keeps the add dialog open and sends no request.
        find(add.getWindow().getDecorView(), Button.class, "确 定").performClick();
        idle();
        assertTrue(add.isShowing());
        assertEquals(adds, server.count("/android/sdk/add_sub"));
        addSub(add, "小号二");
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("小号二", ((ChildUserModel) list.getAdapter().getItem(1)).getName());
        // Sub-account adds go to a different host from login.
        assertEquals("sdk.example", server.last("/android/sdk/add_sub").headers.get(":authority"));
        click(trumpet, R.id.btn_add);
        addSub((AlertDialog) onScreen(), "小号三");
        await(() -> list.getAdapter().getCount() == 3);
        click(trumpet, R.id.btn_add);
        addSub((AlertDialog) onScreen(), "小号四");
        // One sub-account plus two added reach the limit of three, so the fourth add gives the
        // limit toast and the list stays at three.
        await(() -> "小号数量已达上限".equals(toast()));
        assertEquals(SdkServerStandIn.SUB_LIMIT, list.getAdapter().getCount());

        String openid = ((ChildUserModel) list.getAdapter().getItem(0)).getOpenid();
        // Picking a row closes the list and gives the sub-account callback the openid and fcm 0;
        // the ball shows again after 200 ms.
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(trumpet.isShowing());
        assertEquals("onSuccess 1", trumpetCalls.last());
        Bundle bundle = trumpetCalls.bundles.get(0);
        assertEquals(openid, bundle.getString("openid"));
        assertEquals(0, bundle.getInt("fcm", -1));
        idleFor(200);
        assertTrue(FloatViewManager.getInstance().getFloatView().isShowing());
    }

    /**
     * Types the name into the add dialog, confirms, and lets the resulting work run.
     */
    private static void addSub(AlertDialog add, String name) {
        find(add.getWindow().getDecorView(), EditText.class, null).setText(name);
        find(add.getWindow().getDecorView(), Button.class, "确 定").performClick();
        idle();
    }
}
