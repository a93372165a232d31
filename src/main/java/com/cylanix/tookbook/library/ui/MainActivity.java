/*
 * Entry screen that either redirects to sign-in or hosts the bookshelf fragment and serves its
 * callbacks. A download posts the book guid, device id and a preview flag and receives raw bytes.
 * onBookDownloaded then either shows the server's JSON refusal or saves the file, updates the
 * database row and passes the book to onOpenBook. onOpenBook sends .tbk files through
 * LDFileDecrypter and opens .epub files directly. A single ProgressDialog field, created lazily
 * and cleared on hide, is shared by the download and the later reader launch.
 */
package com.cylanix.tookbook.library.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.ui.settings.SettingsActivity;
import com.cylanix.tookbook.library.ui.settings.SettingsFragment;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.IOUtils;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.PremissionsUtil;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.util.encryption.LDFileDecrypter;
import com.cylanix.tookbook.library.web.WebBase;
import com.syrevan.skyepub.ReadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen holding the bookshelf (LibraryFragment). A reader who is not signed in is sent to
 * SignInActivity, which starts this activity again after a login with the "arg_launch_*" extras.
 * Books are downloaded here, decrypted with LDFileDecrypter and handed to the reader.
 */
public class MainActivity extends ActionBarActivity implements LibraryFragment.Callbacks {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(MainActivity.class);

    private static final String URL_DOWNLOAD = "https://sapp.library-service.example/v3/library/download";

    private ProgressDialog mProgressDialog;
    private TextView mBottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs ahead of the login check, so it happens on every creation, including the redirect
        // path.
        Config.init(this);

        // This path never sets the layout, so mBottomBar stays null for this instance, and
        // onResume's isFinishing check keeps it from being touched.
        if (!PrefUtils.getInstance().isLoggedIn(this, false)) {
            LogUtils.LOGD(DEBUG_TAG, "Not logged in, starting sign in");
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        mBottomBar = (TextView) findViewById(R.id.bottom_bar);
        // Only on a fresh start: after recreation the fragment manager restores the shelf, and the
        // membership prompt is not offered again.
        if (savedInstanceState == null) {
            LibraryFragment libraryFragment = new LibraryFragment();
            // The fragment reports its screen when the hint is set, which a plain container never does
            libraryFragment.setUserVisibleHint(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, libraryFragment).commit();
            // After a sign-up, sign-in asks to offer the VIP membership or its renewal
            String whatToLaunch = getIntent().getStringExtra("arg_what_to_launch");
            // Either launch value opens the membership check, and the boolean marks a renewal; for
            // example, arg_launch_ask_is_vip passes false.
            if ("arg_launch_ask_is_vip".equals(whatToLaunch) || "arg_launch_renew_membership".equals(whatToLaunch)) {
                SettingsFragment.checkIsVipUser(this, "arg_launch_renew_membership".equals(whatToLaunch));
            }
        }

        // Sent by SignInActivity after a login: the session's subscription state and waiting
        // notifications are fetched once.
        if (getIntent().getBooleanExtra("arg_launch_user_details", false)) {
            // Removed so that a recreation, which reuses the same intent, does not fetch the user
            // info again.
            getIntent().removeExtra("arg_launch_user_details");
            PrefUtils.getInstance().sendUserShortInfo(this, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged out (e.g. from the settings), the bar offers to sign in again.
        if (!isFinishing() && !PrefUtils.getInstance().isLoggedIn(this, false)) {
            // Only onCheckSubscription hides the bar again; otherwise it stays visible with the
            // sign-in offer.
            showBottomBar(PrefUtils.getInstance().getBottomBarSignInText(this), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, SignInActivity.class));
                    // Finishing here keeps Back from returning to the logged-out shelf.
                    finish();
                }
            });
        }
    }

    /**
     * The one bar serves both the sign-in and renewal offers, and each call replaces the previous
     * text and click handler.
     */
    private void showBottomBar(String text, View.OnClickListener onClick) {
        mBottomBar.setText(text);
        mBottomBar.setOnClickListener(onClick);
        mBottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a storage permission result that verifyPermissions accepts reloads the shelf; a
        // denial leaves it unchanged.
        if (requestCode == LibraryFragment.REQUEST_STORAGE && PremissionsUtil.verifyPermissions(grantResults)) {
            LibraryFragment fragment = (LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            // The container may hold no fragment at this moment, hence the null check.
            if (fragment != null) {
                fragment.refreshListContent();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh is handled by LibraryFragment, which inflates no menu of its own.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, WebViewActivity.class).putExtra(WebViewActivity.ARG_URL_TO_OPEN, WebBase.LIBRARY_HELP_PAGE));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Downloads the whole book with a valid subscription, otherwise its preview. The file is saved
     * in the library dir under the book hash, so LibraryFragment finds it again, and then opened.
     */
    @Override
    public void onDownloadBook(final BookEntry book) {
        // Fixed at request time and later stored on the book, so a preview download stays marked
        // as a preview even if the subscription changes meanwhile.
        final boolean preview = !GlobalDataHelper.isSubscriptionValid();
        final String token = PrefUtils.getInstance().getTokenQuick(this);
        final JSONObject downloadJson = new JSONObject();
        try {
            downloadJson.put("bookGuid", book.getBookGuid());
            downloadJson.put("deviceId", PrefUtils.id(this));
            downloadJson.put("preview", preview);
        } catch (JSONException e) {
            LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR LIBRARY DOWNLOAD" + e.toString());
            // Returns before the progress dialog is shown, so there is nothing to hide.
            return;
        }

        WebBase.logServerRequest(URL_DOWNLOAD, downloadJson.toString());

        // A raw Request<byte[]> is used because a success body is the book file itself; a JSON
        // refusal is told apart later by its first byte.
        Request<byte[]> downloadRequest = new Request<byte[]>(Request.Method.POST, URL_DOWNLOAD,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR - LIBRARY DOWNLOAD - " + volleyError.toString());
                        hideProgress();
                        UIUtils.createAlertDialog(MainActivity.this, R.string.dialog_title_info, R.string.message_error_transmission);
                    }
                }) {

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Passes the body bytes through untouched; Volley sends non-success HTTP statuses
                // to the error listener instead.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // Progress is hidden before the result is handled, whatever the outcome.
                hideProgress();
                onBookDownloaded(book, preview, data);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // getBytes() uses the platform default charset, which is UTF-8 on Android and so
                // matches the declared content type.
                return downloadJson.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };

        // Creates and shows the dialog at 0 percent; the download itself reports no progress.
        showProgress(0);
        // A 60 s timeout with 0 retries, so a slow large book is never re-requested from scratch;
        // a timeout goes to the error listener.
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getRequestQueue().add(downloadRequest);
    }

    /**
     * A refusal comes back as the usual JSON envelope instead of the book file.
     */
    private void onBookDownloaded(BookEntry book, boolean preview, byte[] data) {
        // A file body is not expected to start with '{'. An empty body fails the length check and
        // is saved as a zero-byte file.
        if (data.length > 0 && data[0] == '{') {
            try {
                // new String(data) decodes with the default charset before the envelope is parsed.
                ServerResponse response = WebBase.parseServerResponse(URL_DOWNLOAD, new JSONObject(new String(data)));
                LogUtils.LOGE(DEBUG_TAG, "SERVER ERROR - " + response.getMsg());
                UIUtils.createAlertDialog(this, R.string.dialog_title_info, response.getMsg());
            } catch (JSONException e) {
                LogUtils.LOGE(DEBUG_TAG, "JSON PARSE ERROR - LIBRARY DOWNLOAD");
            }
            return;
        }

        File libraryDir = new File(Config.getAppLibraryDir());
        // The name is the hash of guid and user id with the format appended directly, with no
        // separator added, so the same book and user always map to the same path.
        File bookFile = new File(libraryDir, IOUtils.getBookHash(book.getBookGuid(), PrefUtils.getInstance().getUserIdQuick(this)) + book.getFormat());
        try {
            // The result of mkdirs is ignored because it is also false when the dir already
            // exists; a real failure surfaces as the FileOutputStream IOException.
            libraryDir.mkdirs();
            FileOutputStream out = new FileOutputStream(bookFile);
            out.write(data);
            out.close();
        } catch (IOException e) {
            LogUtils.LOGE(DEBUG_TAG, "Saving the book failed " + e.getMessage());
            UIUtils.createAlertDialog(this, R.string.dialog_title_info, R.string.message_error_transmission);
            return;
        }
        // The database row changes only after the whole file is written, so a failed save leaves
        // the row's location as it was.
        book.setLocationOnDisk(bookFile.getPath());
        book.setIsPreview(preview);
        DatabaseHelper.getInstance(this).updateBookEntry(book);
        // Opens right away; for a .tbk file this starts decryption.
        onOpenBook(book);
    }

    /**
     * A .tbk book is decrypted whole into the cache dir and then read in ReadBookActivity.
     */
    @Override
    public void onOpenBook(BookEntry book) {
        String location = book.getLocationOnDisk();
        // The handler is chosen by file extension only, and a location ending in neither extension
        // is ignored.
        if (location.endsWith(Config.TBK)) {
            // Named by guid in the cache dir, so reopening the same book targets the same output
            // path.
            File decrypted = new File(getCacheDir(), book.getBookGuid() + Config.EPUB);
            // Asynchronous: the call returns at once, and the decrypter reports back to this
            // activity, passed as the context.
            LDFileDecrypter.asyncDecryptFile(location, decrypted.getPath(), PrefUtils.getInstance().getDecryptionKey(this, book.getBookGuid()), this, book.getBookGuid());
        } else if (location.endsWith(Config.EPUB)) {
            // Unencrypted EPUBs go to the library's own reading activity with the on-disk path,
            // not to ReadBookActivity.
            startActivity(new Intent(this, ReadingActivity.class).putExtra("bookPath", location).putExtra("bookId", book.getBookGuid()));
        }
    }

    /**
     * Without a valid subscription the bar offers to renew the membership.
     */
    @Override
    public void onCheckSubscription(boolean subscriptionValid) {
        if (subscriptionValid) {
            // Hides whichever bar was showing, including a sign-in offer set in onResume.
            mBottomBar.setVisibility(View.GONE);
        } else {
            showBottomBar(PrefUtils.getInstance().getBottomBarRenewMembershipText(this), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The true argument marks a renewal, the same as the
                    // arg_launch_renew_membership launch.
                    SettingsFragment.checkIsVipUser(MainActivity.this, true);
                }
            });
        }
    }

    public void launchReader(String decryptedFilePath, int bookGuid) {
        // The dialog is dismissed before the reader starts so it is not left open on this
        // activity.
        hideProgress();
        Intent intent = new Intent(this, ReadBookActivity.class);
        intent.putExtra("bookPath", decryptedFilePath);
        intent.putExtra("bookId", bookGuid);
        startActivity(intent);
    }

    public void showProgress(int percent) {
        // Built only when none exists; later calls only move the bar, so the message and
        // non-cancelable setting are applied once per show cycle.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.message_opening_book));
            // Because it cannot be cancelled, only hideProgress removes it, so each path after
            // showProgress must reach hideProgress.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        mProgressDialog.setProgress(percent);
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Cleared so the next showProgress builds a fresh dialog instead of updating a
            // dismissed one.
            mProgressDialog = null;
        }
    }

    /**
     * Called by LDFileDecrypter, which sends no last progress on a failure.
     */
    public void showBookDecryptErrorDialog() {
        hideProgress();
        UIUtils.createAlertDialog(this, R.string.dialog_title_info, R.string.message_book_decrypt_error);
    }
}
