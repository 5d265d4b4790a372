/*
 * Checks how the cutout provider chosen by AlienScreenTools reports a notch. With
 * Build.MANUFACTURER set to "vivo" and the display rotated, the vivo provider must give one rect
 * on the edge the notch faces and a matching description, and NotchScreenManager's first log line
 * must carry that description. On any other device the provider that reads the platform display
 * cutout is expected to find none on the test display.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.Window;

import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.notch.NotchScreenManager;
import com.pribezo.screen.AlienScreenTools;
import com.pribezo.screen.cutout.CutoutProvider;
import com.pribezo.screen.cutout.DisplayCutoutProvider;
import com.pribezo.screen.cutout.VivoCutoutProvider;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class NotchScreenTest extends SdkTestBase {

    @Test
    @Config(qualifiers = "land")
    public void vivoGivesItsRectAndLandscapeDescriptions() {
        // Build.MANUFACTURER is a static field shared by every test in the JVM, so it is saved
        // here and put back in the finally block; leaving "vivo" would change which provider later
        // tests get.
        String manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
        try {
            Window window = activity.getWindow();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            // 27dp and 100dp are converted to pixels with the display density and then truncated
            // by the cast; these are the notch thickness and length the expectations use (at
            // density 1.0 they are 27 and 100 pixels).
            int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, dm);
            int length = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, dm);

            // sdkInit's first step, with the display turned 90 degrees.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            // Logging is turned on so the manager writes to ShadowLog; stopFloatBall in the base
            // class turns it off again after each test.
            GameSdkUtils.getInstance().setLog(true);
            NotchScreenManager.getInstance(activity).initCheckNotchScreen(activity);
            // The description is six numbers joined by "_". For example, with w=800, h=480 and
            // side=27 it reads "0_0_773_480_800_480".
            String described = "0_0_" + (w - side) + "_" + h + "_" + w + "_" + h;
            // get(0) takes the first entry for the tag, so the init line must be the first thing
            // the manager logs in this test.
            assertEquals("VivoCutoutProvider hasCutout:false, cutout:" + described,
                    ShadowLog.getLogsForTag("NotchScreenManager").get(0).msg);
            assertEquals(90, AlienScreenTools.getInstance().angle);

            // The provider is asked for again after init, and the rotation-dependent results are
            // read from it.
            CutoutProvider provider = AlienScreenTools.getInstance().getCutoutProvider(window);
            assertTrue(provider instanceof VivoCutoutProvider);
            List<Rect> rects = provider.getCutoutRects(window);
            assertEquals(1, rects.size());
            // At 90 degrees the rect lies on the right edge, from w-side to w, and is centred
            // vertically: with h=480 and length=100 it spans y 190 to 290.
            assertEquals(new Rect(w - side, (h - length) / 2, w, (h - length) / 2 + length), rects.get(0));

            // After a turn to 270 degrees, fetching the provider again updates angle. The rect
            // then moves to the left edge, from 0 to side, with the same vertical centring.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
            provider = AlienScreenTools.getInstance().getCutoutProvider(window);
            assertEquals(270, AlienScreenTools.getInstance().angle);
            assertEquals(new Rect(0, (h - length) / 2, side, (h - length) / 2 + length), provider.getCutoutRects(window).get(0));
            // At 270 degrees only the first number changes, from 0 to side, and the other five
            // stay as they were at 90.
            assertEquals(side + "_0_" + (w - side) + "_" + h + "_" + w + "_" + h, provider.getCutoutDescription(window));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void otherDevicesReadTheDisplayCutout() {
        Window window = activity.getWindow();
        CutoutProvider provider = AlienScreenTools.getInstance().getCutoutProvider(window);
        assertTrue(provider instanceof DisplayCutoutProvider);
        assertFalse(provider.hasCutout(window));
        assertTrue(provider.getCutoutRects(window).isEmpty());
        assertEquals("", provider.getCutoutDescription(window));
    }
}
