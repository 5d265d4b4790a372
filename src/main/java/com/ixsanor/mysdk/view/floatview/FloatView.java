/*
 * Shows a draggable floating button in a PopupWindow over an activity's content view and keeps it
 * inside computed drag bounds. On release it snaps to the nearer horizontal edge and saves its
 * side and y. Construction runs init, which on the UI thread measures the screen and layout,
 * restores the saved position and builds a main-looper Handler; startFloatView then refreshes
 * bounds and shows the popup at mParams. The touch listener feeds raw coordinates into
 * updateViewPosition, which pushes mParams to FloatViewManager, while idle-tuck and tap behaviour
 * run as handler messages. Activity, parent view and context are held through weak references, and
 * isDestroyed, isShowing and pendingOperations coordinate showing, hiding and the two teardown
 * paths across threads.
 */
package com.ixsanor.mysdk.view.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.SQGamesSdk;
import com.ixsanor.mysdk.callback.BaseGameSDKCallback;
import com.ixsanor.mysdk.utils.CommonUtils;
import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.Logger;
import com.ixsanor.mysdk.utils.ScreenUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Floating ball built on PopupWindow. It snaps to the left or right edge when released, and after
 * 3 s idle it shrinks and tucks half off-screen (MSG_STATIC_ALPHA_HIDE). A tap opens FloatDialog
 * (MSG_STATIC_FLOAT_CLICK). Side and y are persisted between runs.
 */
@SuppressLint("ClickableViewAccessibility")
public class FloatView extends PopupWindow implements IFloat {
    private static final String TAG = "FloatView";

    // UI ========================================================================================================================
    // 悬浮窗View
    private View mFloatLayout;
    /**
     * Container that the tuck animation scales, fades and translates; iv_small_logo inside it is
     * the only view that receives touches.
     */
    private View rl_layout_small;
    // 悬浮球-view
    private ImageView iv_small_logo;

    /**
     * Created on the first tap and reused for later taps; hideView closes it, and both teardown
     * paths close and clear it.
     */
    private FloatDialog floatDialog;

    // 使用弱引用避免内存泄漏
    private WeakReference<Activity> mActivityRef;
    /**
     * Written by init and cleared by both teardown paths; the other references here are read
     * through getActivity and getParentView.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Anchor for showAtLocation and for showing the dialog; startFloatViewInternal replaces it
     * when it has been collected or is no longer attached to a window.
     */
    private WeakReference<ViewGroup> mParentViewRef;
    /**
     * Holds the popup's x and y in screen pixels; created once in initParams, then passed to
     * showAtLocation and, after every move, to FloatViewManager.updateWindow.
     */
    private WindowManager.LayoutParams mParams;
    private Handler mHandler;

    // 屏幕相关参数
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mStatusBarHeight = 0;
    private int mFloatWidth = 0;
    private int mFloatHeight = 0;

    // 边界限制参数
    private int mMinX = 0;
    private int mMaxX = 0;
    private int mMinY = 0;
    private int mMaxY = 0;

    /**
     * True while the idle timer is armed. MSG_STATIC_ALPHA_HIDE only tucks the ball when it is
     * true. Moves, the tap that opens the dialog and the end of the tuck animation clear it, and
     * handleFloatStaticStatus sets it again.
     */
    private boolean isFloatViewStatic = true;
    private BaseGameSDKCallback baseGameSDKCallback;

    // 触摸坐标
    public float yInScreen;
    private float xInScreen;
    private float xInView;
    public float yInView;
    /**
     * Screen position at ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;

    // 状态
    private boolean isLeftShow = true;

    // 线程安全标志
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * isShowing() is overridden to return this flag rather than the popup's own state, so it turns
     * true only after showAtLocation succeeds here and false after a dismissal through this class.
     */
    private final AtomicBoolean isShowing = new AtomicBoolean(false);
    /**
     * Count of start and hide runnables that are scheduled but not finished; destroy polls it for
     * up to 2 s before tearing down.
     */
    private final AtomicInteger pendingOperations = new AtomicInteger(0);

    /**
     * init needs a live Activity as the context. The callback is stored after init and is read
     * only by the dialog's switch-account action.
     */
    public FloatView(Context context, BaseGameSDKCallback baseGameSDKCallback) {
        super(context);
        init(context);
        this.baseGameSDKCallback = baseGameSDKCallback;
    }

    /**
     * Takes the top of the window's visible display frame. If that is zero or less, it falls back
     * to the platform status_bar_height dimension. A null activity or any exception yields 0.
     */
    private int getStatusBarHeight(Activity act) {
        if (act == null) return 0;
        int statusBarHeight = 0;
        try {
            Rect rectangle = new Rect();
            Window window = act.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;
            if (statusBarHeight <= 0) {
                // 尝试从资源获取
                int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = act.getResources().getDimensionPixelSize(resourceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusBarHeight = 0;
        }
        return statusBarHeight;
    }

    /**
     * Takes any Context but proceeds only for an Activity that is neither finishing nor destroyed;
     * otherwise it logs and returns with no view set up.
     */
    public void init(Context activity) {
        if (isDestroyed.get()) {
            Logger.w(TAG, "FloatView is already destroyed");
            return;
        }

        if (!(activity instanceof Activity)) {
            Logger.e(TAG, "Context must be an Activity");
            return;
        }

        Activity actualActivity = (Activity) activity;
        if (actualActivity.isFinishing() || actualActivity.isDestroyed()) {
            Logger.e(TAG, "Activity is already finishing or destroyed");
            return;
        }

        // 使用弱引用存储
        mActivityRef = new WeakReference<>(actualActivity);
        mContextRef = new WeakReference<>(activity);

        // 确保在主线程执行
        CommonUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed.get()) return;

                Activity currentActivity = getActivity();
                if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                    Logger.e(TAG, "Activity became invalid during init");
                    return;
                }

                try {
                    initScreenParams(currentActivity);
                    initView(currentActivity);
                    initParams();
                    initFloatHandler();
                    initShowFloatView();
                } catch (Exception e) {
                    Logger.e(TAG, "Error during init: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 初始化屏幕参数
     */
    private void initScreenParams(Activity activity) {
        // Called from init and again from each startFloatViewInternal, so bounds follow the
        // activity that is currently showing the ball.
        if (activity == null) return;

        mScreenWidth = ScreenUtils.getScreenWidth(activity);
        mScreenHeight = ScreenUtils.getScreenHeight(activity);
        mStatusBarHeight = getStatusBarHeight(activity);
        // 50dp is only a provisional size for the first boundary pass, until initView has
        // measured the layout; a later start keeps the measured size.
        if (mFloatLayout == null) {
            mFloatWidth = getFloatSize();
            mFloatHeight = getFloatSize();
        }

        // 计算边界
        calculateBoundary();

        Logger.d(TAG, "Screen params - width:" + mScreenWidth + ", height:" + mScreenHeight
                + ", statusBar:" + mStatusBarHeight + ", floatSize:" + mFloatWidth);
    }

    /**
     * 计算拖动边界
     */
    private void calculateBoundary() {
        // X轴边界
        mMinX = -mFloatWidth + 15;
        // Worked example: on a 1080 px wide screen with a 150 px ball, x ranges over [-135, 1065],
        // so at least 15 px of the ball stays on screen at either extreme. With a 1920 px tall
        // screen, y ranges over [0, 1770].
        mMaxX = mScreenWidth - 15;

        // Y轴边界
        mMinY = 0;
        // mMinY is 0, while initParams clamps a restored y to at least the status bar height.
        mMaxY = mScreenHeight - mFloatHeight;

        Logger.d(TAG, "Boundary - X[" + mMinX + "," + mMaxX + "], Y[" + mMinY + "," + mMaxY + "]");
    }

    private void initView(Context act) {
        Logger.i(TAG, "init float view");
        Activity activity = (Activity) act;
        // The activity is checked again because init's work runs in a posted runnable, after the
        // first check.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Logger.e(TAG, "Activity is invalid during initView");
            return;
        }

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With clipping disabled the popup may be placed partly off screen, which the negative
        // mMinX and the tucked state depend on.
        setClippingEnabled(false);

        // Inflated with no parent, so it only becomes part of the window hierarchy through
        // setContentView.
        mFloatLayout = LayoutInflater.from(act).inflate(R.layout.sdk_float_menu, null);

        // 安全获取父视图
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Anchor lookup: the content view first, then the decor view's first child, and finally
        // the decor view itself.
        ViewGroup parentView = decorView != null ? decorView.findViewById(Window.ID_ANDROID_CONTENT) : null;
        if (parentView == null && decorView != null && decorView.getChildCount() > 0) {
            parentView = (ViewGroup) decorView.getChildAt(0);
        }
        mParentViewRef = new WeakReference<>(parentView != null ? parentView : decorView);

        rl_layout_small = mFloatLayout.findViewById(R.id.rl_layout_small);
        iv_small_logo = mFloatLayout.findViewById(R.id.iv_small_logo);

        if (iv_small_logo != null) {
            // Touches are handled on the logo only, so drag offsets are relative to the logo view.
            iv_small_logo.setOnTouchListener(touchListener);
        }

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(mFloatLayout);

        // 计算悬浮窗大小
        mFloatLayout.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so the layout reports its natural wrap-content
        // size. That replaces the provisional 50dp before the bounds are recomputed.
        mFloatWidth = mFloatLayout.getMeasuredWidth();
        mFloatHeight = mFloatLayout.getMeasuredHeight();

        // 重新计算边界
        calculateBoundary();

        // Starts with the normal logo at unit scale.
        updateFloatLogo(false);
    }

    @SuppressLint("HandlerLeak")
    private void initParams() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // mParams is created once and kept across later starts; x and y are overwritten below on
        // every call.
        if (mParams == null) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }

        // 从SharedPreferences恢复位置
        isLeftShow = SpPrefUtils.getInt(activity, KEY_FLOAT_SIDE, FLOAT_SHOW_SIDE_LEFT) == FLOAT_SHOW_SIDE_LEFT;
        // The right side puts the ball flush with the right edge; for example 1080 - 150 = 930.
        if (!isLeftShow) {
            mParams.x = mScreenWidth - mFloatWidth;
        } else {
            mParams.x = 0;
        }

        Logger.i(TAG, "initParams, isFloatLeftShow:" + isFloatLeftShow()
                + ", mParams.x:" + mParams.x
                + ", statusBar:" + mStatusBarHeight
                + ", floatWidth:" + mFloatWidth);

        // Y坐标安全处理
        int savedY = SpPrefUtils.getInt(activity, KEY_FLOAT_Y, mStatusBarHeight + 20);
        // The default is the status bar height plus 20. A saved y below the status bar height is
        // raised to it, and one above mMaxY is lowered: with a 72 px bar, 10 becomes 72, and 1900
        // becomes 1770 when mMaxY is 1770.
        if (savedY < mStatusBarHeight) {
            savedY = mStatusBarHeight;
        } else if (savedY > mMaxY) {
            savedY = mMaxY;
        }
        mParams.y = savedY;

        // The MATCH_PARENT size given at creation is overwritten here, so the params passed on
        // always carry WRAP_CONTENT.
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private void initFloatHandler() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Bound to the activity's main looper. Each message is dropped once the view is destroyed
        // or the activity is gone. MSG_STATIC_ALPHA_HIDE is the idle tuck, MSG_STATIC_FLOAT_CLICK a
        // tap, and the two tips messages are accepted but do nothing.
        mHandler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (isDestroyed.get()) {
                    Logger.d(TAG, "FloatView is destroyed, ignore message: " + msg.what);
                    return;
                }

                Activity act = getActivity();
                if (act == null || act.isFinishing() || act.isDestroyed()) {
                    Logger.d(TAG, "Activity is invalid, ignore message: " + msg.what);
                    return;
                }

                super.handleMessage(msg);
                switch (msg.what) {
                    // Handles a tap after the touch listener has already moved the ball to an
                    // edge.
                    case MSG_STATIC_FLOAT_CLICK:
                        Logger.i(TAG, "MSG_STATIC_FLOAT_CLICK");
                        // 更新位置
                        updateViewPosition(true);

                        // updateViewPosition(true) has just armed the idle timer; removing it
                        // keeps the ball from tucking while the dialog opens.
                        if (mHandler != null) {
                            mHandler.removeMessages(MSG_STATIC_ALPHA_HIDE);
                        }

                        // The dialog is built with the activity current at the first tap and then
                        // reused. Its dismiss callback re-arms the idle timer.
                        if (floatDialog == null) {
                            Activity currentActivity = getActivity();
                            if (currentActivity != null) {
                                floatDialog = new FloatDialog(currentActivity, FloatView.this, new FloatDialog.OnDialogDismissListener() {
                                    @Override
                                    public void onDialogDismissed() {
                                        handleFloatStaticStatus();
                                    }

                                    @Override
                                    public void onSwitchAccount() {
                                        // The switch-account and logout actions are posted through
                                        // CommonUtils with short delays of 200 ms and 100 ms.
                                        CommonUtils.getInstance().runOnUiThread(() -> {
                                            // act is the activity captured when the click message was
                                            // handled, not necessarily the current one.
                                            SQGamesSdk.getInstance().sdkTrumpet(act, baseGameSDKCallback);
                                        }, 200);
                                    }

                                    @Override
                                    public void onClickLogout() {
                                        CommonUtils.getInstance().runOnUiThread(() -> {
                                            SQGamesSdk.getInstance().sdkLogout(act, CommonUtils.getInstance().getCallback());
                                        }, 100);
                                    }
                                });
                            }
                        }

                        // A dialog that is already showing is not shown again, so repeated taps do
                        // not reopen it; without a live parent view nothing is shown.
                        if (floatDialog != null && !floatDialog.isShowing()) {
                            // 切换icon
                            updateFloatLogo(false);
                            // Clearing the static flag makes a queued MSG_STATIC_ALPHA_HIDE skip
                            // the tuck while the dialog is up.
                            isFloatViewStatic = false;
                            floatDialog.updateTransitionState(isLeftShow);

                            ViewGroup parentView = getParentView();
                            if (parentView != null) {
                                floatDialog.show(parentView);
                            }
                        }
                        break;
                    case MSG_STATIC_ALPHA_HIDE:
                        Logger.i(TAG, "MSG_STATIC_ALPHA_HIDE");
                        // Runs only while the idle timer's flag is still set. If the container was
                        // hidden, it is made visible before animating.
                        if (rl_layout_small != null && isFloatViewStatic) {
                            if (rl_layout_small.getVisibility() != View.VISIBLE) {
                                switchFloatShow(true);
                            }
                            // Offsets come from the logo's measured width: a 120 px logo gives
                            // halfWidth 60, so the tuck moves the container 120 px toward the edge
                            // it rests on.
                            final int halfWidth = iv_small_logo.getMeasuredWidth() / 2;

                            if (isLeftShow) {
                                rl_layout_small.animate().alpha(0.6f)
                                        .translationX(-halfWidth * 2)
                                        .scaleX(0.1f).scaleY(0.1f)
                                        .setInterpolator(new AccelerateInterpolator())
                                        .setDuration(200)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Once destroyed, nothing further runs. Otherwise
                                                // the static flag is cleared so a second queued tuck
                                                // does nothing, and updateFloatLogo(true) swaps in
                                                // the hide image and animates back to full scale
                                                // with half the logo past the edge.
                                                if (isDestroyed.get()) return;
                                                super.onAnimationEnd(animation);
                                                isFloatViewStatic = false;
                                                updateFloatLogo(true);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                // Cancellation only logs; the static flag and logo
                                                // stay as they were.
                                                super.onAnimationCancel(animation);
                                                Logger.d(TAG, "Alpha hide animation cancelled");
                                            }
                                        })
                                        .start();
                            } else {
                                rl_layout_small.setTranslationX(0);
                                rl_layout_small.animate().alpha(0.6f)
                                        .scaleX(0.2f).scaleY(0.2f)
                                        .translationX(halfWidth * 2)
                                        .setInterpolator(new AccelerateInterpolator())
                                        .setDuration(200)
                                        .setListener(new AnimatorListenerAdapter() {
                                            // Same end handling as the left-edge tuck: the flag is
                                            // cleared and the logo is swapped and offset toward
                                            // the right edge.
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                if (isDestroyed.get()) return;
                                                super.onAnimationEnd(animation);
                                                isFloatViewStatic = false;
                                                updateFloatLogo(true);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                super.onAnimationCancel(animation);
                                                Logger.d(TAG, "Alpha hide animation cancelled");
                                            }
                                        })
                                        .start();
                            }
                        }
                        break;
                    // These two messages are accepted and ignored.
                    case MSG_STATIC_FLOAT_SHOW_TIPS:
                    case MSG_STATIC_FLOAT_HIDE_TIPS:
                        break;
                    default:
                        Logger.d(TAG, "Unknown message: " + msg.what);
                        break;
                }
            }
        };
    }

    /**
     * Only sets the flag; the first idle timer starts when startFloatViewInternal shows the popup.
     */
    private void initShowFloatView() {
        if (iv_small_logo != null) {
            isFloatViewStatic = true;
        }
    }

    /**
     * Null before init stores an activity, after teardown, or once the activity has been
     * collected.
     */
    private Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    private ViewGroup getParentView() {
        return mParentViewRef != null ? mParentViewRef.get() : null;
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // After teardown, events are still consumed so they do not reach views underneath.
            if (isDestroyed.get()) return true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // getX/getY give the offset inside the logo and getRawX/getRawY the screen
                    // position. Both the down and current positions are set, so a tap with no MOVE
                    // still has valid coordinates.
                    xInView = event.getX();
                    yInView = event.getY();
                    xDownInScreen = event.getRawX();
                    yDownInScreen = event.getRawY();
                    xInScreen = event.getRawX();
                    yInScreen = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    xInScreen = event.getRawX();
                    yInScreen = event.getRawY();

                    // 边界检查
                    float tempX = xInScreen - xInView;
                    float tempY = yInScreen - yInView;

                    // The finger position is clamped so the derived top-left stays in bounds. With
                    // xInView 40 and mMinX -135, a finger at -200 gives tempX -240, so xInScreen
                    // becomes -95.
                    if (tempX < mMinX) {
                        xInScreen = mMinX + xInView;
                    } else if (tempX > mMaxX) {
                        xInScreen = mMaxX + xInView;
                    }

                    if (tempY < mMinY) {
                        yInScreen = mMinY + yInView;
                    } else if (tempY > mMaxY) {
                        yInScreen = mMaxY + yInView;
                    }

                    // Passing false applies checkAndFixBoundary and moves the window without
                    // snapping or saving.
                    updateViewPosition(false);
                    break;
                case MotionEvent.ACTION_UP:
                    // Tap test: both axes must have moved under 10 px. A down at 500 and up at 506
                    // counts as a tap; 500 to 515 is a drag.
                    float inDeltaX = Math.abs(Math.abs(xDownInScreen) - Math.abs(xInScreen));
                    float inDeltaY = Math.abs(Math.abs(yDownInScreen) - Math.abs(yInScreen));
                    if (inDeltaX < 10 && inDeltaY < 10) {
                        Logger.i(TAG, "float click!");
                        // On a click the ball first jumps to the edge on the finger's half of the
                        // screen, then MSG_STATIC_FLOAT_CLICK opens the dialog.
                        if (xInScreen > (mScreenWidth / 2)) {
                            // With a 1080 px screen the split is 540: a tap at x 700 places the
                            // ball at 1080 - mFloatWidth and marks the right side.
                            mParams.x = mScreenWidth - mFloatWidth;
                            setFloatShowSide(false);
                        } else {
                            mParams.x = 0;
                            setFloatShowSide(true);
                        }
                        // The window moves right away, and the dialog opens later when the handler
                        // processes the message on the main looper.
                        FloatViewManager.getInstance().updateWindow(mParams);
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MSG_STATIC_FLOAT_CLICK);
                        }
                    } else {
                        // A drag release snaps, saves the position and arms the idle timer.
                        updateViewPosition(true);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * With true: the hide image, full scale, and an animated offset of half the logo toward the
     * edge, with the listener cleared so the tuck's end handler cannot fire again. With false: the
     * normal image and unit scale, leaving translation and alpha unchanged.
     */
    private void updateFloatLogo(boolean isSetSmall) {
        if (iv_small_logo == null || rl_layout_small == null || isDestroyed.get()) return;

        Activity activity = getActivity();
        // Only isFinishing is checked here; a null activity does not stop the update.
        if (activity != null && activity.isFinishing()) return;

        final int halfWidth = iv_small_logo.getMeasuredWidth() / 2;
        if (isSetSmall) {
            iv_small_logo.setImageResource(R.drawable.sdk_floatview_logo_hide);
            rl_layout_small.animate().setListener(null)
                    .translationX(isLeftShow ? -halfWidth : halfWidth)
                    .scaleX(1f).scaleY(1f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .start();
        } else {
            iv_small_logo.setImageResource(R.drawable.sdk_floatview_logo);
            rl_layout_small.setScaleX(1);
            rl_layout_small.setScaleY(1);
        }
    }

    /**
     * 检查并修复边界
     */
    private void checkAndFixBoundary() {
        // X轴
        if (mParams.x < mMinX) {
            // Clamps mParams in place against the current bounds after the float-to-int
            // conversion. Only drags (isUp false) call it; a release relies on the snap and its
            // own y clamp.
            mParams.x = mMinX;
        } else if (mParams.x > mMaxX) {
            mParams.x = mMaxX;
        }

        // Y轴
        if (mParams.y < mMinY) {
            mParams.y = mMinY;
        } else if (mParams.y > mMaxY) {
            mParams.y = mMaxY;
        }

        Logger.d(TAG, "Boundary check - x:" + mParams.x + ", y:" + mParams.y
                + ", minX:" + mMinX + ", maxX:" + mMaxX);
    }

    public void updateViewPosition(boolean isUp) {
        Activity activity = getActivity();
        // Without a live activity nothing moves, so later touches have no effect until
        // startFloatView supplies a new activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Position is rebuilt from the last touch sample. The click path therefore re-snaps using
        // the click's coordinates.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        // Any move clears the static flag, so a tuck message already queued does nothing until
        // handleFloatStaticStatus sets it again.
        isFloatViewStatic = false;

        // 触摸过程中也需要检查边界，防止拖出屏幕
        if (!isUp) {
            checkAndFixBoundary();
        }

        if (mHandler != null) {
            // Dropping the pending tuck lets the timer restart from this interaction.
            mHandler.removeMessages(MSG_STATIC_ALPHA_HIDE);
        }

        if (isUp) {
            // 手指抬起时，自动吸附到边缘
            if (xInScreen < mScreenWidth / 2) {
                // The snap uses the finger's x rather than the ball's x. On 1080 px a finger at
                // 600 snaps right to 1080 - mFloatWidth, and any leftover tuck translation is
                // cleared.
                mParams.x = 0;
                isLeftShow = true;
            } else {
                mParams.x = mScreenWidth - mFloatWidth;
                isLeftShow = false;
                if (rl_layout_small != null) {
                    rl_layout_small.setTranslationX(0);
                }
            }

            // 确保Y坐标在有效范围内
            if (mParams.y < mMinY) {
                // The release path skipped checkAndFixBoundary, so y is clamped here; for example
                // -20 becomes 0.
                mParams.y = mMinY;
            } else if (mParams.y > mMaxY) {
                mParams.y = mMaxY;
            }

            Logger.d(TAG, "updateViewPosition() after snap - x:" + mParams.x + ", y:" + mParams.y);

            // 保存位置
            SpPrefUtils.setInt(activity, KEY_FLOAT_Y, mParams.y);
            // These are the values initParams reads back on the next start.
            SpPrefUtils.setInt(activity, KEY_FLOAT_SIDE, isLeftShow ? FLOAT_SHOW_SIDE_LEFT : FLOAT_SHOW_SIDE_RIGHT);
            // Re-arms the idle timer after every release.
            handleFloatStaticStatus();
        }

        // Runs on every call. It cancels any tuck animation in progress and restores full size,
        // opacity and zero offset before the window moves.
        resetFloatViewState();
        // Pushes the new position through FloatViewManager instead of calling update on the popup
        // itself.
        FloatViewManager.getInstance().updateWindow(mParams);
    }

    private void handleFloatStaticStatus() {
        // 3秒开始计时，计时结束执行靠边透明隐藏
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Earlier pending tuck messages are not removed here; callers such as
            // updateViewPosition remove them before re-arming.
            isFloatViewStatic = true;
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_STATIC_ALPHA_HIDE, 3000L);
            }
        }
    }

    private void resetFloatViewState() {
        if (rl_layout_small != null) {
            // The listener is cleared before cancelling so the tuck's callbacks cannot run and
            // undo this reset.
            rl_layout_small.animate().setListener(null).cancel();
            rl_layout_small.setScaleX(1f);
            rl_layout_small.setScaleY(1f);
            rl_layout_small.setAlpha(1f);
            rl_layout_small.setRotation(0);
            rl_layout_small.setTranslationX(0);
            updateFloatLogo(false);
        }
    }

    public int getFloatSize() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        // Provisional ball size of 50dp in pixels; returns 0 without an activity.
        return ScreenUtils.dip2px(activity, 50);
    }

    public void setFloatShowSide(boolean isLeft) {
        // Only records the side; it neither moves the window nor saves anything.
        isLeftShow = isLeft;
    }

    public boolean isFloatLeftShow() {
        return isLeftShow;
    }

    private void switchFloatShow(boolean isSmallFloatShow) {
        Logger.d(TAG, "switchFloatShow, isSmallFloatShow:" + isSmallFloatShow);
        if (rl_layout_small != null) {
            // true shows the container; false removes it from layout with GONE.
            rl_layout_small.setVisibility(isSmallFloatShow ? View.VISIBLE : View.GONE);
        }
    }

    public int[] getFloatPosition() {
        // Returns a fresh two-element array of the current x and y.
        return new int[]{mParams.x, mParams.y};
    }

    @Override
    public void hideView() {
        if (isDestroyed.get()) return;

        // Counted before scheduling and uncounted in the runnable's finally block, or in the catch
        // if scheduling throws, so destroy's wait stays balanced.
        pendingOperations.incrementAndGet();

        try {
            CommonUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // destroy may begin between scheduling and running; the finally block
                        // still uncounts this operation.
                        if (isDestroyed.get()) {
                            return;
                        }

                        // 清理Handler消息
                        if (mHandler != null) {
                            // Clears every pending message, including queued tucks and taps,
                            // before the dialog closes.
                            mHandler.removeCallbacksAndMessages(null);
                        }

                        // 关闭Dialog
                        if (floatDialog != null) {
                            floatDialog.close();
                        }

                        // 检查Activity是否有效
                        Activity activity = getActivity();
                        // If the activity is no longer running, the popup is left as is and the
                        // flag keeps its value.
                        if (activity == null || !GameSdkUtils.getInstance().isActivityRunning(activity)) {
                            Logger.d(TAG, "Activity is not running, skip dismiss");
                            return;
                        }

                        // 安全dismiss
                        if (isShowing()) {
                            try {
                                // The overridden dismiss on the main thread goes through
                                // superDismiss, which clears the flag only if the call succeeds.
                                dismiss();
                                isShowing.set(false);
                                Logger.d(TAG, "FloatView dismissed successfully");
                            } catch (Exception e) {
                                Logger.e(TAG, "Error dismissing FloatView: " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error in hideView: " + e.getMessage());
                    } finally {
                        pendingOperations.decrementAndGet();
                    }
                }
            });
        } catch (Exception e) {
            pendingOperations.decrementAndGet();
            Logger.e(TAG, "Error scheduling hideView: " + e.getMessage());
        }
    }

    @Override
    public void notifyUpdate() {
        if (floatDialog != null) {
            // Before the first tap there is no dialog, so this does nothing.
            floatDialog.notifyUpdate();
        }
    }

    @Override
    public void stopWatchDog() {
        // FloatView 不需要 watchdog
    }

    public void updateFloatDialogAccountLabel(String text) {
        // FloatView 不需要此功能
    }

    @Override
    public void startFloatView(Activity activity) {
        if (isDestroyed.get()) {
            Logger.w(TAG, "FloatView is destroyed, cannot start");
            return;
        }

        if (activity == null) {
            Logger.e(TAG, "Activity is null, cannot start float view");
            return;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            Logger.e(TAG, "Activity is invalid, cannot start float view");
            return;
        }

        // Counted only after validation succeeds, so early returns leave the count unchanged;
        // startFloatViewInternal's finally block undoes it.
        pendingOperations.incrementAndGet();

        // On the main thread it runs inline; otherwise it is posted through CommonUtils.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startFloatViewInternal(activity);
        } else {
            CommonUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFloatViewInternal(activity);
                }
            });
        }
    }

    /**
     * The activity may differ from the one given to init. The layout inflated in init is kept,
     * while the activity reference, bounds and position are refreshed.
     */
    private void startFloatViewInternal(Activity activity) {
        try {
            if (isDestroyed.get()) {
                return;
            }

            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.e(TAG, "Activity became invalid before starting float view");
                return;
            }

            // 更新Activity引用
            mActivityRef = new WeakReference<>(activity);

            // 重新初始化参数（可能Activity变了）
            initScreenParams(activity);
            initParams();

            // 获取ParentView
            ViewGroup parentView = getParentView();
            // A null window token means the old anchor is detached, so the anchor is looked up
            // again from this activity's decor view.
            if (parentView == null || parentView.getWindowToken() == null) {
                // 重新获取ParentView
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                parentView = decorView.findViewById(Window.ID_ANDROID_CONTENT);
                if (parentView == null) {
                    parentView = decorView;
                }
                mParentViewRef = new WeakReference<>(parentView);
            }

            // showAtLocation needs an attached anchor. Without one the popup stays hidden, and the
            // finally block still uncounts the operation.
            if (parentView == null || parentView.getWindowToken() == null) {
                Logger.e(TAG, "Parent view is not attached to window");
                return;
            }

            if (!isShowing()) {
                try {
                    Logger.d(TAG, "startFloatView() x:" + mParams.x + ", y:" + mParams.y
                            + ", statusBar:" + mStatusBarHeight + ", floatSize:" + mFloatWidth);

                    setClippingEnabled(false);

                    if (!isDestroyed.get()) {
                        // With NO_GRAVITY, x and y are taken from the screen's top-left corner;
                        // because clipping is disabled, a negative x is allowed.
                        showAtLocation(parentView, Gravity.NO_GRAVITY, mParams.x, mParams.y);
                        isShowing.set(true);
                        // Arms the first idle timer once the popup is visible.
                        handleFloatStaticStatus();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to show float view: " + e.getMessage());
                    isShowing.set(false);
                }
            } else {
                Logger.d(TAG, "FloatView is already showing");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error in startFloatView: " + e.getMessage());
        } finally {
            pendingOperations.decrementAndGet();
        }
    }

    public void destroy() {
        // getAndSet lets only the first call to destroy or destroyImmediately proceed; later calls
        // return at once.
        if (isDestroyed.getAndSet(true)) {
            return; // 已经销毁了
        }

        Logger.d(TAG, "Destroying FloatView");

        // 后台线程安全销毁
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待待处理操作结束
                long startTime = System.currentTimeMillis();
                // Polls every 10 ms; after 2000 ms teardown continues even if operations remain
                // counted.
                while (pendingOperations.get() > 0 &&
                        (System.currentTimeMillis() - startTime) < 2000) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting, then proceeds to
                        // teardown.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                CommonUtils.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 清理资源
                            if (mHandler != null) {
                                // Messages are removed before the handler is dropped so no queued
                                // tuck or tap runs against nulled views.
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler = null;
                            }

                            if (floatDialog != null) {
                                floatDialog.close();
                                floatDialog = null;
                            }

                            if (isShowing()) {
                                try {
                                    dismiss();
                                    isShowing.set(false);
                                } catch (Exception e) {
                                    Logger.e(TAG, "Error dismissing during destroy: " + e.getMessage());
                                }
                            }

                            // 清空所有引用
                            mFloatLayout = null;
                            // After this, the views and references are null; the isDestroyed
                            // checks make later calls return before touching them.
                            iv_small_logo = null;
                            rl_layout_small = null;
                            mParentViewRef = null;
                            mActivityRef = null;
                            mContextRef = null;

                            Logger.d(TAG, "FloatView destroyed successfully");
                        } catch (Exception e) {
                            Logger.e(TAG, "Error during destroy: " + e.getMessage());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 检查悬浮窗是否有效
     */
    public boolean isValid() {
        // True only while not destroyed and the remembered activity is alive and not finishing.
        if (isDestroyed.get()) return false;
        Activity activity = getActivity();
        if (activity == null) return false;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 安全地显示悬浮窗
     */
    public void showSafely() {
        // Reuses the last activity given to init or startFloatView and does nothing once it has
        // been collected.
        Activity activity = getActivity();
        if (activity != null) {
            startFloatView(activity);
        }
    }

    @Override
    public void dismiss() {
        // 确保在主线程执行dismiss
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the dismissal is posted, so the popup and flag change after this
            // method returns.
            CommonUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        superDismiss();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error in dismiss: " + e.getMessage());
                    }
                }
            });
        } else {
            try {
                superDismiss();
            } catch (Exception e) {
                Logger.e(TAG, "Error in dismiss: " + e.getMessage());
            }
        }
    }

    private void superDismiss() {
        try {
            // PopupWindow.dismiss is called only when the flag says shown, and the flag is cleared
            // only after that call succeeds.
            if (isShowing()) {
                super.dismiss();
                isShowing.set(false);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error in superDismiss: " + e.getMessage());
        }
    }

    @Override
    public boolean isShowing() {
        // Reports this class's flag rather than the PopupWindow state.
        return isShowing.get();
    }

    /**
     * 立即销毁（不等待）
     */
    public void destroyImmediately() {
        if (isDestroyed.getAndSet(true)) {
            return;
        }

        Logger.d(TAG, "Destroying FloatView immediately");

        // Teardown does not wait for pending operations: it runs inline on the main thread or is
        // posted with a new main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroyImmediatelyInternal();
        } else {
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    destroyImmediatelyInternal();
                }
            });
        }
    }

    private void destroyImmediatelyInternal() {
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            if (floatDialog != null) {
                floatDialog.close();
                floatDialog = null;
            }

            if (isShowing()) {
                try {
                    // Called on the main thread, so the dismissal happens synchronously here.
                    dismiss();
                } catch (Exception e) {
                    Logger.e(TAG, "Error dismissing: " + e.getMessage());
                }
                // The flag is cleared even if dismissal threw.
                isShowing.set(false);
            }

            // Drops view and activity references the same way as destroy, so later calls return at
            // their isDestroyed checks.
            mFloatLayout = null;
            iv_small_logo = null;
            rl_layout_small = null;
            mParentViewRef = null;
            mActivityRef = null;
            mContextRef = null;

            Logger.d(TAG, "FloatView destroyed immediately");
        } catch (Exception e) {
            Logger.e(TAG, "Error during immediate destroy: " + e.getMessage());
        }
    }
}
