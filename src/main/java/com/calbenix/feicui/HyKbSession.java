/*
 * Holds process-wide static state for the login SDK and the anti-addiction SDK, and turns their
 * callbacks into integer result codes for a single Listener. init sets up both SDKs once, until
 * release clears inited. The anti-addiction success callback records the account and the success
 * flag, which relogin, logout and release later change again. Every code reaching the listener is
 * 500, 1000, 1100, 9002 or 1200, because raw SDK codes pass through mapCode first. relogin and
 * logout do nothing until init has stored an Activity.
 */
package com.calbenix.feicui;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;
import com.m3839.sdk.single.UnionFcmParam;
import com.m3839.sdk.single.UnionFcmSDK;
import com.m3839.sdk.single.UnionFcmUser;
import com.m3839.sdk.single.UnionV2FcmListener;

/**
 * 快爆防沉迷会话管理器（进程级静态状态）。
 *
 * 桥（HyKbComplianceBridge）经这里调用快爆登录/防沉迷 SDK，
 * 防沉迷结果通过 {@link Listener} 推给桥 → H5。
 */
public final class HyKbSession {

    private static final String TAG = "HyKbSession";

    // ============ 防沉迷结果推送 ============

    public interface Listener {
        /** code: 500=通过 / 1000 / 1100 / 9002 / 1200=失败（由 SDK 码映射而来） */
        void onCompliance(int code, String msg);
    }

    /**
     * Only the last listener set is kept; emit reads it into a local, so a concurrent
     * setListener(null) cannot null it between the check and the call.
     */
    private static Listener listener;
    static void setListener(Listener l) { listener = l; }

    // ============ 状态 ============

    private static volatile boolean inited = false;
    /**
     * Set by the anti-addiction success callback and by relogin; cleared on failure, logout and
     * release.
     */
    private static boolean fcmSucceeded = false; // UnionFcmSDK init 已判通过
    private static UnionFcmUser user = null;
    /**
     * The last Activity passed to init, used later as the context for relogin and logout.
     */
    private static Activity activity;

    private HyKbSession() {}

    static boolean isInited() { return inited; }

    /** 防沉迷已通过且有账号，或快爆登录模块有当前用户。 */
    static boolean isLoggedIn() {
        // There are two sources: the account captured by a passed check, or the login module's
        // current user; a stored account with a null id falls through to the login module.
        if (fcmSucceeded && user != null && user.getUserId() != null) return true;
        try {
            // Any error from the login module counts as not logged in.
            HykbUser u = HykbLogin.getUser();
            return u != null;
        } catch (Throwable t) { return false; }
    }

    /** 当前账号；没有防沉迷回调的账号时由登录模块的用户构造。 */
    static UnionFcmUser user() {
        // The stored account wins even when fcmSucceeded is false, for example after a failed
        // check or after release.
        if (user != null) return user;
        try {
            HykbUser u = HykbLogin.getUser();
            if (u == null) return null;
            // 兜底：用登录态构造一个
            return new UnionFcmUser(u.getUserId(), u.getNick(), u.getType(), u.getAccessToken());
        } catch (Throwable t) { return null; }
    }

    /**
     * 初始化快爆登录模块与防沉迷 SDK（只执行一次），在主线程执行。
     *
     * @param activity     上下文
     * @param gameId       快爆游戏 ID，空则跳过
     */
    static void init(Activity activity, String gameId) {
        // Assigned before the inited check, so a repeated call from a recreated Activity still
        // refreshes the context used by relogin and logout.
        HyKbSession.activity = activity;
        if (inited) return;
        // Set before the SDK calls finish, so a failed or unconfigured init is not retried until
        // release() resets the flag.
        inited = true;

        // With no game ID, the listener receives 1200 synchronously and neither SDK is touched.
        if (gameId == null || gameId.isEmpty()) {
            Log.e(TAG, "未配置好游游戏 ID（gradle.properties 的 hykbGameId）——登录/防沉迷不可用");
            emit(1200, "未配置好游游戏 ID");
            return;
        }

        // Order is login module, then anti-addiction SDK, then the anti listener; when called from
        // the bridge this is already the UI thread and the block runs immediately.
        activity.runOnUiThread(() -> {
            try {
                // 1) 快爆登录模块初始化
                HykbLogin.init(activity, gameId, Configuration.ORIENTATION_PORTRAIT,
                        new HykbV2InitListener() {
                            // The login module's outcome is only logged and never pushed to the
                            // listener.
                            @Override public void onSucceed() {
                                Log.i(TAG, "快爆登录模块初始化成功");
                            }
                            @Override public void onFailed(int code, String msg) {
                                Log.w(TAG, "快爆登录模块初始化失败 code=" + code + " msg=" + msg);
                            }
                        });

                // 2) 防沉迷初始化
                UnionFcmSDK.init(activity, new UnionFcmParam.Builder()
                                .setGameId(gameId)
                                .setOrientation(Configuration.ORIENTATION_PORTRAIT)
                                .build(),
                        new UnionV2FcmListener() {
                            // The account and flag are stored before emitting 500, so isLoggedIn
                            // and user() already reflect them; u may be null, in which case
                            // isLoggedIn falls back to the login module.
                            @Override public void onSucceed(UnionFcmUser u) {
                                user = u;
                                fcmSucceeded = true;
                                Log.i(TAG, "快爆登录+防沉迷通过 uid=" +
                                        (u == null ? "null" : u.getUserId()));
                                emit(500, "认证通过");
                            }
                            @Override public void onFailed(int code, String msg) {
                                Log.w(TAG, "快爆防沉迷失败 code=" + code + " msg=" + msg);
                                fcmSucceeded = false;
                                // For example, SDK code 2006 becomes 9002, while an unlisted code
                                // such as 4000 becomes 1200; the raw code stays in the message.
                                emit(mapCode(code, msg), "code=" + code + " " + msg);
                            }
                        });

                // 防沉迷事件回调
                HykbLogin.setAntiListener(new HykbAntiListener() {
                    @Override public void onAnti(int code, String msg) {
                        Log.w(TAG, "快爆防沉迷事件 code=" + code + " msg=" + msg);
                        // 只把这几种事件推给 H5
                        if (code == 1102 || code == 2005 || code == 1101 || code == 2006 || code == 2003) {
                            // Each of the five filtered codes has its own case in mapCode: 1101,
                            // 1102 and 2005 map to 1100, 2006 to 9002, and 2003 to 1000.
                            emit(mapCode(code, msg), "anti code=" + code + " " + msg);
                        }
                    }
                });
            } catch (Throwable t) {
                // A failure while setting up the SDKs reports 1200, and inited stays true.
                Log.e(TAG, "快爆 SDK 初始化失败", t);
                emit(1200, "快爆 SDK 初始化失败: " + t.getMessage());
            }
        });
    }

    /** 重新登录（切账号）：登录成功/切换账号时更新当前账号并推送结果。 */
    static void relogin() {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // 登录成功/失败/切账号都推送结果
                HykbLogin.setUserListener(new HykbUserListener() {
                    @Override public void onLoginSucceed(HykbUser u) {
                        if (u != null) {
                            // Builds the account from the login user, as the fallback in user()
                            // does, and marks success without consulting the anti-addiction SDK.
                            user = new UnionFcmUser(u.getUserId(), u.getNick(), u.getType(), u.getAccessToken());
                            fcmSucceeded = true;
                        }
                        // 500 is emitted even when the SDK passes a null user.
                        emit(500, "登录成功");
                    }
                    @Override public void onLoginFailed(int code, String msg) {
                        // Unlisted login failure codes become 1200.
                        emit(mapCode(code, msg), "login code=" + code + " " + msg);
                    }
                    @Override public void onSwitchUser(HykbUser u) {
                        if (u != null) {
                            user = new UnionFcmUser(u.getUserId(), u.getNick(), u.getType(), u.getAccessToken());
                            fcmSucceeded = true;
                        }
                        emit(500, "切换账号成功");
                    }
                });
                HykbLogin.login(activity);
            } catch (Throwable t) {
                emit(1200, "登录调用异常: " + t.getMessage());
            }
        });
    }

    /** 登出快爆账号并清除本地账号状态。 */
    static void logout() {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // The SDK logout is posted, but the local state below is cleared at once on the
            // caller's thread, so isLoggedIn can still report true through the login module until
            // the posted logout has run.
            try { HykbLogin.logout(activity); } catch (Throwable t) { Log.w(TAG, "登出异常", t); }
        });
        user = null;
        fcmSucceeded = false;
    }

    /** 释放防沉迷 SDK。 */
    static void release() {
        // A release error is only logged; the state below is reset anyway.
        try { UnionFcmSDK.releaseSDK(); } catch (Throwable t) { Log.w(TAG, "releaseSDK 异常", t); }
        // Lets init run again. user is kept, so user() still returns the last account. A destroyed
        // Activity is let go; after exit() the live one stays for relogin and logout.
        if (activity != null && activity.isDestroyed()) activity = null;
        inited = false;
        // Until the next success, isLoggedIn depends only on the login module.
        fcmSucceeded = false;
    }

    private static void emit(int code, String msg) {
        Listener l = listener;
        if (l != null) l.onCompliance(code, msg);
    }

    // SDK 码映射为 H5 的结果码；未知码一律按 1200 处理
    private static int mapCode(int sdkCode, String msg) {
        switch (sdkCode) {
            // These three SDK codes count as a pass; for example, 2005 gives 1100 and 2003 gives
            // 1000.
            case 1001: case 1002:
            case 100: return 500;
            case 1101: case 1102: case 2005: return 1100;
            case 2006: return 9002;
            case 2003: return 1000;
            default: return 1200;
        }
    }
}
