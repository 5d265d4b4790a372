/*
 * Stand-in for the ad-conversion SDK's event reports (com.bytedance.ads.convert): each event is
 * logged under the tag "BDConvert".
 */
package com.bytedance.ads.convert.event;

import android.util.Log;

import com.bytedance.ads.convert.BDConvert;

public class ConvertReportHelper {

    public static void onEventRegister(String type, boolean success) {
        Log.i(BDConvert.TAG, "register " + type + " " + success);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        Log.i(BDConvert.TAG, "purchase " + type + " " + name + " " + id + " " + num + " " + channel
                + " " + currency + " " + success + " " + amount);
    }
}
