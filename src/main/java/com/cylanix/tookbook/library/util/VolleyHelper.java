package com.cylanix.tookbook.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cylanix.tookbook.library.util.cache.DiskLruImageCache;

/**
 * The app's one request queue and image loader. Every request goes through rewriteUrl.
 */
public class VolleyHelper {

    /** System property naming the server that answers every service URL, e.g. http://127.0.0.1:41234 */
    public static final String SERVER_PROPERTY = "tookbook.server";

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    /**
     * Only the first call builds the queue and the image cache; later calls (Config.init runs on
     * every activity's onCreate) change nothing.
     */
    public static void init(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat,
                            int quality, FragmentManager fragmentManager) {
        if (mRequestQueue != null)
            return;

        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                return VolleyHelper.rewriteUrl(url);
            }
        }));
        mImageLoader = new ImageLoader(mRequestQueue,
                new DiskLruImageCache(context, uniqueName, diskCacheSize, compressFormat, quality, fragmentManager));
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * With the server property set, scheme, host and port of the URL are replaced by it and the
     * path and query are kept: https://host/v3/user/login becomes http://127.0.0.1:41234/v3/user/login.
     * Without it the URL is returned unchanged.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null)
            return url;

        int hostStart = url.indexOf("://");
        if (hostStart < 0)
            return url;
        int pathStart = url.indexOf('/', hostStart + 3);
        return pathStart < 0 ? server : server + url.substring(pathStart);
    }
}
