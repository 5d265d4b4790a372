/*
 * Reports display-cutout data through the platform DisplayCutout API from the window's root
 * insets. Each method runs the same guards first: it returns an empty or false result below
 * Android P, for a null window or decor view, or when there are no insets yet. One method builds a
 * "left_top_width_height_screenWidth_screenHeight" string for the safe area, one answers yes or
 * no, and one lists the bounding rects.
 */
package com.pribezo.screen.cutout;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

/**
 * 9.0
 */
public class DisplayCutoutProvider implements CutoutProvider {

    /**
     * Used only when getCutoutRects logs an exception.
     */
    private String logTag = "PAlienScreen";

    @Override
    public String getCutoutDescription(Window window) {

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "";
        }
        if (window == null) {
            return "";
        }
        View mDecorView = window.getDecorView();
        if (mDecorView == null) {
            return "";
        }
        // Stays "" when there are no insets, no cutout or an exception, so callers cannot tell
        // these cases apart.
        String result = "";
        WindowInsets windowInsets = mDecorView.getRootWindowInsets();
        if (windowInsets != null){
            // Any exception here is swallowed and the method returns "".
            try {
                DisplayCutout mDisplayCutout = windowInsets.getDisplayCutout();
                if (mDisplayCutout != null){
                    DisplayMetrics metrics = new DisplayMetrics();
                    window.getWindowManager().getDefaultDisplay().getMetrics(metrics);  //默认分辨率不一定是最大的
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    // Example: a 1080x2340 screen with safe insets left 0, top 80, right 0, bottom
                    // 0 gives "0_80_1080_2260_1080_2340".
                    result = mDisplayCutout.getSafeInsetLeft() + "_" +
                            mDisplayCutout.getSafeInsetTop() + "_" +
                            (screenWidth - mDisplayCutout.getSafeInsetLeft() - mDisplayCutout.getSafeInsetRight()) + "_" +
                            (screenHeight - mDisplayCutout.getSafeInsetTop() - mDisplayCutout.getSafeInsetBottom()) + "_" +
                            screenWidth + "_" +
                            screenHeight;
                }
            } catch (Exception e){

            }

        }
        return result;
    }

    @Override
    public boolean hasCutout(Window window) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        if (window == null){
            return false;
        }
        View mDecorView = window.getDecorView();
        if (mDecorView == null){
            return false;
        }
        WindowInsets windowInsets = mDecorView.getRootWindowInsets();
        if (windowInsets == null){
            return false;
        }
        DisplayCutout mDisplayCutout = windowInsets.getDisplayCutout();
        if (mDisplayCutout == null){
            return false;
        }

        List<Rect> rects = mDisplayCutout.getBoundingRects();
        // Returns false even when a cutout object exists if it reports no bounding rects.
        return rects != null && rects.size() != 0;
    }

    @Override
    public List<Rect> getCutoutRects(Window window) {
        // A new list is made on every call and is never null, so callers may change it freely.
        List<Rect> list = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return list;
        }
        if (window == null){
            return list;
        }
        View mDecorView = window.getDecorView();
        if (mDecorView == null){
            return list;
        }

        WindowInsets windowInsets = mDecorView.getRootWindowInsets();
        if (windowInsets != null){
            try {
                DisplayCutout mDisplayCutout = windowInsets.getDisplayCutout();
                if (mDisplayCutout != null){
                    // The rects are copied into this list rather than returning the platform list
                    // itself.
                    list.addAll(mDisplayCutout.getBoundingRects());
                }
            } catch (Exception e){
                // On an exception the error is logged and whatever was added so far, normally
                // nothing, is returned.
                Log.e(logTag, "Exception："+e.toString());
            }
        }
        return list;
    }
}
