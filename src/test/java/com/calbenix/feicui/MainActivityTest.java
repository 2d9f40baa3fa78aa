/*
 * Tests the game screen reached by agreeing on the privacy screen: its WebView settings, the three
 * bridges registered under their names, the page it loads and that the page is bundled, what
 * onDestroy releases, and the keep-alive foreground notification whose tap reopens the game.
 * statics are reset before each test so bridges and SDK flags come only from that test's own
 * start.
 */
package com.calbenix.feicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppStart.resetStatics();
    }

    @Test
    public void gameScreenRegistersTheBridgesLoadsThePageAndReleasesThemOnDestroy() throws Exception {
        // Going through the privacy screen sets the channel bridges before MainActivity reads them
        // in onCreate.
        ActivityController<MainActivity> game = AppStart.openGame();
        WebView web = AppStart.webView(game.get());

        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(AppStart.bridge(game.get(), "_TapBridgeNative") instanceof HyKbBridge);
        assertTrue(AppStart.bridge(game.get(), "_TapAdsNative") instanceof AdsBridge);
        HyKbComplianceBridge compliance = (HyKbComplianceBridge) AppStart.bridge(game.get(), "_TapComplianceNative");
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset shows the page is bundled and is the game's page.
        try (InputStream page = app.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("3D翡翠赌石模拟器"));
        }

        // Runs onDestroy: the bridges are destroyed, the keep-alive service is stopped and the
        // WebView is destroyed.
        game.destroy();

        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(web).wasDestroyCalled());
        ScriptLog.SCRIPTS.clear();
        compliance.checkPayLimit(1, 600);
        // Nothing is evaluated, as a destroyed bridge answers no call.
        assertTrue(ScriptLog.SCRIPTS.isEmpty()); // a destroyed bridge answers nothing
    }

    @Test
    public void gameScreenStartsTheKeepAliveNotificationThatOpensIt() {
        AppStart.openGame();
        // The started service is only recorded, so it is built from that intent to run its
        // onCreate.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().get();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("feicui_keepalive", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's channel is also registered with the NotificationManager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("feicui_keepalive"));
        // Tapping the notification sends an intent for MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
