/*
 * A Robolectric test signs in, opens Settings and Help from MainActivity's menu, and builds
 * WebViewActivity from the help intent. It checks the help URL and the user name the page's
 * "Android" interface returns, and that a link no app handles leaves the page open.
 */
package com.cylanix.tookbook.library.ui;

import android.content.Intent;
import android.webkit.WebView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.ui.settings.SettingsActivity;
import com.cylanix.tookbook.library.web.WebBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void menuOpensHelpWithTheUserName() throws Exception {
        ServerRule.signIn("ana@example.com", "lantern42");
        // A fresh MainActivity is built after sign-in, and its menu is then used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals(WebBase.LIBRARY_HELP_PAGE, shadowOf(webView).getLastLoadedUrl());
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        // The page's script gets the signed-in user's e-mail through this interface.
        assertEquals("ana@example.com", ((WebViewActivity.WebViewFragment.WebAppInterface) android).getUserName());

        // a link that no installed app handles leaves the help page open
        shadowOf(activity.getApplication()).checkActivities(true);
        // True means the WebView does not load the mailto link itself; the activity handles the
        // failed start and stays open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@readingapp.example"));
        assertFalse(activity.isFinishing());
    }
}
