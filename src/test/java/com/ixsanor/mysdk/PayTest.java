/*
 * Drives the game payment flow against the shared server. sdkGamePay first fetches the pay types
 * and coupons; GamePayDialog then shows the goods, the price and a single-choice list of types.
 * The chosen type and coupon go to add_order, and the answer reaches the game through a Calls
 * recorder. Other tests cover platform coins behind a safety-code dialog, the H5 path that opens
 * PayWebViewDialog and polls the status endpoint, and network errors injected by OkHttp
 * interceptors. Most tests log in a fresh account first, so balances and orders do not leak
 * between tests.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixsanor.mysdk.dialog.GamePayDialog;
import com.ixsanor.mysdk.dialog.PayWebViewDialog;
import com.ixsanor.mysdk.dialog.VoucherDialog;
import com.ixsanor.mysdk.model.PayInfo;
import com.ixsanor.mysdk.model.PayRepModel;
import com.lzy.okgo.OkGo;

import org.junit.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PayTest extends SdkTestBase {
    /**
     * The server counts requests to this path, which tells the tests how many status polls have
     * gone out.
     */
    private static final String STATUS = "/index/pay/status";

    /**
     * Only the money varies between tests. The goods name is what the dialog shows and what the ad
     * report carries.
     */
    private static PayInfo payInfo(String money) {
        PayInfo payInfo = new PayInfo();
        payInfo.setMoney(money);
        payInfo.setSid("1");
        payInfo.setOrderid("game-1");
        payInfo.setGoodsName("60元宝");
        return payInfo;
    }

    /**
     * The pay types are fetched over the network before the dialog opens, so this waits until
     * GamePayDialog is on top.
     */
    private Dialog openPay(String money, Calls calls) {
        sdk.sdkGamePay(activity, payInfo(money), calls);
        await(() -> onScreen() instanceof GamePayDialog);
        return onScreen();
    }

    /** The names in the list, the chosen one marked with "*". */
    private static List<String> rows(Dialog dialog, int listId) {
        // Each row view is built by the adapter's getView with no recycled view. The first
        // CheckedTextView inside it gives the name and the checked state, for example "支付宝*" for a
        // chosen first row.
        ListView list = dialog.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckedTextView row = find(list.getAdapter().getView(i, null, list), CheckedTextView.class, null);
            rows.add(row.getText() + (row.isChecked() ? "*" : ""));
        }
        return rows;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyMoneyIsRefusedWithoutARequest() {
        // The server is shared by all tests, so earlier get_paytype requests are counted here; an
        // unchanged count afterwards proves the empty money sent nothing.
        int asked = server.count("/android/sdk/get_paytype");
        Calls calls = new Calls();
        sdk.sdkGamePay(activity, payInfo(""), calls);
        // This is read right away, with no idling, so the refusal toast must be shown within the
        // sdkGamePay call itself.
        assertEquals("充值金额不能为空", toast());
        assertEquals(asked, server.count("/android/sdk/get_paytype"));
        // The game gets no callback for this refusal, only the toast.
        assertTrue(calls.list.isEmpty());
    }

    @Test
    public void payDialogShowsTheGoodsAndMarksTheChosenType() {
        loginNewAccount(new Calls());
        Calls calls = new Calls();
        Dialog pay = openPay("6.00", calls);
        assertEquals("60元宝", text(pay, R.id.tv_item_name));
        assertEquals("￥6.00", text(pay, R.id.tv_price));
        // For 6.00 the test expects no coupon row; the 30.00 test shows a coupon appearing for
        // that amount.
        assertEquals(View.GONE, pay.findViewById(R.id.rl_voucher).getVisibility());
        // The first type is chosen when the dialog opens.
        assertEquals(List.of("支付宝*", "微信支付", "平台币"), rows(pay, R.id.lv_pay));
        ((ListView) pay.findViewById(R.id.lv_pay)).performItemClick(null, 1, 1);
        assertEquals(List.of("支付宝", "微信支付*", "平台币"), rows(pay, R.id.lv_pay));
        click(pay, R.id.btn_pay);
        await(() -> calls.last() != null);
        // add_order receives the type code ("wechat"), not the name shown in the row.
        assertEquals("wechat", server.last("/android/sdk/add_order").params.get("paytype"));
    }

    @Test
    public void couponLowersThePriceAndTakesPlatformCoinsAway() {
        loginNewAccount(new Calls());
        Calls calls = new Calls();
        Dialog pay = openPay("30.00", calls);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl_voucher).getVisibility());
        ((ListView) pay.findViewById(R.id.lv_pay)).performItemClick(null, 1, 1);
        chooseCoupon(pay);
        assertEquals("满30减5", text(pay, R.id.tv_vouchers));
        // 30.00 minus the 5 off gives ￥25.00, and with a coupon applied the list loses its 平台币
        // row.
        assertEquals("￥25.00", text(pay, R.id.tv_price));
        assertEquals(List.of("支付宝", "微信支付*"), rows(pay, R.id.lv_pay));

        // Cancelling the coupon restores the price and the 平台币 row, and WeChat stays chosen.
        click(pay, R.id.tv_cancel_voucher);
        assertEquals("点击选择优惠券", text(pay, R.id.tv_vouchers));
        assertEquals("￥30.00", text(pay, R.id.tv_price));
        assertEquals(List.of("支付宝", "微信支付*", "平台币"), rows(pay, R.id.lv_pay));

        // With platform coins chosen, the coupon leaves no type chosen.
        ((ListView) pay.findViewById(R.id.lv_pay)).performItemClick(null, 2, 2);
        // Platform coins were chosen at position 2. When the coupon removes that row nothing is
        // left chosen, so paying is refused with a toast until a type is picked again.
        chooseCoupon(pay);
        assertEquals(List.of("支付宝", "微信支付"), rows(pay, R.id.lv_pay));
        click(pay, R.id.btn_pay);
        assertEquals("请选择支付方式", toast());
        ((ListView) pay.findViewById(R.id.lv_pay)).performItemClick(null, 0, 0);
        click(pay, R.id.btn_pay);
        await(() -> calls.last() != null);
        // The coupon id sent with the order is the id of the coupon picked in VoucherDialog.
        assertEquals("c30", server.last("/android/sdk/add_order").params.get("coupon_id"));
    }

    private static void chooseCoupon(Dialog pay) {
        // Opens VoucherDialog, expects exactly one coupon and picks it. The idle lets the dialog
        // close and pass the choice back before isShowing is checked.
        click(pay, R.id.rl_voucher);
        Dialog coupons = onScreen();
        assertTrue(coupons instanceof VoucherDialog);
        assertEquals(List.of("满30减5"), rows(coupons, R.id.lv_voucher));
        ((ListView) coupons.findViewById(R.id.lv_voucher)).performItemClick(null, 0, 0);
        idle();
        assertFalse(coupons.isShowing());
    }

    @Test
    public void fractionalCouponWithoutPlatformCoinsAndClosing() {
        // A hand-built model with no platform-coin type and a 0.1 coupon, shown directly without
        // the server, so the callback order can be recorded.
        PayRepModel model = new Gson().fromJson("{\"paytype\":[{\"type\":\"alipay\",\"name\":\"支付宝\"},"
                + "{\"type\":\"wechat\",\"name\":\"微信支付\"}],"
                + "\"coupon\":[{\"id\":\"c1\",\"title\":\"减1角\",\"money\":0.1}]}", PayRepModel.class);
        List<String> said = new ArrayList<>();
        GamePayDialog.show(activity, model, payInfo("30"), new GamePayDialog.DialogDismissCallback() {
            @Override
            public void onConform(String type, String couponId) {
                said.add(type + " " + couponId);
            }

            @Override
            public void onCancel() {
                said.add("cancel");
            }

            @Override
            public void onCancelCoupon() {
                said.add("cancel coupon");
            }
        });
        Dialog pay = onScreen();
        click(pay, R.id.rl_voucher);
        ((ListView) onScreen().findViewById(R.id.lv_voucher)).performItemClick(null, 0, 0);
        idle();
        // 30 minus 0.1 is shown as ￥29.9.
        assertEquals("￥29.9", text(pay, R.id.tv_price));

        // With no platform coins listed, cancelling the coupon puts nothing back.
        click(pay, R.id.tv_cancel_voucher);
        assertEquals(List.of("支付宝*", "微信支付"), rows(pay, R.id.lv_pay));
        click(pay, R.id.btn_pay);
        click(pay, R.id.tv_back);
        assertFalse(pay.isShowing());
        // Paying reports the type with an empty coupon id, which is why "alipay " ends in a space,
        // and the back button then reports onCancel and closes the dialog.
        assertEquals(List.of("cancel coupon", "alipay ", "cancel"), said);
    }

    @Test
    public void networkErrorsReachThePayCallback() {
        loginNewAccount(new Calls());
        // The original client is kept so that each replacement is built from it and keeps its
        // settings, with one interceptor added.
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        // Only add_order fails here, so the pay-type fetch still works and the dialog opens.
        OkGo.getInstance().setOkHttpClient(client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/add_order")) {
                throw new IOException("network is unreachable");
            }
            return chain.proceed(chain.request());
        }).build());
        Calls calls = new Calls();
        click(openPay("6.00", calls), R.id.btn_pay);
        await(() -> calls.last() != null);
        // An IOException reaches the game as onFailure with code -1 and the exception's message.
        assertEquals("onFailure -1 network is unreachable", calls.last());

        // This client fails every request, so the failure now comes from the pay-type fetch
        // itself, before any dialog.
        OkGo.getInstance().setOkHttpClient(client.newBuilder().addInterceptor(chain -> {
            throw new IOException("network is unreachable");
        }).build());
        Calls types = new Calls();
        sdk.sdkGamePay(activity, payInfo("6.00"), types);
        await(() -> types.last() != null);
        assertEquals("onFailure -1 network is unreachable", types.last());
    }

    @Test
    public void platformCoinsNeedTheSafePasswordAndABalance() {
        String name = loginNewAccount(new Calls());
        Calls calls = new Calls();
        Dialog pay = openPay("6.00", calls);
        ((ListView) pay.findViewById(R.id.lv_pay)).performItemClick(null, 2, 2);
        click(pay, R.id.btn_pay);
        AlertDialog safepass = (AlertDialog) onScreen();
        // The safety-code dialog is recognised by a TextView whose text is 安全码.
        assertTrue(find(safepass.getWindow().getDecorView(), TextView.class, "安全码") != null);
        Button confirm = find(safepass.getWindow().getDecorView(), Button.class, "确 定");
        confirm.performClick();
        idle();
        // Confirming with an empty code leaves the dialog open and sends nothing.
        assertTrue(safepass.isShowing());
        find(safepass.getWindow().getDecorView(), EditText.class, null).setText("8888");
        confirm.performClick();
        await(() -> calls.last() != null);
        // A fresh account has no platform coins, so the server refuses with code 0 and its
        // message, which is also shown as a toast.
        assertEquals("onFailure 0 平台币余额不足", calls.last());
        assertEquals("平台币余额不足", toast());

        // After 10 coins and safety code 8888 are granted, the same 6.00 order can be paid.
        server.giveCoins(name, new BigDecimal("10"), "8888");
        click(pay, R.id.btn_pay);
        AlertDialog again = (AlertDialog) onScreen();
        find(again.getWindow().getDecorView(), EditText.class, null).setText("8888");
        find(again.getWindow().getDecorView(), Button.class, "确 定").performClick();
        // The first callback was the failure, so this waits for a second one.
        await(() -> calls.list.size() == 2);
        assertEquals("onSuccess 1", calls.last());
        assertEquals("充值成功", toast());
        assertTrue(adReports().contains("purchase ptb 60元宝 ptb 1 ptb ¥ true 6"));
    }

    /** Pays with the chosen type and returns the order id the game was given. */
    private String order(Dialog pay, Calls calls) {
        // The number of answers is taken before the click, so the wait needs a new answer and the
        // H5 dialog. The order id is read from the bundle of that last success.
        int answers = calls.list.size();
        click(pay, R.id.btn_pay);
        await(() -> calls.list.size() > answers && onScreen() instanceof PayWebViewDialog);
        assertEquals("onSuccess 1", calls.last());
        return calls.bundles.get(calls.bundles.size() - 1).getString("orderid");
    }

    /** Lets the next status question go out and its answer come back. */
    private void nextAsk(int asked) {
        // The looper clock is moved 2000 ms, and then the wait needs the given status count and no
        // loading dialog. The tests rely on one poll going out per 2000 ms.
        idleFor(2000);
        await(() -> server.count(STATUS) == asked && !loadingShowing());
    }

    @Test
    public void h5PaymentIsAskedAfterUntilPaid() {
        loginNewAccount(new Calls());
        Calls calls = new Calls();
        Dialog pay = openPay("6.00", calls);
        int asked = server.count(STATUS);
        String orderid = order(pay, calls);
        Dialog h5 = onScreen();
        WebView web = h5.findViewById(R.id.webView_dialogs);
        // The page load in the H5 dialog is delayed, so the clock is moved 200 ms before the URL
        // is checked.
        idleFor(200);
        assertEquals("http://pay.sdk.example/h5/alipay?orderid=" + orderid, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://pay.example", shadowOf(web).getLastAdditionalHttpHeaders().get("referer"));

        // The first status request goes out without moving the clock.
        await(() -> server.count(STATUS) == asked + 1 && !loadingShowing());
        assertEquals(orderid, server.last(STATUS).params.get("orderid"));
        nextAsk(asked + 2);
        // Status 2 ends the polling after the third answer. Ten more seconds bring no further
        // request, and exactly one purchase report is made for the order.
        server.setOrderStatus(orderid, 2);
        nextAsk(asked + 3);
        idleFor(10000);
        assertEquals(asked + 3, server.count(STATUS));
        assertEquals(1, adReports().stream().filter(r -> r.startsWith("purchase alipay 60元宝 " + orderid)).count());

        // A link that is not http goes to an outside app.
        String appLink = "alipays://platformapi/startapp?orderid=" + orderid;
        // A non-http link is handled by starting an ACTION_VIEW intent, while an https link
        // returns false so the WebView loads it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, appLink));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(appLink, started.getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.sdk.example/next"));
    }

    @Test
    public void askingStopsOnFailureOnCloseAndAfterTenTimes() {
        loginNewAccount(new Calls());
        Calls calls = new Calls();
        Dialog pay = openPay("6.00", calls);

        int asked = server.count(STATUS);
        String failed = order(pay, calls);
        await(() -> server.count(STATUS) == asked + 1 && !loadingShowing());
        // Status 3 stops the polling after the answer that carries it: the count stays at asked+2.
        server.setOrderStatus(failed, 3);
        nextAsk(asked + 2);
        idleFor(10000);
        assertEquals(asked + 2, server.count(STATUS));

        order(pay, calls);
        await(() -> server.count(STATUS) == asked + 3 && !loadingShowing());
        // Closing the H5 dialog stops the polling: no request follows the first one for this
        // order.
        click(onScreen(), R.id.iv_close);
        idleFor(10000);
        assertEquals(asked + 3, server.count(STATUS));

        order(pay, calls);
        await(() -> server.count(STATUS) == asked + 4 && !loadingShowing());
        // The wait above covered the first poll, at asked+4, and this loop adds nine more. That
        // makes ten for the order, and no eleventh follows, so the count ends at asked+13.
        for (int i = 2; i <= 10; i++) {
            nextAsk(asked + 3 + i);
        }
        idleFor(10000);
        assertEquals(asked + 13, server.count(STATUS));
        // None of the orders was paid, so no alipay purchase was reported.
        assertTrue(adReports().stream().noneMatch(r -> r.startsWith("purchase alipay")));
    }

    @Test
    public void refusedPayTypesAreShown() {
        // Init is done but no one is logged in, so the pay-type fetch is refused with code 0 and
        // the server's message, which is also toasted.
        initWithConsent();
        Calls calls = new Calls();
        sdk.sdkGamePay(activity, payInfo("6.00"), calls);
        await(() -> calls.last() != null);
        assertEquals("onFailure 0 登录已失效，请重新登录", calls.last());
        assertEquals("登录已失效，请重新登录", toast());
    }
}
