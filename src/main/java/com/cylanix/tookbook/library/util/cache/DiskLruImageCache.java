package com.cylanix.tookbook.library.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.UIUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 Disk based image cache, backed by a memory cache.
 */
public class DiskLruImageCache implements ImageLoader.ImageCache {

	private DiskLruCache mDiskCache;
	private MemoryLruImageCache mMemoryCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 70;
    private boolean isMemoryCacheOnly = false;

    private int maxHeight = 160;
    private int maxWidth = 120;

	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	private static int IO_BUFFER_SIZE = 8 * 1024;

	public DiskLruImageCache( Context context, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat compressFormat, int quality, FragmentManager fragmentManager){
        mMemoryCache = MemoryLruImageCache.getInstance(fragmentManager);
		try {
			final File diskCacheDir = getDiskCacheDir(context, uniqueName );
			// DiskLruCache stores APP_VERSION with its entries and discards them when it changes.
			// VALUE_COUNT 1 gives each entry one stream, always at index 0.
			mDiskCache = DiskLruCache.open( diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize );
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch ( final IOException e ) {
			e.printStackTrace();
			// Without a disk cache, images are kept in memory only.
			isMemoryCacheOnly = true;
		}
	}

	private  boolean writeBitmapToFile( Bitmap bitmap, DiskLruCache.Editor editor )
			throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream( editor.newOutputStream( 0 ), IO_BUFFER_SIZE );
			return bitmap.compress( mCompressFormat, mCompressQuality, out );
		} finally {
			if ( out != null ) {
				out.close();
			}
		}
	}

    /**
     * Worked example: a 1000x800 image with the defaults reqWidth 120, reqHeight 160 gives
     * heightRatio 5 and widthRatio 8, so 5. The cap is 120*160*2 = 38400, and 800000/25 = 32000
     * fits, so 5 is returned. An image within both bounds returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth ) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should check
            // this is not the case, and if it is, keep increasing the inSampleSize
            // until it is an acceptable size
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels is going to require tons of memory
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;


            // Each step shrinks the decoded pixel count to totalPixels / inSampleSize squared.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }


        return inSampleSize;
    }

    private File getDiskCacheDir(Context context, String uniqueName) {

        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    public void setMemoryCacheOnly(boolean isMemoryCacheOnly) {
        this.isMemoryCacheOnly = isMemoryCacheOnly;
    }

    /**
     * These bounds apply only to bitmaps decoded from disk. Memory hits come back at whatever size
     * they were stored.
     */
    public void setMaxImageDimensions(int maxWidth, int maxHeight) {
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
    }

	@Override
	public void putBitmap( String key, Bitmap data ) {
        // The memory cache is written even in memory-only mode and for a null key. Only the disk
        // write is skipped in those cases.
        mMemoryCache.putBitmap(key, data);
        if(!isMemoryCacheOnly && null != key) {

            // Disk entries are keyed by the decimal hashCode, so any keys with an equal hashCode
            // share one entry. getBitmap and containsKey must derive the key the same way.
            final String keyHash = String.valueOf(key.hashCode());
            DiskLruCache.Editor edit = null;

            try {
                // edit() returns null while the entry is already being edited. In that case this
                // write is dropped.
                edit = mDiskCache.edit(keyHash);
                if (edit != null) {
                    // The entry is committed only if compress succeeded. Otherwise it is aborted,
                    // so no half-written value is kept.
                    if (writeBitmapToFile(data, edit)) {
                        mDiskCache.flush();
                        edit.commit();
                    } else {
                        edit.abort();
                    }
                }

            } catch (final IOException e) {

                try {
                    if (edit != null)
                        edit.abort();
                } catch (IOException e1) {
                    // no op
                }
            }
        }
	}

	@Override
	public Bitmap getBitmap( String key ) {

        // A memory hit returns at once without touching the disk or re-decoding.
        Bitmap bitmap = mMemoryCache.getBitmap(key);

        if(bitmap != null) {
            return bitmap;
        }

        // In memory-only mode a memory miss returns null.
        if(isMemoryCacheOnly) {
            return bitmap;
        }

        DiskLruCache.Snapshot snapshot = null;
		try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            if(null != key) {

                final String keyHash = String.valueOf(key.hashCode());
                snapshot = mDiskCache.get(keyHash);
                if (snapshot != null) {
                    InputStream in = snapshot.getInputStream(0);

                    if (in != null) {
                        // First pass only reads the image bounds to pick a sample size
                        BitmapFactory.decodeStream(new BufferedInputStream(in, IO_BUFFER_SIZE), null, options);

                        // The sample size comes from maxWidth and maxHeight, which default to
                        // 120x160.
                        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

                        if (UIUtils.hasHoneycomb()) {
                            options.inMutable = true;
                        }
                        options.inJustDecodeBounds = false;
                    }
                    // A fresh snapshot is needed since the first stream has been consumed
                    snapshot.close();
                    snapshot = mDiskCache.get(keyHash);
                    InputStream snapshotIn = snapshot.getInputStream(0);
                    if (in != null) {
                        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(snapshotIn, IO_BUFFER_SIZE), null, options);

                        // A disk hit is copied into memory so the next lookup skips decoding.
                        if(bitmap != null)
                            mMemoryCache.putBitmap(key, bitmap);
                    }
                }
            }
		} catch ( final IOException e ) {
			e.printStackTrace();
		} finally {
			if ( snapshot != null ) {
				snapshot.close();
			}
		}
		return bitmap;
	}

	/**
	 * This checks the disk cache only, not the memory cache. A null key always gives false.
	 */
	public boolean containsKey( String key ) {

		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
        if(key != null) {
            try {
                snapshot = mDiskCache.get(String.valueOf(key.hashCode()));
                contained = snapshot != null;
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
        }

		return contained;

	}

	public void clearCache() {
        LogUtils.LOGD("cache_test_DISK_", "disk cache CLEARED" );
        try {
            mMemoryCache.clearCache();
            // delete() also closes the DiskLruCache, so an empty one is opened again in the same
            // folder with the same size.
            mDiskCache.delete();
            mDiskCache = DiskLruCache.open(mDiskCache.getDirectory(), APP_VERSION, VALUE_COUNT, mDiskCache.getMaxSize());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

}
