/* Stand-in for the sign-in SDK's anti-addiction listener (see HykbLogin). */
package com.m3839.sdk.login.listener;

public interface HykbAntiListener {
    void onAnti(int code, String msg);
}
