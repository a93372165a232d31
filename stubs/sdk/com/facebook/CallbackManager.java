// Stand-in for the Facebook SDK's CallbackManager. The login stand-in delivers its result itself,
// so nothing comes through onActivityResult.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
