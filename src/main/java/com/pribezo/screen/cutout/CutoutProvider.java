/*
 * Common contract for a window's screen cutout in pixels: whether there is one, its rectangles,
 * and a packed text description.
 */
package com.pribezo.screen.cutout;

import android.graphics.Rect;
import android.view.Window;

import java.util.List;

/**
 * 各厂商刘海屏信息的统一接口，单位 px。
 */
public interface CutoutProvider {

    /**
     * "safeLeft_safeTop_safeWidth_safeHeight_screenWidth_screenHeight", or "" when unknown.
     */
    String getCutoutDescription(Window window);

    boolean hasCutout(Window window);

    List<Rect> getCutoutRects(Window window);
}
