package com.cylanix.tookbook.library;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;

import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.util.cache.MemoryLruImageCache;
import com.cylanix.tookbook.library.web.WebBase;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;
import com.syrevan.skyepub.SkyDatabase;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.LibraryServer;

import static org.junit.Assert.assertEquals;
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

    /** The sign-in stand-ins keep the device's accounts in static fields. */
    @Override
    protected void after() {
        FacebookSdk.deviceAccount(null, null);
        Plus.deviceAccount(null, null);
        System.clearProperty(VolleyHelper.SERVER_PROPERTY);
        server.stop();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs in through the sign-in screen and opens the shelf it starts, once the server's list is shown. */
    public static MainActivity signIn(String username, String password) throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn(signIn, username, password);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shelf(signIn)).setup().get();
        waitFor(() -> activity.findViewById(R.id.bottom_bar).isShown());
        return activity;
    }

    /** Types the e-mail and password on the sign-in page and taps Sign in. */
    public static void signIn(SignInActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.login_signin_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_singin_password)).setText(password);
        activity.findViewById(R.id.login_signin_frag_signin_button).performClick();
    }

    /** The shelf the sign-in screen starts, once it does. */
    public static Intent shelf(SignInActivity activity) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(activity).getNextStartedActivity();  // a permission request
            }
            return next != null && next.getComponent() != null;
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The session token of another client that signs in with the e-mail and password. */
    public String token(String username, String password) throws Exception {
        return call("/v3/user/login", null, new JSONObject().put("username", username)
                .put("passhash", WebBase.computeSHAHash(password))).getJSONObject("data").getString("token");
    }

    /** Another client of the server (the reader on another device): a POST of the body, with the token if any. */
    public JSONObject call(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("Authorization", "LDAuth token=\"" + token + "\"");
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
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
