/*
 * Stand-in for the ad-conversion SDK (com.bytedance.ads.convert), an ad service that is not
 * rebuilt here: it only logs, under the tag "BDConvert", what it is given.
 */
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();
    public static final String TAG = "BDConvert";

    private BDConvert() {
    }

    public void init(Context context, BDConvertConfig config) {
        Log.i(TAG, "init " + config);
    }

    public void init(Context context, Activity activity) {
        Log.i(TAG, "init " + activity.getClass().getName());
    }
}
