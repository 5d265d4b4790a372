/*
 * Singleton that records the display rotation of a given window and returns a cutout provider
 * chosen by device maker. One manufacturer gets its own provider and every other device gets the
 * display-cutout one. A new provider is built on each call.
 */
package com.pribezo.screen;

import android.os.Build;
import android.view.Window;

import com.pribezo.screen.cutout.CutoutProvider;
import com.pribezo.screen.cutout.DisplayCutoutProvider;
import com.pribezo.screen.cutout.VivoCutoutProvider;

/**
 * 按设备厂商给出刘海屏的 CutoutProvider。
 */
public class AlienScreenTools {
    private static final AlienScreenTools instance = new AlienScreenTools();

    /**
     * Rotation in degrees (0, 90, 180, 270) of the display of the window last given.
     */
    public int angle;

    public static AlienScreenTools getInstance() {
        return instance;
    }

    /**
     * Also updates angle, so angle is current only after this has been called.
     */
    public CutoutProvider getCutoutProvider(Window window) {
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        angle = window.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return new VivoCutoutProvider();
        }
        return new DisplayCutoutProvider();
    }
}
