/* Stand-in for the sign-in SDK's init listener (see HykbLogin). */
package com.m3839.sdk.login.listener;

public interface HykbV2InitListener {
    void onSucceed();

    void onFailed(int code, String msg);
}
