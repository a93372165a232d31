package com.cylanix.tookbook.library.util;

import android.preference.Preference;

public class SocialLoginUtils {

    /**
     * Implemented by the screens that sign in with Facebook (authority 1) or Google (2). Actions:
     * 1 sign in or connect, 2 sign out, 3 revoke or disconnect.
     */
    public interface SocialLoginCallbacks {

        void onSocialSignIn(int signInAuthority, int action, boolean autoCreateUser);

        void onSocialRegisterButton(int signInAuthority, Preference preference);
    }
}
