/*
 * Stand-in for the game platform's sign-in SDK (com.m3839), which no package registry serves: a
 * sign-in service is not rebuilt here. login() signs a local account in, with an id and token of
 * its own, and keeps it until logout(); listeners are told later on the main looper.
 */
package com.m3839.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;

import java.security.SecureRandom;
import java.util.UUID;

public class HykbLogin {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile HykbUser user = null;
    private static volatile HykbUserListener userListener = null;

    private HykbLogin() {}

    public static void init(Activity activity, String gameId, int orientation, HykbV2InitListener listener) {
        post(listener::onSucceed);
    }

    /** The stand-in raises no anti-addiction events. */
    public static void setAntiListener(HykbAntiListener listener) {}

    public static void setUserListener(HykbUserListener listener) {
        userListener = listener;
    }

    public static void login(Activity activity) {
        if (user == null) {
            String id = String.valueOf(10_000_000 + RANDOM.nextInt(90_000_000));
            user = new HykbUser(id, "玩家" + id, 1, UUID.randomUUID().toString().replace("-", ""));
        }
        HykbUser u = user;
        post(() -> {
            HykbUserListener l = userListener;
            if (l != null) l.onLoginSucceed(u);
        });
    }

    public static void logout(Activity activity) {
        user = null;
    }

    public static HykbUser getUser() {
        return user;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
