package com.calbenix.feicui;

import android.app.Application;

/**
 * Application 入口;共用骨架,通过 {@link ChannelBridges} 注入渠道 Bridges。
 * 未同意隐私协议时本进程内 SDK 不初始化;同意后调用 {@link #initSdks()}。
 * SDK 初始化幂等(synchronized + 标志位),多次调用只执行一次。
 */
public class FeicuiApp extends Application {
    private boolean sdkInited = false;

    @Override public void onCreate() {
        super.onCreate();
        // 隐私已同意则冷启动即初始化;未同意时由同意隐私协议后的调用触发 initSdks()。
        if (privacyAgreed()) {
            initSdks();
        }
    }

    public boolean privacyAgreed() { return AppCore.privacyAgreed(this); }
    public void setPrivacyAgreed(boolean v) { AppCore.setPrivacyAgreed(this, v); }

    /** 启动各 SDK(幂等):广告 + 渠道桥。 */
    public synchronized void initSdks() {
        // The flag is set before initialising, so a failed initTaku is not retried in this
        // process.
        if (sdkInited) return;
        sdkInited = true;
        AppCore.initTaku(this);
        // 注入好游快爆渠道桥
        ChannelBridges.set(new HyKbChannelBridges());
    }
}
