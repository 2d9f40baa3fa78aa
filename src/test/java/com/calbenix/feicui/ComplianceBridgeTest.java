/*
 * Tests the compliance bridge "_TapComplianceNative": what startup answers and pushes when signed
 * in or out, the game id the login SDK is initialised with, release on exit and fresh init on the
 * next startup, quitGame's exit status, and the pay checks. Unlike the other suites, ScriptLog is
 * cleared before the game opens, so a test that idles first sees the script the session pushes
 * when it signs in.
 */
package com.calbenix.feicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calbenix.exittrap.ExitTrap;
import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.listener.HykbV2InitListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ComplianceBridgeTest {

    /**
     * The pass script pushed to the page when an account is signed in, compared as written.
     */
    private static final String PASSED = "window.__MBComplianceResult&&window.__MBComplianceResult(500,\"{}\")";

    private Activity game;
    private HyKbComplianceBridge compliance;

    @Before
    public void openGame() {
        AppStart.resetStatics();
        ScriptLog.SCRIPTS.clear();
        game = AppStart.openGame().get();
        compliance = (HyKbComplianceBridge) AppStart.bridge(game, "_TapComplianceNative");
    }

    private static String resolve(int cb, boolean ok, String data) {
        return ScriptLog.resolve("__MBComplianceResolve", cb, ok, data);
    }

    @Test
    public void startupAnswersTheUidAndPushesThePassWhenSignedIn() {
        AppStart.idle();
        // The first idle after opening yields exactly this one script.
        assertEquals(List.of(PASSED), ScriptLog.SCRIPTS); // the session's sign-in on opening the game
        ScriptLog.SCRIPTS.clear();

        compliance.startup(1);

        String uid = HykbLogin.getUser().getUserId();
        // startup answers with no idle, and its pass script comes before its resolve.
        assertEquals(List.of(PASSED, resolve(1, true, "{\"ok\":true,\"uid\":\"" + uid + "\"}")), ScriptLog.SCRIPTS);
    }

    /** Records the game ids that the sign-in SDK is initialised with. */
    @Implements(HykbLogin.class)
    public static class GameIds {
        /**
         * Filled by the shadowed init below, once per call, in call order.
         */
        static final List<String> SEEN = new ArrayList<>();

        @Implementation
        protected static void init(Activity activity, String gameId, int orientation, HykbV2InitListener listener) {
            SEEN.add(gameId);
        }
    }

    /**
     * The login SDK's package is instrumented so GameIds replaces HykbLogin.init; the list then
     * holds exactly one entry, the build's game id.
     */
    @Test
    @Config(shadows = GameIds.class, instrumentedPackages = "com.m3839.sdk.login")
    public void theSdkIsInitialisedOnceWithTheGameId() {
        compliance.startup(1);
        AppStart.idle();
        assertEquals(List.of(BuildConfig.HYKB_GAME_ID), GameIds.SEEN);
    }

    @Test
    public void startupWhileSignedOutAnswersNoUidAndPushesNothing() {
        AppStart.idle();
        // Signs out and lets it settle, so startup answers an empty uid and pushes no pass script.
        HyKbSession.logout();
        AppStart.idle();
        ScriptLog.SCRIPTS.clear();

        compliance.startup(1);

        assertEquals(List.of(resolve(1, true, "{\"ok\":true,\"uid\":\"\"}")), ScriptLog.SCRIPTS);
    }

    @Test
    public void exitReleasesTheSdkSoTheNextStartupInitialisesAgain() {
        AppStart.idle();
        // exit answers and releases the SDK with no idle; the startup that follows inits again at
        // once, but its pass script appears only after the looper runs.
        compliance.exit(1);
        assertEquals(resolve(1, true, "{\"ok\":true}"), ScriptLog.last());
        assertFalse(HyKbSession.isInited());

        compliance.startup(2);
        assertTrue(HyKbSession.isInited());
        ScriptLog.SCRIPTS.clear();
        AppStart.idle();
        assertEquals(List.of(PASSED), ScriptLog.SCRIPTS);
    }

    @Test
    public void quitGameFinishesTheActivitiesAndExits() {
        // ExitTrap catches the System.exit call and returns its status, 0, while the JVM goes on;
        // the game activity is already finishing.
        assertEquals(Integer.valueOf(0), ExitTrap.exitStatus(compliance::quitGame));
        assertTrue(game.isFinishing());
    }

    @Test
    public void payLimitAllowsAndPayReportIsAcknowledged() {
        // Both pay calls answer at once with no idle.
        compliance.checkPayLimit(1, 600);
        assertEquals(resolve(1, true, "{\"ok\":true,\"status\":true}"), ScriptLog.last());
        compliance.submitPay(2, 600);
        assertEquals(resolve(2, true, "{\"ok\":true}"), ScriptLog.last());
    }
}
