// Stand-in for the Facebook SDK's AccessToken: the token "fb.<id>.<email>" the server checks.
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    final String userId;
    final String email;

    AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public String getToken() {
        return "fb." + userId + "." + email;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
