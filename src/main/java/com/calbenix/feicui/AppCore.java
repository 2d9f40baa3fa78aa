package com.calbenix.feicui;

import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATSDK;

/**
 * 跨渠道共用核心：隐私协议同意状态 + 广告 SDK 初始化。
 */
public final class AppCore {

    public static final String TAKU_APP_ID = "YOUR_TAKU_APP_ID";
    public static final String TAKU_APP_KEY = "YOUR_TAKU_APP_KEY";
    /** SharedPreferences 文件名，存放隐私协议同意等少量标志 */
    private static final String PREFS_NAME = "feicui_privacy";
    private static final String KEY_AGREED = "privacy_agreed_v1";
    private static final String TAG = "AppCore";

    /** Taku SDK 是否已成功初始化；AdsBridge 据此拒绝向未初始化的 SDK 请求广告。 */
    public static volatile boolean takuReady = false;

    private AppCore() {}

    //region 隐私协议
    /** 统一的隐私同意状态；防御性捕获避免 SharedPreferences 异常阻断启动。 */
    public static boolean privacyAgreed(Context c) {
        try {
            // A read failure counts as not agreed, so the SDKs stay uninitialised.
            return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_AGREED, false);
        } catch (Throwable t) {
            Log.e(TAG, "privacy prefs read failed", t);
            return false;
        }
    }

    public static void setPrivacyAgreed(Context c, boolean agreed) {
        try {
            // apply() writes in the background, and a failure here is only logged.
            c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_AGREED, agreed).apply();
        } catch (Throwable t) {
            Log.e(TAG, "privacy prefs write failed", t);
        }
    }
    //endregion

    //region Taku 聚合广告 SDK 初始化
    /**
     * 初始化 Taku 聚合广告 SDK。
     * 失败不抛异常（Throwable 兜底），仅将 takuReady 置为 false。
     */
    public static void initTaku(Context appContext) {
        try {
            // 打开 Taku SDK 网络日志，便于排障
            ATSDK.setNetworkLogDebug(true);
            ATSDK.init(appContext, TAKU_APP_ID, TAKU_APP_KEY);
            ATSDK.start();
            // This is set only after both init and start return. Any throw leaves it false, and
            // AdsBridge then refuses every request.
            takuReady = true;
            Log.i(TAG, "Taku SDK 初始化完成，版本 " + ATSDK.getSDKVersionName());
        } catch (Throwable t) {
            takuReady = false;
            Log.e(TAG, "Taku SDK 初始化失败", t);
        }
    }
    //endregion
}
