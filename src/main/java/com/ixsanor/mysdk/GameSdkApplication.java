/*
 * Sets up process-wide state at app start: it stores the Application in a static field, loads
 * device info into UserInformation, turns logging off and configures the shared OkGo HTTP client.
 * It starts BDConvert only when the stored "privacy_agree" flag is true, and then supplies an OAID
 * string kept in preferences. UserInformation is filled before initOkGo, because initOkGo copies
 * its pid, cpsid and gid into common request parameters.
 */
package com.ixsanor.mysdk;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.depend.CustomOaidCallback;
import com.ixsanor.mysdk.interceptor.TokenInterceptor;
import com.ixsanor.mysdk.utils.GameSdkUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.utils.UserInformation;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.DBCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class GameSdkApplication extends Application {
	/**
	 * Null until onCreate runs, so getInstance returns null if called earlier.
	 */
	private static GameSdkApplication instance;
	public static GameSdkApplication getInstance(){
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		UserInformation.getInstance().initCellPhoneInfo(getApplicationContext());
		// 日志开关
		GameSdkUtils.getInstance().setLog(false);
		// Must come after setLog(false): initOkGo reads isLog once to set the logger's print
		// level, and nothing here changes that level later.
		initOkGo();
		// 字节跳动初始化
		if (SpPrefUtils.getBoolean(this, "privacy_agree", false)){
			BDConvertConfig config = new BDConvertConfig();
			config.setAutoSendLaunchEvent(true);
			config.setEnableLog(false);
			config.setPlaySessionEnable(true);
			config.setEnableOAID(true);
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// Made once and kept, so the device keeps the same string across launches.
			if (SpPrefUtils.getString(this, "oaid", null) == null) {
				// The stored value is ANDROID_ID with a signed random int appended, e.g. "abc"
				// plus -42 gives "abc-42".
				SpPrefUtils.setString(this, "oaid", androidId + new Random().nextInt());
			}
			// Read back after the possible write so the callback returns the stored value; it is
			// final so the anonymous callback can capture it.
			final String randomString = SpPrefUtils.getString(this, "oaid", null);
			config.setCustomOaidCallback(new CustomOaidCallback() {
				@Override
				public String get() {
					return randomString;
				}
			});

			BDConvert.INSTANCE.init(this, config);
		}
	}
	
	
	private void initOkGo() {
		HttpParams params = new HttpParams();
		// Attached as common params, so these three values go out with every OkGo request.
		params.put("pid", UserInformation.getInstance().getPid());
		params.put("cpsid", UserInformation.getInstance().getCpsid());
		params.put("gid", UserInformation.getInstance().getGid());
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Interceptors run in the order added, so the logging interceptor sees each request after
		// TokenInterceptor has handled it.
		builder.addInterceptor(new TokenInterceptor(this));
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
		if(GameSdkUtils.getInstance().isLog()){
			loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
		}else{
			loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.NONE);
		}
		loggingInterceptor.setColorLevel(Level.INFO);
		builder.addInterceptor(loggingInterceptor);
		// All three timeouts are 60 seconds.
		builder.readTimeout(60000, TimeUnit.MILLISECONDS);
		builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
		builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
		// Cookies go to a database-backed store, so they persist across app restarts.
		builder.cookieJar(new CookieJarImpl(new DBCookieStore(this)));
		// HTTPS uses the platform's default certificate validation
		HttpHeaders headers = new HttpHeaders();
		headers.put("version","1.0");
		// OkGo retries a failed request up to three times, using this client and adding the
		// version header and common params.
		OkGo.getInstance()
		.init(this)
        .setOkHttpClient(builder.build())
        .setRetryCount(3)
        .addCommonHeaders(headers)
        .addCommonParams(params);
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
   
}
