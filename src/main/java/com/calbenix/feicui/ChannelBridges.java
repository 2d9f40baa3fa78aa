package com.calbenix.feicui;

import android.app.Activity;
import android.webkit.WebView;

/**
 * 渠道桥抽象：核心代码只依赖此接口，不直接调任何渠道具体 SDK API。
 * 每个渠道提供一个实现，通过 {@link #set(ChannelBridges)} 注入。
 */
public interface ChannelBridges {

    /** 把本渠道的桥注册到 WebView。 */
    void register(WebView webView, Activity activity);

    /** 释放本渠道桥占用的资源。 */
    void destroy();

    /** 简单静态上下文，让核心层在不直接依赖 Activity 的情况下拿到当前渠道 Bridges。 */
    final class Holder {
        /**
         * volatile makes a bridge set on one thread visible to readers on others. It is null until
         * set.
         */
        volatile ChannelBridges value;
    }

    /**
     * Interface fields are implicitly static final, so there is one shared holder.
     */
    Holder HOLDER = new Holder();

    static void set(ChannelBridges b) {
        HOLDER.value = b;
    }

    static ChannelBridges get() {
        return HOLDER.value;
    }
}
