/*
 * Lets a WebView page preload and show Taku rewarded videos, answering each call later by its cbId
 * through window.__tapAdsResolve. Page calls move to the UI thread. Loads for one placement share
 * a single pending list, settled by the ad listener or a 60s watchdog. At most one show runs at a
 * time; showingPlacement, showingCbId and rewardedThisShow hold its state until settleShow clears
 * them. Every request fails fast until AppCore.initTaku has set takuReady, and destroy stops all
 * further delivery.
 */
package com.calbenix.feicui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 激励视频 JS 桥。网页通过
 *   loadRewarded(cbId, placementId) / showRewarded(cbId, placementId) /
 *   isReady(placementId)
 * 调用 Taku SDK 的 ATRewardVideoAd 完成预加载与展示。结果经 evaluateJavascript 回调网页的
 * window.__tapAdsResolve。
 *
 * Taku SDK 初始化由 AppCore 统一完成;本类不直接初始化,仅做激励视频缓存、加载与展示。
 *
 * 预加载策略:
 *   每个 placementId 维护一个 ATRewardVideoAd 缓存。loadRewarded 命中已就绪缓存则直接返回 true,
 *   否则尝试 load(),在 onRewardedVideoAdLoaded / 加载失败 / 超时时 resolve。
 *
 * showRewarded:
 *   对已就绪的缓存 ad 调用 show();onReward 记录已达成激励,onRewardedVideoAdClosed 时
 *   resolve("reward" 或 "cancel");播放失败或展示超时 resolve false。
 */
public class AdsBridge {

    private static final String TAG = "AdsBridge";
    /** load 超时时长,超时按失败 resolve */
    private static final long LOAD_TIMEOUT_MS = 60_000L;
    /** show 后超过 180s 仍没回调,认为卡死,清状态 */
    private static final long SHOW_TIMEOUT_MS = 180_000L;

    private final Activity activity;
    private final WebView webView;
    /**
     * Both watchdogs are posted on this main-looper handler, so settleLoad, settleShow and destroy
     * must cancel them through this same instance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** placementId -> 缓存的 ATRewardVideoAd */
    private final Map<String, ATRewardVideoAd> ads = new ConcurrentHashMap<>();
    /** placementId -> 待 resolve 的 load 回调 cbId 列表 */
    private final Map<String, List<Integer>> pendingLoads = new ConcurrentHashMap<>();
    /** placementId -> load 超时 Runnable,settle 时取消 */
    private final Map<String, Runnable> loadWatchdogs = new ConcurrentHashMap<>();

    /** 当前 show 中的 placementId(同一时刻只允许一个,避免回调错乱); 空闲为 null */
    private volatile String showingPlacement = null;
    /** 当前 show 的 cbId,settle 时 resolve */
    private volatile int showingCbId = -1;
    /** 本次 show 期间是否已收到 onReward */
    private volatile boolean rewardedThisShow = false;
    /** show 超时 Runnable,settle 时取消 */
    private Runnable showWatchdog = null;
    /** 销毁后停止派发回调 */
    private volatile boolean destroyed = false;

    public AdsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** 释放资源:清 handler 任务、遗弃待决回调 */
    public void destroy() {
        // deliver checks this flag when its runnable executes, so results queued before destroy
        // never reach the page.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        pendingLoads.clear();
        loadWatchdogs.clear();
        // Once showingPlacement is null, a late closed or play-failed callback fails its placement
        // check and delivers nothing.
        showingPlacement = null;
        showingCbId = -1;
    }

    // ============== JS 接口 ==============

    /**
     * 预加载激励视频。已就绪命中缓存直接 resolve true;否则触发 load,完成返回后
     * resolve。同一 placementId 重复调用会合并到同一次请求。
     */
    @JavascriptInterface
    public void loadRewarded(final int cbId, final String placementId) {
        // Page calls arrive off the UI thread; running the body there orders it with the
        // watchdogs, which run on the main looper.
        activity.runOnUiThread(() -> {
            if (!AppCore.takuReady) {
                deliver(cbId, false, "Taku SDK 未初始化，广告不可用");
                return;
            }
            ATRewardVideoAd ad = obtainAd(placementId);
            if (ad == null) {
                deliver(cbId, false, "广告对象创建失败");
                return;
            }
            // 已缓存就绪 → 立刻 resolve true,不重复 load
            try {
                if (ad.isAdReady()) {
                    deliver(cbId, true, "true");
                    return;
                }
            } catch (Throwable t) {
                Log.w(TAG, "isAdReady 检查异常: " + t.getMessage());
            }
            // 加进 pending 列表,等 onRewardedVideoAdLoaded 时统一 resolve
            List<Integer> wait = pendingLoads.get(placementId);
            // Only the caller that creates the list starts a load. Example: cbIds 3 and 4 arrive
            // before loading ends; 3 creates the list and loads, 4 is appended and returns, and
            // onRewardedVideoAdLoaded delivers true to both.
            boolean needLoad = (wait == null);
            if (wait == null) {
                wait = new ArrayList<>();
                pendingLoads.put(placementId, wait);
            }
            wait.add(cbId);
            if (!needLoad) return;

            // 启动 load 超时兜底
            Runnable watchdog = () -> {
                Log.w(TAG, "激励视频加载超时(" + (LOAD_TIMEOUT_MS / 1000) + "s): " + placementId);
                settleLoad(placementId, false, "加载超时");
            };
            // Keyed by placement so settleLoad can find and cancel this exact runnable.
            loadWatchdogs.put(placementId, watchdog);
            mainHandler.postDelayed(watchdog, LOAD_TIMEOUT_MS);

            try {
                ad.load();
            } catch (Throwable t) {
                // A synchronous throw settles every waiter at once and cancels the watchdog, so
                // nobody waits the full 60s.
                settleLoad(placementId, false, "load 调用异常: " + t.getMessage());
            }
        });
    }

    /**
     * 弹出激励视频。仅当缓存已就绪时可用;不在缓存中则 resolve(false)。
     * 正常在 onRewardedVideoAdClosed 时 resolve。
     */
    @JavascriptInterface
    public void showRewarded(final int cbId, final String placementId) {
        activity.runOnUiThread(() -> {
            if (!AppCore.takuReady) {
                deliver(cbId, false, "Taku SDK 未初始化，广告不可用");
                return;
            }
            // A second request gets an immediate false instead of queueing, so the single cbId
            // slot is never overwritten.
            if (showingPlacement != null) {
                deliver(cbId, false, "已有广告正在展示中");
                return;
            }
            // Uses ads.get rather than obtainAd, so show never creates an ad; a placement that was
            // never loaded gets false.
            ATRewardVideoAd ad = ads.get(placementId);
            boolean ready = false;
            if (ad != null) {
                try {
                    ready = ad.isAdReady();
                } catch (Throwable t) {
                    Log.w(TAG, "isAdReady 检查异常: " + t.getMessage());
                }
            }
            if (!ready) {
                deliver(cbId, false, "无可展示的广告缓存（请先 loadRewarded）");
                return;
            }
            // State is set before show() so that callbacks arriving during or right after show()
            // pass their placement checks.
            showingPlacement = placementId;
            showingCbId = cbId;
            rewardedThisShow = false;
            // 启动 show 超时兜底
            // If neither closed nor play-failed arrives within 180s, the page gets false. A later
            // close then finds its placement no longer showing and delivers nothing.
            showWatchdog = () -> {
                Log.w(TAG, "激励视频展示超时(" + (SHOW_TIMEOUT_MS / 1000) + "s): " + placementId);
                settleShow(false, "展示超时");
            };
            mainHandler.postDelayed(showWatchdog, SHOW_TIMEOUT_MS);
            try {
                ad.show(activity);
            } catch (Throwable t) {
                // settleShow also clears the showing state, so a failed show() does not block
                // later shows.
                settleShow(false, "show 调用异常: " + t.getMessage());
            }
        });
    }

    /** 当前是否有该 placement 的缓存就绪。 */
    @JavascriptInterface
    public boolean isReady(String placementId) {
        try {
            ATRewardVideoAd ad = ads.get(placementId);
            // Runs on the caller's thread without a hop and answers synchronously. A missing ad,
            // an SDK that is not ready, or any throw all read as false.
            return AppCore.takuReady && ad != null && safeIsReady(ad);
        } catch (Throwable t) {
            return false;
        }
    }

    // ============== 内部状态机 ==============

    /** 取或新建对应 placementId 的 ATRewardVideoAd,并挂 listener */
    private ATRewardVideoAd obtainAd(String placementId) {
        // One ad per placement, created once and reused. Its listener is bound to that
        // placementId, which is how callbacks are routed.
        ATRewardVideoAd ad = ads.get(placementId);
        if (ad != null) return ad;
        try {
            ad = new ATRewardVideoAd(activity, placementId);
            ad.setAdListener(new RewardListener(placementId));
            ads.put(placementId, ad);
            return ad;
        } catch (Throwable t) {
            Log.e(TAG, "创建 ATRewardVideoAd 失败: " + placementId, t);
            // Nothing is cached on failure, so the next loadRewarded tries to create the ad again.
            return null;
        }
    }

    private void settleLoad(String placementId, boolean ok, String msg) {
        // Both entries are removed before delivering, so a second settle for the same load finds
        // nothing and delivers no duplicate. For example, onRewardedVideoAdLoaded after the
        // timeout has fired finds nothing.
        List<Integer> cbs = pendingLoads.remove(placementId);
        Runnable watchdog = loadWatchdogs.remove(placementId);
        if (watchdog != null) mainHandler.removeCallbacks(watchdog);
        if (cbs == null) return;
        for (int cb : cbs) deliver(cb, ok, msg);
    }

    /**
     * The cbId is read before the fields are reset. A value of -1 means no show was active, and
     * then nothing is delivered.
     */
    private void settleShow(boolean ok, String msg) {
        if (showWatchdog != null) {
            mainHandler.removeCallbacks(showWatchdog);
            showWatchdog = null;
        }
        int cb = showingCbId;
        showingPlacement = null;
        showingCbId = -1;
        rewardedThisShow = false;
        if (cb != -1) deliver(cb, ok, msg);
    }

    private void deliver(final int cbId, final boolean ok, final String msg) {
        activity.runOnUiThread(() -> {
            if (destroyed) return;
            // JSONObject.quote turns msg into an escaped JS string literal. The && guard skips the
            // call if the page has no resolver. Example: cbId 7, ok true, msg "reward" gives
            // window.__tapAdsResolve(7,true,"reward").
            String js = "window.__tapAdsResolve&&window.__tapAdsResolve(" + cbId + "," + ok + "," + JSONObject.quote(msg) + ")";
            webView.evaluateJavascript(js, null);
        });
    }

    private boolean safeIsReady(ATRewardVideoAd ad) {
        try {
            return ad.isAdReady();
        } catch (Throwable t) {
            return false;
        }
    }

    // ============== Taku 广告监听 ==============

    private class RewardListener implements ATRewardVideoListener {
        /**
         * Fixed per listener, so all callbacks below act only on their own placement's pending
         * loads and show.
         */
        private final String placementId;
        RewardListener(String placementId) { this.placementId = placementId; }

        @Override public void onRewardedVideoAdLoaded() {
            Log.i(TAG, "激励视频加载成功: " + placementId);
            // This also fires for the preload started in onRewardedVideoAdPlayStart. If no page
            // call is waiting, settleLoad finds no list and returns.
            settleLoad(placementId, true, "true");
        }

        @Override public void onRewardedVideoAdFailed(AdError adError) {
            String err = adError != null ? adError.getFullErrorInfo() : "未知错误";
            String code = adError != null ? adError.getCode() : "?";
            Log.w(TAG, "激励视频加载失败[" + code + "]: " + err);
            // The SDK code is put into the message so the page sees why the load failed.
            settleLoad(placementId, false, "加载失败[" + code + "]: " + err);
        }

        @Override public void onRewardedVideoAdPlayStart(ATAdInfo info) {
            Log.i(TAG, "激励视频开始播放: " + placementId);
            // 播放开始后立刻预加载下一条,加速下一次展示
            ATRewardVideoAd ad = ads.get(placementId);
            if (ad != null) {
                try { ad.load(); } catch (Throwable t) {
                    Log.w(TAG, "预加载下一条失败: " + t.getMessage());
                }
            }
        }

        @Override public void onRewardedVideoAdPlayEnd(ATAdInfo info) {
            Log.i(TAG, "激励视频播放结束: " + placementId);
        }

        @Override public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo info) {
            String err = adError != null ? adError.getFullErrorInfo() : "未知错误";
            Log.w(TAG, "激励视频播放失败: " + err);
            // Only a failure of the active show settles it; failures from other placements are
            // logged and ignored.
            if (!placementId.equals(showingPlacement)) return;
            settleShow(false, "播放失败: " + err);
        }

        @Override public void onRewardedVideoAdPlayClicked(ATAdInfo info) {
            Log.i(TAG, "激励视频被点击: " + placementId);
        }

        @Override public void onRewardedVideoAdClosed(ATAdInfo info) {
            Log.i(TAG, "激励视频关闭，本次激励=" + rewardedThisShow + ": " + placementId);
            // ok is true for both outcomes, and the page tells reward from cancel by msg. A late
            // close from another placement's timed-out show leaves the running show alone.
            if (!placementId.equals(showingPlacement)) return;
            settleShow(true, rewardedThisShow ? "reward" : "cancel");
        }

        @Override public void onReward(ATAdInfo info) {
            Log.i(TAG, "激励视频达成激励: " + placementId);
            // The flag is reset at show start and in settleShow, so a reward counts only toward
            // the current show's "reward" result.
            if (placementId.equals(showingPlacement)) rewardedThisShow = true;
        }
    }
}
