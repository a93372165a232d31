/*
 * Reports whether the device has an active network that is connected, as the system connectivity
 * service sees it.
 */
package com.cylanix.tookbook.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when the active network (wifi or mobile) is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null and the result is false; a network that is still
        // connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
