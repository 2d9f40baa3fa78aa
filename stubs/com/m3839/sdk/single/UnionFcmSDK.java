/*
 * Stand-in for the game platform's anti-addiction SDK (com.m3839), part of its sign-in service,
 * which is not rebuilt here: init() signs the local account in through HykbLogin when none is,
 * and answers onSucceed with it later on the main looper. releaseSDK() lets go of the listener.
 */
package com.m3839.sdk.single;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.bean.HykbUser;

public class UnionFcmSDK {

    private static volatile UnionV2FcmListener listener = null;

    private UnionFcmSDK() {}

    public static void init(Activity activity, UnionFcmParam param, UnionV2FcmListener l) {
        listener = l;
        if (HykbLogin.getUser() == null) HykbLogin.login(activity);
        HykbUser u = HykbLogin.getUser();
        UnionFcmUser fcmUser = new UnionFcmUser(u.getUserId(), u.getNick(), u.getType(), u.getAccessToken());
        new Handler(Looper.getMainLooper()).post(() -> {
            UnionV2FcmListener current = listener;
            if (current != null) current.onSucceed(fcmUser);
        });
    }

    public static void releaseSDK() {
        listener = null;
    }
}
