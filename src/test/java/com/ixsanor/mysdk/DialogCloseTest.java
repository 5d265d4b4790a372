/*
 * Checks that the login, sub-account add, sub-account list and coupon list dialogs each call
 * onCancel once when closed without a choice, and only their confirm callback when an item is
 * picked. Every callback appends a tagged line to one shared list, whose contents and order are
 * asserted at the end. The second test closes the sub-account list while an add request is still
 * pending and checks the late response neither shows the list again nor adds a report.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsanor.mysdk.dialog.LoginDialog;
import com.ixsanor.mysdk.dialog.TrumpetAddDialog;
import com.ixsanor.mysdk.dialog.TrumpetDialog;
import com.ixsanor.mysdk.dialog.VoucherDialog;
import com.ixsanor.mysdk.model.ChildUserModel;
import com.ixsanor.mysdk.model.PayRepModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** A dialog closed without a choice tells its caller once; a choice is not also a cancel. */
public class DialogCloseTest extends SdkTestBase {
    /**
     * Filled by all callbacks of a test in call order; the final assertion compares it whole, so
     * an extra, missing or duplicate report fails it.
     */
    private final List<String> said = new ArrayList<>();

    /**
     * Each show gets a fresh callback, so a second report from an earlier dialog would still land
     * in said.
     */
    private TrumpetDialog.DialogDismissCallback trumpetCallback() {
        return new TrumpetDialog.DialogDismissCallback() {
            @Override
            public void onConform(String openid) {
                said.add("sub " + openid);
            }

            @Override
            public void onCancel() {
                said.add("sub cancel");
            }
        };
    }

    private VoucherDialog.DialogDismissCallback voucherCallback() {
        return new VoucherDialog.DialogDismissCallback() {
            @Override
            public void onConform(String id, String title, double money, int currentIndex) {
                said.add("coupon " + id);
            }

            @Override
            public void onCancel() {
                said.add("coupon cancel");
            }
        };
    }

    @Test
    public void closingWithoutAChoiceIsReportedOnce() {
        LoginDialog.show(activity, new LoginDialog.DialogDismissCallback() {
            @Override
            public void onConform(boolean isAccountLogin, String accountOrPhone, String passwordOrCode, Dialog dialog) {
            }

            @Override
            public void onCancel() {
                said.add("login cancel");
            }

            @Override
            public void onSendCode(String phone) {
            }

            @Override
            public void onRegister(String username, String password, Dialog dialog) {
            }
        }).onBackPressed();
        // Runs after each close so that a report queued by the dismissal is recorded before the
        // next dialog opens.
        idle();

        new TrumpetAddDialog(activity, 1, new TrumpetAddDialog.Callback() {
            @Override
            public void onConfirm(String remark) {
                said.add("add " + remark);
            }

            @Override
            public void onCancel() {
                said.add("add cancel");
            }
        }).show();
        find(onScreen().getWindow().getDecorView(), Button.class, "取 消").performClick();
        idle();

        List<ChildUserModel> subs = new Gson().fromJson("[{\"openid\":\"o1\",\"name\":\"a\"}]",
                new TypeToken<List<ChildUserModel>>() {}.getType());
        TrumpetDialog.show(activity, subs, trumpetCallback());
        // The first list is closed with its back control and the second by picking row 0, so the
        // expected entries are a cancel followed by the openid o1.
        click(onScreen(), R.id.tv_back);
        TrumpetDialog.show(activity, subs, trumpetCallback());
        ((ListView) onScreen().findViewById(R.id.lv_trumpet)).performItemClick(null, 0, 0);
        idle();

        PayRepModel coupons = new Gson().fromJson("{\"coupon\":[{\"id\":\"c1\",\"title\":\"t\",\"money\":1}]}", PayRepModel.class);
        // -1 marks no coupon as in use, the same value the coupon adapter treats as unselected.
        VoucherDialog.show(activity, coupons, -1, voucherCallback());
        onScreen().onBackPressed();
        idle();
        VoucherDialog.show(activity, coupons, -1, voucherCallback());
        ((ListView) onScreen().findViewById(R.id.lv_voucher)).performItemClick(null, 0, 0);
        idle();

        // Six entries for six closes: a pick adds no cancel and no close reports twice.
        assertEquals(List.of("login cancel", "add cancel", "sub cancel", "sub o1", "coupon cancel", "coupon c1"), said);
    }

    @Test
    public void subAccountAddedAfterItsDialogClosed() {
        loginNewAccount(new Calls());
        List<ChildUserModel> subs = new ArrayList<>();
        TrumpetDialog.show(activity, subs, trumpetCallback());
        Dialog trumpet = onScreen();
        // Counted before the tap, so the wait below can tell when this add request has reached the
        // server.
        int adds = server.count("/android/sdk/add_sub");
        click(trumpet, R.id.btn_add);
        AlertDialog add = (AlertDialog) onScreen();
        find(add.getWindow().getDecorView(), EditText.class, null).setText("小号二");
        find(add.getWindow().getDecorView(), Button.class, "确 定").performClick();
        // Dismissed before the add response comes back, so that response is handled with the list
        // already closed.
        trumpet.dismiss();
        await(() -> server.count("/android/sdk/add_sub") > adds && !loadingShowing());
        assertFalse(trumpet.isShowing());
        // The dismissal is the only report; the added sub-account brings no confirm callback.
        assertEquals(List.of("sub cancel"), said);
    }
}
