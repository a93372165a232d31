package com.cylanix.tookbook.library;

import android.os.Looper;

import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.util.cache.MemoryLruImageCache;
import com.syrevan.skyepub.SkyDatabase;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.LibraryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in and points the app at it. The app keeps process-wide singletons, and
 * Robolectric reuses one class loader for the tests, so they are cleared before each test.
 */
public class ServerRule extends ExternalResource {

    public LibraryServer server;

    @Override
    protected void before() throws Exception {
        for (Class<?> c : new Class<?>[] {DatabaseHelper.class, PrefUtils.class, MemoryLruImageCache.class, SkyDatabase.class}) {
            clear(c, "mInstance");
        }
        clear(PrefUtils.class, "uniqueID");
        clear(VolleyHelper.class, "mRequestQueue");
        clear(VolleyHelper.class, "mImageLoader");
        clear(Config.class, "mContext");
        GlobalDataHelper.setIsSubscriptionValid(false);
        server = LibraryServer.start();
        System.setProperty(VolleyHelper.SERVER_PROPERTY, server.url());
    }

    @Override
    protected void after() {
        System.clearProperty(VolleyHelper.SERVER_PROPERTY);
        server.stop();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (Volley answers on it), at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
