/*
 * onCreate unpacks the book, sets up the reading control and registers this activity as its page,
 * highlight and paging listener. After that the control drives the work: it asks here for each
 * chapter's highlights and cached paging and reports page moves, highlight edits and new paging
 * back, and each is passed to SkyDatabase. The menu toggles bookmarks and the public highlights
 * setting. When unpacking fails, onCreate returns before the control and gesture detector exist,
 * so the touch and menu methods check for null before using them.
 */
package com.syrevan.skyepub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.inapp.CylanixHighlight;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.IOUtils;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.UIUtils;
import com.syrevan.epub.Highlight;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PagingInformation;
import com.syrevan.epub.ReflowableControl;
import com.syrevan.skyepub.util.ContentHandlerChapterEncryptionCache;
import com.syrevan.skyepub.util.ReadingUtils;
import com.syrevan.skyepub.util.Theme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reader of .epub books, started by MainActivity with the extras "bookPath" (the downloaded book,
 * whose entries are encrypted one by one) and "bookId" (the book guid). The book is unpacked into a
 * reading folder and shown by the ReflowableControl, which reads every entry through the content
 * handler with the book's key. Bookmarks, highlights and page counts are kept in SkyDatabase; the
 * public highlights of other readers come from PublicHighlightHelper when they are switched on.
 */
public class ReadingActivity extends ActionBarActivity implements ReflowableControl.PageMovedListener,
        ReflowableControl.HighlightListener, ReflowableControl.PagingListener {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(ReadingActivity.class);

    /**
     * Stays null when unpacking failed; the touch and menu methods check for that.
     */
    private ReflowableControl mReflowableControl;
    /**
     * Null when onCreate returned early; dispatchTouchEvent then passes events on untouched.
     */
    private ReadingGestureDetector mGestureDetector;
    private SkyDatabase mSkyDatabase;
    /**
     * -1 when the extra is missing; it is the book code and the database key throughout.
     */
    private int mBookGuid;
    private int mUserId;
    private boolean mIsPreview;
    /**
     * Kept between 0 and the font array length minus 1, and saved on each change.
     */
    private int mFontIndex;
    private Theme mTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBookGuid = getIntent().getIntExtra("bookId", -1);
        // User id and book guid together key bookmarks and highlights in SkyDatabase.
        mUserId = PrefUtils.getInstance().getUserIdQuick(this);
        BookEntry book = DatabaseHelper.getInstance(this).getBookEntry(mUserId, mBookGuid);
        // A book missing from the database counts as not a preview.
        mIsPreview = book != null && book.isPreview();
        mSkyDatabase = SkyDatabase.getInstance(getApplicationContext());

        // Unpacked again on every opening: the content handler decrypts the entries, and writes some
        // of them back decrypted, so only a fresh folder holds them all encrypted.
        File readingDir = new File(getCacheDir(), "reading");
        try {
            // A missing folder is fine here: listFiles gives null and the delete call has no
            // effect.
            deleteRecursive(readingDir);
            IOUtils.unzip(getIntent().getStringExtra("bookPath"), readingDir);
        } catch (IOException e) {
            LogUtils.LOGE(DEBUG_TAG, "Unpacking the book failed " + e.getMessage());
            // Finishes only when OK is tapped; the return below leaves the control, theme and
            // gesture detector null until then.
            UIUtils.createAlertDialog(this, R.string.dialog_title_info, R.string.message_book_decrypt_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        ReadingUtils readingUtils = ReadingUtils.getInstance(this);
        // Clamps a stored index that no longer fits: a saved index of 9 with six fonts becomes
        // min(9, 5) = 5.
        mFontIndex = Math.min(PrefUtils.getInstance().getFontIndex(this), readingUtils.getFontArrayLenght() - 1);
        // The app's theme setting is 0 light, 1 dark, 2 yellow
        int themeIndex = PrefUtils.getInstance().getTheme(this);
        // 1 maps to THEME_DARK, 2 to THEME_YELLOW, and any other value, 0 included, is passed to
        // getTheme as it is.
        mTheme = readingUtils.getTheme(themeIndex == 1 ? ReadingUtils.THEME_DARK : themeIndex == 2 ? ReadingUtils.THEME_YELLOW : themeIndex);

        mReflowableControl = new ReflowableControl(this);
        mReflowableControl.setBookCode(mBookGuid);
        mReflowableControl.setBaseDirectory(readingDir.getPath());
        // Each entry is read through this handler with the key stored for this book guid, because
        // the unpacked entries are still encrypted.
        mReflowableControl.setContentListener(new ContentHandlerChapterEncryptionCache(PrefUtils.getInstance().getDecryptionKey(this, mBookGuid)));
        mReflowableControl.setFontName(readingUtils.getFontName(PrefUtils.getInstance().getFont(this)));
        mReflowableControl.setFontSize(readingUtils.getFontSize(mFontIndex));
        mReflowableControl.setForegroundColor(mTheme.foregroundColor);
        // ReadingUtils gives the page colour without alpha, as it lay over a page image
        mReflowableControl.setBackgroundColor(0xFF000000 | mTheme.backgroundColor);
        mReflowableControl.setPageMovedListener(this);
        mReflowableControl.setHighlightListener(this);
        mReflowableControl.setPagingListener(this);
        // Listeners are set before the control becomes the content view and before the first
        // gotoPage.
        setContentView(mReflowableControl);

        mGestureDetector = new ReadingGestureDetector(this);
        if (PrefUtils.getInstance().isPublicHighlights(this)) {
            // Loaded only when the setting is on; otherwise getHighlightsForChapter finds no
            // public highlights.
            PublicHighlightHelper.getInstance(this).loadPublicHighlights(this, mBookGuid, true);
        }
        // Opens at the start of the first chapter.
        mReflowableControl.gotoPage(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unloads even when the highlights were never loaded or onCreate returned early.
        PublicHighlightHelper.getInstance(this).unloadPublicHighlights();
    }

    /**
     * Depth-first: children go before their folder, since a folder that is not empty cannot be
     * deleted. listFiles is null for a plain file, which ends the recursion, and delete results
     * are not checked.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public ReflowableControl getReflowableControl() {
        return mReflowableControl;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mGestureDetector == null) {
            return super.dispatchTouchEvent(event);
        }
        // The scale detector sees every event, page gestures included, so it can tell when a pinch
        // begins.
        mGestureDetector.getScaleGestureDetector().onTouchEvent(event);
        // no page flips while the fingers pinch
        return mGestureDetector.isScaling() || super.dispatchTouchEvent(event);
    }

    public void increaseFontSize() {
        // The largest index is the font array length minus 1; at the top a tap does nothing.
        if (mFontIndex < ReadingUtils.getInstance(this).getFontArrayLenght() - 1) {
            mFontIndex++;
            applyFontSize();
        }
    }

    public void decreaseFontSize() {
        // Stops at index 0, the smallest size.
        if (mFontIndex > 0) {
            mFontIndex--;
            applyFontSize();
        }
    }

    private void applyFontSize() {
        // Saved before it is applied, so the next opening starts at this size through the clamp in
        // onCreate.
        PrefUtils.getInstance().setFontIndex(this, mFontIndex);
        mReflowableControl.setFontSize(ReadingUtils.getInstance(this).getFontSize(mFontIndex));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reading, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mReflowableControl != null) {
            // Checks the page on screen now; onPageMoved invalidates the menu so this runs again
            // after each page move.
            boolean bookmarked = mSkyDatabase.isBookmarked(mReflowableControl.getPageInformation(), mUserId, mBookGuid);
            menu.findItem(R.id.action_bookmark).setIcon(mTheme.bookmarkId)
                    .setTitle(bookmarked ? R.string.reading_remove_bookmark : R.string.reading_add_bookmark);
        }
        // Runs even when the control is null, since it only reads the saved setting.
        menu.findItem(R.id.action_public_highlights).setChecked(PrefUtils.getInstance().isPublicHighlights(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mReflowableControl == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_bookmark:
                // Invalidating the menu makes onPrepareOptionsMenu re-read the bookmark state and
                // switch the title.
                mSkyDatabase.toggleBookmark(mReflowableControl.getPageInformation(), mUserId, mBookGuid);
                supportInvalidateOptionsMenu();
                return true;
            case R.id.action_bookmarks:
                showBookmarks();
                return true;
            case R.id.action_public_highlights:
                // Other readers' notes are fetched when turned on and dropped when turned off
                boolean publicHighlights = !PrefUtils.getInstance().isPublicHighlights(this);
                PrefUtils.getInstance().setPublicHighlights(this, publicHighlights);
                if (publicHighlights) {
                    PublicHighlightHelper.getInstance(this).loadPublicHighlights(this, mBookGuid, true);
                } else {
                    PublicHighlightHelper.getInstance(this).unloadPublicHighlights();
                    // Reloading makes the control ask getHighlightsForChapter again, which now
                    // finds no public highlights.
                    mReflowableControl.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The book's bookmarks by chapter; a tap goes to the bookmarked page.
     */
    private void showBookmarks() {
        final ArrayList<PageInformation> bookmarks = mSkyDatabase.fetchBookmarks(mBookGuid, mUserId);
        String[] items = new String[bookmarks.size()];
        for (int i = 0; i < items.length; i++) {
            // Chapter numbers start at 1 and position is a rounded percent: chapterIndex 2 at
            // pagePositionInBook 0.347 gives chapter 3 at 35.
            items[i] = getString(R.string.reading_bookmark_item, bookmarks.get(i).chapterIndex + 1, Math.round(bookmarks.get(i).pagePositionInBook * 100));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.reading_bookmarks)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes to the page through its position within the chapter, not the
                        // whole-book position shown in the list.
                        mReflowableControl.gotoPage(bookmarks.get(which).chapterIndex, bookmarks.get(which).pagePositionInChapter);
                    }
                });
        // With no bookmarks the list is empty, so a message says so instead.
        if (items.length == 0) {
            builder.setMessage(R.string.reading_no_bookmarks);
        }
        builder.show();
    }

    @Override
    public void onPageMoved(PageInformation pageInformation) {
        // Only refreshes the menu, so the bookmark title matches the new page.
        supportInvalidateOptionsMenu();
    }

    @Override
    public Highlights getHighlightsForChapter(int chapterIndex) {
        // The user's own highlights from the database, with the preview flag that every highlight
        // call here passes.
        Highlights highlights = mSkyDatabase.fetchHighlights(mBookGuid, chapterIndex, mUserId, mIsPreview);
        ArrayList<CylanixHighlight> publicHighlights = PublicHighlightHelper.getInstance(this).getPublicHighlightsForChapter(chapterIndex);
        // Null when public highlights are not loaded or the chapter has none; otherwise they join
        // the same list the control draws.
        if (publicHighlights != null) {
            for (CylanixHighlight highlight : publicHighlights) {
                highlights.addHighlight(highlight);
            }
        }
        return highlights;
    }

    @Override
    public void onHighlightInserted(Highlight highlight) {
        // Copies the position, text and note of the new highlight into the type SkyDatabase
        // stores, tied to this book.
        CylanixHighlight cylanixHighlight = new CylanixHighlight();
        cylanixHighlight.bookCode = mBookGuid;
        cylanixHighlight.chapterIndex = highlight.chapterIndex;
        cylanixHighlight.startIndex = highlight.startIndex;
        cylanixHighlight.startOffset = highlight.startOffset;
        cylanixHighlight.endIndex = highlight.endIndex;
        cylanixHighlight.endOffset = highlight.endOffset;
        cylanixHighlight.text = highlight.text;
        cylanixHighlight.note = highlight.note;
        cylanixHighlight.isNote = highlight.isNote;
        mSkyDatabase.insertHighlight(cylanixHighlight, mUserId, mIsPreview);
    }

    /**
     * The control hands back the highlights it got from getHighlightsForChapter.
     */
    @Override
    public void onHighlightUpdated(Highlight highlight) {
        // The cast relies on the control handing back the same objects that
        // getHighlightsForChapter returned.
        mSkyDatabase.updateHighlight((CylanixHighlight) highlight, mUserId, mIsPreview);
    }

    @Override
    public void onHighlightDeleted(Highlight highlight) {
        mSkyDatabase.deleteHighlight((CylanixHighlight) highlight, mUserId, mIsPreview);
    }

    @Override
    public PagingInformation getCachedPagingInformation(PagingInformation pagingInformation) {
        // Pairs with onPaged: paging results the control reports are stored there and looked up
        // here.
        return mSkyDatabase.fetchPagingInformation(pagingInformation);
    }

    @Override
    public void onPaged(PagingInformation pagingInformation) {
        // Stores each paging result, so getCachedPagingInformation can return it later.
        mSkyDatabase.insertPagingInformation(pagingInformation);
    }
}
