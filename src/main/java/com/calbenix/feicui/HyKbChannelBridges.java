/*
 * Sets up the platform session with the build's game id and registers three JavaScript bridges on
 * the WebView. destroy shuts those bridges down and then releases the session.
 */
package com.calbenix.feicui;

import android.app.Activity;
import android.webkit.WebView;

public class HyKbChannelBridges implements ChannelBridges {

    private HyKbBridge hykbBridge;

    private AdsBridge adsBridge;

    private HyKbComplianceBridge complianceBridge;

    @Override
    public void register(WebView webView, Activity activity) {

        // Runs before the bridges exist because their login and save calls go through HyKbSession.
        HyKbSession.init(activity, BuildConfig.HYKB_GAME_ID);
        hykbBridge = new HyKbBridge(activity, webView);
        // The page reaches each bridge through these window names.
        webView.addJavascriptInterface(hykbBridge, "_TapBridgeNative");
        adsBridge = new AdsBridge(activity, webView);
        webView.addJavascriptInterface(adsBridge, "_TapAdsNative");
        complianceBridge = new HyKbComplianceBridge(activity, webView);
        webView.addJavascriptInterface(complianceBridge, "_TapComplianceNative");
    }

    @Override
    public void destroy() {
        // The null checks let destroy run before register or a second time. HyKbSession.release
        // still runs on every call.
        if (hykbBridge != null) { hykbBridge.destroy(); }
        if (adsBridge != null) { adsBridge.destroy(); }
        if (complianceBridge != null) { complianceBridge.destroy(); }
        hykbBridge = null;
        adsBridge = null;
        complianceBridge = null;
        HyKbSession.release();
    }
}
