/*
 * Bridge object whose two methods can be called from JavaScript in a DWebView; each logs the call
 * and forwards it to the dialog dismiss listener, mapping sdkLogout to onClickLogout and
 * sdkSyncAccount to onSwitchAccount, and does nothing more when that listener is null.
 */
package com.ixsanor.mysdk.view.floatview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.ixsanor.mysdk.utils.Logger;

import wendu.dsbridge.DWebView;

public class JsApi {
    private Activity mActivity;
    private DWebView mWebView;
    public static final String TAG = "JsApi";
    private FloatDialog.OnDialogDismissListener onDialogDismissListener;

    public JsApi(Activity mActivity, DWebView mWebView, FloatDialog.OnDialogDismissListener onDialogDismissListener) {
        this.mActivity = mActivity;
        this.mWebView = mWebView;
        this.onDialogDismissListener = onDialogDismissListener;
    }

    /**
     * Methods annotated this way are invoked on a WebView background thread, not the main thread,
     * so listener code that touches views has to switch threads.
     */
    @JavascriptInterface
    public void sdkLogout() {
        Logger.i(TAG,"----js call native function:sdkLogout");
        if (onDialogDismissListener != null) {
            onDialogDismissListener.onClickLogout();
        }
    }

    @JavascriptInterface
    public void sdkSyncAccount() {
        Logger.i(TAG,"----js call native function:sdkSyncAccount");

        if (onDialogDismissListener != null) {
            onDialogDismissListener.onSwitchAccount();
        }
    }
}
