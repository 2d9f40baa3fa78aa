/*
 * Stand-in for the Taku ad SDK (com.anythink), which no package registry serves: an ad service is
 * not rebuilt here. It keeps only whether the SDK was initialised with an app id and key and then
 * started; ATRewardVideoAd loads only after that.
 */
package com.anythink.core.api;

import android.content.Context;

public class ATSDK {

    private static volatile boolean inited = false;
    private static volatile boolean started = false;

    private ATSDK() {}

    public static void setNetworkLogDebug(boolean debug) {}

    /** An empty app id or key leaves the SDK uninitialised, so later loads fail. */
    public static void init(Context context, String appId, String appKey) {
        inited = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        started = false;
    }

    public static void start() {
        started = inited;
    }

    public static boolean isStarted() {
        return started;
    }

    public static String getSDKVersionName() {
        return "stand-in";
    }
}
