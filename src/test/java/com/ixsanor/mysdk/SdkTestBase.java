/*
 * Base for the SDK tests. startServer starts the server before a class's tests and keeps it in a
 * static field; each test gets a freshly set up plain Activity, and afterwards the float view is
 * removed and logging is turned off. The helpers drive Robolectric's main looper while HTTP
 * answers arrive on other threads, find the top dialog and views inside it, and record each SDK
 * callback as a string so tests can compare them. Login helpers chain consent, init, registration
 * and login.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bytedance.ads.convert.BDConvert;
import com.ixsanor.mysdk.callback.BaseGameSDKCallback;
import com.ixsanor.mysdk.dialog.LoginDialog;
import com.ixsanor.mysdk.dialog.RealNameDialog;
import com.ixsanor.mysdk.dialog.RegisterDialog;
import com.ixsanor.mysdk.stub.SdkServerStandIn;
import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.view.floatview.FloatViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * One stand-in server for the whole test JVM, started before the first application is made; a
 * plain game activity per test, which calls the SDK as the example game does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Counts names across all tests in the JVM, so no two tests register the same account.
     */
    private static final AtomicInteger names = new AtomicInteger();
    protected static SdkServerStandIn server;
    protected Activity activity;
    protected final SQGamesSdk sdk = SQGamesSdk.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkServerStandIn.start("demo-app-key");
    }

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopFloatBall() {
        FloatViewManager.getInstance().destroyFloatView();
        GameSdkUtils.getInstance().setLog(false);
        idle();
    }

    /** A name no earlier test registered. */
    protected static String newName() {
        // The counter keeps names apart within a run, and the nanoTime part (mod 100000) varies
        // them between runs, for example "player3x41234".
        return "player" + names.incrementAndGet() + "x" + System.nanoTime() % 100000;
    }

    /** Consent stored and sdkInit done. */
    protected void initWithConsent() {
        // Consent is stored first, so init does not stop at the agreement dialog.
        SpPrefUtils.setBoolean(activity, "privacy_agree", true);
        Calls init = new Calls();
        sdk.sdkInit(activity, init);
        await(() -> init.last() != null);
    }

    /** Registers through the login dialog's register dialog and waits for it to close or refuse. */
    protected LoginDialog register(Calls calls, String username, String password) {
        sdk.sdkLogin(activity, calls);
        LoginDialog login = (LoginDialog) onScreen();
        click(login, R.id.btn_register);
        Dialog register = onScreen();
        assertTrue(register instanceof RegisterDialog);
        type(register, R.id.et_username, username);
        type(register, R.id.et_pwd, password);
        // The count is taken before the click. The wait then ends either on a new callback (a
        // refusal) or on the dialog closing (success).
        int answers = calls.list.size();
        click(register, R.id.btn_register);
        await(() -> calls.list.size() > answers || !register.isShowing());
        return login;
    }

    /** A new account logged in through the login dialog; the real-name dialog is on screen. */
    protected String loginNewAccount(Calls calls) {
        initWithConsent();
        String name = newName();
        LoginDialog login = register(calls, name, "secret");
        type(login, R.id.et_username, name);
        type(login, R.id.et_pwd, "secret");
        click(login, R.id.btn_login);
        // A successful login opens the real-name dialog, which callers then find with onScreen.
        await(() -> onScreen() instanceof RealNameDialog);
        return name;
    }

    /** Runs the main looper until the condition holds, while requests go on in the background. */
    protected static void await(BooleanSupplier condition) {
        // There is a 15 s wall-clock limit. Each round runs the looper and then sleeps 5 ms, so
        // background HTTP threads can post their results. The final idle runs whatever was posted
        // after the condition turned true.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock; idleFor also
        // moves the clock, so delayed tasks such as polls run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialog on top, the loading dialog left aside. */
    protected static Dialog onScreen() {
        // Looks from the most recently shown dialog backward, skips any that holds R.id.iv_anim,
        // and returns null when none is showing.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.iv_anim) == null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    protected static boolean loadingShown() {
        // getShownDialogs keeps dismissed dialogs too, so this tells whether a loading dialog ever
        // appeared, while loadingShowing tells whether one is open now.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.iv_anim) != null);
    }

    protected static boolean loadingShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.iv_anim) != null);
    }

    protected static void click(Dialog dialog, int id) {
        // The idle after the click runs the work the click handler posted, so the next assertion
        // sees its effect.
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The first view of this class under root whose text is the given one (any text if null). */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        // A depth-first search that checks each view before its children; contentEquals compares
        // the text's characters.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the ad-conversion stand-in was given. */
    protected static List<String> adReports() {
        // The ad reports are the messages logged under BDConvert.TAG, in the order they were
        // logged.
        return ShadowLog.getLogsForTag(BDConvert.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Records each SDK callback as "onSuccess 1" or "onFailure code info". */
    protected static class Calls implements BaseGameSDKCallback {
        public final List<String> list = new ArrayList<>();
        /**
         * Holds the success bundle, or null for a failure, so each index lines up with list.
         */
        public final List<Bundle> bundles = new ArrayList<>();

        @Override
        public void onSuccess(int status_code, Bundle bundle) {
            list.add("onSuccess " + status_code);
            bundles.add(bundle);
        }

        @Override
        public void onFailure(int status_code, String info) {
            list.add("onFailure " + status_code + " " + info);
            bundles.add(null);
        }

        public String last() {
            // Returns null until the first callback arrives, which is what the awaits in the tests
            // poll on.
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }
}
