/*
 * Shows book chapters in a WebView, turns horizontal swipes into next or previous page script
 * calls, turns taps into action-bar toggles, and runs a text-selection mode driven by the page's
 * script. Touch points go from view pixels to page units (pixels divided by the zoom scale) before
 * they reach the page's android.selection functions. The page reports selections back through the
 * tsji callbacks as a range, text and JSON bounds, which are turned into pixel rectangles for the
 * drag handles and the highlight menu. Selection mode lasts exactly while the drag layer is
 * attached as a child view. After each page load the chapter is split into pages, and the stored
 * highlights and notes for the current chapter are replayed after short delays. setMainActivityRef
 * must be called before the view gets touches, page events or over-scroll calls, since all of them
 * read the activity through it.
 */
package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.highlightItem;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.ui.ReadBookActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.JavaScriptFunctions;
import com.cylanix.tookbook.library.util.PrefUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

public class BTWebViewOld extends WebView implements TextSelectionJavascriptInterfaceListener, QuickAction.OnDismissListener, View.OnTouchListener, View.OnLongClickListener, DragListener {

    private final static String TAG = "BTWebView";

    /**
     * Set by setMainActivityRef; the touch, page-load, over-scroll and menu code all read the
     * activity through get() on this reference.
     */
    private SoftReference<ReadBookActivity> mainActivityReference;

    protected Context mContext;
    protected DragController mDragController;
    protected ImageView mStartSelectionHandle;
    protected ImageView mEndSelectionHandle;
    protected DragLayer mSelectionDragLayer;
    protected QuickAction mContextMenu;
    protected QuickAction mContextHighlightMenu;
    /**
     * Handle rectangle in view pixels from the last handleSelection. It is null outside selection
     * mode, and startSelectionModeHandler only attaches the layer while it is set.
     */
    protected Rect mSelectionBounds = null;
    /**
     * Set to an empty region at the end of setup.
     */
    protected Region mLastSelectedRegion = null;
    /**
     * Range and text of the latest selection change reported by the page, replaced on each
     * successful handleSelection.
     */
    protected String mSelectedRange = "";
    protected String mSelectedText = "";

    protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;
    protected boolean mInSelectionMode = false;
    /**
     * True from startDrag until onDragEnd.
     */
    protected boolean mDragging = false;
    /**
     * Cleared in onDismiss.
     */
    protected boolean mContextMenuVisible = false;
    /**
     * Width in view pixels from tsjiSetContentWidth; used as the width of the selection drag
     * layer.
     */
    protected int mContentWidth = 0;
    /**
     * Updated from onScaleChanged in the WebViewClient set in setup.
     */
    protected float mCurrentScale = 1.0f;
    protected boolean mContextHighlightMenuVisible = false;


    /**
     * Tag values stored on the two handle views and read back into mLastTouchedSelectionHandle; -1
     * there means no handle has been touched since selection mode last ended.
     */
    protected final int SELECTION_START_HANDLE = 0;
    protected final int SELECTION_END_HANDLE = 1;
    protected int mLastTouchedSelectionHandle = -1;

    /**
     * True once the movement since touch down passes 10 page units on either axis, or after a long
     * press. At ACTION_UP it decides between ending selection mode and consuming the event.
     */
    private boolean mScrolling = false;
    /**
     * Sum of page-unit movement on each axis since the last touch down, built up on ACTION_MOVE.
     */
    private float mScrollDiffY = 0f;
    /**
     * Last seen point in page units, set on down and on every move. mLastTouchX is also the end
     * point of the swipe test at ACTION_UP.
     */
    private float mLastTouchY = 0f;
    private float mScrollDiffX = 0f;
    private float mLastTouchX = 0f;
    /**
     * Point of the touch down in page units; stays fixed for the whole gesture and is the start
     * point of the swipe test.
     */
    private float mFirstTouchX = 0f;
    private float mFirstTouchY = 0f;


    private JavaScriptFunctions javaScriptFunctions = new JavaScriptFunctions();
    /**
     * Both lists are replaced by fresh database queries on every replay after a page load.
     */
    private ArrayList<highlightItem> highlightItems = new ArrayList<highlightItem>();
    private ArrayList<noteItem> noteItems = new ArrayList<>();

    /**
     * All three constructors keep the context and run the same setup, so every instance gets the
     * same settings, listeners and selection layer.
     */
    public BTWebViewOld(Context context) {
        super(context);

        mContext = context;

        setup(context);
    }

    public BTWebViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setup(context);
    }

    public BTWebViewOld(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        setup(context);

    }

    /**
     * Must be called before the view is touched or loads a page; the soft reference lets the
     * activity be reclaimed under memory pressure.
     */
    public void setMainActivityRef(ReadBookActivity activity) {
        mainActivityReference = new SoftReference<ReadBookActivity>(activity);
    }

    /**
     * The return value feeds the WebView's own touch handling: false lets the WebView also process
     * the event, and true consumes it. Only the image-fragment branch and a scrolling ACTION_UP
     * return true. Other actions, such as cancel or pointer down, match no branch and return
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean retVal = false;

        // This works out to pixels divided by the zoom scale, since density cancels. Example: x
        // 300 px, 320 dpi (density 2), scale 1.5: 300 / 2 = 150, 1.5 / 2 = 0.75, 150 / 0.75 = 200.
        float xPoint = getDensityIndependentValue(motionEvent.getX(), mContext) / getDensityIndependentValue(getScale(), mContext);
        float yPoint = getDensityIndependentValue(motionEvent.getY(), mContext) / getDensityIndependentValue(getScale(), mContext);
        // On down, any search highlight is cleared, the page is told where the touch began, and
        // the first and last points plus the movement sums are reset for the new gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            javaScriptFunctions.removeSearchHighlight(mainActivityReference.get().getWebView());
            // Locale.US keeps a dot as the decimal separator, because a comma from another locale
            // would split the number into two script arguments.
            String startTouchUrl = String.format(Locale.US, "javascript:android.selection.startTouch(%f, %f);", xPoint, yPoint);
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;
            Log.w("xPoint", "xPoint: " + xPoint);
            Log.w("yPoint", "yPoint: " + yPoint);

            mFirstTouchX = xPoint;
            mFirstTouchY = yPoint;
            mScrollDiffX = 0f;
            mScrollDiffY = 0f;

            Log.i(TAG, "scale " + getScale());

            // A javascript: URL runs the snippet inside the current page without navigating.
            loadUrl(startTouchUrl);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            //Handle taps and page swipes
            float touchX = motionEvent.getX();
            float touchY = motionEvent.getY();

            // The event's x is replaced with mLastTouchX, turned back from page units into pixels.
            // touchX and touchY above keep the raw pixel values sent to the activity.
            motionEvent.setLocation(mLastTouchX * getScale(), motionEvent.getY());


            // The activity gets the raw pixel position of the release, not page units.
            mainActivityReference.get().setLastTouchedX(touchX);
            mainActivityReference.get().setLastTouchedY(touchY);

            // An open overlay takes the tap: the first visible one, in this order, is closed and
            // the method returns at once, without paging or ending selection mode.
            if (mainActivityReference.get().isFragmentTextSettingsContainerVisible()) {
                mainActivityReference.get().removeTextSettingsFragment();
                return false;
            } else if (mainActivityReference.get().isFragmentActionsContainerVisible()) {
                mainActivityReference.get().closeActionListFragment();
                return false;
            } else if (mainActivityReference.get().isFragmentImageFullscreenContainerVisible()) {
                mainActivityReference.get().removeImageFragment();
                return true;
            } else if (mainActivityReference.get().isFragmentNoteContainerVisible()) {
                mainActivityReference.get().hideNoteFragment();
                mainActivityReference.get().removeNotePopFragment();
                return false;
            } else if (mFirstTouchX > mLastTouchX) {
                if (mFirstTouchX - mLastTouchX > 15.0f) {
                    // Posting to the web view's queue runs the page turn after this touch event
                    // has returned; the selection is cleared after the turn.
                    mainActivityReference.get().getWebView().post(new Runnable() {
                        @Override
                        public void run() {
                            Log.w("WEBVIEW", "POZIVAM NEXT PAGE------------------------->");
                            javaScriptFunctions.jsNextPage(
                                    mainActivityReference.get().getWebView(),
                                    mainActivityReference.get().getMarginOffset(),
                                    mainActivityReference.get().getDensity()
                            );
                            javaScriptFunctions.jsClearSelection(mainActivityReference.get().getWebView());
                        }

                    });

                } else {
                    mainActivityReference.get().showHideActionBar();
                }
                retVal = false;
            } else if (mFirstTouchX < mLastTouchX) {
                if (mLastTouchX - mFirstTouchX > 15.0f) {
                    Log.w("WEBVIEW", "POZIVAM LAST PAGE------------------------->");
                    mainActivityReference.get().getWebView().post(new Runnable() {

                        @Override
                        public void run() {
                            javaScriptFunctions.jsPreviousPage(
                                    mainActivityReference.get().getWebView(),
                                    mainActivityReference.get().getMarginOffset(),
                                    mainActivityReference.get().getDensity()
                            );
                            javaScriptFunctions.jsClearSelection(mainActivityReference.get().getWebView());
                        }
                    });
                } else {
                    mainActivityReference.get().showHideActionBar();
                }
                retVal = false;
            } else {

                Log.w("BTWebView", "ACTION TAP ");

                retVal = false;

                // When getShowImage is true this tap only resets that flag. Otherwise the action
                // bar is toggled after a 200 ms delay.
                if (!mainActivityReference.get().getShowImage()) {
                    // The Handler is bound to the looper of the thread delivering the touch event.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainActivityReference.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivityReference.get().showHideActionBar();
                                    Log.w("showHideActionBar", "showHideActionBar");
                                }
                            });
                        }
                    }, 200);

                } else {
                    mainActivityReference.get().setShowImage(false);
                }

                // From API 19 a tap returns here and skips the scrolling check below, so it does
                // not end selection mode. Below 19 it falls through.
                if (Build.VERSION.SDK_INT >= 19) {
                    return false;
                }

            }

            // A gesture that did not scroll ends selection mode, which also clears the page's
            // selection; swipes reach here as well. A scrolling gesture, or the release after a
            // long press, consumes the event instead.
            if (mScrolling == false) {
                mScrolling = false;
                endSelectionMode();
                retVal = false;
            } else {
                // The differences are reset here and on every touch down, so each gesture has to
                // pass the 10-unit limit again.
                mScrollDiffX = 0f;
                mScrollDiffY = 0f;
                retVal = true;
                mScrolling = false;
            }


        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            //Handle scrolling
            mScrollDiffX += (xPoint - mLastTouchX);
            mScrollDiffY += (yPoint - mLastTouchY);
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;

            mScrolling = (Math.abs(mScrollDiffX) > 10.0f || Math.abs(mScrollDiffY) > 10.0f);
        }


        return retVal;
    }

    /**
     * The page is asked to start a selection only outside selection mode. Setting mScrolling makes
     * the following ACTION_UP return true and skip endSelectionMode, so the new selection survives
     * the finger lift. Returning true marks the long click as handled.
     */
    @Override
    public boolean onLongClick(View view) {
        if (isInSelectionMode() == false) {
            loadUrl("javascript:android.selection.longTouch();");
            mScrolling = true;
        }
        return true;
    }

    /**
     * Registers this view as its own touch and long-click listener, configures the WebView,
     * installs the page-load client and the script bridge, and builds the selection layer. The
     * layer stays detached until selection mode starts.
     */
    protected void setup(Context context) {
        setOnLongClickListener(this);
        setOnTouchListener(this);

        // JavaScript must be on, because paging, selection, highlights and notes are all driven by
        // javascript: URLs and the script bridge.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setAppCacheEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSaveFormData(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setDisplayZoomControls(false);
        // Zoom controls and zoom are off; text size comes from the stored zoom preference instead.
        getSettings().setSupportZoom(false);
        getSettings().setTextZoom(PrefUtils.getInstance().getZoom(context));
        // Pages are always loaded fresh rather than from the cache.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setFocusable(false);
        setFocusableInTouchMode(false);
        // Alpha is 1 out of 255, so the background is almost, but not fully, transparent.
        setBackgroundColor (Color.argb (1, 0, 0, 0));

        setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                mCurrentScale = newScale;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w("EVENT: ", "shouldOverrideUrlLoading");
                // Web links open in another app through ACTION_VIEW, and returning true stops this
                // WebView from loading them. The action bar is hidden first.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    mainActivityReference.get().hideActionBar();
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url != null && url.startsWith("file:///")) {
                    String chapterHref = url.substring(url.lastIndexOf("/") + 1, url.length());
                    mainActivityReference.get().setCurrentChapterByHref(chapterHref);
                    if (chapterHref.contains("#")) {
                        String elementId = chapterHref.substring(chapterHref.lastIndexOf("#"), chapterHref.length());
                        mainActivityReference.get().setHrefFromToc(elementId);
                        mainActivityReference.get().setFromToc(true);
                    }
                    return false;
                } else {
                    // Any other scheme, or a null url, is left for the WebView to load.
                    return false;
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                Log.w("EVENT: ", "onPageStarted");
                mainActivityReference.get().showProgressIndicator();
                view.clearCache(true);

                try{
                    Thread.sleep(50);
                } catch(InterruptedException e){
                    e.printStackTrace();
                }


                super.onPageStarted(view, url, favicon);
                Log.w("EVENT: ", "onPageStarted");
            }

            @Override
            public void onPageFinished(final WebView view, String url) {

                if (view != null) {
                    mainActivityReference.get().hideActionBar();

                    mainActivityReference.get().hideProgressBar();

                    Log.w("EVENT: ", "onPageFinished prije splitHTML 2");
                    mainActivityReference.get().applyTheme();
                    javaScriptFunctions.jsSplitHtml(
                            mainActivityReference.get().getWebView(),
                            mainActivityReference.get().getChangeSettings(),
                            mainActivityReference.get().getGoToPage(),
                            mainActivityReference.get().getFirstOrLast(),
                            mainActivityReference.get().getDensity(),
                            mainActivityReference.get().getMarginOffset()
                    );
                    // The flag is reset right after it is passed, so a settings change affects
                    // only one split.
                    mainActivityReference.get().setChangeSettings(false);
                    Log.w("EVENT: ", "onPageFinished onPageFinished onPageFinished onPageFinished onPageFinished onPageFinished onPageFinished");

                    Log.w("webviewSize", "width: " + mainActivityReference.get().getWebView().getWidth());
                    Log.w("webviewSize", "height: " + mainActivityReference.get().getWebView().getHeight());


                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            insertFromDatabaseTask databaseTask = new insertFromDatabaseTask();
                            databaseTask.execute();
                        }
                    }, 500);
                }
            }
        });

        // The interface object gets this view as its listener and is registered under the name it
        // reports, so page script can reach it.
        mTextSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);
        addJavascriptInterface(mTextSelectionJSInterface, mTextSelectionJSInterface.getInterfaceName());

        // Built once here; startSelectionModeHandler attaches it and endSelectionModeHandler
        // detaches it.
        createSelectionLayer(context);

        Region emptyRegion = new Region();
        emptyRegion.setEmpty();

        mLastSelectedRegion = emptyRegion;
    }

    /**
     * Over-scroll passes through to the WebView only once after setFromToc(true), and the flag is
     * cleared in the same call. Every other call returns false without calling the base method.
     * Example: a link with an anchor, or the replay step, sets the flag, so the next over-scroll
     * goes through and the one after it is blocked again.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

         boolean retVal = false;

        if(mainActivityReference.get().getFromToc()) {
            mainActivityReference.get().setFromToc(false);
            retVal = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                    scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        } else {
            Log.w("overScrollBy", "deltaX: " + deltaX + ", deltaY: " + deltaY + ", scrollX: " + scrollX + ", scrollY: " + scrollY + ", scrollRangeX" + scrollRangeX + ", scrollRangeY: " + scrollRangeY + ", maxOverScrollX: " + maxOverScrollX + ", maxOverScrollY: " + maxOverScrollY + ", isTouchEvent: " + isTouchEvent);
            retVal = false;
        }

        return retVal;

    }

    /**
     * doInBackground only posts one runnable to the UI thread, so the database queries and the
     * script calls run there, highlights first and then notes.
     */
    private class insertFromDatabaseTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(String... params) {
            mainActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertHighlightsFromDatabase();
                    insertNotesFromDatabase();
                }
            });

            return null;
        }
    }

    /**
     * Loads every highlight of the book and inserts into the page only those whose chapter index
     * equals the current chapter, skipping repeated ranges. It then queues a 300 ms step that
     * shows the web view and carries out any pending jump to an anchor, a highlight or a note.
     */
    private void insertHighlightsFromDatabase() {
        Map<Integer, String> indexMap = new HashMap<>();

        // The selection clause is built by concatenation as "bookId = " followed by the id; the
        // result replaces the field.
        highlightItems = DatabaseHelper.getInstance(mainActivityReference.get()).getHighlightEntries("bookId = " + mainActivityReference.get().getBookId(), null, null);


        if (highlightItems.size() > 0) {
            // Walking from the last entry down means that, among entries with the same range, the
            // one with the highest index wins. Example: entries 0 and 3 both at "120,245": entry 3
            // is inserted with its colour and entry 0 is skipped.
            for (int i = highlightItems.size() - 1; i >= 0; i--) {
                String startIndex = String.valueOf(highlightItems.get(i).getStartIndex());
                String endIndex = String.valueOf(highlightItems.get(i).getEndIndex());
                String color = highlightItems.get(i).getColor();
                int highlightChapter = highlightItems.get(i).getChapterIndex();

                String range = startIndex + "," + endIndex;
                // The current chapter is read again for every entry.
                int currentChapter = mainActivityReference.get().getCurrentChapter();

                if (highlightChapter == currentChapter) {

                    // indexMap holds each "start,end" string inserted so far, keyed by the entry's
                    // position. A later entry is skipped when its string is already there, for
                    // example "120,245".
                    if (indexMap.size() == 0) {
                        indexMap.put(i, range);

                        javaScriptFunctions.insertHighlightNote(
                                mainActivityReference.get().getWebView(),
                                startIndex,
                                endIndex,
                                "false",
                                color,
                                false,
                                false,
                                true,
                                mainActivityReference.get().getReadingTheme());
                    } else {
                        boolean indexFound = false;
                        for (int j = 0; j < indexMap.size(); j++) {
                            if (indexMap.containsValue(range)) {
                                indexFound = true;
                            }
                        }

                        if (!indexFound) {
                            indexMap.put(i, range);
                            javaScriptFunctions.insertHighlightNote(
                                    mainActivityReference.get().getWebView(),
                                    startIndex,
                                    endIndex,
                                    "false",
                                    color,
                                    false,
                                    false,
                                    true,
                                    mainActivityReference.get().getReadingTheme());
                        }
                    }
                }
            }
        }

        // Runs 300 ms after the insert scripts have been queued.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivityReference.get().getWebView().setVisibility(View.VISIBLE);
                // A stored anchor such as "#sec3" gives "sec3" after the first '#'.
                // setFromToc(true) lets the next over-scroll through for the jump. The href is
                // then set to "" so the jump is not repeated on the next load.
                if (mainActivityReference.get().getHrefFromToc() != null && mainActivityReference.get().getHrefFromToc().contains("#")) {
                    String href = mainActivityReference.get().getHrefFromToc();
                    String elementId = href.substring(href.indexOf("#") + 1, href.length());
                    Log.w("HREF", "HREF: " + elementId);
                    Log.w("THIS", "THIS THIS THIS THIS");
                    mainActivityReference.get().setFromToc(true);
                    javaScriptFunctions.jsScrollIntoView(
                            mainActivityReference.get().getWebView(),
                            elementId,
                            mainActivityReference.get().getMarginOffset(),
                            false,
                            mainActivityReference.get().getDensity()
                    );

                    mainActivityReference.get().setHrefFromToc("");
                }

                // A pending highlight is scrolled into view once and then cleared; null and ""
                // both mean nothing is pending.
                if (mainActivityReference.get().getGoToHighlight() != null && !mainActivityReference.get().getGoToHighlight().equals("")) {
                    String goToHighlight = mainActivityReference.get().getGoToHighlight();


                    mainActivityReference.get().showProgressIndicator();

                    javaScriptFunctions.jsScrollIntoView(
                            mainActivityReference.get().getWebView(),
                            goToHighlight,
                            mainActivityReference.get().getMarginOffset(),
                            false,
                            mainActivityReference.get().getDensity()
                    );
                    mainActivityReference.get().setGoToHighlight("");
                    mainActivityReference.get().hideActionBar();
                }

                // The note id must look like "start-end" with integers on both sides, for example
                // "120-245", giving 120 and 245. Without a '-' or with non-digits the parsing
                // throws.
                if (mainActivityReference.get().getGoToNote() != null) {
                    String noteId = mainActivityReference.get().getGoToNote();
                    if (!noteId.equals("")) {

                        int start = Integer.parseInt(noteId.substring(0, noteId.indexOf("-")));
                        int end = Integer.parseInt(noteId.substring((noteId.indexOf("-") + 1), noteId.length()));

                        javaScriptFunctions.jsScrollIntoView(
                                mainActivityReference.get().getWebView(),
                                noteId,
                                mainActivityReference.get().getMarginOffset(),
                                false,
                                mainActivityReference.get().getDensity()
                        );
                        mainActivityReference.get().setGoToNote("");
                        mainActivityReference.get().hideActionBar();
                    }
                }


            }
        }, 300);
    }

    /**
     * Same restore rules as insertHighlightsFromDatabase, including the duplicate check. Notes
     * pass true for both flags that highlights pass as false, and there is no navigation step here.
     */
    private void insertNotesFromDatabase() {
        Map<Integer, String> indexMap = new HashMap<>();

        // Runs right after insertHighlightsFromDatabase in the same UI-thread runnable, before
        // that method's 300 ms navigation step fires.
        noteItems = DatabaseHelper.getInstance(mainActivityReference.get()).getNoteEntries("bookId = " + mainActivityReference.get().getBookId(), null, null);

        if (noteItems.size() > 0) {
            for (int i = noteItems.size() - 1; i >= 0; i--) {
                String startIndex = String.valueOf(noteItems.get(i).getStartIndex());
                String endIndex = String.valueOf(noteItems.get(i).getEndIndex());
                String color = noteItems.get(i).getColor();
                int noteChapter = noteItems.get(i).getChapterIndex();

                String range = startIndex + "," + endIndex;
                int currentChapter = mainActivityReference.get().getCurrentChapter();

                if (noteChapter == currentChapter) {

                    if (indexMap.size() == 0) {
                        indexMap.put(i, range);

                        javaScriptFunctions.insertHighlightNote(
                                mainActivityReference.get().getWebView(),
                                startIndex,
                                endIndex,
                                "false",
                                color,
                                true,
                                true,
                                true,
                                mainActivityReference.get().getReadingTheme());
                    } else {
                        boolean indexFound = false;
                        for (int j = 0; j < indexMap.size(); j++) {
                            if (indexMap.containsValue(range)) {
                                indexFound = true;
                            }
                        }

                        if (!indexFound) {
                            indexMap.put(i, range);
                            javaScriptFunctions.insertHighlightNote(
                                    mainActivityReference.get().getWebView(),
                                    startIndex,
                                    endIndex,
                                    "false",
                                    color,
                                    true,
                                    true,
                                    true,
                                    mainActivityReference.get().getReadingTheme());
                        }
                    }
                }
            }
        }
    }


    /**
     * The drag layer is the drag controller's only drop target. Each handle carries its tag, and
     * touching a handle starts a drag and records which handle it was.
     */
    protected void createSelectionLayer(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root leaves the layer without a parent, which is what makes
        // isInSelectionMode false until addView.
        mSelectionDragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer, null);

        mDragController = new DragController(context);
        mDragController.setDragListener(this);
        mDragController.addDropTarget(mSelectionDragLayer);

        mSelectionDragLayer.setDragController(mDragController);

        mStartSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.startHandle);
        mStartSelectionHandle.setTag(new Integer(SELECTION_START_HANDLE));
        mEndSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.endHandle);
        mEndSelectionHandle.setTag(new Integer(SELECTION_END_HANDLE));

        OnTouchListener handleTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean handledHere = false;

                final int action = ev.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    // startDrag always returns true, so the handle claims the gesture. The tag is
                    // read after the drag starts and is what onDrag and onDragEnd use to pick
                    // which end to move.
                    handledHere = startDrag(v);
                    mLastTouchedSelectionHandle = (Integer) v.getTag();
                }

                return handledHere;
            }
        };

        mStartSelectionHandle.setOnTouchListener(handleTouchListener);
        mEndSelectionHandle.setOnTouchListener(handleTouchListener);
    }


    /**
     * Only queues a message on the Handler created with the view, so the layer is attached later
     * on that thread and not inside this call; the tsji callbacks rely on this.
     */
    public void startSelectionMode() {
        startSelectionModeHandler.sendEmptyMessage(0);
    }


    public void endSelectionMode() {
        endSelectionModeHandler.sendEmptyMessage(0);
    }

    private Handler startSelectionModeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Without bounds from handleSelection nothing is shown, and a second queued message
            // finds the layer added. The layer covers the whole content: height is the content
            // height in CSS pixels times density, width comes from tsjiSetContentWidth.
            if (mSelectionBounds != null && isInSelectionMode() == false) {
                // From this point isInSelectionMode is true, so later selection changes skip this
                // handler and only redraw the handles.
                addView(mSelectionDragLayer);

                // This queues a separate message, so the handles are placed after this message has
                // set the layer size.
                drawSelectionHandles();

                // Example: content height 1001 at 420 dpi (density 2.625) gives 2627.625, rounded
                // up to 2628 px.
                final int contentHeight = (int) Math.ceil(getDensityDependentValue(getContentHeight(), mContext));
                ViewGroup.LayoutParams layerParams = mSelectionDragLayer.getLayoutParams();
                layerParams.height = contentHeight;
                layerParams.width = mContentWidth;
                mSelectionDragLayer.setLayoutParams(layerParams);
            }
        }
    };

    /**
     * Dismisses the highlight menu if it is showing and the view is attached, ignoring any
     * exception from the dismiss. It then resets the bounds and the touched handle, clears the
     * page's selection and detaches the layer.
     */
    private Handler endSelectionModeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (getParent() != null && mContextHighlightMenu != null && mContextHighlightMenuVisible) {
                mContextHighlightMenuVisible = false;
                try {
                    mContextHighlightMenu.dismiss();
                } catch (Exception e) {
                }
            }

            // With the bounds null, a startSelectionModeHandler message still in the queue does
            // nothing until handleSelection sets new bounds.
            mSelectionBounds = null;

            mLastTouchedSelectionHandle = -1;

            loadUrl("javascript: android.selection.clearSelection();");

            removeView(mSelectionDragLayer);
        }
    };

    private void drawSelectionHandles() {
        drawSelectionHandlesHandler.sendEmptyMessage(0);
    }

    /**
     * Expects mSelectionBounds to be set when the message runs. The start handle sits above and to
     * the left of the selection by the drawable's size, and the end handle at its bottom-right
     * corner. Both are clamped to zero. Example: left 10 with a 40 px wide drawable gives -30,
     * which becomes 0.
     */
    private Handler drawSelectionHandlesHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
            startHandleParams.x = (mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth());
            startHandleParams.y = (mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight());

            startHandleParams.x = (startHandleParams.x < 0) ? 0 : startHandleParams.x;
            startHandleParams.y = (startHandleParams.y < 0) ? 0 : startHandleParams.y;

            mStartSelectionHandle.setLayoutParams(startHandleParams);

            MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
            endHandleParams.x = mSelectionBounds.right;
            endHandleParams.y = mSelectionBounds.bottom;

            endHandleParams.x = (endHandleParams.x < 0) ? 0 : endHandleParams.x;
            endHandleParams.y = (endHandleParams.y < 0) ? 0 : endHandleParams.y;

            mEndSelectionHandle.setLayoutParams(endHandleParams);
        }
    };

    /**
     * Whether the drag layer is attached is the only test for selection mode used in the shown
     * code.
     */
    public boolean isInSelectionMode() {
        return (mSelectionDragLayer.getParent() != null);
    }

    public boolean isDragging() {
        return (mDragging);
    }

    /**
     * The handle view is both the dragged view and the drag info, and the move action shifts the
     * handle itself within the layer.
     */
    private boolean startDrag(View v) {
        mDragging = true;

        Object dragInfo = v;
        mDragController.startDrag(v, mSelectionDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);

        return true;
    }

    public void onDragStart(DragSource source, Object info, int dragAction) {
        // nothing to do here.
    }

    /**
     * Each handle's position in the layer is turned into page units: scroll is subtracted, then
     * the value is divided by the zoom scale, since density cancels. Example: x 500, scrollX 100,
     * scale 2: 400 / 2 = 200. Only the handle that was last touched is reported to the page.
     */
    public void onDrag() {
        MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
        MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

        float scale = getDensityIndependentValue(getScale(), mContext);

        float startX = startHandleParams.x - getScrollX();
        float startY = startHandleParams.y - getScrollY();
        float endX = endHandleParams.x - getScrollX();
        float endY = endHandleParams.y - getScrollY();

        startX = getDensityIndependentValue(startX, mContext) / scale;
        startY = getDensityIndependentValue(startY, mContext) / scale;
        endX = getDensityIndependentValue(endX, mContext) / scale;
        endY = getDensityIndependentValue(endY, mContext) / scale;


        // A coordinate of zero or less is not sent; a handle clamped at 0 by
        // drawSelectionHandlesHandler sends nothing.
        if ((mLastTouchedSelectionHandle == SELECTION_START_HANDLE) && (startX > 0) && (startY > 0)) {
            String saveStartString = String.format(Locale.US, "javascript: android.selection.setStartPos(%f, %f);", startX, startY);
            loadUrl(saveStartString);
        }

        if ((mLastTouchedSelectionHandle == SELECTION_END_HANDLE) && (endX > 0) && (endY > 0)) {
            String saveEndString = String.format(Locale.US, "javascript: android.selection.setEndPos(%f, %f);", endX, endY);
            loadUrl(saveEndString);
        }
    }

    /**
     * Sends the final position of the dragged handle with the same conversion and test as onDrag,
     * then ends the drag state.
     */
    public void onDragEnd() {
        MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
        MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

        float scale = getDensityIndependentValue(getScale(), mContext);

        float startX = startHandleParams.x - getScrollX();
        float startY = startHandleParams.y - getScrollY();
        float endX = endHandleParams.x - getScrollX();
        float endY = endHandleParams.y - getScrollY();

        startX = getDensityIndependentValue(startX, mContext) / scale;
        startY = getDensityIndependentValue(startY, mContext) / scale;
        endX = getDensityIndependentValue(endX, mContext) / scale;
        endY = getDensityIndependentValue(endY, mContext) / scale;


        if ((mLastTouchedSelectionHandle == SELECTION_START_HANDLE) && (startX > 0) && (startY > 0)) {
            String saveStartString = String.format(Locale.US, "javascript: android.selection.setStartPos(%f, %f);", startX, startY);
            loadUrl(saveStartString);
        }

        if ((mLastTouchedSelectionHandle == SELECTION_END_HANDLE) && (endX > 0) && (endY > 0)) {
            String saveEndString = String.format(Locale.US, "javascript: android.selection.setEndPos(%f, %f);", endX, endY);
            loadUrl(saveEndString);
        }

        mDragging = false;
    }

    /**
     * A new highlight menu is built on every call: share (1), new note (3), four colour dots and a
     * no-colour dot (4 to 8).
     */
    protected void showContextMenu(final Rect displayRect) {
        // The same activity is used both as the Context for the menu and as the target for the
        // actions.
        final Context ctx = mainActivityReference.get();
        final ReadBookActivity activity = mainActivityReference.get();

        ActionItem buttonOne = new ActionItem();
        buttonOne.setActionId(1);
        buttonOne.setIcon(ctx.getResources().getDrawable(R.drawable.popup_facebook));

        ActionItem buttonThree = new ActionItem();
        buttonThree.setActionId(3);
        buttonThree.setIcon(ctx.getResources().getDrawable(R.drawable.popup_icon_new_note));

        ActionItem buttonFour = new ActionItem();
        buttonFour.setActionId(4);
        buttonFour.setIcon(ctx.getResources().getDrawable(R.drawable.icon_green_dot));

        ActionItem buttonFive = new ActionItem();
        buttonFive.setActionId(5);
        buttonFive.setIcon(ctx.getResources().getDrawable(R.drawable.icon_pink_dot));

        ActionItem buttonSix = new ActionItem();
        buttonSix.setActionId(6);
        buttonSix.setIcon(ctx.getResources().getDrawable(R.drawable.icon_yellow_dot));

        ActionItem buttonSeven = new ActionItem();
        buttonSeven.setActionId(7);
        buttonSeven.setIcon(ctx.getResources().getDrawable(R.drawable.icon_red_dot));

        ActionItem buttonEight = new ActionItem();
        buttonEight.setActionId(8);
        buttonEight.setIcon(ctx.getResources().getDrawable(R.drawable.icon_nocolor_dot));


        mContextHighlightMenu = new QuickAction(ctx, QuickAction.HORIZONTAL);
        mContextHighlightMenu.addActionItem(buttonOne);
        mContextHighlightMenu.addActionItem(buttonThree);
        mContextHighlightMenu.addActionItem(buttonFour);
        mContextHighlightMenu.addActionItem(buttonFive);
        mContextHighlightMenu.addActionItem(buttonSix);
        mContextHighlightMenu.addActionItem(buttonSeven);
        mContextHighlightMenu.addActionItem(buttonEight);

        // Item clicks arrive on the UI thread, where runOnUiThread runs the action at once. So the
        // activity acts on the selection before endSelectionMode's queued message clears it.
        // getModeUpdateHighlight picks between changing an existing highlight and acting on the
        // new selection.
        mContextHighlightMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // here we can filter which action item was clicked with pos or actionId parameter
                if (actionId == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                javaScriptFunctions.jsTextContentFromRange(activity.getWebView(), activity.getLastHighlightStartIndex(), activity.getLastHighlightEndIndex());
                            } else {
                                javaScriptFunctions.jsTextContent(activity.getWebView());
                            }
                        }
                    });


                    endSelectionMode();
                    Log.i(TAG, "Share text");
                } else if (actionId == 3) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                activity.showNoteFragment(null, false, true);
                                activity.jsNoteText(true);
                            } else {
                                activity.showNoteFragment(null, false, false);
                                activity.jsNoteText(true);
                            }
                        }
                    });

                    endSelectionMode();

                    Log.i(TAG, "Note");
                } else if (actionId == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                activity.jsUpdateHighlightColor(PrefUtils.COLOR_GREEN);
                            } else {
                                activity.jsHighlightText(PrefUtils.COLOR_GREEN);
                            }

                        }
                    });
                    endSelectionMode();
                } else if (actionId == 5) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                activity.jsUpdateHighlightColor(PrefUtils.COLOR_PURPLE);
                            } else {
                                activity.jsHighlightText(PrefUtils.COLOR_PURPLE);
                            }

                        }
                    });
                    endSelectionMode();
                } else if (actionId == 6) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                activity.jsUpdateHighlightColor(PrefUtils.COLOR_YELLOW);
                            } else {
                                activity.jsHighlightText(PrefUtils.COLOR_YELLOW);
                            }

                        }
                    });
                    endSelectionMode();
                    Log.i(TAG, "Highlight text");
                } else if (actionId == 7) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                activity.jsUpdateHighlightColor(PrefUtils.COLOR_RED);
                            } else {
                                activity.jsHighlightText(PrefUtils.COLOR_RED);
                            }

                        }
                    });
                    endSelectionMode();
                } else if (actionId == 8) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.getModeUpdateHighlight()) {
                                activity.removeHighlights(0, 0);
                            }

                        }
                    });

                    endSelectionMode();


                }

                mContextHighlightMenuVisible = false;

            }
        });
        // mContextHighlightMenuVisible is set before show and cleared by any item click or the end
        // of selection mode. onDismiss clears only mContextMenuVisible.
        mContextHighlightMenuVisible = true;

        // The menu is anchored to the activity's web view at the rectangle from
        // getContextMenuBounds.
        mContextHighlightMenu.show(mainActivityReference.get().getWebView(), displayRect);
    }

    public void onDismiss() {
        mContextMenuVisible = false;
    }


    /**
     * Errors from the page script are only logged.
     */
    public void tsjiJSError(String error) {
        Log.e(TAG, "JSError: " + error);
    }


    /**
     * Both callbacks go through the same queued handlers as the Java side, so they are safe to
     * call from the script bridge thread.
     */
    public void tsjiStartSelectionMode() {
        startSelectionMode();
    }


    public void tsjiEndSelectionMode() {
        endSelectionMode();
    }


    /**
     * Handles and bounds are updated first. The menu is shown only when menuBounds parses. Like
     * startSelectionMode, it goes through a Handler created with the view, since the page calls
     * it off the UI thread.
     */
    public void tsjiSelectionChanged(final String range, final String text, final String handleBounds, final String menuBounds) {
        selectionChangedHandler.post(new Runnable() {
            @Override
            public void run() {
                handleSelection(range, text, handleBounds);

                Rect displayRect = getContextMenuBounds(menuBounds);

                if (displayRect != null) {
                    showContextMenu(displayRect);
                }
            }
        });
    }

    /**
     * Created with the view, so its runnables run on the thread that built the view.
     */
    private Handler selectionChangedHandler = new Handler();


    /**
     * Converts the page's CSS width to pixels, cutting off the fraction. Example: 360.7 at density
     * 3 gives 1082.1, stored as 1082.
     */
    public void tsjiSetContentWidth(float contentWidth) {
        mContentWidth = (int) getDensityDependentValue(contentWidth, mContext);
    }

    /**
     * Each bound becomes CSS value times zoom scale, since density cancels. Example: left 100,
     * density 2, scale 1.5: 100 × 2 × 0.75 = 150 px. If any of the four keys is missing or the
     * JSON does not parse, the exception is caught and every field stays as it was, because the
     * fields are set only after all four are read.
     */
    protected void handleSelection(String range, String text, String handleBounds) {
        JSONObject selectionBoundsObject;
        try {
            selectionBoundsObject = new JSONObject(handleBounds);

            float scale = getDensityIndependentValue(getScale(), mContext);

            Rect handleRect = new Rect();
            handleRect.left = (int) (getDensityDependentValue(selectionBoundsObject.getInt("left"), getContext()) * scale);
            handleRect.top = (int) (getDensityDependentValue(selectionBoundsObject.getInt("top"), getContext()) * scale);
            handleRect.right = (int) (getDensityDependentValue(selectionBoundsObject.getInt("right"), getContext()) * scale);
            handleRect.bottom = (int) (getDensityDependentValue(selectionBoundsObject.getInt("bottom"), getContext()) * scale);

            mSelectionBounds = handleRect;

            mSelectedRange = range;
            mSelectedText = text;

            // Starts selection mode when needed, then redraws the handles, so they also move when
            // the mode is already on.
            if (isInSelectionMode() == false) {
                startSelectionMode();
            }

            drawSelectionHandles();

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Uses the same conversion as handleSelection, but moves the top up and the bottom down by 25
     * page units before scaling. Example: top 300 and bottom 320 at density 2 and scale 1 give 275
     * and 345. Bad JSON gives null, and then no menu is shown.
     */
    protected Rect getContextMenuBounds(String menuBounds) {
        Rect rect = null;

        JSONObject menuBoundsObject;
        try {
            menuBoundsObject = new JSONObject(menuBounds);

            float scale = getDensityIndependentValue(getScale(), mContext);

            rect = new Rect();
            rect.left = (int) (getDensityDependentValue(menuBoundsObject.getInt("left"), getContext()) * scale);
            rect.top = (int) (getDensityDependentValue(menuBoundsObject.getInt("top") - 25, getContext()) * scale);
            rect.right = (int) (getDensityDependentValue(menuBoundsObject.getInt("right"), getContext()) * scale);
            rect.bottom = (int) (getDensityDependentValue(menuBoundsObject.getInt("bottom") + 25, getContext()) * scale);

        } catch (JSONException e) {

            e.printStackTrace();
            rect = null;
        }

        return rect;
    }


    /**
     * Density is densityDpi / 160, looked up on every call. Example: 480 dpi gives 3.0, so 100
     * becomes 300.
     */
    public float getDensityDependentValue(float val, Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = metrics.densityDpi / 160f;
        return val * density;
    }


    /**
     * The inverse of getDensityDependentValue. Example: at 480 dpi, 300 becomes 100.
     */
    public float getDensityIndependentValue(float val, Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = metrics.densityDpi / 160f;
        return val / density;
    }


}
