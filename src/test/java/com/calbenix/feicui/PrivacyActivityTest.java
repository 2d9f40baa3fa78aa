/*
 * Tests the launcher's privacy screen: a first start shows the policy and starts no SDK, agreeing
 * stores consent, starts the ad SDK, sets the channel bridges and opens the game, a later cold
 * start with consent stored skips the screen, and refusing or going back exits with status 0
 * without storing consent. Each test clears the ad flag and the channel bridges first.
 */
package com.calbenix.feicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.calbenix.exittrap.ExitTrap;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private final FeicuiApp app = (FeicuiApp) RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppCore.takuReady = false;
        ChannelBridges.set(null);
    }

    @Test
    public void firstStartShowsThePolicyAndStartsNoSdk() {
        Activity screen = AppStart.launch();

        assertTrue(screen instanceof PrivacyActivity);
        List<String> texts = AppStart.texts(screen.getWindow().getDecorView());
        // Text views come in layout order: title, app name, the body at index 2, then the two
        // buttons.
        assertEquals(List.of("隐私政策提示", "3D翡翠赌石模拟器"), texts.subList(0, 2));
        assertEquals(List.of("同意并继续", "拒绝并退出"), texts.subList(3, 5));
        TextView body = AppStart.textViews(screen.getWindow().getDecorView()).get(2);
        // The body carries two links, and a movement method so taps on them reach the links.
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertTrue(body.getMovementMethod() != null);
        assertFalse(app.privacyAgreed());
        assertFalse(AppCore.takuReady);
        assertNull(ChannelBridges.get());
    }

    @Test
    public void agreeKeepsConsentStartsTheSdksAndOpensTheGame() {
        Activity screen = AppStart.launch();

        AppStart.click(screen, "同意并继续");

        assertTrue(app.privacyAgreed());
        assertTrue(AppCore.takuReady);
        assertTrue(ChannelBridges.get() instanceof HyKbChannelBridges);
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterStartSkipsTheScreenAndStartsTheSdksInTheApp() {
        app.setPrivacyAgreed(true);
        // Running onCreate again with consent stored stands for the next cold start, in which the
        // Application starts the SDKs itself.
        app.onCreate(); // the next cold start of the process

        assertTrue(AppCore.takuReady);
        assertTrue(ChannelBridges.get() instanceof HyKbChannelBridges);
        Activity screen = AppStart.launch();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The skipped screen finishes at once and opens the game with CLEAR_TASK set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void refuseOrBackExitsAndTheFirstChoiceHolds() {
        Activity screen = AppStart.launch();

        assertEquals(Integer.valueOf(0), ExitTrap.exitStatus(() -> AppStart.click(screen, "拒绝并退出")));
        assertTrue(screen.isFinishing());
        // A click on agree after refusing stores no consent and opens no screen.
        AppStart.click(screen, "同意并继续");
        assertFalse(app.privacyAgreed());
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity again = AppStart.launch();
        // Going back exits the same way as refusing.
        assertEquals(Integer.valueOf(0), ExitTrap.exitStatus(again::onBackPressed));
        assertTrue(again.isFinishing());
    }
}
