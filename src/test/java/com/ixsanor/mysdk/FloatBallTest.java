/*
 * Exercises the floating ball shown over the game after login: how it follows onResume, onPause
 * and onDestroy, dragging with clamping, edge snapping and saved position, tucking away after idle
 * time, the menu page a tap opens with its script bridge, and logout. Helpers build touch events
 * on the ball's logo and find the menu's web view among the windows added to the activity. Each
 * test begins with ballAfterLogin, which registers the logout and sub-account callbacks, logs in
 * and returns the ball the rest act on.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixsanor.mysdk.dialog.LoginDialog;
import com.ixsanor.mysdk.dialog.TrumpetDialog;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.view.floatview.FloatView;
import com.ixsanor.mysdk.view.floatview.FloatViewManager;
import com.ixsanor.mysdk.view.floatview.JsApi;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wendu.dsbridge.DWebView;

public class FloatBallTest extends SdkTestBase {
    /**
     * Registered in ballAfterLogin; the bridge test reads the logout and sub-account results from
     * these.
     */
    private final Calls logoutCalls = new Calls();
    private final Calls trumpetCalls = new Calls();

    /** The game's start, then a login; onResume shows the ball. */
    private FloatView ballAfterLogin() {
        sdk.onCreate(activity);
        sdk.sdkLogoutCallback(logoutCalls);
        sdk.sdkTrumpetCallback(trumpetCalls);
        sdk.onResume(activity);
        idleFor(500);
        // onResume alone shows nothing while no account is logged in.
        assertNull(FloatViewManager.getInstance().getFloatView());
        loginNewAccount(new Calls());
        sdk.onResume(activity);
        idleFor(500);
        FloatView ball = FloatViewManager.getInstance().getFloatView();
        assertTrue(ball.isShowing());
        return ball;
    }

    private static ImageView logo(FloatView ball) {
        return ball.getContentView().findViewById(R.id.iv_small_logo);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private static void drag(View view, float x, float y) {
        // Every drag starts with a down at (10, 10) inside the logo, so the ball moves by the move
        // point minus (10, 10).
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the ball where it stands on screen and returns the float menu's page. */
    private DWebView tap(FloatView ball) {
        // The event is built at the ball's screen position plus (20, 20) and then offset back by
        // that position, so the logo gets a point (20, 20) inside itself while the raw coordinates
        // stay at the screen point.
        int[] at = ball.getFloatPosition();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + 20, at[1] + 20, 0);
            event.offsetLocation(-at[0], -at[1]);
            logo(ball).dispatchTouchEvent(event);
            idle();
        }
        idleFor(100);
        return menuPage();
    }

    /** The float menu's page, as shown over the game. */
    private DWebView menuPage() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Windows that are not shown are skipped, so a closed menu whose view is still registered
        // is not returned.
        for (View window : windows.getViews()) {
            DWebView web = window.isShown() ? find(window, DWebView.class, null) : null;
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    @Test
    public void ballFollowsTheGamesLifecycle() {
        FloatView ball = ballAfterLogin();
        sdk.onResume(activity);
        idleFor(500);
        // A repeated onResume keeps the same ball instead of building a second one.
        assertSame(ball, FloatViewManager.getInstance().getFloatView());
        assertTrue(ball.isShowing());
        sdk.onPause(activity);
        idle();
        assertFalse(ball.isShowing());
        sdk.onResume(activity);
        idleFor(500);
        assertTrue(ball.isShowing());
        sdk.onDestroy(activity);
        idle();
        assertFalse(ball.isShowing());
        // onDestroy drops the manager's ball, while onPause only hid it.
        assertNull(FloatViewManager.getInstance().getFloatView());
    }

    @Test
    public void dragKeepsTheBallOnScreenAndSnapsToAnEdge() {
        FloatView ball = ballAfterLogin();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int size = ball.getContentView().getMeasuredWidth();
        ImageView logo = logo(ball);
        touch(logo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(logo, MotionEvent.ACTION_MOVE, 100, 150);
        // Worked example: down at (10, 10) and move to (100, 150) give (100 - 10, 150 - 10) = (90,
        // 140).
        assertArrayEquals(new int[]{90, 140}, ball.getFloatPosition());
        touch(logo, MotionEvent.ACTION_MOVE, width * 3, height * 3);
        // A move far off screen is clamped: x stops at width - 15, leaving 15 px of the ball on
        // screen, and y at the height minus the ball's measured height.
        assertArrayEquals(new int[]{width - 15, height - ball.getContentView().getMeasuredHeight()}, ball.getFloatPosition());
        touch(logo, MotionEvent.ACTION_MOVE, 100, 150);
        touch(logo, MotionEvent.ACTION_UP, 100, 150);
        // Released at x = 90 on the left side, the ball snaps to x = 0, keeps y = 140 and saves
        // side 1; the right edge saves side 2 below.
        assertArrayEquals(new int[]{0, 140}, ball.getFloatPosition());
        assertEquals(1, SpPrefUtils.getInt(activity, "KEY_FLOAT_SIDE", 0));

        drag(logo, width - 40, 200);
        // Released at x = width - 50 on the right, it snaps to width minus its own size, and y =
        // 200 - 10 = 190 is saved.
        assertArrayEquals(new int[]{width - size, 190}, ball.getFloatPosition());
        assertEquals(2, SpPrefUtils.getInt(activity, "KEY_FLOAT_SIDE", 0));
        assertEquals(190, SpPrefUtils.getInt(activity, "KEY_FLOAT_Y", 0));

        // Idle for 3 s the ball tucks away with the other logo; a touch brings it back.
        idleFor(3500);
        assertEquals(R.drawable.sdk_floatview_logo_hide, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Tucked away, the content is shifted right by half the logo's width, within 0.5 px.
        assertEquals(logo.getMeasuredWidth() / 2f, ball.getContentView().getTranslationX(), 0.5f);
        drag(logo, width - 40, 200);
        assertEquals(R.drawable.sdk_floatview_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // The next ball starts where this one was left.
        sdk.onDestroy(activity);
        idle();
        sdk.onResume(activity);
        idleFor(500);
        // Placed from the saved side 2 and y of 190.
        assertArrayEquals(new int[]{width - size, 190}, FloatViewManager.getInstance().getFloatView().getFloatPosition());
    }

    @Test
    public void tapOpensTheMenuPage() {
        // The ball low on the screen: the menu opens higher, so that it fits.
        SpPrefUtils.setInt(activity, "KEY_FLOAT_Y", 10000);
        FloatView ball = ballAfterLogin();
        // The dialog is reused: a second tap after the close opens it again.
        for (int opening = 1; opening <= 2; opening++) {
            DWebView page = tap(ball);
            assertNotNull("opening " + opening, page);
            View menu = page.getRootView();
            assertTrue("opening " + opening, ((WindowManager.LayoutParams) menu.getLayoutParams()).y + menu.getHeight()
                    <= activity.getResources().getDisplayMetrics().heightPixels);
            // The page address carries gid, pid, channel and cpsid from the game settings, while
            // the token is sent only in a TOKEN header.
            assertEquals("https://portal.example/android/web/index?gid=2001&pid=1001&channel=official&cpsid=0",
                    shadowOf(page).getLastLoadedUrl());
            assertEquals(SpPrefUtils.getString(activity, "token", null), shadowOf(page).getLastAdditionalHttpHeaders().get("TOKEN"));
            assertTrue(shadowOf(page).getJavascriptInterface("Android") instanceof JsApi);

            ((View) page.getParent().getParent()).findViewById(R.id.iv_close).performClick();
            idle();
            // Once closed no shown window holds the page, which is what lets the second pass open
            // it again.
            assertNull(menuPage());
        }
        // The ball still tucks away after 3.5 s of idle time once the menu has closed.
        idleFor(3500);
        assertEquals(R.drawable.sdk_floatview_logo_hide, shadowOf(logo(ball).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuPageBridgeSwitchesAccountAndLogsOut() {
        // The bridge registered under "Android" on the page, called here directly in place of the
        // page's script.
        JsApi bridge = (JsApi) shadowOf(tap(ballAfterLogin())).getJavascriptInterface("Android");

        bridge.sdkSyncAccount();
        // sdkSyncAccount opens the sub-account list; picking row 0 reports one success with an
        // openid to the sub-account callback.
        idleFor(250);
        await(() -> onScreen() instanceof TrumpetDialog);
        ((ListView) onScreen().findViewById(R.id.lv_trumpet)).performItemClick(null, 0, 0);
        assertEquals("onSuccess 1", trumpetCalls.last());
        assertNotNull(trumpetCalls.bundles.get(0).getString("openid"));

        bridge.sdkLogout();
        // sdkLogout asks for confirmation first; accepting reports one success to the logout
        // callback registered with the SDK.
        idleFor(150);
        AlertDialog confirm = (AlertDialog) onScreen();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("onSuccess 1", logoutCalls.last());
    }

    @Test
    public void logoutAsksThenClearsTheAccount() {
        FloatView ball = ballAfterLogin();
        Calls calls = new Calls();
        sdk.sdkLogout(activity, calls);
        idle();
        assertFalse(ball.isShowing());
        ((AlertDialog) onScreen()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(200);
        assertTrue(ball.isShowing());
        // Declining shows the ball again and reports nothing to the game.
        assertTrue(calls.list.isEmpty());

        sdk.sdkLogout(activity, calls);
        idle();
        ((AlertDialog) onScreen()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("onSuccess 1", calls.last());
        // Confirming removes the token, username, fcm, sub_limit and saved ball position from the
        // SDK's preferences, and with no token the next sdkLogin shows the login dialog.
        for (String key : new String[]{"token", "username", "fcm", "sub_limit", "KEY_FLOAT_Y", "KEY_FLOAT_SIDE"}) {
            assertFalse(key, activity.getSharedPreferences("sq_games_sdk", 0).contains(key));
        }
        assertFalse(ball.isShowing());
        assertNull(FloatViewManager.getInstance().getFloatView());
        sdk.sdkLogin(activity, new Calls());
        Dialog login = onScreen();
        assertTrue(login instanceof LoginDialog);
    }
}
