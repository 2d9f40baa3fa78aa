/* Stand-in for the anti-addiction SDK's account (see UnionFcmSDK). */
package com.m3839.sdk.single;

public class UnionFcmUser {

    private final String userId;
    private final String accessToken;

    public UnionFcmUser(String userId, String nick, int type, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
