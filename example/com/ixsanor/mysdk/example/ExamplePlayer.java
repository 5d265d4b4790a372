/*
 * Plays ExampleGameActivity through a whole session under Robolectric, where the main looper runs
 * only when the test idles it. Each step waits for the topmost shown dialog with a given text,
 * fills EditTexts by id, clicks views by id, and then idles the looper so posted work runs. await
 * polls a condition, advancing the looper 50 ms and sleeping 5 ms of real time per round, and
 * fails after 15 s of wall-clock time. printResults keeps two counters, so each callback in
 * game.results and each new toast is printed once. For payment, the order id is taken from the
 * server's recorded "/index/pay/status" request, set to status 2, and the test waits for a second
 * status request.
 */
package com.ixsanor.mysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.stub.SdkServerStandIn;
import com.ixsanor.mysdk.view.floatview.FloatViewManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the example game in Robolectric, the Android host here, against the SDK server
 * stand-in, as a player would: agree, register, log in, real-name check, choose a sub-account, pay
 * with alipay on the H5 page, log out. It prints each SDK dialog on screen (its class and texts)
 * and each SDK callback with its arguments. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamplePlayer {
    /**
     * Started once before the test by startServer and shared by every step.
     */
    private static SdkServerStandIn server;
    private ExampleGameActivity game;
    /**
     * Index of the next entry in game.results that has not been printed yet.
     */
    private int printedResults;
    /**
     * Toast count already reported; a larger ShadowToast count means a new toast.
     */
    private int printedToasts;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkServerStandIn.start("demo-app-key");
    }

    @Test
    public void play() {
        // setup() takes the activity through create, start and resume, so sdkInit has already been
        // called here.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        System.out.println("== 游戏启动，sdkInit");
        // The first dialog must show the text "同意"; btn_ok in it is clicked.
        click(waitFor("同意"), R.id.btn_ok);

        System.out.println("== 点击“登录”，注册新账号");
        tapGameButton("登录");
        Dialog login = waitFor("账号登录");
        click(login, R.id.btn_register);
        Dialog register = waitFor("请输入账号");
        type(register, R.id.et_username, "player1");
        type(register, R.id.et_pwd, "secret1");
        click(register, R.id.btn_register);
        // The register dialog closing marks the end of registration; the login dialog stays open
        // and is used again below.
        await(() -> !register.isShowing());
        printResults();

        System.out.println("== 用新账号登录");
        type(login, R.id.et_username, "player1");
        type(login, R.id.et_pwd, "secret1");
        click(login, R.id.btn_login);
        Dialog realName = waitFor("实名认证");
        type(realName, R.id.et_realname_name, "张三");
        type(realName, R.id.et_realname_idcard, "110101199003077777");
        click(realName, R.id.btn_realname);
        Dialog trumpet = waitFor("小号管理");
        ListView subs = trumpet.findViewById(R.id.lv_trumpet);
        // Clicks the first row (position 0, id 0) without a row view; the float view showing
        // afterwards is what marks the login as finished.
        subs.performItemClick(null, 0, 0);
        await(() -> FloatViewManager.getInstance().getFloatView() != null
                && FloatViewManager.getInstance().getFloatView().isShowing());
        System.out.println("[悬浮球] 显示");
        printResults();

        System.out.println("== 点击“支付”，用支付宝");
        tapGameButton("支付");
        click(waitFor("充值中心"), R.id.btn_pay);
        Dialog h5 = waitFor("h5");
        // The order id is read from the first status request, so the test waits until one has been
        // recorded.
        await(() -> server.last("/index/pay/status") != null);
        String orderid = server.last("/index/pay/status").params.get("orderid");
        System.out.println("== 玩家在 H5 页付款（支付渠道由 stand-in 代替）：订单 " + orderid);
        // Status 2 is "paid" in PayStatusModel's list.
        server.setOrderStatus(orderid, 2);
        // Moves the looper clock 2 s ahead so delayed posts due in that time run; the next line
        // then needs at least a second status request.
        idleFor(2000);
        await(() -> server.count("/index/pay/status") >= 2);
        click(h5, R.id.iv_close);

        System.out.println("== 点击“登出”");
        tapGameButton("登出");
        Dialog logout = waitFor("您确定要退出当前帐号吗？");
        ((AlertDialog) logout).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        printResults();
        // A null float view after logout prints "已销毁", any other value prints "仍在".
        System.out.println("[悬浮球] " + (FloatViewManager.getInstance().getFloatView() == null ? "已销毁" : "仍在"));
    }

    /**
     * Clicks the first Button in the game's view tree, depth-first, whose text equals the given
     * one exactly, then idles; throws AssertionError when no button matches.
     */
    private void tapGameButton(String text) {
        for (View view : views(game.getWindow().getDecorView())) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no game button " + text);
    }

    /** Waits for a dialog on screen that shows this text, prints it and the new callbacks. */
    private Dialog waitFor(String text) {
        // A one-element array lets the lambda hand the dialog it found back out.
        Dialog[] found = new Dialog[1];
        await(() -> {
            found[0] = onScreen();
            // Only the topmost dialog from onScreen is checked, so a matching text in a dialog
            // covered by another one does not count.
            return found[0] != null && texts(found[0]).stream().anyMatch(shown -> shown.contains(text));
        });
        // Work the new dialog posts in the next 300 ms runs before its texts are printed.
        idleFor(300);
        System.out.println("[对话框] " + found[0].getClass().getName() + ": " + String.join(" | ", texts(found[0])));
        printResults();
        return found[0];
    }

    /** The callbacks that came since the last print, and a new toast. */
    private void printResults() {
        while (printedResults < game.results.size()) {
            System.out.println("[回调] " + game.results.get(printedResults++));
        }
        // Only the latest toast is printed; if two appeared since the last call, only the second
        // one's text shows.
        if (ShadowToast.shownToastCount() > printedToasts) {
            printedToasts = ShadowToast.shownToastCount();
            System.out.println("[提示] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the shown dialogs newest first and returns the first that is still showing and has no
     * view with id iv_anim; null when none qualifies.
     */
    private static Dialog onScreen() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.iv_anim) == null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The texts a player sees: labels, buttons, input or its hint, list rows, the page loaded. */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (!view.isShown()) {
                continue;
            }
            if (view instanceof EditText) {
                EditText input = (EditText) view;
                texts.add(input.length() > 0 ? input.getText() + "" : "(" + input.getHint() + ")");
            } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof WebView) {
                texts.add("网页 " + shadowOf((WebView) view).getLastLoadedUrl());
            } else if (view instanceof AdapterView) {
                Adapter adapter = ((AdapterView<?>) view).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    // Passing null as the reused view makes the adapter build a fresh row for each
                    // index.
                    for (View row : views(adapter.getView(i, null, (ViewGroup) view))) {
                        if (row instanceof TextView) {
                            boolean chosen = row instanceof Checkable && ((Checkable) row).isChecked();
                            texts.add("行" + (i + 1) + " " + ((TextView) row).getText() + (chosen ? " ✓" : ""));
                        }
                    }
                }
            }
        }
        return texts;
    }

    /**
     * Lists the tree in pre-order, root first; it does not enter AdapterViews, whose rows texts()
     * reads from the adapter, so no row is counted twice.
     */
    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Throws if the id is missing or is not an EditText in this dialog.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs the handlers the click posted, and any callbacks they give are
     * printed at once.
     */
    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
        printResults();
    }

    /**
     * The deadline is wall-clock time, while each round moves the looper's own clock 50 ms; the 5
     * ms real sleep gives other threads time to move on between rounds.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game did not get there in time");
            }
            idleFor(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the main looper clock forward by millis and runs the tasks that come due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
