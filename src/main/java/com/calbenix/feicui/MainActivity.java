package com.calbenix.feicui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 游戏主界面：全屏 WebView 承载 H5 游戏。
 *
 *  - 注册当前渠道的 JS 桥（{@link ChannelBridges#get()}，由 FeicuiApp.initSdks 注入）后加载游戏页。
 *  - 启动保活前台服务；销毁时释放渠道桥、停止服务并释放 WebView。
 */
public class MainActivity extends Activity {

    private static final String GAME_URL = "file:///android_asset/index.html";

    private WebView webView;
    private ChannelBridges bridges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        // H5 游戏只经 JS 接口与原生通信
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        setContentView(webView);

        // The bridges are registered before the page loads, so its scripts find them at once.
        bridges = ChannelBridges.get();
        bridges.register(webView, this);
        webView.loadUrl(GAME_URL);

        Intent keepAlive = new Intent(this, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(keepAlive);
        } else {
            startService(keepAlive);
        }
    }

    @Override
    protected void onDestroy() {
        bridges.destroy();
        stopService(new Intent(this, KeepAliveService.class));
        webView.destroy();
        super.onDestroy();
    }
}
