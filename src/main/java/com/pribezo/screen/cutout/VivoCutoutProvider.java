/*
 * Estimates a cutout without the platform cutout API. getCutoutRects places a fixed 100dp by 27dp
 * rect using the current orientation and the rotation angle held in AlienScreenTools.
 * getCutoutDescription builds its string from that rect, so both depend on the angle being
 * current. hasCutout loads android.util.FtFeature by reflection and caches the class and method in
 * fields. cachedCutoutDescription is static, shared by every instance, and keeps its last value
 * when no case below sets it.
 */
package com.pribezo.screen.cutout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;

import com.pribezo.screen.AlienScreenTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VivoCutoutProvider implements CutoutProvider {

    /**
     * Once this holds a non-empty string, the landscape angle-0 fallback no longer runs. For any
     * angle other than 90 or 270, the last string is returned again.
     */
    static String cachedCutoutDescription = "";


    private Class vivoFeatureClass;
    private Method isFeatureSupportMethod;

    /**
     *
     * @param window 输出的单位是px  ，屏幕物理分辨率
     */
    @Override
    public String getCutoutDescription(Window window) {
        List<Rect> rects = getCutoutRects(window);
        // getCutoutRects returns an empty list only for a null window, so this return also keeps
        // window.getContext below from running on null.
        if (rects.size() < 1){
            return cachedCutoutDescription;
        }
        // Only the first rect is used. In landscape or at 90/270 its width is the 27dp side, e.g.
        // 81px at density 3.0.
        int noDisplayWidth = Math.abs(rects.get(0).right - rects.get(0).left);
        int noDisplayHeight = Math.abs(rects.get(0).bottom - rects.get(0).top);
        Resources resources = window.getContext().getResources();
        int angle = AlienScreenTools.getInstance().angle;
        switch (angle){
            case 90:
                // Angle 90 puts the cutout on the right, so the safe area starts at 0 and loses
                // the cutout width. With 2340x1080 pixels and an 81px cutout this gives
                // "0_0_2259_1080_2340_1080".
                cachedCutoutDescription = "0_0_" +
                        (resources.getDisplayMetrics().widthPixels - noDisplayWidth) + "_" +
                        resources.getDisplayMetrics().heightPixels + "_" +
                        resources.getDisplayMetrics().widthPixels + "_" +
                        resources.getDisplayMetrics().heightPixels ;
                break;
            case 270:
                // Angle 270 puts the cutout on the left, so the safe area starts after it. With
                // the same numbers this gives "81_0_2259_1080_2340_1080".
                cachedCutoutDescription = noDisplayWidth +"_0_" +
                        (resources.getDisplayMetrics().widthPixels - noDisplayWidth) + "_" +
                        resources.getDisplayMetrics().heightPixels + "_" +
                        resources.getDisplayMetrics().widthPixels + "_" +
                        resources.getDisplayMetrics().heightPixels ;
                break;
            default:
                break;
        }
        // This fallback applies only while nothing is cached yet. In portrait, or at other angles,
        // the result stays "".
        if (cachedCutoutDescription.equals("")){
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (angle == 0){
                    //横屏模式下，并且屏幕旋转角度为0
                    cachedCutoutDescription = noDisplayWidth + "_0_" +
                            (resources.getDisplayMetrics().widthPixels - noDisplayWidth) + "_" +
                            resources.getDisplayMetrics().heightPixels + "_" +
                            resources.getDisplayMetrics().widthPixels + "_" +
                            resources.getDisplayMetrics().heightPixels;
                }
            }
        }
        return cachedCutoutDescription;
    }

    @Override
    public boolean hasCutout(Window window) {
        if (window == null){
            return false;
        }

        if (vivoFeatureClass == null){
            // Uses the class loader of the window's context to look up the class.
            ClassLoader classLoader = window.getContext().getClassLoader();
            try {
                vivoFeatureClass = classLoader.loadClass("android.util.FtFeature");
                isFeatureSupportMethod = vivoFeatureClass.getMethod("isFeatureSupport", int.class);
                // The receiver argument is ignored for a static method. If any listed reflection
                // error occurs, it is logged and the method falls through to return false. When
                // the class was not found, vivoFeatureClass stays null and the lookup is retried
                // on the next call.
                return (boolean) isFeatureSupportMethod.invoke(vivoFeatureClass, 0x00000020);
            } catch (ClassNotFoundException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            }
            return false;
        } else {
            try {
                // Covers the case where the class loaded earlier but the method lookup failed.
                if (isFeatureSupportMethod == null){
                    isFeatureSupportMethod = vivoFeatureClass.getMethod("isFeatureSupport", int.class);
                }
                return (boolean) isFeatureSupportMethod.invoke(vivoFeatureClass, 0x00000020);
            } catch (NoSuchMethodException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e("VivoAlienScreen", e.getMessage());
            }
        }
        return false;
    }

    /*
     * 获取已适配刘海屏的的区域或安全区域 矩形对象
     * @param window :要配置横竖屏的window
     * @return 已适配刘海屏的区域或安全区域
     */
    @Override
    public List<Rect> getCutoutRects(Window window) {
        List<Rect> list = new ArrayList<>();
        if (window == null){
            return list;
        }
        Rect rect = new Rect();
        DisplayMetrics dm = window.getContext().getResources().getDisplayMetrics();
        int curvedSurfaceWidth;
        int curvedSurfaceHeight;
        // Converts dp to pixels and truncates. At density 3.0, 100dp gives 300px and 27dp gives
        // 81px.
        curvedSurfaceWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, dm);
        curvedSurfaceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, dm);


        if (window.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏模式下，靠左，垂直居中
            rect.left = 0;
            // Landscape puts the 27dp-wide rect on the left edge, vertically centred. With
            // heightPixels 1080 the rect spans top 390 to bottom 690.
            rect.top = (dm.heightPixels - curvedSurfaceWidth) / 2;
            rect.right = curvedSurfaceHeight;
            rect.bottom = rect.top + curvedSurfaceWidth;
        } else {
            //竖屏模式下，就是水平屏幕居中，垂直顶部
            rect.left = (dm.widthPixels - curvedSurfaceWidth) / 2;
            rect.top = 0;
            rect.right = rect.left + curvedSurfaceWidth;
            rect.bottom = curvedSurfaceHeight;
        }


        // Angles 90 and 270 override the placement chosen from orientation.
        int angle = AlienScreenTools.getInstance().angle;
        switch (angle){
            case 90:
                // At 90 the rect moves to the right edge. With widthPixels 2340 and 81px, left is
                // 2259.
                rect.left = dm.widthPixels - curvedSurfaceHeight;
                rect.top = (dm.heightPixels - curvedSurfaceWidth) / 2;
                rect.right = rect.left + curvedSurfaceHeight;
                rect.bottom = rect.top + curvedSurfaceWidth;
                break;
            case 270:
                rect.left = 0;
                rect.top = (dm.heightPixels - curvedSurfaceWidth) / 2;
                rect.right = curvedSurfaceHeight;
                rect.bottom = rect.top + curvedSurfaceWidth;
                break;
            default:
                break;
        }


        // Exactly one rect is returned for any non-null window, whatever hasCutout would report.
        list.add(rect);
        return list;
    }


}
