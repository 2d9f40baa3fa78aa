/*
 * Tests the rewarded-ad bridge that the game screen registers as "_TapAdsNative", by reading the
 * resolve scripts it evaluates into the page. Each test resets statics, opens the game through the
 * privacy screen, runs the looper once and then empties ScriptLog, so later assertions see only
 * the test's own scripts. The SDK's ad answers are posted to the main looper, so a result that
 * waits on the SDK shows up only after AppStart.idle(); a result that is there with no idle was
 * answered by the bridge itself.
 */
package com.calbenix.feicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anythink.core.api.ATSDK;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AdsBridgeTest {

    private AdsBridge ads;

    @Before
    public void openGame() {
        AppStart.resetStatics();
        ads = (AdsBridge) AppStart.bridge(AppStart.openGame().get(), "_TapAdsNative");
        // Runs the work the game posted on opening, so its scripts are cleared next instead of
        // landing in a test's log.
        AppStart.idle();
        ScriptLog.SCRIPTS.clear();
    }

    private static String resolve(int cb, boolean ok, String msg) {
        return ScriptLog.resolve("__tapAdsResolve", cb, ok, msg);
    }

    @Test
    public void loadThenShowEarnsTheReward() {
        ads.loadRewarded(1, "p1");
        // Both loads are made before the looper runs, yet both callbacks resolve true, in call
        // order, after a single idle.
        ads.loadRewarded(2, "p1"); // joins the first load
        AppStart.idle();
        assertEquals(List.of(resolve(1, true, "true"), resolve(2, true, "true")), ScriptLog.SCRIPTS);
        assertTrue(ads.isReady("p1"));

        ads.showRewarded(3, "p1");
        AppStart.idle();

        assertEquals(resolve(3, true, "reward"), ScriptLog.last());
    }

    @Test
    public void playStartPreloadsTheNextAdSoTheNextLoadAnswersAtOnce() {
        ads.loadRewarded(1, "p1");
        AppStart.idle();
        ads.showRewarded(2, "p1");
        AppStart.idle();

        ads.loadRewarded(3, "p1");

        assertEquals(resolve(3, true, "true"), ScriptLog.last());
    }

    @Test
    public void refusesAShowWithNothingLoadedOrWhileAnotherShows() {
        ads.showRewarded(1, "p1");
        assertEquals(resolve(1, false, "无可展示的广告缓存（请先 loadRewarded）"), ScriptLog.last());

        ads.loadRewarded(2, "p1");
        AppStart.idle();
        ads.showRewarded(3, "p1");
        // The show for callback 3 is still waiting on the looper, so this second show is refused
        // at once; callback 3's reward arrives only after the idle.
        ads.showRewarded(4, "p1");
        assertEquals(resolve(4, false, "已有广告正在展示中"), ScriptLog.last());
        AppStart.idle();
        assertEquals(resolve(3, true, "reward"), ScriptLog.last());
    }

    @Test
    public void refusesEveryCallBeforeTheSdkIsReady() {
        ads.loadRewarded(1, "p1");
        AppStart.idle();
        // Cleared after a successful load: the next calls are refused with no idle, and isReady
        // turns false even though an ad was loaded.
        AppCore.takuReady = false;

        ads.loadRewarded(2, "p1");
        assertEquals(resolve(2, false, "Taku SDK 未初始化，广告不可用"), ScriptLog.last());
        ads.showRewarded(3, "p1");
        assertEquals(resolve(3, false, "Taku SDK 未初始化，广告不可用"), ScriptLog.last());
        assertFalse(ads.isReady("p1"));
    }

    @Test
    public void aLoadTheSdkFailsResolvesFalseWithItsMessage() {
        // An empty app id leaves the SDK uninitialised, so start() leaves it unstarted and the
        // load posts error 2001; the expected message joins that code with the error's full info,
        // which names the placement.
        ATSDK.init(RuntimeEnvironment.getApplication(), "", ""); // no app id: the SDK can't load
        ATSDK.start();

        ads.loadRewarded(1, "p1");
        AppStart.idle();

        assertEquals(resolve(1, false, "加载失败[2001]: code[2001] desc[SDK not initialised: p1]"), ScriptLog.last());
        assertFalse(ads.isReady("p1"));
    }
}
