package com.calbenix.feicui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.m3839.sdk.login.HykbLogin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric: does the phone launcher's part and no more. It resolves the
 * manifest's launcher activity and starts it (the manifest's Application has run first, as on a
 * phone), then prints the screen that shows and its texts. Run: mvn -q test -Dtest=AppStart
 *
 * Its static helpers take the same way into the app for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity screen = launch();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /** Starts the manifest's launcher activity as the phone's launcher does. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Agrees on the privacy screen and opens the game screen it asks for. */
    static ActivityController<MainActivity> openGame() {
        click(launch(), "同意并继续");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * Static state that outlives a test: the SDKs' flags, the session and the stand-in account.
     * The app's classes read the emulated clock (robolectric.properties), which starts at the
     * epoch: it is set to the real date, as a phone's is.
     */
    static void resetStatics() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppCore.takuReady = false;
        ChannelBridges.set(null);
        HyKbSession.logout();
        HyKbSession.release();
        HykbLogin.logout(null);
        HykbLogin.setUserListener(null);
        idle();
    }

    static WebView webView(Activity game) {
        return (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Object bridge(Activity game, String name) {
        return shadowOf(webView(game)).getJavascriptInterface(name);
    }

    /** The text views under v, buttons among them, in layout order. */
    static List<TextView> textViews(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : textViews(v)) out.add(t.getText().toString());
        return out;
    }

    static void click(Activity a, String label) {
        for (TextView t : textViews(a.getWindow().getDecorView())) {
            if (label.contentEquals(t.getText())) t.performClick();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
