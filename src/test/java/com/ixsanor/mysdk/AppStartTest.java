/*
 * Tests app start. The init and quick-login requests must carry the game's configured ids, the
 * stored token and the server's session cookie, including after the application object is created
 * again. A stored privacy consent must start the ad-conversion reporting, which must describe the
 * device the same way on each start.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ixsanor.mysdk.stub.SdkServerStandIn;
import com.ixsanor.mysdk.utils.SpPrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class AppStartTest extends SdkTestBase {

    @Test
    public void requestsCarryTheGameSettingsTokenAndCookies() {
        initWithConsent();
        SdkServerStandIn.Call init = server.last("/android/sdk/init");
        assertEquals("1001", init.params.get("pid"));
        assertEquals("2001", init.params.get("gid"));
        assertEquals("0", init.params.get("cpsid"));
        assertEquals("1.0", init.headers.get("version"));
        // No token has been stored when init runs, so the header is absent.
        assertNull(init.headers.get("token"));
        // Keeps only the name=value pair before the first attribute, which is the part a client
        // sends back in its Cookie header.
        String cookie = init.setCookie.split(";")[0];

        SpPrefUtils.setString(activity, "token", "stored-token");
        autoLogin();
        SdkServerStandIn.Call quick = server.last("/android/sdk/quick_login");
        assertEquals("stored-token", quick.headers.get("token"));
        assertEquals("1001", quick.params.get("pid"));
        assertEquals(cookie, quick.headers.get("Cookie"));

        // As after a restart: the application builds a new client over the same cookie store.
        RuntimeEnvironment.getApplication().onCreate();
        autoLogin();
        assertEquals(cookie, server.last("/android/sdk/quick_login").headers.get("Cookie"));
    }

    private void autoLogin() {
        Calls calls = new Calls();
        sdk.sdkLogin(activity, calls);
        await(() -> calls.last() != null);
    }

    @Test
    public void storedConsentStartsTheAdConversionSdk() {
        // Nothing is reported before consent, so the two reports counted below come only from the
        // two onCreate calls.
        assertTrue(adReports().isEmpty());
        SpPrefUtils.setBoolean(activity, "privacy_agree", true);
        RuntimeEnvironment.getApplication().onCreate();
        // As after a restart: the device is reported the same way again.
        RuntimeEnvironment.getApplication().onCreate();
        List<String> reports = adReports();
        assertEquals(2, reports.size());
        assertEquals(reports.get(0), reports.get(1));
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The prefix fixes the launch options and requires the reported OAID to equal the Android
        // ID read from Settings.
        assertTrue(reports.get(0), reports.get(0).startsWith("init autoSendLaunchEvent=true enableLog=false"
                + " playSessionEnable=true enableOAID=true oaid=" + androidId));
    }
}
