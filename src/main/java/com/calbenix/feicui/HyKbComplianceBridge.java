/*
 * Lets a WebView page start and release the compliance session, quit the app and get payment-check
 * replies through @JavascriptInterface methods. Each reply is asynchronous: the work runs on the
 * UI thread, and then deliver() or emit() builds a guarded JavaScript call string and evaluates
 * it. The constructor replaces whatever listener HyKbSession held, so only the most recently built
 * bridge receives events. destroy() must run before the WebView goes away, because both reply
 * paths check the shared destroyed flag.
 */
package com.calbenix.feicui;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 快爆防沉迷 SDK 与 H5 之间的 JS 桥。
 *
 * 防沉迷事件由 HyKbSession 回调后推给 H5（__MBComplianceResult），
 * 各接口的调用结果按 callbackId 回传给 H5（__MBComplianceResolve）。
 */
public class HyKbComplianceBridge {

    private static final String TAG = "HyKbCompliance";

    private final Activity activity;
    private final WebView webView;
    /**
     * Read inside UI-thread runnables and written by destroy(); nothing sets it back to false, so
     * a destroyed bridge stays silent.
     */
    private volatile boolean destroyed = false;

    public HyKbComplianceBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // 防沉迷事件 → 直接推给 H5
        HyKbSession.setListener((code, msg) -> {
            Log.i(TAG, "防沉迷事件 → H5 code=" + code + " (" + msg + ")");
            emit(code);
        });
    }

    /** Activity 销毁时调用：断开事件回调，防止回调到已销毁的页面。 */
    public void destroy() {
        destroyed = true;
        // With the process-wide listener cleared, HyKbSession.emit drops later events instead of
        // calling into this bridge.
        HyKbSession.setListener(null);
    }

    /** 初始化防沉迷接入。结果走 callbackId，防沉迷事件走推送。 */
    @JavascriptInterface
    public void startup(int callbackId) {
        // @JavascriptInterface methods are invoked off the UI thread, so every SDK call is posted
        // here.
        activity.runOnUiThread(() -> {
            try {
                // Already initialised: init is not called again. If a user exists, a 500 event is
                // pushed again, and because this runnable is already on the UI thread, emit()
                // evaluates before the resolve below.
                if (HyKbSession.isInited()) {
                    if (HyKbSession.isLoggedIn()) {
                        emit(500); // 已登录：补推一次进入游戏
                    }
                } else {
                    HyKbSession.init(activity, BuildConfig.HYKB_GAME_ID);
                }
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("uid", HyKbSession.isLoggedIn() ? HyKbSession.user().getUserId() : "");
                // The JSON text is quoted again in deliver(), so the page receives a string such
                // as {"ok":true,"uid":""} to parse.
                deliver(callbackId, true, r.toString());
            } catch (Throwable t) {
                // Catching Throwable ensures the callback is still resolved, with ok=false and the
                // message.
                deliver(callbackId, false, "防沉迷启动异常: " + t.getMessage());
            }
        });
    }

    /** 释放防沉迷 SDK（HyKbSession.release）。 */
    @JavascriptInterface
    public void exit(int callbackId) {
        activity.runOnUiThread(() -> {
            try {
                // release() clears the inited flag, so a later startup() runs init again.
                HyKbSession.release();
                JSONObject r = new JSONObject();
                r.put("ok", true);
                deliver(callbackId, true, r.toString());
            } catch (Throwable t) {
                deliver(callbackId, false, "防沉迷退出异常: " + t.getMessage());
            }
        });
    }

    /** 退出游戏：关闭所有 Activity 并结束进程。 */
    @JavascriptInterface
    public void quitGame() {
        activity.runOnUiThread(() -> {
            try {
                // finishAffinity closes this task's activities, then System.exit ends the process;
                // errors are swallowed and the page gets no reply, since there is no callbackId.
                activity.finishAffinity();
                System.exit(0);
            } catch (Throwable ignored) {}
        });
    }

    /** 充值限额检测：不做拦截，始终返回限额内允许。 */
    @JavascriptInterface
    public void checkPayLimit(int callbackId, int amountFen) {
        // Runs on the calling thread without touching the SDK; only the WebView evaluation inside
        // deliver() is posted to the UI thread.
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("status", true); // true=限额内允许
            deliver(callbackId, true, r.toString());
        } catch (Exception e) {
            deliver(callbackId, false, "限额检查失败: " + e.getMessage());
        }
    }

    /** 充值成功上报：仅回传成功。 */
    @JavascriptInterface
    public void submitPay(int callbackId, int amountFen) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            deliver(callbackId, true, r.toString());
        } catch (Exception e) {
            deliver(callbackId, false, "上报失败: " + e.getMessage());
        }
    }

    // ===================== 防沉迷结果推送 =====================

    private void emit(int code) {
        activity.runOnUiThread(() -> {
            if (destroyed) return;
            // The second argument is always the literal string "{}", so code 500 yields
            // __MBComplianceResult(500,"{}").
            String args = code + "," + JSONObject.quote("{}");
            // The && guard makes the expression evaluate to a falsy value instead of throwing when
            // the page has not defined the function yet.
            String js = "window.__MBComplianceResult&&window.__MBComplianceResult(" + args + ")";
            try { webView.evaluateJavascript(js, null); } catch (Throwable ignored) {}
        });
    }

    // ===================== 回调投递到 WebView =====================

    private void deliver(int callbackId, boolean ok, String data) {
        activity.runOnUiThread(() -> {
            // The flag is checked inside the runnable, so replies queued just before destroy() are
            // dropped too.
            if (destroyed) return;
            // JSONObject.quote escapes quotes, backslashes and line breaks, so any message becomes
            // a valid JS string literal; for example, callback 7 failing yields
            // __MBComplianceResolve(7,false,"...").
            String args = callbackId + "," + ok + "," + JSONObject.quote(data);
            String js = "window.__MBComplianceResolve&&window.__MBComplianceResolve(" + args + ")";
            try { webView.evaluateJavascript(js, null); } catch (Throwable ignored) {}
        });
    }
}
