/*
 * Serves chapter content by decrypting files with a fixed key and keeping the plaintext in a
 * memory-bounded LRU cache keyed by href. getLength and getInputStream both check the cache first.
 * On a miss they decrypt path/href, store the result and read it back, so whichever is called
 * first pays for decryption and the other hits the cache. isExists and getLastModified skip the
 * cache and look at the file on disk.
 */
package com.syrevan.skyepub.util;

import android.util.LruCache;

import com.cylanix.tookbook.library.util.encryption.LDFileDecrypter;
import com.syrevan.epub.ContentListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class ContentHandlerChapterEncryptionCache implements ContentListener {

    // 15% of the maximum heap size
    private static final float DEFAULT_MEM_CACHE_PERCENT = 0.15f;

    /**
     * Capacity and entry sizes are both in kilobytes; integer division makes a 3000-byte chapter
     * count as 2 and anything under 1024 bytes count as 0.
     */
    LruCache<String, byte[]> mFileCache = new LruCache<>(calculateMemCacheSize(DEFAULT_MEM_CACHE_PERCENT)) {
        @Override
        protected int sizeOf(String key, byte[] file) {
            // In kilobytes, as the cache size is
            return file.length / 1024;
        }
    };

    /**
     * Calculate a cache size from a percentage of the maximum heap size.
     *
     * @param percent Percent of the maximum heap size to use.
     *                Must be between 0.05 (5%) and 0.8 (80%).
     * @return Cache size in kilobytes.
     */
    private int calculateMemCacheSize(float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        // Example: a 256 MB heap gives 0.15 × 268435456 / 1024 = 39321.6, rounded to 39322 KB.
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    private void addToMemCache(String key, byte[] file) {
        if (key != null && file != null) {
            // An existing entry is left in place, so decrypting the same href again never replaces
            // the cached bytes.
            if (mFileCache.get(key) == null) {

                mFileCache.put(key, file);
            }
        }
    }

    /**
     * A null key yields an empty array and an unknown key yields null, which is why callers test
     * for both.
     */
    public byte[] getFromMemCache(String key) {
        if (key != null) {
            return mFileCache.get(key);
        }
        return new byte[0];
    }

    /**
     * Key passed to every decryptSegmented call.
     */
    String mFileKey;

    public ContentHandlerChapterEncryptionCache(String aFileKey) {
        mFileKey = aFileKey;
    }

    @Override
    public long getLength(String path, String href) {
        String aFullPath = path + "/" + href;
        byte[] fileFromCache = getFromMemCache(href);
        long length = 0;
        if (fileFromCache != null && fileFromCache.length > 0) {
            length = fileFromCache.length;
        } else {
            try {
                // Any failure here ends in the caught exception and a length of 0, including a
                // decryption that returns null: it is never cached, so reading its length throws.
                addToMemCache(href, LDFileDecrypter.decryptSegmented(aFullPath, mFileKey));
                fileFromCache = getFromMemCache(href);
                length = fileFromCache.length;
            } catch (Exception e) {
            }
        }
        return length;
    }

    @Override
    public boolean isExists(String path, String href) {
        String aFullPath = path + "/" + href;
        File file = new File(aFullPath);
        return file.exists();
    }

    @Override
    public long getLastModified(String path, String href) {
        String aFullPath = path + "/" + href;
        File file = new File(aFullPath);
        long lastModified = 0;
        if (file.exists()) {
            lastModified = file.lastModified();
        }
        return lastModified;
    }

    @Override
    public InputStream getInputStream(String path, String href) {
        String aFullPath = path + "/" + href;
        byte[] fileFromCache = getFromMemCache(href);
        ByteArrayInputStream ins = null;
        if (fileFromCache != null && fileFromCache.length > 0) {
            ins = new ByteArrayInputStream(fileFromCache);
        } else {
            try {
                addToMemCache(href, LDFileDecrypter.decryptSegmented(aFullPath, mFileKey));
                byte[] file = getFromMemCache(href);
                ins = new ByteArrayInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null when decryption or the cache read fails.
        return ins;
    }
}
