/*
 * A popup window that shows a web page beside a floating button, sized and placed according to
 * screen orientation. The constructor inflates the layout, reads screen metrics, sets the size and
 * transitions, wires the close button and builds a DWebView inside the container. show(View)
 * rereads the metrics, resizes, places the window on the floating button's side, shows it, then
 * builds a query URL from user and channel values and hands it to showWebView, which loads it on
 * the main handler after 50 ms. Any dismissal asks FloatViewManager to show the floating view
 * again, while close() and destroy() also tear down the WebView.
 */
package com.ixsanor.mysdk.view.floatview;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.Logger;
import com.ixsanor.mysdk.utils.ScreenUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.utils.UserInformation;

import java.util.HashMap;
import java.util.Map;

import wendu.dsbridge.DWebView;

public class FloatDialog extends PopupWindow implements View.OnClickListener {

    /**
     * Host activity, used for resources, screen metrics, stored preferences and as the WebView
     * context.
     */
    private Activity mContext;

    // UI组件
    private View mMenuView;
    /**
     * Recreated by initWebView and set to null by destroyWebView; showWebView rebuilds it when it
     * is null.
     */
    private DWebView mWebView;
    private FrameLayout mWebViewContainer;
    private ImageView iv_close;
    private View childView;
    /**
     * Supplies the side and position of the floating button; initDialog reads it without a null
     * check, while show checks it first.
     */
    private FloatView floatView;

    // 尺寸信息
    private int menuViewWidth;
    /**
     * Filled by the runnable posted in init and stays 0 until that runs;
     * calculateLandscapePosition substitutes 400dp for the height in that case.
     */
    private int menuViewHeight;

    // 屏幕参数 - 直接计算
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mRealScreenWidth = 0;  // 真实屏幕宽度
    private int mStatusBarHeight = 0;
    /**
     * Stays 0 when the platform defines no navigation_bar_height dimension.
     */
    private int mNavigationBarHeight = 0;

    // WebView管理
    private boolean mIsWebViewAvailable = false;
    /**
     * Holds only the latest pending load, so repeated showWebView calls replace rather than stack
     * loads.
     */
    private Runnable mLoadUrlRunnable;
    /**
     * Bound to the main looper so queued loads run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private OnDialogDismissListener onDialogDismissListener;

    /**
     * Host callbacks: onDialogDismissed fires from the close button, and the same listener is
     * passed to JsApi.
     */
    public interface OnDialogDismissListener {
        void onDialogDismissed();

        void onClickLogout();

        void onSwitchAccount();
    }

    /**
     * Order matters: the views must be looked up before init wires the close button and fills the
     * container, and metrics must be read before init sizes the window and the web container.
     */
    public FloatDialog(Activity activity, FloatView floatView, OnDialogDismissListener listener) {
        super(activity);
        this.floatView = floatView;
        this.mContext = activity;

        // 初始化UI
        mMenuView = LayoutInflater.from(activity).inflate(R.layout.sdk_float_dialog, null);

        mWebViewContainer = mMenuView.findViewById(R.id.webView_float_dialog);
        childView = mMenuView.findViewById(R.id.rl_float_top);
        iv_close = mMenuView.findViewById(R.id.iv_close);

        // 设置内容视图
        setContentView(mMenuView);
        // Lets the window extend past the screen bounds instead of being clipped to them.
        setClippingEnabled(false);

        // 直接计算屏幕参数
        calculateScreenParams();

        this.onDialogDismissListener = listener;

        init();
    }

    /**
     * 直接计算所有屏幕参数
     */
    private void calculateScreenParams() {
        Activity activity = mContext;
        // With no activity every metric keeps its previous value (0 on first use).
        if (activity == null) return;

        // 使用ScreenUtils获取屏幕尺寸
        mScreenWidth = ScreenUtils.getScreenWidth(activity);
        mScreenHeight = ScreenUtils.getScreenHeight(activity);

        // 获取真实屏幕宽度
        mRealScreenWidth = ScreenUtils.getScreenRealWidth(activity);

        // 获取状态栏高度
        mStatusBarHeight = ScreenUtils.getStatusHeight(activity);

        // 获取导航栏高度
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 for a missing resource, leaving mNavigationBarHeight unchanged.
        if (resourceId > 0) {
            mNavigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        Logger.d("FloatDialog", "屏幕参数 - 宽:" + mScreenWidth + ", 高:" + mScreenHeight +
                ", 真实宽:" + mRealScreenWidth + ", 状态栏:" + mStatusBarHeight +
                ", 导航栏:" + mNavigationBarHeight);
    }

    /**
     * 根据屏幕方向设置对话框尺寸
     */
    private void setDialogSizeByOrientation() {
        Configuration config = mContext.getResources().getConfiguration();
        int orientation = config.orientation;

        // Example landscape: screen 2400x1080, status bar 80, navigation bar 0 gives width
        // (int)(2400 × 0.666) = 1598 and height 1080 − 80 − 0 = 1000.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏：宽度为屏幕宽度的 0.666，高度为全屏（除去状态栏和导航栏）
            int dialogWidth = (int) (mScreenWidth * 0.666f);
            int dialogHeight = mScreenHeight - mStatusBarHeight - mNavigationBarHeight;

            setWidth(dialogWidth);
            setHeight(dialogHeight);

            Logger.d("FloatDialog", "横屏模式 - 宽度:" + dialogWidth + ", 高度:" + dialogHeight);
        } else {
            // 竖屏：宽度占满，高度自适应
            setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            // The wrapped height follows the content, which includes the web container that
            // initWebView sets to 70% of the screen height.
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

            Logger.d("FloatDialog", "竖屏模式 - 宽度:MATCH_PARENT, 高度:WRAP_CONTENT");
        }
    }

    private void init() {
        // 测量菜单视图尺寸
        mMenuView.post(new Runnable() {
            @Override
            public void run() {
                // Runs only when the posted runnable executes, so a show before then still sees 0
                // for both sizes.
                menuViewWidth = mMenuView.getMeasuredWidth();
                menuViewHeight = mMenuView.getMeasuredHeight();
                Logger.d("FloatDialog", "菜单视图测量尺寸: " + menuViewWidth + "x" + menuViewHeight);
            }
        });

        initDialog();

        // Restores the floating button whenever the window closes, including outside taps; show()
        // installs the same listener again.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                FloatViewManager.getInstance().showFloatView(mContext);
            }
        });

        iv_close.setOnClickListener(this);

        initWebView();
    }

    private void initDialog() {
        // 设置对话框尺寸
        setDialogSizeByOrientation();

        // Focusable together with a non-null background lets back presses and outside touches
        // dismiss the window.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setClippingEnabled(false);

        // The initial slide direction follows the floating button's current side.
        updateTransitionState(floatView.isFloatLeftShow());
    }

    public void updateTransitionState(boolean isFloatLeft) {
        // Both the enter and exit transitions use the same set, so the panel leaves toward the
        // edge it came from; below API 23 the XML animation style ignores isFloatLeft.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+ 只使用平移和淡入动画
            Slide slideLeft = new Slide(Gravity.LEFT);
            Slide slideRight = new Slide(Gravity.RIGHT);
            Fade fade = new Fade(Fade.IN);

            // 基础容器动画
            TransitionSet transitionSet = new TransitionSet();

            // 逻辑：根据悬浮窗在屏幕左侧还是右侧，决定动画从哪边滑入
            if (isFloatLeft) {
                // 悬浮窗在屏幕左侧，动画从左侧滑入
                transitionSet.addTransition(slideLeft)
                        .addTransition(fade);
            } else {
                // 悬浮窗在屏幕右侧，动画从右侧滑入
                transitionSet.addTransition(slideRight)
                        .addTransition(fade);
            }

            // 设置插值器和时长
            transitionSet.setInterpolator(new AccelerateDecelerateInterpolator()) // 先加速后减速
                    .setDuration(300); // 动画时长300毫秒

            // 设置给 Window
            setEnterTransition(transitionSet);
            setExitTransition(transitionSet);
        } else {
            // Android 6.0 以下使用传统样式
            setAnimationStyle(R.style.sdk_float_view_menu_anim);
        }
    }

    public void startWebView(String webUrl, String orientation, Bundle bundle) {
        if (!TextUtils.isEmpty(webUrl)) {
            webUrl.startsWith("http");
        }
    }

    @Override
    public void onClick(View v) {
        // dismiss() triggers the dismiss listener, which re-shows the floating view, before the
        // host is notified.
        if (v.getId() == R.id.iv_close) {
            dismiss();
            if (onDialogDismissListener != null) {
                onDialogDismissListener.onDialogDismissed();
            }
        }
    }

    /**
     * 计算对话框显示位置
     * 逻辑：
     * 1. 横屏时对话框贴在浮窗所在的一侧，顶部从状态栏下方开始
     * 2. 竖屏时X为0，Y跟随浮窗，但不超出屏幕底部
     *
     * @param isFloatLeftShow 悬浮窗是否在屏幕左侧
     * @param floatY          悬浮窗Y坐标
     * @return [x, y] 对话框位置
     */
    private int[] calculateLandscapePosition(boolean isFloatLeftShow, int floatY) {
        // Handles both orientations despite the method name. Landscape, right side, width 2400: x
        // = 2400 − 1598 = 802 and y = status bar height. Portrait, height 2000, density 3, no
        // measured height: 400dp = 1200, maxY = 2000 − 1200 − 10 = 790, so floatY 1000 becomes 790
        // and floatY 300 stays 300.
        int[] position = new int[2];
        Configuration config = mContext.getResources().getConfiguration();
        int orientation = config.orientation;

        // 横屏时对话框宽度
        int dialogWidth = (int) (mScreenWidth * 0.666f);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏逻辑
            if (isFloatLeftShow) {
                // 悬浮窗在左侧，对话框左对齐
                position[0] = 0;
            } else {
                // 悬浮窗在右侧，对话框右对齐
                position[0] = mScreenWidth - dialogWidth;
            }

            // Y坐标处理 - 考虑状态栏
            position[1] = mStatusBarHeight;
        } else {
            // 竖屏逻辑：宽度占满，从最左边开始
            position[0] = 0;

            // Y坐标处理 - 防止超出屏幕
            if (menuViewHeight <= 0) {
                // The fallback is stored in the field, so later calls reuse it instead of the
                // measured value.
                menuViewHeight = ScreenUtils.dip2px(mContext, 400);
            }
            int maxY = mScreenHeight - menuViewHeight - 10;

            if (floatY > maxY) {
                position[1] = maxY;
            } else {
                position[1] = floatY;
            }
        }

        Logger.d("FloatDialog", "横屏位置计算 - 左:" + isFloatLeftShow +
                ", X:" + position[0] + ", Y:" + position[1] +
                ", 对话框宽:" + dialogWidth +
                ", 屏幕方向:" + orientation);

        return position;
    }

    public void show(View rootView) {
        // 验证 Activity 状态
        if (mContext != null) {
            // Returns without showing the window or loading any page when the activity is going
            // away.
            if (mContext.isFinishing() || mContext.isDestroyed()) {
                Logger.d("FloatDialog", "Activity is finishing or destroyed, cannot show dialog");
                return;
            }
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                FloatViewManager.getInstance().showFloatView(mContext);
            }
        });
        // When floatView is null nothing is shown, yet the URL is still built and loaded into the
        // WebView.
        int[] floatPosition = null;
        boolean isFloatLeftShow = false;
        int xOffInScreen = 0;
        int yOffInScreen = 0;

        // 检查floatView是否有效
        if (floatView != null) {
            // 获取悬浮窗位置
            isFloatLeftShow = floatView.isFloatLeftShow();
            floatPosition = floatView.getFloatPosition();
            // The second element of the floating view's position is the Y passed to the position
            // calculation.
            yOffInScreen = floatPosition[1];

            // 先计算屏幕参数
            calculateScreenParams();

            // 根据屏幕方向设置对话框尺寸
            setDialogSizeByOrientation();

            // 设置关闭按钮位置
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) iv_close.getLayoutParams();
            // Puts the close button on the edge away from the floating button.
            if (isFloatLeftShow) {
                layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            } else {
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            }
            iv_close.setLayoutParams(layoutParams);

            // 计算对话框的显示位置
            int[] dialogPosition = calculateLandscapePosition(isFloatLeftShow, yOffInScreen);
            xOffInScreen = dialogPosition[0];
            yOffInScreen = dialogPosition[1];

            // 测量对话框尺寸
            mMenuView.measure(0, 0);
            int measuredWidth = mMenuView.getMeasuredWidth();
            int measuredHeight = mMenuView.getMeasuredHeight();

            // 横屏时特殊处理
            int orientation = mContext.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 如果测量的宽度大于屏幕宽度，限制为 0.666
                if (measuredWidth > mScreenWidth) {
                    measuredWidth = (int) (mScreenWidth * 0.666f);
                    setWidth(measuredWidth);
                }

                // 如果测量的高度大于屏幕高度减去状态栏和导航栏，限制高度
                int maxHeight = mScreenHeight - mStatusBarHeight - mNavigationBarHeight;
                if (measuredHeight > maxHeight) {
                    setHeight(maxHeight);
                    measuredHeight = maxHeight;
                }
            }

            Logger.d("FloatDialog", "显示参数 - 左:" + isFloatLeftShow +
                    ", X:" + xOffInScreen + ", Y:" + yOffInScreen +
                    ", 测量尺寸:" + measuredWidth + "x" + measuredHeight +
                    ", 屏幕:" + mScreenWidth + "x" + mScreenHeight +
                    ", 方向:" + (orientation == Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏"));

            // 显示对话框
            try {
                // With NO_GRAVITY the offsets count from the screen's top-left corner; the
                // centered retry runs outside the try, so a second failure propagates.
                showAtLocation(rootView, Gravity.NO_GRAVITY, xOffInScreen, yOffInScreen);
            } catch (Exception e) {
                Logger.e("FloatDialog", "显示对话框异常: " + e.getMessage());
                // 如果按指定位置显示失败，尝试居中显示
                showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
        }

        // The values are appended to the query string as returned by UserInformation and
        // GameSdkUtils.
        String webUrl = "https://portal.example/android/web/index?gid=" + UserInformation.getInstance().getGid() +
                "&pid=" + UserInformation.getInstance().getPid() +
                "&channel=" + GameSdkUtils.getInstance().getChannel(mContext) +
                "&cpsid=" + UserInformation.getInstance().getCpsid();
        Logger.d("webUrl:" + webUrl);
        showWebView(webUrl);
    }

    private void initWebView() {
        // destroyWebView also dismisses the window and clears every pending handler callback, so
        // rebuilding while showing closes the popup.
        if (mWebView != null) {
            destroyWebView();
        }

        mWebView = new DWebView(mContext);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Exposes JsApi to page scripts under the name Android, giving it the activity, this
        // WebView and the host listener.
        mWebView.addJavascriptInterface(new JsApi(mContext, mWebView, onDialogDismissListener), "Android");
        mWebView.setBackground(mContext.getResources().getDrawable(R.drawable.webview_rounded_bg));
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // 清除容器中的旧视图
        mWebViewContainer.removeAllViews();

        Configuration config = mContext.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d("Orientation", "当前是横屏");
            // 横屏时，高度铺满（除去状态栏和导航栏）
            int webViewHeight = mScreenHeight - mStatusBarHeight - mNavigationBarHeight;
            // Edits the container's existing layout params in place; the new height applies on its
            // next layout, which the addView below requests.
            mWebViewContainer.getLayoutParams().height = webViewHeight;
        } else {
            Logger.d("Orientation", "当前是竖屏");
            // 竖屏时，高度占70%
            int webViewHeight = mScreenHeight * 70 / 100;
            // Example: a 2000-pixel-high portrait screen gives 2000 × 70 / 100 = 1400.
            mWebViewContainer.getLayoutParams().height = webViewHeight;
        }

        mWebViewContainer.addView(mWebView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

        // Set only after the WebView is attached, so showWebView's check implies a usable view.
        mIsWebViewAvailable = true;
    }

    public void showWebView(final String url) {
        // Rebuilds after destroyWebView or a failed load, so a reopened window still gets a
        // working WebView.
        if (!mIsWebViewAvailable || mWebView == null) {
            initWebView();
        }

        if (mLoadUrlRunnable != null) {
            // Cancels the previous pending load so rapid calls load only the last URL.
            mHandler.removeCallbacks(mLoadUrlRunnable);
        }

        mLoadUrlRunnable = new Runnable() {
            @Override
            public void run() {
                // Rechecked at run time because the WebView may have been destroyed during the
                // delay.
                if (!mIsWebViewAvailable || mWebView == null) {
                    return;
                }

                try {
                    Map<String, String> headers = new HashMap<>();
                    // A missing stored token yields an empty string, and the header is still sent.
                    String token = SpPrefUtils.getString(mContext, "token", "");
                    headers.put("TOKEN", token);
                    mWebView.loadUrl(url, headers);
                } catch (Exception e) {
                    Logger.e("FloatDialog", "WebView loadUrl error: " + e.getMessage());
                    // Marking the view unavailable makes the next showWebView rebuild it.
                    mIsWebViewAvailable = false;
                }
            }
        };

        // The short delay lets the window and WebView attach before loading.
        mHandler.postDelayed(mLoadUrlRunnable, 50);
    }

    private void destroyWebView() {
        // Cleared first so a load runnable that is already queued returns early.
        mIsWebViewAvailable = false;

        if (mWebView != null) {
            // Detaches from the container before destroy so the WebView is no longer in the view
            // tree.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }

            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }

        if (mHandler != null) {
            // Removes all callbacks and messages on this handler, not just the pending load.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Calls the base dismiss directly, skipping this class's override, though the dismiss
        // listener still re-shows the floating view.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // A normal dismissal keeps the WebView for reuse and only cancels the pending load and
        // stops loading.
        if (mLoadUrlRunnable != null) {
            mHandler.removeCallbacks(mLoadUrlRunnable);
            mLoadUrlRunnable = null;
        }

        if (mWebView != null) {
            mWebView.stopLoading();
        }

        super.dismiss();
    }

    public void close() {
        // Full teardown; a later show rebuilds the WebView through showWebView.
        destroyWebView();
    }

    public void destroy() {
        // Same effect as close().
        close();
    }

    public void notifyUpdate() {

    }
}
