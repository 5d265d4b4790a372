/*
 * A process-wide manager that owns at most one FloatView and shows it on an Activity.
 * showFloatView runs its checks under the lock: the activity is alive, a login token is stored,
 * canShowFloat is set and the activity is running. It then posts a task to the main looper 100 ms
 * later, which checks again, swaps out an invalid view, builds one if none exists and starts it.
 * The destroy methods raise isDestroying, flush the main handler's queue and post the teardown,
 * which lowers the flag when it finishes. Until then, show and hide calls return early, and
 * isInitializing keeps a second show from queuing while one is pending.
 */
package com.ixsanor.mysdk.view.floatview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ixsanor.mysdk.callback.BaseGameSDKCallback;
import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.Logger;
import com.ixsanor.mysdk.utils.ScreenUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.utils.notch.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FloatViewManager {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance; destroy
     * sets it back to null so the next getInstance builds a fresh manager.
     */
    private static volatile FloatViewManager instance;
    /**
     * The single managed view; replaced when a show task finds it invalid, set by initFloat, and
     * nulled by the destroy paths or by a failed show.
     */
    private FloatView floatView;

    // 控制是否显示浮球的标识
    private boolean canShowFloat = true;
    // 标记浮球是否正在销毁
    private final AtomicBoolean isDestroying = new AtomicBoolean(false);
    // 标记浮球是否正在初始化
    private final AtomicBoolean isInitializing = new AtomicBoolean(false);
    // 当前显示的 Activity 引用（使用弱引用避免内存泄漏）
    private WeakReference<Activity> currentActivityRef;
    // 引用计数（用于跟踪活跃的异步任务）
    private final AtomicInteger activeTasks = new AtomicInteger(0);
    // 屏幕宽高
    public static int screenWidth;
    /**
     * Static, and rewritten by every showFloatView call that gets past the canShowFloat check,
     * even when the later activity-running check then stops the show.
     */
    public static int screenHeight;
    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 延迟任务Runnable
    private Runnable delayedShowTask = null;

    /**
     * Only read when a show task constructs a new FloatView.
     */
    private BaseGameSDKCallback baseGameSDKCallback = null;

    // 单例实例化
    public static FloatViewManager getInstance() {
        // The outer null check skips the monitor once the instance exists; the inner one stops two
        // threads that both saw null from creating two managers.
        if (instance == null) {
            synchronized (FloatViewManager.class) {
                if (instance == null) {
                    instance = new FloatViewManager();
                }
            }
        }
        return instance;
    }

    // 同步锁
    private final Object lock = new Object();

    private static final String TAG = "FloatViewManager";

    /**
     * 显示 Floating View，需传入 Activity
     */
    public void showFloatView(Context context) {
        // The checks and the scheduling share one lock with the posted task and the destroy
        // methods, so a destroy cannot interleave with them.
        synchronized (lock) {
            // 检查是否正在销毁
            if (isDestroying.get()) {
                Logger.d(TAG, "FloatViewManager is destroying, skip showFloatView");
                return;
            }
            // Only an Activity can host the view, so a null or any other Context ends the call
            // before any state changes.
            if (context == null){
                Logger.printErrorLog(TAG,"context is NULL, showFloatView FALSE");
                return;
            }
            if (!(context instanceof Activity)){
                Logger.printErrorLog(TAG,"context is not Activity, showFloatView FALSE");
                return;
            }
            // 获取有效的 Activity
            Activity activity = (Activity) context;
            // 检查 Activity 状态
            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.printErrorLog(TAG,"Activity is finishing or destroyed, showFloatView FALSE");
                return;
            }
            // 刘海屏信息获取
            NotchScreenManager.getInstance(context).setActivity(activity);
            // The notch manager gets the activity before the login and flag checks, so it is
            // updated even when the ball is not shown.
            Logger.printLog(TAG,"FloatViewManager showFloatView");
            // A missing token key yields the empty default, which counts as not logged in.
            String token = SpPrefUtils.getString(context,"token", "");
            if (TextUtils.isEmpty(token)){
                Logger.printErrorLog(TAG,"Not Login, showFloatView FALSE");
                return;
            }

            if (!isCanShowFloat()) {
                Logger.printErrorLog(TAG,"isCanShowFloat NO, showFloatView FALSE");
                return;
            }

            // 初始化屏幕宽高
            screenWidth = ScreenUtils.getScreenWidth(context);
            screenHeight = ScreenUtils.getScreenHeight(context);

            // 检查 Activity 是否运行
            if (!GameSdkUtils.getInstance().isActivityRunning(context)) {
                Logger.e(TAG, "Activity not running! showFloatView FALSE");
                return;
            }
            // 检查是否已经在初始化
            if (isInitializing.getAndSet(true)) {
                // getAndSet tests and raises the flag in one atomic step, so while a show task is
                // waiting, further calls return here; the task's finally block or a destroy call
                // lowers it.
                Logger.d(TAG, "Already initializing FloatView, skip");
                return;
            }
            // 取消之前的延迟任务
            if (delayedShowTask != null) {
                mainHandler.removeCallbacks(delayedShowTask);
                delayedShowTask = null;
            }
            // 增加活跃任务计数
            activeTasks.incrementAndGet();
            // 创建新的显示任务
            delayedShowTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the main thread about 100 ms later, so state is checked again
                        // under the lock: a destroy or the activity finishing may have happened in
                        // between.
                        synchronized (lock) {
                            // 再次检查状态
                            if (isDestroying.get()) {
                                Logger.d(TAG, "FloatViewManager is destroying, skip showing");
                                return;
                            }
                            // 再次检查 Activity 状态
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                Logger.e(TAG, "Activity became invalid before showing FloatView");
                                return;
                            }
                            // 更新当前 Activity 引用
                            currentActivityRef = new WeakReference<>(activity);
                            // 检查并安全销毁旧的 FloatView
                            if (floatView != null) {
                                // A view that reports itself invalid is torn down and dropped; a
                                // still-valid view is kept and started again with this activity.
                                if (!floatView.isValid()) {
                                    floatView.destroyImmediately();
                                    floatView = null;
                                }
                            }
                            // 重新创建 FloatView
                            if(floatView == null) {
                                // Built with the callback held at this moment; init runs before
                                // startFloatView.
                                floatView = new FloatView(activity,baseGameSDKCallback);
                                floatView.init(activity);
                            }

                            // 最终检查
                            if (floatView != null && floatView.isValid()) {
                                // Checked once more after init, so a view that init left invalid
                                // is not started.
                                floatView.startFloatView(activity);
                            } else {
                                Logger.e(TAG, "FloatView is invalid, cannot show");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception during the checks, build or start drops the view so the
                        // next show builds a new one.
                        Logger.e(TAG, "Error showing FloatView: " + e.getMessage());
                        e.printStackTrace();
                        // 清理资源
                        if (floatView != null) {
                            floatView.destroyImmediately();
                            floatView = null;
                        }
                    } finally {
                        // Runs on every exit, including the early returns above, so once the task
                        // runs the initializing flag and task counter are released.
                        isInitializing.set(false);
                        activeTasks.decrementAndGet();
                        delayedShowTask = null;
                    }
                }
            };
            // 延迟 100ms 执行
            mainHandler.postDelayed(delayedShowTask, 100);
        }
    }

    /**
     * 安全地显示 Floating View，适用于 Activity 中调用
     * @param activity Activity 实例
     */
    public void showFloatViewSafely(Activity activity) {
        // Checks the same activity conditions showFloatView checks itself, then delegates all work
        // to it.
        if (activity == null) {
            Logger.e(TAG, "Activity is null");
            return;
        }

        // 确保 Activity 未结束或销毁
        if (activity.isFinishing() || activity.isDestroyed()) {
            Logger.e(TAG, "Activity is invalid");
            return;
        }
        showFloatView(activity);
    }

    /**
     * 通知 Floating View 更新
     */
    public void notifyUpdate() {
        if(floatView != null) {
            floatView.notifyUpdate();
        }
    }

    /**
     * Tears down the view and resets the flags, task counter and activity reference; the work is
     * posted to the main thread, and until it runs isDestroying makes show and hide calls return
     * early.
     */
    public void destroyFloatView() {
        Logger.i("FloatWindowManager destroyFloatView");
        synchronized (lock) {
            // 标记正在销毁
            isDestroying.set(true);
            // 重置初始化状态
            isInitializing.set(false);
            // 取消所有延迟任务
            if (delayedShowTask != null) {
                mainHandler.removeCallbacks(delayedShowTask);
                delayedShowTask = null;
            }
            // Clears every queued runnable and message on this handler, including pending hide
            // tasks and earlier teardown posts, before queuing the new teardown.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (floatView != null) {
                            floatView.stopWatchDog(); // 停止看门狗
                            floatView.destroyImmediately();
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error destroying FloatView: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Runs even if teardown threw, so the view, flags, task counter and
                        // activity reference always end reset.
                        floatView = null;
                        // 重置状态，销毁出错也要重置
                        isDestroying.set(false);
                        isInitializing.set(false);
                        activeTasks.set(0);
                        currentActivityRef = null;
                    }
                }
            });
        }
    }

    /**
     * Same cancel-then-post teardown as destroyFloatView, but only the view and isDestroying are
     * reset, and the view is dropped only when teardown does not throw; the task counter and
     * activity reference stay as they were.
     */
    public void destroyFloatViewImmediately() {
        Logger.i("FloatWindowManager destroyFloatViewImmediately");
        synchronized (lock) {
            isDestroying.set(true);
            isInitializing.set(false);

            // 取消延迟任务
            if (delayedShowTask != null) {
                mainHandler.removeCallbacks(delayedShowTask);
                delayedShowTask = null;
            }

            mainHandler.removeCallbacksAndMessages(null);

            // 在主线程中执行销毁
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (floatView != null) {
                            floatView.stopWatchDog(); // 停止看门狗
                            floatView.destroyImmediately();
                            floatView = null;
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error destroying FloatView: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        isDestroying.set(false);
                    }
                }
            });
        }
    }

    public void hideFloatView() {
        synchronized (lock) {
            // Ignored while a destroy is pending; otherwise the hide is posted to the main thread
            // and applied only to a valid view.
            if (isDestroying.get()) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (floatView != null && floatView.isValid()) {
                            floatView.hideView();
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error hiding FloatView: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 初始化 FloatView
     */
    public void initFloat(FloatView floatView) {
        // Installs a view built elsewhere; a later show task reuses it if it reports itself valid.
        synchronized (lock) {
            this.floatView = floatView;
        }
    }

    /**
     * 是否允许显示浮球
     */
    public boolean isCanShowFloat() {
        // Also called from showFloatView and shouldShowFloatView while they hold the lock, which
        // works because Java monitors are reentrant.
        synchronized (lock) {
            return canShowFloat;
        }
    }

    public void setCanShowFloat(boolean canShowFloat) {
        synchronized (lock) {
            this.canShowFloat = canShowFloat;
        }
    }

    /**
     * 更新浮球位置
     * @param layoutParams 包含新位置的 LayoutParams
     */
    public void updateWindow(WindowManager.LayoutParams layoutParams) {
        // Only x and y are read from the params, so layoutParams must not be null; without a valid
        // view the call only logs.
        synchronized (lock) {
            if (floatView == null) {
                Logger.printErrorLog(TAG, "floatView is NULL, please init first!");
                return;
            }
            if (!floatView.isValid()) {
                Logger.printErrorLog(TAG, "floatView is invalid!");
                return;
            }
            // 更新浮球位置
            floatView.update(layoutParams.x, layoutParams.y, -1, -1);
        }
    }

    /**
     * 获取 FloatView 实例
     */
    public FloatView getFloatView() {
        synchronized (lock) {
            return floatView;
        }
    }
    /**
     * 检查是否应该显示浮球
     */
    public boolean shouldShowFloatView(Activity activity) {
        // Repeats the activity, canShowFloat, login and running checks of showFloatView and also
        // answers false while the view is already showing; nothing is scheduled.
        synchronized (lock) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }

            // 如果浮球已经显示，不需要再次显示
            if (floatView != null && floatView.isShowing()) {
                return false;
            }

            if (!isCanShowFloat()) {
                return false;
            }

            // 检查登录状态
            String token = SpPrefUtils.getString(activity, "token", "");
            if (TextUtils.isEmpty(token)) {
                return false;
            }
            // 检查 Activity 是否在运行
            return GameSdkUtils.getInstance().isActivityRunning(activity);
        }
    }
    /**
     * 销毁 FloatViewManager 实例
     */
    public void destroy() {
        // The teardown is only posted, so it still runs against this manager after the singleton
        // is cleared; the next getInstance returns a new manager with default state.
        destroyFloatViewImmediately();
        instance = null;
        currentActivityRef = null;
    }
    /**
     * 获取当前 Activity
     */
    public Activity getCurrentActivity() {
        synchronized (lock) {
            // Null before any show task has run, after destroyFloatView or destroy, or once the
            // activity has been garbage collected.
            return currentActivityRef != null ? currentActivityRef.get() : null;
        }
    }

    /**
     * 检查是否正在销毁
     */
    public boolean isDestroying() {
        synchronized (lock) {
            return isDestroying.get();
        }
    }

    public void setBaseGameSDKCallback(BaseGameSDKCallback baseGameSDKCallback) {
        synchronized (lock) {
            this.baseGameSDKCallback = baseGameSDKCallback;
        }
    }
}
