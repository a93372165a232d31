package com.cylanix.tookbook.library.ui;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.ContentHandlerChapterEncryptionCache;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.chapterItem;
import com.cylanix.tookbook.library.data.highlightItem;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.ui.notes.NotePopupFragment;
import com.cylanix.tookbook.library.ui.notes.NotesClickListActivity;
import com.cylanix.tookbook.library.ui.notes.NotesListActivity;
import com.cylanix.tookbook.library.ui.search.SearchFragment;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.IOUtils;
import com.cylanix.tookbook.library.util.JavaScriptFunctions;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.lanrito.androidwebviewselection.BTWebViewOld;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.EncryptionData;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EncryptionDocument;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * The web-view reader of a decrypted .tbk book (an EPUB), started by MainActivity.launchReader
 * with the extras "bookPath" and "bookId" (the book's guid). The book is unpacked into its folder
 * under PrefUtils.booksFolderLocation and its chapters are stored in the Chapters table under the
 * guid. One chapter at a time is shown in BTWebViewOld, where JavaScriptFunctions lays it out in
 * columns one screen wide; the page answers through the JSInterface bridge. The chapter, page and
 * share of the book read are written back to the book's row, which the shelf shows. Highlights
 * and notes made on a selection are kept in the Highlights and Notes tables and drawn again when
 * their chapter is opened; the Notes item of the action bar lists the book's notes.
 */
public class ReadBookActivity extends ActionBarActivity implements TextSettingsFragment.Callbacks, SearchFragment.Callbacks,
        NotePopupFragment.Callbacks {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(ReadBookActivity.class);

    /** The algorithm of fonts mangled the Adobe way, in META-INF/encryption.xml. */
    private static final String ADOBE_FONT_ALGORITHM = "http://ns.adobe.com/pdf/enc#RC";

    private static final Pattern HEAD = Pattern.compile("<head[^>]*>(.*?)</head>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * What every chapter page loads: jQuery and rangy (webjars), the selection script of the
     * TextSelection interface, and getTag, which JavaScriptFunctions.insertSpanWhereNeeded calls:
     * the name of the first tag in a piece of HTML, e.g. "i" for "</i>".
     */
    private static final String PAGE_SCRIPTS =
            "<script src=\"file:///android_asset/webjars/jquery.min.js\"></script>" +
            "<script src=\"file:///android_asset/webjars/rangy-core.min.js\"></script>" +
            "<script src=\"file:///android_asset/webjars/rangy-serializer.min.js\"></script>" +
            "<script src=\"file:///android_asset/js/android.selection.js\"></script>" +
            "<script>function getTag(str) { var tag = /<\\/?\\s*([a-zA-Z0-9]+)/.exec(str); return tag ? tag[1].toLowerCase() : ''; }</script>";

    /** Background of the reader for the themes 0 light, 1 dark and 2 yellow. */
    private static final int[] THEME_COLORS = {Color.WHITE, Color.BLACK, 0xfff5ecc8};

    private static Context mContext;

    private BTWebViewOld mWebView;
    private View mProgress;
    private JavaScriptFunctions mJavaScriptFunctions = new JavaScriptFunctions();

    private int mBookId;
    private BookEntry mBook;
    private String mBookFolder;
    private Book mEpub;
    private ArrayList<chapterItem> mChapters = new ArrayList<chapterItem>();

    private int mCurrentChapter;
    private int mCurrentPage;
    private int mPageCount;
    private int mScreenWidth;
    /** The page the next laid out chapter opens at; its last page when mFirstOrLast is "last". */
    private int mGoToPage;
    private String mFirstOrLast = "first";
    private String mHrefFromToc = "";
    private boolean mFromToc;
    private boolean mChangeSettings;
    private boolean mShowImage;
    private float mLastTouchedX;
    private float mLastTouchedY;

    // Highlights and notes: a tapped highlight and pending jumps to one
    private boolean mModeUpdateHighlight;
    private int mLastHighlightStartIndex;
    private int mLastHighlightEndIndex;
    private String mGoToHighlight = "";
    private String mGoToNote = "";
    // The range of a new note, its text from the editor, and the last tapped note
    private int mNoteStartIndex;
    private int mNoteEndIndex;
    private String mNoteText;
    private noteItem mLastNote;

    // Search: the match to mark once the chapter opened from the search list is laid out
    private static final String SEARCH_ID = "search";
    private String mSearchText = "";
    private int mSearchMatchOrder;

    /** Step of the text zoom (PrefUtils zoom, in percent) of the text size buttons. */
    private static final int ZOOM_STEP = 10;

    /**
     * The application context of the reader, for JavaScriptFunctions.
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_book);
        mContext = getApplicationContext();

        mWebView = (BTWebViewOld) findViewById(R.id.readBookWebView);
        mWebView.setMainActivityRef(this);
        mWebView.addJavascriptInterface(new JSInterface(), "JSInterface");
        // the chapter pages load the book's pictures and styles from its folder
        mWebView.getSettings().setAllowFileAccess(true);
        mProgress = findViewById(R.id.readBookProgress);
        PrefUtils.getInstance().setApplicationBrightness(this, PrefUtils.getInstance().getBrightness(this));

        mBookId = getIntent().getIntExtra("bookId", PrefUtils.getInstance().getLastBookId(this));
        PrefUtils.getInstance().setLastBookId(this, mBookId);
        mBook = DatabaseHelper.getInstance(this).getBookEntry(PrefUtils.getInstance().getUserIdQuick(this), mBookId);
        mBookFolder = PrefUtils.booksFolderLocation + "/" + mBookId;
        // NotesMyFragment opens a note with its chapter and range only: the book is the last one,
        // as MainActivity decrypted it into the cache
        String bookPath = getIntent().getStringExtra("bookPath");
        if (bookPath == null) {
            bookPath = new File(getCacheDir(), mBookId + Config.EPUB).getPath();
        }
        if (getIntent().hasExtra("goToNote")) {
            setGoToNote(getIntent().getStringExtra("goToNote"));
            mBook.setChapterIndex(getIntent().getIntExtra("noteChapter", 0));
            mBook.setChapterPage(0);
        }
        new OpenBookTask().execute(bookPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read_book, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchText(query);
                return false;  // the search view then hides the keyboard
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_chapters) {
            showFragment(R.id.fragmentActionsContainer, new ChapterListFragment());
            return true;
        }
        if (item.getItemId() == R.id.action_text_settings) {
            showFragment(R.id.fragmentTextSettingsContainer, new TextSettingsFragment());
            return true;
        }
        if (item.getItemId() == R.id.action_notes) {
            showNotesList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().findFragmentById(R.id.fragmentActionsContainer) instanceof SearchFragment) {
            onCloseSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unpacks and reads the book off the main thread, then opens the chapter last read.
     */
    private class OpenBookTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                IOUtils.unzip(params[0], new File(mBookFolder));
                mEpub = new EpubReader().readEpub(new FileInputStream(params[0]));
                EncryptionDocument.read(mEpub, mEpub.getResources());
                if (mEpub.getEncryptiondata() != null) {
                    for (EncryptionData encryptionData : mEpub.getEncryptiondata()) {
                        if (ADOBE_FONT_ALGORITHM.equals(encryptionData.getAlgorithm())) {
                            new ContentHandlerChapterEncryptionCache(PrefUtils.getInstance().getDecryptionKey(ReadBookActivity.this, mBookId), mEpub)
                                    .obfuscateFonts(new File(mBookFolder), mEpub.getMetadata().getIdentifiers().get(0).getValue());
                            break;
                        }
                    }
                }
                storeChapters();
                return true;
            } catch (IOException e) {
                LogUtils.LOGE(DEBUG_TAG, "Reading the book failed " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success || mChapters.isEmpty()) {
                Toast.makeText(ReadBookActivity.this, R.string.message_book_decrypt_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mGoToPage = mBook.getChapterPage();
            openChapter(mBook.getChapterIndex() < mChapters.size() ? mBook.getChapterIndex() : 0);
        }
    }

    /**
     * One row a spine item: its HTML, plain text, length, share of the book's text in percent and
     * its title in the table of contents (else its number). Rows of an earlier reading are replaced.
     */
    private void storeChapters() throws IOException {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        for (chapterItem chapter : databaseHelper.getChapterEntriesForBookId(mBookId)) {
            databaseHelper.deleteChapterEntry(chapter);
        }
        ArrayList<chapterItem> chapters = new ArrayList<chapterItem>();
        int bookLength = 0;
        for (int i = 0; i < mEpub.getSpine().size(); i++) {
            Resource resource = mEpub.getSpine().getResource(i);
            chapterItem chapter = new chapterItem();
            chapter.setBookId(mBookId);
            chapter.setChapterNumber(i);
            chapter.setChapterHtml(new String(resource.getData(), "UTF-8"));
            chapter.setText(Html.fromHtml(part(chapter.getChapterHtml(), BODY)).toString().trim());
            chapter.setLength(chapter.getText().length());
            chapter.setChapterTitle(String.valueOf(i + 1));
            for (TOCReference tocReference : mEpub.getTableOfContents().getTocReferences()) {
                if (tocReference.getResource() == resource) {
                    chapter.setChapterTitle(tocReference.getTitle());
                    break;
                }
            }
            bookLength += chapter.getLength();
            chapters.add(chapter);
        }
        for (chapterItem chapter : chapters) {
            chapter.setTextPercentage(bookLength > 0 ? 100.0 * chapter.getLength() / bookLength : 0);
            databaseHelper.insertChapterEntry(chapter);
        }
        mChapters = databaseHelper.getChapterEntriesForBookId(mBookId);
    }

    private static String part(String html, Pattern pattern) {
        Matcher matcher = pattern.matcher(html);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Loads a chapter as a page of its own, with the book's folder as base URL. The view stays
     * hidden until BTWebViewOld has laid it out.
     */
    private void openChapter(int index) {
        mCurrentChapter = index;
        mCurrentPage = 0;
        mPageCount = 0;
        mWebView.setVisibility(View.INVISIBLE);

        String html = mChapters.get(index).getChapterHtml();
        String body = part(html, BODY).replace("<img ", "<img onclick=\"showImage(this)\" ")
                .replace("<svg ", "<svg onclick=\"showImageSvg(this)\" ").replace("<a ", "<a onclick=\"showHref(this)\" ");
        String page = "<html><head>" + part(html, HEAD) + PAGE_SCRIPTS +
                "<style>#ldChapterWrapper { padding: 0 " + Math.round(getMarginOffset() / getDensity()) + "px; }" + fontStyle() + "</style>" +
                "</head><body><div id=\"ldChapterWrapper\">" + body + "</div></body></html>";
        String href = mEpub.getSpine().getResource(index).getHref();
        mWebView.loadDataWithBaseURL(PrefUtils.getInstance().getBaseUrl(mEpub, String.valueOf(mBookId), href, mBookFolder, this),
                page, "text/html", "UTF-8", null);
    }

    /**
     * Chapter list: opens the chosen chapter at its first page.
     */
    public void openChapterFromToc(int index) {
        closeActionListFragment();
        setHrefFromToc("");
        setFromToc(true);
        mFirstOrLast = "first";
        openChapter(index);
    }

    /**
     * Opens the chapter of a link inside the book, e.g. "ch2.xhtml" or "ch2.xhtml#part"; a link
     * with no file ("#part") stays in the current chapter.
     */
    public void setCurrentChapterByHref(String href) {
        String file = href.contains("#") ? href.substring(0, href.indexOf("#")) : href;
        file = file.substring(file.lastIndexOf("/") + 1);
        int index = mCurrentChapter;
        for (int i = 0; i < mEpub.getSpine().size(); i++) {
            String chapterHref = mEpub.getSpine().getResource(i).getHref();
            if (!file.isEmpty() && chapterHref.substring(chapterHref.lastIndexOf("/") + 1).equals(file)) {
                index = i;
            }
        }
        mFirstOrLast = "first";
        openChapter(index);
    }

    private void goToPage(int page) {
        mCurrentPage = page;
        mWebView.scrollTo(page * mScreenWidth, 0);
        hideProgressBar();
        saveProgress();
    }

    /**
     * The book's row gets the chapter, the page and the share of the book read up to the end of
     * this page, in percent.
     */
    private void saveProgress() {
        double read = 0;
        for (int i = 0; i < mCurrentChapter; i++) {
            read += mChapters.get(i).getTextPercentage();
        }
        if (mPageCount > 0) {
            read += mChapters.get(mCurrentChapter).getTextPercentage() * (mCurrentPage + 1) / mPageCount;
        }
        mBook.setChapterIndex(mCurrentChapter);
        mBook.setChapterPage(mCurrentPage);
        mBook.setReadingPage(read);
        DatabaseHelper.getInstance(this).updateBookEntry(mBook);
    }

    /**
     * window.JSInterface of the chapter page. Its methods are called on the WebView's JavaScript
     * thread, so they work on the main thread.
     */
    public class JSInterface {

        @JavascriptInterface
        public void getWebviewWidth(final boolean changeSettings) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mJavaScriptFunctions.jsGetWebviewWidth(mWebView, changeSettings, getMarginOffset(), getDensity());
                }
            });
        }

        @JavascriptInterface
        public void saveNumberOfPages(final int pageCount, final boolean changeSettings, final int screenWidth, boolean makeBodyVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPageCount = pageCount;
                    mScreenWidth = screenWidth;
                    if (!mSearchText.isEmpty()) {
                        goToSearchMatch();
                        return;
                    }
                    if (changeSettings) {
                        goToPlaceRead();
                        return;
                    }
                    int page = "last".equals(mFirstOrLast) ? pageCount - 1 : Math.min(mGoToPage, pageCount - 1);
                    mFirstOrLast = "first";
                    mGoToPage = 0;
                    goToPage(Math.max(page, 0));
                }
            });
        }

        /** The next page, or the first page of the next chapter. */
        @JavascriptInterface
        public void nextPage(final int screenWidth) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenWidth = screenWidth;
                    if (mCurrentPage + 1 < mPageCount) {
                        goToPage(mCurrentPage + 1);
                    } else if (mCurrentChapter + 1 < mChapters.size()) {
                        mFirstOrLast = "first";
                        openChapter(mCurrentChapter + 1);
                    }
                }
            });
        }

        /** The previous page, or the last page of the previous chapter. */
        @JavascriptInterface
        public void previousPage(final int screenWidth) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenWidth = screenWidth;
                    if (mCurrentPage > 0) {
                        goToPage(mCurrentPage - 1);
                    } else if (mCurrentChapter > 0) {
                        mFirstOrLast = "last";
                        openChapter(mCurrentChapter - 1);
                    }
                }
            });
        }

        @JavascriptInterface
        public void goToPageInChapter(int outerWidth, final int page, final boolean makeVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goToPage(page);
                    if (makeVisible) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /** The page of the highlight jumped to; goToPageInChapter follows. */
        @JavascriptInterface
        public void setHighlightPosition(int page) {
            mCurrentPage = page;
        }

        /** The page of the note or anchor jumped to; goToPageInChapter follows. */
        @JavascriptInterface
        public void setNotePosition(int page) {
            mCurrentPage = page;
        }

        /** A tapped link: a web address opens in the browser, a link inside the book its chapter. */
        @JavascriptInterface
        public void showHref(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        hideActionBar();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        if (url.contains("#")) {
                            setHrefFromToc(url.substring(url.indexOf("#")));
                            setFromToc(true);
                        }
                        setCurrentChapterByHref(url);
                    }
                }
            });
        }

        /** A tapped picture, shown over the whole screen; time is in tenths of a second. */
        @JavascriptInterface
        public void showImage(final String src, double time) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShowImage(true);
                    Fragment fragment = new ImageFullscreenFragment();
                    Bundle args = new Bundle();
                    args.putString(ImageFullscreenFragment.ARG_SRC, src);
                    fragment.setArguments(args);
                    showFragment(R.id.fragmentImageFullscreenContainer, fragment);
                    hideActionBar();
                }
            });
        }

        @JavascriptInterface
        public void changeTheme(final int theme) {
            PrefUtils.getInstance().setTheme(ReadBookActivity.this, theme);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.readBookLayout).setBackgroundColor(THEME_COLORS[theme]);
                }
            });
        }

        @JavascriptInterface
        public void shareTextIntent(String text) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, null));
        }

        @JavascriptInterface
        public void copyTextClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }

        @JavascriptInterface
        public void logJavaScriptData(String group, String key, String value) {
            LogUtils.LOGD(DEBUG_TAG, group + " " + key + ": " + value);
        }

        /**
         * The offsets of the selection in the text of the body: a highlight is drawn on them at
         * once, a note waits for the editor's save.
         */
        @JavascriptInterface
        public void drawHighlight(final int start, final int end, final boolean isNote, final String color, boolean fromDatabase) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNote) {
                        mNoteStartIndex = start;
                        mNoteEndIndex = end;
                    } else {
                        mJavaScriptFunctions.insertHighlightNote(mWebView, String.valueOf(start), String.valueOf(end), "false", color, false, false, false, getReadingTheme());
                    }
                }
            });
        }

        /** A highlight or note the page has drawn, to be stored. */
        @JavascriptInterface
        public void saveRectsForSelection(final String json, final String color, final boolean isNote) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveSelection(json, color, isNote);
                }
            });
        }

        /** A tapped highlight, "data_highlight_<start>-<end>". */
        @JavascriptInterface
        public void onClickHighlight(final String highlightId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectHighlight(highlightId);
                }
            });
        }

        /** A tapped note, "<start>-<end>". */
        @JavascriptInterface
        public void onClickNote(final String noteId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNote(noteId);
                }
            });
        }
    }

    // ---- called by BTWebViewOld

    public BTWebViewOld getWebView() {
        return mWebView;
    }

    public ArrayList<chapterItem> getAllChapters() {
        return mChapters;
    }

    public int getBookId() {
        return mBookId;
    }

    public int getCurrentChapter() {
        return mCurrentChapter;
    }

    public int getGoToPage() {
        return mGoToPage;
    }

    public String getFirstOrLast() {
        return mFirstOrLast;
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /** The page margin in pixels (PrefUtils margin: 30, 60 or 120). */
    public int getMarginOffset() {
        return PrefUtils.getInstance().getMargin(this);
    }

    public int getReadingTheme() {
        return PrefUtils.getInstance().getTheme(this);
    }

    /** The stored theme on the new page and behind it. */
    public void applyTheme() {
        int theme = getReadingTheme();
        if (theme == 1) {
            mJavaScriptFunctions.jsApplyTheme(mWebView, theme);
        } else {
            mJavaScriptFunctions.jsRemoveTheme(mWebView, theme);
        }
        findViewById(R.id.readBookLayout).setBackgroundColor(THEME_COLORS[theme]);
    }

    public boolean getChangeSettings() {
        return mChangeSettings;
    }

    public void setChangeSettings(boolean changeSettings) {
        mChangeSettings = changeSettings;
    }

    public String getHrefFromToc() {
        return mHrefFromToc;
    }

    public void setHrefFromToc(String hrefFromToc) {
        mHrefFromToc = hrefFromToc;
    }

    public boolean getFromToc() {
        return mFromToc;
    }

    public void setFromToc(boolean fromToc) {
        mFromToc = fromToc;
    }

    public boolean getShowImage() {
        return mShowImage;
    }

    public void setShowImage(boolean showImage) {
        mShowImage = showImage;
    }

    /** Also ends the update mode of a tapped highlight: the page reports such a tap after it. */
    public void setLastTouchedX(float x) {
        mLastTouchedX = x;
        mModeUpdateHighlight = false;
    }

    public void setLastTouchedY(float y) {
        mLastTouchedY = y;
    }

    public void showProgressIndicator() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgress.setVisibility(View.GONE);
    }

    public void showHideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    private boolean isContainerVisible(int containerId) {
        return findViewById(containerId).getVisibility() == View.VISIBLE;
    }

    private void showFragment(int containerId, Fragment fragment) {
        getFragmentManager().beginTransaction().replace(containerId, fragment).commit();
        findViewById(containerId).setVisibility(View.VISIBLE);
    }

    private void removeFragment(int containerId) {
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        findViewById(containerId).setVisibility(View.GONE);
    }

    public boolean isFragmentActionsContainerVisible() {
        return isContainerVisible(R.id.fragmentActionsContainer);
    }

    public void closeActionListFragment() {
        removeFragment(R.id.fragmentActionsContainer);
    }

    public boolean isFragmentImageFullscreenContainerVisible() {
        return isContainerVisible(R.id.fragmentImageFullscreenContainer);
    }

    public void removeImageFragment() {
        removeFragment(R.id.fragmentImageFullscreenContainer);
    }

    public boolean isFragmentTextSettingsContainerVisible() {
        return isContainerVisible(R.id.fragmentTextSettingsContainer);
    }

    public void removeTextSettingsFragment() {
        removeFragment(R.id.fragmentTextSettingsContainer);
    }

    public boolean isFragmentNoteContainerVisible() {
        return isContainerVisible(R.id.fragmentNoteContainer);
    }

    public void hideNoteFragment() {
        removeFragment(R.id.fragmentNoteContainer);
    }

    public void removeNotePopFragment() {
        removeFragment(R.id.fragmentNoteContainer);
    }

    // ---- text settings (TextSettingsFragment) and search (SearchFragment)

    /** Margins, font and text size change the layout: the chapter is laid out anew. */
    private void layOutChapterAgain() {
        setChangeSettings(true);
        openChapter(mCurrentChapter);
    }

    /**
     * After a settings change the chapter opens at the page that holds the place read before it,
     * by the share of the book read that saveProgress stored.
     */
    private void goToPlaceRead() {
        double chapterStart = 0;
        for (int i = 0; i < mCurrentChapter; i++) {
            chapterStart += mChapters.get(i).getTextPercentage();
        }
        mJavaScriptFunctions.jsGoToPage(mWebView, mPageCount, (int) mBook.getReadingPage(), Math.min(mBook.getChapterPage(), mPageCount - 1),
                mChapters.get(mCurrentChapter).getTextPercentage(), chapterStart, getMarginOffset(), getDensity());
    }

    /** CSS of the chosen font (R.array.settingsFont); the first keeps the book's own fonts. */
    private String fontStyle() {
        int font = PrefUtils.getInstance().getFont(this);
        return font == 0 ? "" : "#ldChapterWrapper, #ldChapterWrapper * { font-family: " + getResources().getStringArray(R.array.settingsFont)[font] + " !important; }";
    }

    /** The margin is stored by TextSettingsFragment. */
    public void changeMargins() {
        layOutChapterAgain();
    }

    public void changeFont(int position) {
        PrefUtils.getInstance().setFont(this, position);
        layOutChapterAgain();
    }

    public void fontIncrease() {
        changeZoom(PrefUtils.getInstance().getZoom(this) + ZOOM_STEP);
    }

    public void fontDecrease() {
        changeZoom(Math.max(PrefUtils.getInstance().getZoom(this) - ZOOM_STEP, ZOOM_STEP));
    }

    private void changeZoom(int zoom) {
        PrefUtils.getInstance().setZoom(this, zoom);
        mWebView.getSettings().setTextZoom(zoom);
        layOutChapterAgain();
    }

    /** The settings bar goes from 0 to 255; PrefUtils keeps the brightness in percent. */
    public void setBrightness(int progress) {
        PrefUtils.getInstance().setApplicationBrightness(this, Math.round(progress * 100f / 255));
    }

    @Override
    public void onSearchText(String inputText) {
        Fragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("searchText", inputText);
        fragment.setArguments(args);
        showFragment(R.id.fragmentActionsContainer, fragment);
    }

    @Override
    public void onOpenChapterFromSearch(int chapterNumber, int searchMatchOrder, String inputText) {
        onCloseSearch();
        mSearchText = inputText;
        mSearchMatchOrder = searchMatchOrder;
        openChapter(chapterNumber);
    }

    @Override
    public void onCloseSearch() {
        closeActionListFragment();
    }

    /** Marks the match opened from the search list and turns to its page. */
    private void goToSearchMatch() {
        mJavaScriptFunctions.jsHighlightSearch(mWebView, mSearchText, SEARCH_ID, String.valueOf(mSearchMatchOrder));
        mJavaScriptFunctions.jsScrollIntoView(mWebView, SEARCH_ID + mSearchMatchOrder, getMarginOffset(), true, getDensity());
        mSearchText = "";
    }

    // ---- highlights and notes of the selection menu (BTWebViewOld); the page reports them back

    public boolean getModeUpdateHighlight() {
        return mModeUpdateHighlight;
    }

    public int getLastHighlightStartIndex() {
        return mLastHighlightStartIndex;
    }

    public int getLastHighlightEndIndex() {
        return mLastHighlightEndIndex;
    }

    public String getGoToHighlight() {
        return mGoToHighlight;
    }

    public void setGoToHighlight(String goToHighlight) {
        mGoToHighlight = goToHighlight;
    }

    public String getGoToNote() {
        return mGoToNote;
    }

    public void setGoToNote(String goToNote) {
        mGoToNote = goToNote;
    }

    /** A highlight of the selection in this colour. */
    public void jsHighlightText(String color) {
        mJavaScriptFunctions.insertHighlightNote(mWebView, "0", "0", "true", color, false, false, false, getReadingTheme());
    }

    /** The range of the selection for a note. */
    public void jsNoteText(boolean isNote) {
        mJavaScriptFunctions.insertHighlightNote(mWebView, "0", "0", "true", PrefUtils.COLOR_GREEN, isNote, true, false, getReadingTheme());
    }

    /** The last tapped highlight in another colour, on the page and in its row. */
    public void jsUpdateHighlightColor(String color) {
        mJavaScriptFunctions.updateHighlightColor(mWebView, mLastHighlightStartIndex, mLastHighlightEndIndex, color, getReadingTheme());
        highlightItem highlight = DatabaseHelper.getInstance(this).getHighlightEntrySelected(mBookId, mCurrentChapter, mLastHighlightStartIndex, mLastHighlightEndIndex);
        if (highlight != null) {
            highlight.setColor(color);
            DatabaseHelper.getInstance(this).updateHighlightEntry(highlight);
        }
        mModeUpdateHighlight = false;
    }

    /** Removes the last tapped highlight from the page and the table; the arguments are not used. */
    public void removeHighlights(int startIndex, int endIndex) {
        mJavaScriptFunctions.removeHighlight(mWebView, mLastHighlightStartIndex, mLastHighlightEndIndex);
        highlightItem highlight = DatabaseHelper.getInstance(this).getHighlightEntrySelected(mBookId, mCurrentChapter, mLastHighlightStartIndex, mLastHighlightEndIndex);
        if (highlight != null) {
            DatabaseHelper.getInstance(this).deleteHighlightEntry(highlight);
        }
        mModeUpdateHighlight = false;
    }

    /**
     * A tapped highlight: its range is selected again and reported by the selection script, so
     * the selection menu recolours or removes it.
     */
    private void selectHighlight(String highlightId) {
        String range = highlightId.substring(highlightId.lastIndexOf("_") + 1);
        mLastHighlightStartIndex = Integer.parseInt(range.substring(0, range.indexOf("-")));
        mLastHighlightEndIndex = Integer.parseInt(range.substring(range.indexOf("-") + 1));
        mModeUpdateHighlight = true;
        mWebView.loadUrl("javascript:createSelectionAndRange(document.body, " + mLastHighlightStartIndex + ", " + mLastHighlightEndIndex + ");" +
                "android.selection.selectionChanged();");
    }

    /**
     * A highlight or note drawn by the page: json is {"indices":"{start,end}","quote":…,"rects":
     * "[{"left":…,"right":…,"top":…,"height":…,"bottom":…,"width":…},…]"}. A highlight keeps its
     * first rectangle; a note gets the editor's text.
     */
    private void saveSelection(String json, String color, boolean isNote) {
        try {
            JSONObject selection = new JSONObject(json);
            String[] indices = selection.getString("indices").replaceAll("[{}]", "").split(",");
            int start = Integer.parseInt(indices[0].trim());
            int end = Integer.parseInt(indices[1].trim());
            String chapterName = mChapters.get(mCurrentChapter).getChapterTitle();
            if (isNote) {
                noteItem note = new noteItem();
                note.setBookId(mBookId);
                note.setStartIndex(start);
                note.setEndIndex(end);
                note.setQuote(selection.getString("quote"));
                note.setChapterIndex(mCurrentChapter);
                note.setChapterName(chapterName);
                note.setDate(System.currentTimeMillis());
                note.setColor(color);
                note.setNoteText(mNoteText);
                note.setAuthor(PrefUtils.getInstance().getUserNameQuick(this));
                DatabaseHelper.getInstance(this).insertNoteEntry(note);
            } else {
                highlightItem highlight = new highlightItem();
                highlight.setBookId(mBookId);
                highlight.setStartIndex(start);
                highlight.setEndIndex(end);
                highlight.setQuote(selection.getString("quote"));
                highlight.setChapterIndex(mCurrentChapter);
                highlight.setChapterName(chapterName);
                highlight.setDate(System.currentTimeMillis());
                highlight.setColor(color);
                JSONArray rects = new JSONArray(selection.getString("rects"));
                if (rects.length() > 0) {
                    JSONObject rect = rects.getJSONObject(0);
                    highlight.setLeft(rect.getInt("left"));
                    highlight.setTop(rect.getInt("top"));
                    highlight.setRight(rect.getInt("right"));
                    highlight.setBottom(rect.getInt("bottom"));
                    highlight.setWidth(rect.getInt("width"));
                    highlight.setHeight(rect.getInt("height"));
                }
                DatabaseHelper.getInstance(this).insertHighlightEntry(highlight);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(DEBUG_TAG, "The selection could not be read " + e.getMessage());
        }
    }

    // ---- notes: the editor and the popup in the note container, the Notes screens

    /** The note editor: empty for a new note on the selection, or with the text of the note edited. */
    public void showNoteFragment(String noteText, boolean editExisting, boolean fromHighlightUpdateMode) {
        mModeUpdateHighlight = false;
        Fragment fragment = new NoteFragment();
        Bundle args = new Bundle();
        args.putString(NoteFragment.ARG_NOTE_TEXT, noteText);
        args.putBoolean(NoteFragment.ARG_EDIT_EXISTING, editExisting);
        fragment.setArguments(args);
        showFragment(R.id.fragmentNoteContainer, fragment);
    }

    /** The editor's save: the new text of the last tapped note, or a new note drawn on its range. */
    public void saveNote(String noteText, boolean editExisting) {
        hideNoteFragment();
        if (editExisting) {
            mLastNote.setNoteText(noteText);
            DatabaseHelper.getInstance(this).updateNoteEntry(mLastNote);
        } else {
            mNoteText = noteText;
            mJavaScriptFunctions.insertHighlightNote(mWebView, String.valueOf(mNoteStartIndex), String.valueOf(mNoteEndIndex), "false", PrefUtils.COLOR_GREEN, true, true, false, getReadingTheme());
        }
    }

    /**
     * A tapped note: its popup at the touch, or the list of the notes written on the same range
     * when there are several.
     */
    private void showNote(String noteId) {
        int start = Integer.parseInt(noteId.substring(0, noteId.indexOf("-")));
        int end = Integer.parseInt(noteId.substring(noteId.indexOf("-") + 1));
        ArrayList<noteItem> notes = DatabaseHelper.getInstance(this).getNoteEntries("bookId = ? AND chapterIndex = ? AND startIndex = ? AND endIndex = ?",
                new String[]{String.valueOf(mBookId), String.valueOf(mCurrentChapter), String.valueOf(start), String.valueOf(end)}, null);
        if (notes.size() > 1) {
            Intent intent = new Intent(this, NotesClickListActivity.class);
            intent.putExtra("bookId", mBookId);
            intent.putExtra("currentChapter", mCurrentChapter);
            intent.putExtra("startIndex", start);
            intent.putExtra("endIndex", end);
            startActivity(intent);
        } else if (notes.size() == 1) {
            mLastNote = notes.get(0);
            Fragment fragment = new NotePopupFragment();
            Bundle args = new Bundle();
            args.putLong("date", mLastNote.getDate());
            args.putString("noteText", mLastNote.getNoteText());
            fragment.setArguments(args);
            showFragment(R.id.fragmentNoteContainer, fragment);
        }
    }

    public void onShareNote() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "\"" + mLastNote.getQuote() + "\"\n" + mLastNote.getNoteText());
        startActivity(Intent.createChooser(intent, null));
    }

    /** Deletes the last tapped note from the table and its mark from the page. */
    public void deleteNote() {
        DatabaseHelper.getInstance(this).deleteNoteEntry(mLastNote);
        mJavaScriptFunctions.updateNoteStyle(mWebView, mLastNote.getStartIndex(), mLastNote.getEndIndex(), false, getReadingTheme());
    }

    /** Where the WebView was last touched, in its pixels; NotePopupFragment is placed there. */
    public int getLastTouchedX() {
        return (int) mLastTouchedX;
    }

    public int getLastTouchedY() {
        return (int) mLastTouchedY;
    }

    public int getWebviewWidth() {
        return mWebView.getWidth();
    }

    public int getWebviewHeight() {
        return mWebView.getHeight();
    }

    private void showNotesList() {
        Intent intent = new Intent(this, NotesListActivity.class);
        intent.putExtra("bookId", mBookId);
        intent.putExtra("currentChapter", mCurrentChapter);
        startActivity(intent);
    }
}
