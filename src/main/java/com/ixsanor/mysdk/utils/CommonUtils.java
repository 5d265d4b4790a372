/*
 * Singleton with toast, main-thread and signing helpers plus a single stored logout callback.
 * getSign copies the params into a TreeMap so keys come out sorted, adds pid, gid and cpsid from
 * UserInformation, and passes the map to getSigns. getSigns joins the non-empty pairs in iteration
 * order, appends key= with the "appkey" meta-data, and returns the MD5 as lower-case hex.
 * UserInformation.initCellPhoneInfo must run first, otherwise pid, gid and cpsid are null and get
 * left out as empty.
 */
package com.ixsanor.mysdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixsanor.mysdk.GameSdkApplication;
import com.ixsanor.mysdk.callback.BaseGameSDKCallback;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 提示、主线程调度、登出回调和请求签名。
 */
public class CommonUtils {
    private static final CommonUtils instance = new CommonUtils();
    /**
     * Only one callback is kept; a later setLogoutCallback replaces the earlier one.
     */
    private BaseGameSDKCallback callback;

    public static CommonUtils getInstance() {
        return instance;
    }

    /**
     * Without a context the toast shows on the application.
     */
    public void showToast(Context context, String msg) {
        // A null context uses the application instance instead.
        Toast.makeText(context != null ? context : GameSdkApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs at once on the main thread, else is posted to it.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Always posts, even on the main thread, so the runnable never runs inside this call and
     * starts no sooner than delayMillis.
     */
    public void runOnUiThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public void setLogoutCallback(BaseGameSDKCallback callback) {
        this.callback = callback;
    }

    public BaseGameSDKCallback getCallback() {
        return callback;
    }

    /**
     * 签名：按参数的顺序拼成 k1=v1&k2=v2&...&key=APPKEY（空值不参与），取小写十六进制 MD5。
     */
    public String getSigns(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("key=").append(GameSdkUtils.getMetaData(GameSdkApplication.getInstance(), "appkey"));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 连同每个请求都带的 pid、gid、cpsid 一起，按参数名排序后签名。
     */
    public String getSign(Map<String, String> params) {
        // A null map yields a signature over pid, gid and cpsid only; those three overwrite caller
        // keys with the same names.
        Map<String, String> sorted = params == null ? new TreeMap<>() : new TreeMap<>(params);
        sorted.put("pid", UserInformation.getInstance().getPid());
        sorted.put("gid", UserInformation.getInstance().getGid());
        sorted.put("cpsid", UserInformation.getInstance().getCpsid());
        return getSigns(sorted);
    }
}
