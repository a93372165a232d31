// Stand-in for the Facebook SDK's FacebookSdk: holds the Facebook account the device is signed in with.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    private static volatile String accountId;
    private static volatile String accountEmail;

    public static void sdkInitialize(Context context) {
    }

    /** Set by the device; a null id means no Facebook account, so a login is cancelled. */
    public static void deviceAccount(String id, String email) {
        accountId = id;
        accountEmail = email;
    }

    /** The device's account as a new access token, or null when there is none. */
    public static AccessToken newAccessToken() {
        return accountId == null ? null : new AccessToken(accountId, accountEmail);
    }
}
