/*
 * Stand-in for the ad-conversion SDK's OAID callback (com.bytedance.ads.convert): the game hands
 * in its own device id.
 */
package com.bytedance.ads.convert.depend;

public interface CustomOaidCallback {
    String get();
}
