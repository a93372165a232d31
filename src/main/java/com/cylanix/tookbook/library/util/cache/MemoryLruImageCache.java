package com.cylanix.tookbook.library.util.cache;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory image cache shared by the whole app, sized to an eighth of the heap. Null keys and
 * bitmaps are ignored.
 */
public class MemoryLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static MemoryLruImageCache mInstance;

    /**
     * The one instance lives as long as the process, so the fragment manager is not needed to
     * keep it.
     */
    public static MemoryLruImageCache getInstance(FragmentManager fragmentManager) {
        if (mInstance == null)
            mInstance = new MemoryLruImageCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        return mInstance;
    }

    /**
     * @param maxSize in kilobytes
     */
    private MemoryLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return url != null ? get(url) : null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (url != null && bitmap != null)
            put(url, bitmap);
    }

    public void clearCache() {
        evictAll();
    }
}
