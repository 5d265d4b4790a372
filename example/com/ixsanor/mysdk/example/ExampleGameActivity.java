/*
 * Builds a small game screen whose three buttons call the SDK's login, pay and logout, with a text
 * view below them, and forwards the activity's create, resume, pause and destroy to the SDK
 * singleton. In onCreate the layout and resultView are set up first, then the SDK gets onCreate,
 * the logout and trumpet callbacks, and sdkInit, in that order. Every callback comes from
 * callback(name), which records "name onSuccess(...)" or "name onFailure(...)" through show().
 * show() appends to results and puts the newest line in resultView, so resultView must exist
 * before any SDK call can answer.
 */
package com.ixsanor.mysdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsanor.mysdk.SQGamesSdk;
import com.ixsanor.mysdk.callback.BaseGameSDKCallback;
import com.ixsanor.mysdk.model.PayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例游戏：生命周期交给 SQGamesSdk，启动时初始化并注册登出、小号回调；登录、支付、登出三个按钮，
 * 每个回调的结果显示在按钮下面。
 */
public class ExampleGameActivity extends Activity {
    /** Every callback's result, in the order they came. */
    public final List<String> results = new ArrayList<>();
    /**
     * Shows only the newest result; the full history is in results.
     */
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The lambda's this is the activity, so the SDK gets the activity as its context.
        layout.addView(button("登录", v -> SQGamesSdk.getInstance().sdkLogin(this, callback("sdkLogin"))));
        layout.addView(button("支付", v -> {
            PayInfo payInfo = new PayInfo();
            payInfo.setMoney("6.00");
            payInfo.setSid("1");
            // The current time in milliseconds keeps the order id different on each tap; two taps
            // in the same millisecond would give the same id.
            payInfo.setOrderid("game-" + System.currentTimeMillis());
            payInfo.setGoodsName("60元宝");
            SQGamesSdk.getInstance().sdkGamePay(this, payInfo, callback("sdkGamePay"));
        }));
        layout.addView(button("登出", v -> SQGamesSdk.getInstance().sdkLogout(this, callback("sdkLogout"))));
        resultView = new TextView(this);
        layout.addView(resultView);
        setContentView(layout);

        // Comes after setContentView, so resultView is ready if a callback answers at once.
        SQGamesSdk.getInstance().onCreate(this);
        SQGamesSdk.getInstance().sdkLogoutCallback(callback("sdkLogoutCallback"));
        SQGamesSdk.getInstance().sdkTrumpetCallback(callback("sdkTrumpetCallback"));
        SQGamesSdk.getInstance().sdkInit(this, callback("sdkInit"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SQGamesSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SQGamesSdk.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SQGamesSdk.getInstance().onDestroy(this);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Tags both outcomes with the call name, e.g. callback("sdkInit") failing with 2 and "x"
     * records "sdkInit onFailure(2, x)"; the Bundle is printed through its toString.
     */
    private BaseGameSDKCallback callback(String call) {
        return new BaseGameSDKCallback() {
            @Override
            public void onSuccess(int status_code, Bundle bundle) {
                show(call + " onSuccess(" + status_code + ", " + bundle + ")");
            }

            @Override
            public void onFailure(int status_code, String info) {
                show(call + " onFailure(" + status_code + ", " + info + ")");
            }
        };
    }

    /**
     * results keeps every line for readers such as ExamplePlayer, while the view is overwritten.
     */
    private void show(String result) {
        results.add(result);
        resultView.setText(result);
    }
}
