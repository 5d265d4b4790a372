/*
 * Covers sdkInit from the game's side. On a first start the agreement dialog shows two pages and
 * stores consent when accepted; each way of refusing finishes the activity; stored consent skips
 * the dialog; a refused sign and a dead network are reported. A login before init is refused.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.ixsanor.mysdk.dialog.AgreementDialog;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.lzy.okgo.OkGo;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class SdkInitTest extends SdkTestBase {

    @Test
    public void firstStartAsksForConsent() {
        Calls calls = new Calls();
        sdk.sdkInit(activity, calls);
        await(() -> onScreen() instanceof AgreementDialog);
        // A loading dialog was shown during the init request and is closed again by the time the
        // agreement appears.
        assertTrue(loadingShown());
        assertFalse(loadingShowing());
        // Init stores the two agreement URLs and sub_limit in preferences before the dialog shows.
        assertEquals("http://api.sdk.example/agreement/privacy", SpPrefUtils.getString(activity, "privacy", null));
        assertEquals("http://api.sdk.example/agreement/register", SpPrefUtils.getString(activity, "register", null));
        assertEquals(3, SpPrefUtils.getInt(activity, "sub_limit", 0));

        Dialog agreement = onScreen();
        WebView web = agreement.findViewById(R.id.webView_dialogs);
        // The first page load in the dialog's WebView is delayed, so the clock is moved 300 ms.
        idleFor(300);
        assertEquals("http://api.sdk.example/agreement/privacy", shadowOf(web).getLastLoadedUrl());
        // Each tab loads its own URL and moves the visible underline to itself.
        click(agreement, R.id.ll_agreement_switch_nav_index_zcxy);
        assertEquals("http://api.sdk.example/agreement/register", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.v_agreement_switch_nav_index_zcxy).getVisibility());
        assertEquals(View.INVISIBLE, agreement.findViewById(R.id.v_agreement_switch_nav_index_yszc).getVisibility());
        click(agreement, R.id.ll_agreement_switch_nav_index_yszc);
        assertEquals("http://api.sdk.example/agreement/privacy", shadowOf(web).getLastLoadedUrl());

        // Accepting closes the dialog, answers the game with success, stores privacy_agree and
        // reports init with the activity's class name.
        click(agreement, R.id.btn_ok);
        assertFalse(agreement.isShowing());
        assertEquals("onSuccess 1", calls.last());
        assertTrue(SpPrefUtils.getBoolean(activity, "privacy_agree", false));
        assertTrue(adReports().contains("init " + activity.getClass().getName()));
    }

    @Test
    public void refusingTheAgreementEndsTheGame() {
        // The exit button, the close icon, and the back key (0).
        for (int button : new int[]{R.id.btn_exit, R.id.iv_close, 0}) {
            Calls calls = new Calls();
            sdk.sdkInit(activity, calls);
            await(() -> onScreen() instanceof AgreementDialog);
            // 0 is not a view id; here it stands for the back key.
            if (button == 0) {
                onScreen().onBackPressed();
                idle();
            } else {
                click(onScreen(), button);
            }
            assertNull(onScreen());
            assertTrue(activity.isFinishing());
            assertEquals("onFailure -1 不同意协议退出", calls.last());
            assertFalse(SpPrefUtils.getBoolean(activity, "privacy_agree", false));
            // Refusing makes no init report.
            assertTrue(adReports().isEmpty());
        }
    }

    @Test
    public void storedConsentSkipsTheAgreement() {
        SpPrefUtils.setBoolean(activity, "privacy_agree", true);
        Calls calls = new Calls();
        sdk.sdkInit(activity, calls);
        await(() -> calls.last() != null);
        assertEquals("onSuccess 1", calls.last());
        assertNull(onScreen());
    }

    @Test
    public void refusedOrFailedInitIsReported() throws Exception {
        // A wrong app key makes a sign that the server refuses.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("appkey", "not-the-key");
        Calls refused = new Calls();
        sdk.sdkInit(activity, refused);
        await(() -> refused.last() != null);
        assertEquals("onFailure 0 签名错误", refused.last());

        // With no network every try fails: the first and three more, then the failure.
        AtomicInteger tries = new AtomicInteger();
        // This client is built fresh, not from the current one, so every request fails and each
        // try is counted.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            tries.incrementAndGet();
            throw new IOException("network is unreachable");
        }).build());
        Calls failed = new Calls();
        sdk.sdkInit(activity, failed);
        await(() -> failed.last() != null);
        assertEquals("onFailure -1 network is unreachable", failed.last());
        // 4 tries means the first request plus three retries before the failure reaches the game;
        // the loading dialog is closed afterwards.
        assertEquals(4, tries.get());
        assertFalse(loadingShowing());
    }

    @Test
    public void loginBeforeInitIsRefused() {
        Calls calls = new Calls();
        sdk.sdkLogin(activity, calls);
        // There is no await: the refusal is delivered within the sdkLogin call.
        assertEquals("onFailure 0 请先初始化sdk，调用sdkInit()方法", calls.last());
    }
}
