// Stand-in for Google Play services' GoogleAuthUtil: tokens for the device's Google account, which
// the server checks: an id token "gid.<id>.<email>" for an "audience:" scope, otherwise a one-time
// code "gcode.<id>.<email>".
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.plus.Plus;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        String id = Plus.accountId(accountName);
        if (id == null) {
            throw new GoogleAuthException("No account " + accountName + " on this device");
        }
        return (scope.startsWith("audience:") ? "gid." : "gcode.") + id + "." + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
