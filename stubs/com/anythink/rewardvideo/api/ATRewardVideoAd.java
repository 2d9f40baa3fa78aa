/*
 * Stand-in for the Taku ad SDK's rewarded video (see ATSDK). No ad is fetched or shown: load()
 * makes the ad ready once the SDK is initialised and started, and show() plays a ready ad through
 * to its reward and close. Each answer comes later on the main looper, as the SDK's do.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {

    private final String placementId;
    private ATRewardVideoListener listener;
    private volatile boolean ready = false;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        post(() -> {
            if (!ATSDK.isStarted()) {
                listener.onRewardedVideoAdFailed(new AdError("2001", "SDK not initialised: " + placementId));
                return;
            }
            ready = true;
            listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        post(() -> {
            if (!ready) {
                listener.onRewardedVideoAdPlayFailed(new AdError("4001", "no ad ready: " + placementId), new ATAdInfo());
                return;
            }
            ready = false;
            ATAdInfo info = new ATAdInfo();
            listener.onRewardedVideoAdPlayStart(info);
            listener.onReward(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onRewardedVideoAdClosed(info);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
