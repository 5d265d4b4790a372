/*
 * Singleton that takes the activity's window, asks AlienScreenTools for a CutoutProvider for it,
 * and logs the provider's class, hasCutout and cutout description. Nothing is stored, so later
 * calls give no result back. The provider is queried on every call, even with logging off, because
 * the message is built before Logger checks its flag.
 */
package com.ixsanor.mysdk.utils.notch;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import com.ixsanor.mysdk.utils.Logger;
import com.pribezo.screen.AlienScreenTools;
import com.pribezo.screen.cutout.CutoutProvider;

/**
 * 刘海屏检测：按设备取 CutoutProvider，记录有无刘海及安全区域。
 */
public class NotchScreenManager {
    private static final String TAG = "NotchScreenManager";
    private static final NotchScreenManager instance = new NotchScreenManager();

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static NotchScreenManager getInstance(Context context) {
        return instance;
    }

    public void initCheckNotchScreen(Activity activity) {
        setActivity(activity);
    }

    public void setActivity(Activity activity) {
        // The activity must already have its window.
        Window window = activity.getWindow();
        CutoutProvider provider = AlienScreenTools.getInstance().getCutoutProvider(window);
        Logger.i(TAG, provider.getClass().getSimpleName() + " hasCutout:" + provider.hasCutout(window)
                + ", cutout:" + provider.getCutoutDescription(window));
    }
}
