package com.cylanix.tookbook.library.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.web.WebBase;

/**
 * Hosts WebViewFragment; the page URL arrives as the ARG_URL_TO_OPEN extra.
 */
public class WebViewActivity extends ActionBarActivity {

        public static final String ARG_URL_TO_OPEN = "arg_url_to_open";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web_view);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.app_name_library) + " " + Config.APP_VERSION);


        Bundle activityBundle = getIntent().getExtras();
            // On recreation the fragment manager restores the existing fragment, so a new one is
            // added only on first creation.
            if (savedInstanceState == null) {
                    WebViewFragment webViewFragment = new WebViewFragment();

                // pass bundle
                if (activityBundle != null && activityBundle.containsKey(ARG_URL_TO_OPEN)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ARG_URL_TO_OPEN, activityBundle.getString(ARG_URL_TO_OPEN));
                    webViewFragment.setArguments(bundle);
                }

                        getSupportFragmentManager().beginTransaction()
                                        .add(R.id.container, webViewFragment).commit();
                }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                // up navigation from the action bar
                case android.R.id.home:
                    // Up always returns to MainActivity, whichever screen started this one.
                    NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                        result = true;
                        break;
                default:
                        result = super.onOptionsItemSelected(item);
                    }

            return result;
        }

        /**
         * Fragment showing a web page in a WebView.
         */
        public static class WebViewFragment extends Fragment {

                ProgressBar mProgress;

        public WebViewFragment() {
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
                View rootView = inflater.inflate(R.layout.fragment_web_view, container,
                        false);

                final WebView webView = (WebView) rootView.findViewById(R.id.webView);
                mProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);

                // the passed url, or the default info page
                Bundle arg = getArguments();
                String urlToOpen;
                if (arg != null && arg.containsKey(ARG_URL_TO_OPEN)) {
                    urlToOpen = arg.getString(ARG_URL_TO_OPEN);
                } else {
                    // Used when no URL argument was passed.
                    urlToOpen = WebBase.LIBRARY_HELP_PAGE;
                }

                // the user name is only offered to pages of the library site
                if (isLibraryUrl(urlToOpen)) {
                    // The check uses only the first URL. Once added, the interface stays
                    // registered under the name Android for every later page loaded in this
                    // WebView.
                    webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
                }

                final Activity activity = getActivity();
                webView.setWebChromeClient(new WebChromeClient() {
                });

                webView.setWebViewClient(new WebViewClient() {

                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // INVISIBLE keeps the bar's layout space, so the page does not shift when
                        // loading ends.
                        mProgress.setVisibility(View.INVISIBLE);


                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri changedUrl = Uri.parse(url);
                        String host = changedUrl.getHost();

                        // Only the exact host WebBase.LIBRARY_HOST stays in the WebView. Subdomains and
                        // every other host are handed to an outside app.
                        if (WebBase.LIBRARY_HOST.equals(host))
                            return false; // procède l'url dans la WebView
                        else {
                            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No installed app handles the link's scheme, so the page stays.
                                return true;
                            }
                            // After an external link this screen closes, so coming back from the
                            // other app lands on the screen before it.
                            if (getActivity() != null) getActivity().finish(); // finish activity so we dont pile up activities
                            return true;
                        }

                    }
                });

                // open the passed url, or the default info page
                webView.loadUrl(urlToOpen);

                return rootView;
            }

            /**
             * Exact host match only, so a null URL, a relative URL or a subdomain gives false.
             */
            private static boolean isLibraryUrl(String url) {
                if (url == null) return false;
                return WebBase.LIBRARY_HOST.equals(Uri.parse(url).getHost());
            }

            // JavaScript interface exposing the user name to the page
            public class WebAppInterface  {
                Context mContext;

        /** Instantiate the interface and set the context */
		        WebAppInterface(Context c) {
			        mContext = c;
		        }

		        //This method is accessible to Javascript
        	@JavascriptInterface
		        public String getUserName() {
			        // if the user name is empty return empty
			        String userName = PrefUtils.getInstance().getUserNameQuick(mContext);
			        // A null stored name is also mapped to an empty string, so the page always
			        // receives a string.
			        userName  = TextUtils.isEmpty(userName) ? "" : userName;

			        return userName;
		      }
            }
	    }



    }
