/*
 * Displays a payment page in a DWebView inside a centered dialog. The static show() displays the
 * dialog first, so onCreate has set the layout, then finds the web view and loads the URL 200 ms
 * later with an extra referer header. The WebViewClient aborts loads with certificate errors and
 * hands links whose scheme is not http or https to other apps through an ACTION_VIEW intent,
 * falling back to the web view when no app takes them. Only the close icon reports to the
 * callback; an outside touch or the back key closes the dialog silently.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixsanor.mysdk.R;

import java.util.HashMap;
import java.util.Map;

import wendu.dsbridge.DWebView;

public class PayWebViewDialog extends Dialog {

    private Activity            mActivity;
    private DialogDismissCallback dismissListener;
    public  interface DialogDismissCallback{
        void onConform();
        void onCancel();
    }
    public PayWebViewDialog(Activity activity, DialogDismissCallback dismissListener) {
        super(activity,R.style.sdk_dialog_styles);
        this.mActivity = activity;
        this.dismissListener = dismissListener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_dialog_pay_webview);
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
        DWebView webView_dialogs = findViewById(R.id.webView_dialogs);
        ImageView iv_close = findViewById(R.id.iv_close);

        iv_close.setVisibility(View.VISIBLE);
        webView_dialogs.getSettings().setJavaScriptEnabled(true);
        //非 http(s) 链接交给第三方应用处理
        webView_dialogs.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load of any page whose certificate check fails instead of
                // proceeding.
                handler.cancel();
            }

            // Both overloads funnel into processUrlLoading so the older String and newer request
            // callbacks follow the same rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return processUrlLoading(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return processUrlLoading(view, request.getUrl().toString());
            }
            private boolean processUrlLoading(WebView view, String url) {
                // 检查是否为第三方应用的链接（自定义规则）
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // If no activity matches, startActivity throws and returning false lets the
                    // web view try to load the URL itself.
                    try {
                        // 创建并启动一个Intent，打开第三方应用
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Clearing component and selector leaves resolution to the action, the
                        // data URI and the BROWSABLE category.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.getContext().startActivity(intent);
                        return true; // 表示已处理
                    } catch (ActivityNotFoundException e) {
                        // 没有找到处理该链接的应用
                        return false; // 表示未处理
                    }
                } else {
                    // 处理常规链接，让WebView继续加载
                    return false; // 表示未处理
                }
            }
        });
        //关闭弹窗
        iv_close.setOnClickListener(v -> {
            // The dialog is dismissed before onCancel runs; a null callback is tolerated here.
            dismiss();
            if (dismissListener != null) {
                dismissListener.onCancel();
            }
        });
    }

    public static void show(Activity activity,String url,DialogDismissCallback callback) {
        final PayWebViewDialog dialog = new PayWebViewDialog(activity, callback);
        dialog.show();
        // The lookup has to come after show(), because the content view is only set when onCreate
        // runs during the first show.
        DWebView webView_dialogs = dialog.findViewById(R.id.webView_dialogs);
        // The load runs 200 ms later on the UI thread, after the dialog is already visible.
        webView_dialogs.postDelayed( () -> {
            Map<String, String> extraHeaders = new HashMap<>();
            //附加 Referer 请求头
            extraHeaders.put("referer", "http://pay.example");
            webView_dialogs.loadUrl(url, extraHeaders);
        }, 200);
    }
}
