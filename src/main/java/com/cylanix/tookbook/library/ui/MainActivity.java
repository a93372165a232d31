package com.cylanix.tookbook.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.PrefUtils;

/**
 * Launcher screen holding the bookshelf (LibraryFragment). A reader who is not signed in is sent to
 * SignInActivity, which starts this activity again after a login with the "arg_launch_*" extras.
 */
public class MainActivity extends ActionBarActivity implements LibraryFragment.Callbacks {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(MainActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);

        if (!PrefUtils.getInstance().isLoggedIn(this, false)) {
            LogUtils.LOGD(DEBUG_TAG, "Not logged in, starting sign in");
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new LibraryFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are handled by LibraryFragment, which inflates no menu of its own.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDownloadBook(BookEntry book) {
    }

    @Override
    public void onCheckSubscription(boolean subscriptionValid) {
    }

    @Override
    public void onOpenBook(BookEntry book) {
    }
}
