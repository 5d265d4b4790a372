/*
 * Serves as the single entry point a game calls to initialise the SDK, log players in, take
 * payments and log out; most steps send a signed OkGo request, let ResponseUtils turn the reply
 * into a model, and then call the game's BaseGameSDKCallback. Login runs as a chain: sdkLogin
 * picks a dialog or a token-based quick login, setUserInfo stores the returned token and fcm flag
 * in SpPrefUtils, then either the real-name step or the sub-account list follows, and only
 * choosing a sub-account reports success with an openid. Payment runs get_paytype, a pay-type
 * dialog, an optional password dialog and then add_order; web pay types also start a status poll
 * whose handler and runnable live in instance fields. sdkInit must run first, because login reads
 * the agreement text it saves, and the lifecycle methods expect onCreate before the others.
 */
package com.ixsanor.mysdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.ixsanor.mysdk.callback.BaseGameSDKCallback;
import com.ixsanor.mysdk.callback.ResponseCallback;
import com.ixsanor.mysdk.callback.StringDialogCallback;
import com.ixsanor.mysdk.dialog.AgreementDialog;
import com.ixsanor.mysdk.dialog.GamePayDialog;
import com.ixsanor.mysdk.dialog.LoginDialog;
import com.ixsanor.mysdk.dialog.LogoutDialog;
import com.ixsanor.mysdk.dialog.PayWebViewDialog;
import com.ixsanor.mysdk.dialog.RealNameDialog;
import com.ixsanor.mysdk.dialog.TrumpetAddDialog;
import com.ixsanor.mysdk.dialog.TrumpetDialog;
import com.ixsanor.mysdk.model.ChildUserModel;
import com.ixsanor.mysdk.model.InitModel;
import com.ixsanor.mysdk.model.LoginModel;
import com.ixsanor.mysdk.model.PayExtInfo;
import com.ixsanor.mysdk.model.PayInfo;
import com.ixsanor.mysdk.model.PayRepModel;
import com.ixsanor.mysdk.model.PayStatusModel;
import com.ixsanor.mysdk.model.ReqPayInfoMode;
import com.ixsanor.mysdk.utils.CommonUtils;
import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.Logger;
import com.ixsanor.mysdk.utils.ResponseUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.utils.UserInformation;
import com.ixsanor.mysdk.utils.notch.NotchScreenManager;
import com.ixsanor.mysdk.view.floatview.FloatViewManager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Kept as a process-wide singleton, so the poll handler, its runnable and the cached float-view
 * manager are shared by every call made through getInstance.
 */
public class SQGamesSdk {

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
     * sees a fully constructed object.
     */
    private static volatile SQGamesSdk instance = null;
    /**
     * Cached by onCreate and null until then; while it is null, onResume, onPause and onDestroy do
     * nothing.
     */
    private FloatViewManager floatViewManager;

    /**
     * Handler and runnable of the running payment-status poll; eventPurchase sets both and
     * cancelPolling clears both, so a non-null pair means a poll run may still be queued.
     */
    private Handler pollHandler;
    private Runnable pollRunnable;
    /**
     * Set true when a poll starts, and false when it finishes, reaches its retry cap or is
     * cancelled.
     */
    private boolean isPolling = false;

    private SQGamesSdk() {
        // Throws if an instance already exists, so a second construction outside getInstance, for
        // example through reflection, fails instead of creating another copy.
        if (instance != null){
            throw new IllegalStateException("初始化sdk失败");
        }
    }

    /**
     * Double-checked locking: the unsynchronised check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static SQGamesSdk getInstance(){
        if (null == instance){
            synchronized (SQGamesSdk.class) {
                if (null == instance){
                    instance = new SQGamesSdk();
                }
            }
        }
        return instance;
    }

    /**
     * Fetches init data with a request that carries only a sign, stores both agreement texts and
     * the sub_limit count, then reports success with code 1. That happens at once, or only after
     * the player accepts the agreement dialog when privacy_agree is not yet true and both texts
     * are present. sdkLogin depends on the privacy text saved here.
     */
    public void sdkInit(Activity activity, BaseGameSDKCallback callback){
        // 屏幕安全区域适配
        NotchScreenManager.getInstance(activity).initCheckNotchScreen(activity);
        // getSign(null) is given no extra fields, so the request body holds the sign alone.
        String sign = CommonUtils.getInstance().getSign(null);
        OkGo.<String>post("https://api.sdk.example/android/sdk/init")
                .params("sign", sign)
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // With a null callback the body is never parsed, so none of the
                        // preferences below are written either.
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<InitModel>() {
                                @Override
                                public void onSuccess(InitModel responseModel) {
                                    // 存储 协议
                                    SpPrefUtils.setString(activity, "privacy", responseModel.getAgreement().getPrivacy());
                                    SpPrefUtils.setString(activity, "register", responseModel.getAgreement().getRegister());
                                    // 存储次数
                                    SpPrefUtils.setInt(activity, "sub_limit", responseModel.getConfig().getSub_limit());
                                    // The agreement dialog appears only when consent is missing
                                    // and both texts are non-null. Declining finishes the activity
                                    // and reports -1; accepting reports the same success code 1 as
                                    // the branch where consent already exists.
                                    if (!SpPrefUtils.getBoolean(activity, "privacy_agree", false) && responseModel.getAgreement().getPrivacy() !=null && responseModel.getAgreement().getRegister()!=null) {
                                        AgreementDialog.show(activity, new AgreementDialog.DialogDismissCallback() {
                                            @Override
                                            public void onCancel() {
                                                activity.finish();
                                                callback.onFailure(-1, "不同意协议退出");
                                            }

                                            @Override
                                            public void onConform() {
                                                callback.onSuccess(1,null);
                                            }
                                        });
                                    } else {
                                        callback.onSuccess(1, null);
                                    }
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    callback.onFailure(code, errorMsg);
                                }
                            });
                        }

                    }

                    // Transport failures pass the HTTP status code and message straight to the
                    // game callback.
                    @Override
                    public void onError(Response<String> response) {
                            if (callback != null) {
                                callback.onFailure(response.code(), response.message());
                            }
                    }
                });
    }

    // 登录
    public void sdkLogin(Activity activity, BaseGameSDKCallback callback) {
        // Chooses among three paths from stored preferences. No consent and no stored privacy text
        // means sdkInit has not run, which is reported with code 0. No consent but stored text
        // shows the agreement dialog and then the login dialog. With consent, a stored token leads
        // to quick_login and no token leads to the login dialog. A null activity returns without
        // any callback.
        if (activity == null) {
            return;
        }
        boolean agree = SpPrefUtils.getBoolean(activity, "privacy_agree", false);
        String privacyContent = SpPrefUtils.getString(activity, "privacy", null);
        String token = SpPrefUtils.getString(activity, "token", null);
        if (!agree && privacyContent == null) {
            callback.onFailure(0, "请先初始化sdk，调用sdkInit()方法");
            return;
        }
        // The agreement dialog's onCancel is empty here, so declining at login produces no
        // callback, unlike the init flow.
        if (!agree && privacyContent != null) {
            AgreementDialog.show(activity, new AgreementDialog.DialogDismissCallback() {
                @Override
                public void onConform() {
                    login(activity, callback);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            // 自动登录
            if (token == null) {
                login(activity, callback);
            } else {
                // The token is written by setUserInfo after an earlier successful login and
                // removed by sdkLogout, so this branch is skipped after a logout.
                requestAutoLogin(activity, callback);
            }
        }
    }

    /**
     * Connects the login dialog's actions to their requests. The dialog itself is passed to login
     * and register so each can dismiss it only after the server accepts; cancelling the dialog
     * does nothing.
     */
    private void login(Activity activity, BaseGameSDKCallback callback) {
        LoginDialog.show(activity, new LoginDialog.DialogDismissCallback() {
            @Override
            public void onConform(boolean accountLogin, String accountOrPhone, String passwordOrCode, Dialog dialog) {
                requestUserNameLogin(activity, accountLogin, accountOrPhone, passwordOrCode, callback, dialog);
            }

            @Override
            public void onRegister(String username, String password, Dialog dialog) {

                requestRegister(activity, username, password, callback, dialog);
            }

            @Override
            public void onSendCode(String tel) {
                requestSendCode(activity, tel, callback);

            }

            @Override
            public void onCancel() {

            }
        });
    }

    // 请求用户登录
    private void requestUserNameLogin(Activity activity, boolean accountLogin, String username, String password, BaseGameSDKCallback callback, Dialog dialog) {
        // 登录参数
        Map<String, String> map = new TreeMap<>();
        // The TreeMap keeps keys sorted, and the LinkedHashMap copy passed to getSigns keeps that
        // order. An account login yields channel, cpsid, gid, password, pid, username; a mobile
        // login yields code, cpsid, gid, mobile, pid. For a mobile login the password argument
        // carries the SMS code and the username argument carries the phone number.
        if (!accountLogin) {
            map.put("code", password);
        }
        map.put("cpsid", UserInformation.getInstance().getCpsid());
        map.put("gid", UserInformation.getInstance().getGid());
        if (accountLogin) {
            map.put("password", password);
        } else {
            map.put("mobile", username);
        }
        map.put("pid", UserInformation.getInstance().getPid());
        if (accountLogin) {
            map.put("username", username);
            map.put("channel", GameSdkUtils.getInstance().getChannel(activity));
        }
        // 签名参数
        String url = accountLogin ? "https://api.sdk.example/android/sdk/login" : "https://api.sdk.example/android/sdk/mobile_login";
        // The sign is computed over the same sorted fields that are sent, and is added as one
        // extra field after them.
        OkGo.<String>post(url)
                .params(map)
                .params("sign", CommonUtils.getInstance().getSigns(new LinkedHashMap<>(map)))
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<LoginModel>() {
                                @Override
                                public void onSuccess(LoginModel responseModel) {
                                    // setUserInfo only stores data and opens the next dialog or
                                    // request, so the username save and the dismissal below still
                                    // run right after it. For a mobile login the saved
                                    // inputUsername is the phone number.
                                    setUserInfo(activity, responseModel, callback);
                                    // 保存账号
                                    SpPrefUtils.setString(activity, "inputUsername", username);
                                    ConvertReportHelper.onEventRegister("login", true);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    // On a server rejection the login dialog stays open, so the
                                    // player can correct the input after the toast and submit
                                    // again.
                                    callback.onFailure(code, errorMsg);
                                    CommonUtils.getInstance().showToast(activity, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });

    }

    // 自动登录
    private void requestAutoLogin(Activity activity, BaseGameSDKCallback callback) {
        // Sends only a sign. The LoginModel reply goes through setUserInfo like a password login,
        // but there is no dialog to dismiss and no username is saved.
        String sign = CommonUtils.getInstance().getSign(null);
        OkGo.<String>post("https://api.sdk.example/android/sdk/quick_login")
                .params("sign", sign)
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<LoginModel>() {
                                @Override
                                public void onSuccess(LoginModel responseModel) {
                                    setUserInfo(activity, responseModel, callback);
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    callback.onFailure(code, errorMsg);
                                }
                            });
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                            if (callback != null) {
                                callback.onFailure(response.code(), response.message());
                            }
                    }
                });
    }

    //注册
    private void requestRegister(Activity activity, String username, String password, BaseGameSDKCallback callback, Dialog dialog) {
        // Keys sort to channel, cpsid, gid, password, pid, username before signing, the same order
        // as an account login.
        Map<String, String> map = new TreeMap<>();
        map.put("cpsid", UserInformation.getInstance().getCpsid());
        map.put("gid", UserInformation.getInstance().getGid());
        map.put("password", password);
        map.put("pid", UserInformation.getInstance().getPid());
        map.put("username", username);
        map.put("channel", GameSdkUtils.getInstance().getChannel(activity));
        OkGo.<String>post("https://api.sdk.example/android/sdk/register")
                .params(map)
                .params("sign",CommonUtils.getInstance().getSigns(new LinkedHashMap<>(map)))
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<LoginModel>() {
                                @Override
                                public void onSuccess(LoginModel responseModel) {
                                    // On success the register dialog closes and a register event
                                    // is reported; the game callback is reached here only through
                                    // onFailure or onError.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    ConvertReportHelper.onEventRegister("register", true);
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    CommonUtils.getInstance().showToast(activity, errorMsg);
                                    callback.onFailure(code, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });

    }

    //获取验证码
    private void requestSendCode(Activity activity,String tel, BaseGameSDKCallback callback) {
        // Keys sort to cpsid, event, gid, mobile, pid. The event field is fixed to mobilelogin for
        // this code request.
        Map<String, String> map = new TreeMap<>();
        map.put("cpsid", UserInformation.getInstance().getCpsid());
        map.put("gid", UserInformation.getInstance().getGid());
        map.put("event", "mobilelogin");
        map.put("pid", UserInformation.getInstance().getPid());
        map.put("mobile", tel);
        // 签名参数
        OkGo.<String>post("https://api.sdk.example/android/sdk/sms")
                .params(map)
                .params("sign",CommonUtils.getInstance().getSigns(new LinkedHashMap<>(map)))
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(String responseModel) {
                                    // A successful send only shows a toast. The game callback
                                    // hears from this request only when it fails.
                                    CommonUtils.getInstance().showToast(activity, "验证码发送成功");
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    callback.onFailure(code, errorMsg);
                                    CommonUtils.getInstance().showToast(activity, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });

    }

    //实名认证
    private void sdkRealNameAuth(Activity activity, BaseGameSDKCallback callback) {
        // Opened from setUserInfo when the stored fcm flag is 0. The dialog supplies a name and an
        // ID number and stays open until the request below dismisses it.
        RealNameDialog.show(activity, new RealNameDialog.DialogDismissCallback() {
            @Override
            public void onConform(String realName, String idcard, Dialog dialog) {
                requestRealNameAuth(activity, realName, idcard, callback, dialog);
            }
        });
    }

    //实名认证请求
    private void requestRealNameAuth(Activity activity, String realName, String idcard, BaseGameSDKCallback callback, Dialog dialog) {
        // Keys sort to cpsid, gid, idcard, pid, realname. The name is URL-encoded before signing,
        // so the sign covers the encoded form; for example "Li Ming" becomes "Li+Ming". An
        // encoding exception is rethrown unchecked.
        Map<String, String> map = new TreeMap<>();
        map.put("cpsid", UserInformation.getInstance().getCpsid());
        map.put("gid", UserInformation.getInstance().getGid());
        map.put("idcard", idcard);
        map.put("pid", UserInformation.getInstance().getPid());
        try {
            map.put("realname", URLEncoder.encode(realName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        OkGo.<String>post("https://api.sdk.example/android/sdk/fcm")
                .params(map)
                .params("sign",CommonUtils.getInstance().getSigns(new LinkedHashMap<>(map)))
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(String responseModel) {
                                    // After a successful check the flow goes on to sdkTrumpet, the
                                    // same step setUserInfo takes for a non-zero fcm flag.
                                    CommonUtils.getInstance().showToast(activity, "实名认证成功");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    //获取小号列表
                                    sdkTrumpet(activity, callback);
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    CommonUtils.getInstance().showToast(activity, errorMsg);
                                    callback.onFailure(code, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });

    }

    //获取小号列表号码
    public void sdkTrumpet(Activity activity, BaseGameSDKCallback callback) {
        // 签名参数
        String sign = CommonUtils.getInstance().getSign(null);
        // Loads the player's sub-accounts and shows them for selection; it is the last step of
        // both login paths. Choosing one reports success code 1 with a Bundle holding openid and
        // the stored fcm value, then shows the floating view. Cancelling the list reports nothing.
        OkGo.<String>post("https://api.sdk.example/android/sdk/get_sub")
                .params("sign", sign)
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<List<ChildUserModel>>() {
                                @Override
                                public void onSuccess(List<ChildUserModel> responseModel) {
                                    Logger.i("SQGamesSdk", "sdkTrumpet: " + responseModel.size());
                                    // The list is passed to the dialog as returned, after its size
                                    // is logged.
                                    TrumpetDialog.show(activity, responseModel, new TrumpetDialog.DialogDismissCallback() {
                                        @Override
                                        public void onConform(String openid) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("openid", openid);
                                            // fcm is read back from preferences, so it is the
                                            // value setUserInfo stored, or 0 if none is stored.
                                            bundle.putInt("fcm", SpPrefUtils.getInt(activity.getApplicationContext(), "fcm", 0));
                                            callback.onSuccess(1, bundle);

                                            // 小号选择完成，显示悬浮窗
                                            FloatViewManager.getInstance().showFloatView(activity);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    callback.onFailure(code, errorMsg);
                                    CommonUtils.getInstance().showToast(activity, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });

    }


    //存储用户数据
    private void setUserInfo(Activity activity, LoginModel loginModel, BaseGameSDKCallback callback) {
        // Writes token, username and fcm to application-context preferences before branching, so
        // sdkLogin's token check and the sub-account Bundle can read them later. An fcm of 0 sends
        // the player through the real-name step first; any other value, say 1, goes straight to
        // the sub-account list.
        SpPrefUtils.setString(activity.getApplicationContext(), "token", loginModel.getToken());
        SpPrefUtils.setString(activity.getApplicationContext(), "username", loginModel.getUsername());
        SpPrefUtils.setInt(activity.getApplicationContext(), "fcm", loginModel.getFcm());
        if (loginModel.getFcm() == 0) {
            // 实名
            sdkRealNameAuth(activity, callback);
        } else {
            // 获取小号列表
            sdkTrumpet(activity, callback);
        }
    }

    //支付
    public void sdkGamePay(Activity activity, PayInfo payInfo, BaseGameSDKCallback callback) {
        // 整理数据
        if (TextUtils.isEmpty(payInfo.getMoney())) {
            // An empty or null money string stops here with a toast and no callback; payInfo
            // itself must be non-null, since it is read before anything else.
            CommonUtils.getInstance().showToast(activity, "充值金额不能为空");
            return;
        }
        if (activity == null) {
            CommonUtils.getInstance().showToast(activity, "上下文不能为空");
            return;
        }
        // 签名参数
        Map<String, String> map = new TreeMap<>();
        // Asks the server which pay types fit this amount, with only money in the signed fields;
        // these payment requests sign with getSign, while the account requests use getSigns. The
        // reply drives GamePayDialog, whose confirm leads to reqAddOrder, with a password dialog
        // in between for the ptb type.
        map.put("money", payInfo.getMoney());
        OkGo.<String>post("https://api.sdk.example/android/sdk/get_paytype")
                .params(map)
                .params("sign",CommonUtils.getInstance().getSign(new LinkedHashMap<>(map)))
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            String responseString = response.body();
                            ResponseUtils.getBaseResponse(responseString, new ResponseCallback<PayRepModel>() {
                                @Override
                                public void onSuccess(PayRepModel responseModel) {
                                    GamePayDialog.show(activity, responseModel, payInfo, new GamePayDialog.DialogDismissCallback() {
                                        @Override
                                        public void onConform(String payType, String couponId) {
                                            // 创建订单请求参数
                                            PayExtInfo payExtInfo = new PayExtInfo();
                                            payExtInfo.setPaytype(payType);
                                            // The coupon id is copied only when it is non-empty,
                                            // so an empty selection never reaches the order
                                            // request.
                                            if (!TextUtils.isEmpty(couponId)) {
                                                payExtInfo.setCoupon_id(couponId);
                                            }
                                            // ptb is the only pay type that first asks for a
                                            // password, through TrumpetAddDialog opened with 2.
                                            // The entered text becomes safepass, and cancelling
                                            // that dialog drops the order without a callback.
                                            if (payType.equals("ptb")) {
                                                // 需要输入密码
                                                new TrumpetAddDialog(activity, 2, new TrumpetAddDialog.Callback() {
                                                    @Override
                                                    public void onCancel() {
                                                    }

                                                    @Override
                                                    public void onConfirm(String data) {
                                                        payExtInfo.setSafepass(data);
                                                        reqAddOrder(activity, payInfo, payExtInfo, callback);
                                                    }
                                                }).show();
                                            } else {
                                                reqAddOrder(activity, payInfo, payExtInfo, callback);
                                            }

                                        }

                                        // Cancelling the pay dialog, or cancelling the coupon
                                        // choice inside it, produces no callback.
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onCancelCoupon() {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    callback.onFailure(code, errorMsg);
                                    CommonUtils.getInstance().showToast(activity, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });
    }

    //请求创建订单
    private void reqAddOrder(Activity activity, PayInfo payInfo, PayExtInfo payExtInfo, BaseGameSDKCallback callback) {
        // Keys sort to channel, coupon_id, money, orderid, paytype, safepass, sid before signing.
        // safepass is set only on the ptb path, and coupon_id only when a coupon was chosen.
        Map<String, String> map = new TreeMap<>();
        map.put("money", payInfo.getMoney());
        map.put("sid", payInfo.getSid());
        map.put("orderid", payInfo.getOrderid());
        map.put("paytype", payExtInfo.getPaytype());
        map.put("safepass", payExtInfo.getSafepass());
        map.put("coupon_id", payExtInfo.getCoupon_id());
        map.put("channel", GameSdkUtils.getInstance().getChannel(activity));
        OkGo.<String>post("https://api.sdk.example/android/sdk/add_order")
                .params(map)
                .params("sign",CommonUtils.getInstance().getSign(new LinkedHashMap<>(map)))
                .execute(new StringDialogCallback(activity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (callback != null) {
                            // The reply shape depends on the pay type. ptb finishes on the server
                            // in this request and returns a plain string; other types return a
                            // ReqPayInfoMode with an order id and possibly an H5 pay URL.
                            if (payExtInfo.getPaytype().equals("ptb")) {
                                String responseString = response.body();
                                ResponseUtils.getBaseResponse(responseString, new ResponseCallback<String>() {
                                    @Override
                                    public void onSuccess(String responseModel) {
                                        // The amount for the event is truncated to whole units,
                                        // not rounded: 12.99 keeps scale 2 and intValue gives 12,
                                        // while 6.789 rounds down to 6.78 and gives 6. A money
                                        // string that is not a number makes the BigDecimal
                                        // constructor throw NumberFormatException.
                                        int money = new BigDecimal(payInfo.getMoney()).setScale(2, RoundingMode.DOWN).intValue();
                                        ConvertReportHelper.onEventPurchase(payExtInfo.getPaytype(), payInfo.getGoodsName(),
                                                "ptb",1,payExtInfo.getPaytype(), "¥",true,money);
                                        callback.onSuccess(1, null);
                                        CommonUtils.getInstance().showToast(activity, "充值成功");
                                    }

                                    @Override
                                    public void onFailure(int code, String errorMsg) {
                                        callback.onFailure(code, errorMsg);
                                        CommonUtils.getInstance().showToast(activity, errorMsg);
                                    }
                                });
                            } else {
                                String responseString = response.body();
                                ResponseUtils.getBaseResponse(responseString, new ResponseCallback<ReqPayInfoMode>() {
                                    @Override
                                    public void onSuccess(ReqPayInfoMode responseModel) {
                                        // Only alipay and wechat with a non-empty url_h5 open the
                                        // in-app web page and start status polling; other types go
                                        // straight to the callback. Any exception while showing
                                        // the page or starting the poll is caught and ignored, so
                                        // the callback below still runs.
                                        if (!TextUtils.isEmpty(responseModel.getUrl_h5())) {
                                            if (payExtInfo.getPaytype().equals("alipay") || payExtInfo.getPaytype().equals("wechat")) {
                                                try {
                                                    // 使用 h5 页面路径
                                                    PayWebViewDialog.show(activity, responseModel.getUrl_h5(), new PayWebViewDialog.DialogDismissCallback() {
                                                        // Closing the web page stops the poll, so a payment
                                                        // completed after the page closes is not reported by
                                                        // eventPurchase.
                                                        @Override
                                                        public void onCancel() {
                                                            // 弹窗关闭时停止轮询
                                                            SQGamesSdk.this.cancelPolling();
                                                        }

                                                        @Override
                                                        public void onConform() {

                                                        }
                                                    });
                                                    eventPurchase(activity,responseModel.getOrderid(),payExtInfo.getPaytype(),payInfo.getGoodsName(),payInfo.getMoney());
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        // Success with the order id is reported as soon as the
                                        // order exists, before payment is confirmed; the poll only
                                        // drives the purchase event.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("orderid", responseModel.getOrderid());
                                        callback.onSuccess(1, bundle);
                                    }

                                    @Override
                                    public void onFailure(int code, String errorMsg) {
                                        callback.onFailure(code, errorMsg);
                                        CommonUtils.getInstance().showToast(activity, errorMsg);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message());
                        }
                    }
                });

    }

    // 生命周期方法
    public void onCreate(Activity activity) {
        // Must run before the other lifecycle methods, which check this field for null.
        floatViewManager = FloatViewManager.getInstance();
    }

    public void onResume(Activity activity) {
        // 延迟显示悬浮窗
        new Handler().postDelayed(() -> {
            if (floatViewManager != null && floatViewManager.shouldShowFloatView(activity)) {
                floatViewManager.showFloatViewSafely(activity);
            }
        }, 300);
    }

    public void onPause(Activity activity) {
        // Hides rather than destroys, so a later onResume can show the same view again.
        if (floatViewManager != null) {
            floatViewManager.hideFloatView();
        }
    }

    public void onDestroy(Activity activity) {
        if (floatViewManager != null) {
            floatViewManager.destroyFloatView();
        }
    }

    public void sdkTrumpetCallback(BaseGameSDKCallback callback) {
        // Passes the game's callback to FloatViewManager; this class never calls it itself.
        FloatViewManager.getInstance().setBaseGameSDKCallback(callback);
    }

    // 退出登录
    public void sdkLogout(Activity activity, BaseGameSDKCallback callback) {

        // Confirming clears the token, username, fcm, sub_limit and the saved float position and
        // side, but keeps the agreement consent, the agreement texts and inputUsername. The next
        // sdkLogin therefore skips the agreement dialog and, with no token, shows the login
        // dialog; sub_limit stays absent until sdkInit runs again. Cancelling shows the floating
        // view again.
        new LogoutDialog(activity, new LogoutDialog.Callback() {
            @Override
            public void onCancel() {
                // 取消退出操作
                if (activity != null) {
                    FloatViewManager.getInstance().showFloatView(activity);
                }
            }

            @Override
            public void onConfirm() {
                SpPrefUtils.remove(activity, "token");
                SpPrefUtils.remove(activity, "username");
                SpPrefUtils.remove(activity, "fcm");
                SpPrefUtils.remove(activity, "sub_limit");
                SpPrefUtils.remove(activity, "KEY_FLOAT_Y");
                SpPrefUtils.remove(activity, "KEY_FLOAT_SIDE");
                // 退出登录操作
                FloatViewManager.getInstance().destroyFloatView();
                if (callback != null) {
                    callback.onSuccess(1, null);
                }
            }
        }).show();
    }

    // 退出登录回调
    public void sdkLogoutCallback(BaseGameSDKCallback callback) {
        // A null callback is ignored, so any callback registered earlier stays in place.
        if (callback != null) {
            CommonUtils.getInstance().setLogoutCallback(callback);
        }
    }

    // 轮询支付状态，最多查询 10 次，成功后上报支付事件
    private void eventPurchase(Activity activity, String orderid, String payType,String goodsName,String money){
        // Stops any poll still running for an earlier order first, so only one order is polled at
        // a time.
        cancelPolling();
        pollHandler = new Handler();
        // One-element arrays let the anonymous callbacks update the count and the finish flag,
        // which plain captured locals would not allow.
        final int[] retryCount = {0};
        final boolean[] isCompleted = {false};
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run counts one request before sending it, so at most 10 status requests go
                // out: the first at once and each later one 2000 ms after the previous reply. If
                // the 10th reply is still pending, one more run is queued, and that run only ends
                // the poll here.
                if (isCompleted[0] || retryCount[0] >= 10) {
                    isPolling = false;
                    Logger.d("eventPurchase", "轮询结束");
                    return;
                }
                retryCount[0]++;
                Logger.d("eventPurchase", "第 " + retryCount[0] + "/10 次查询");
                // The status query is an unsigned GET carrying only orderid plus an XMLHttpRequest
                // header.
                OkGo.<String>get("https://api.sdk.example/index/pay/status")
                        .headers("X-Requested-With", "XMLHttpRequest")
                        .params("orderid", orderid)
                        .execute(new StringDialogCallback(activity) {
                            @Override
                            public void onSuccess(Response<String> response) {
                                // Ignores a late reply that arrives after the order has already
                                // finished.
                                if (isCompleted[0]) return;
                                String responseString = response.body();
                                ResponseUtils.getBaseResponse(responseString, new ResponseCallback<PayStatusModel>() {
                                    @Override
                                    public void onSuccess(PayStatusModel responseModel) {
                                        // Status 2 reports the purchase once and stops the poll;
                                        // status 3 only marks it finished; any other status asks
                                        // again after 2000 ms.
                                        if (responseModel.getStatus() == 2) {
                                            isCompleted[0] = true;
                                            isPolling = false;
                                            // Uses the same truncation as the ptb event, so 30.5
                                            // becomes 30.50 and then 30.
                                            int amount = new BigDecimal(money).setScale(2, RoundingMode.DOWN).intValue();
                                            ConvertReportHelper.onEventPurchase(payType, goodsName, orderid,
                                                    1, payType, "¥", true, amount);
                                            Logger.d("eventPurchase", "支付成功");
                                            // cancelPolling nulls the handler and runnable, so the
                                            // null checks in any later callback keep them from
                                            // posting again.
                                            cancelPolling(); // 必须停止
                                        } else if (responseModel.getStatus() == 3) {
                                            isCompleted[0] = true;
                                            isPolling = false;
                                            Logger.d("eventPurchase", "支付失败");
                                        } else {
                                            // 继续轮询
                                            if (pollHandler != null && pollRunnable != null) {
                                                pollHandler.postDelayed(pollRunnable, 2000);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String errorMsg) {
                                        // A server or parse failure retries after 2000 ms while
                                        // fewer than 10 requests have gone out; at the cap it only
                                        // clears isPolling. The null checks stop a poll that was
                                        // cancelled in the meantime from restarting.
                                        if (!isCompleted[0] && retryCount[0] < 10) {
                                            if (pollHandler != null && pollRunnable != null) {
                                                pollHandler.postDelayed(pollRunnable, 2000);
                                            }
                                        } else {
                                            isPolling = false;
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onError(Response<String> response) {
                                // Transport errors follow the same retry rule and cap as server
                                // failures.
                                if (!isCompleted[0] && retryCount[0] < 10) {
                                    if (pollHandler != null && pollRunnable != null) {
                                        pollHandler.postDelayed(pollRunnable, 2000);
                                    }
                                } else {
                                    isPolling = false;
                                }
                            }
                        });
            }
        };
        // The first status request is posted at once, not after a delay.
        isPolling = true;
        pollHandler.post(pollRunnable);
    }

    private void cancelPolling() {
        // With no poll running, only isPolling is cleared. Removing queued runs does not stop a
        // request already in flight; when its reply arrives, the callbacks find the handler null
        // and do not post again.
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
            pollRunnable = null;
        }
        isPolling = false;
    }
}
