// Stands in for the EPUB renderer's ReflowableControl, the view that shows a reflowable book. A plain
// stand-in, no renderer: it reads the book through the app's ContentListener (META-INF/container.xml,
// the OPF's spine, the text of each chapter's <p> elements, one a line), shows the current page's text,
// the marks on it and a status line, and pages by a simple rule: a page holds about 4400 / fontSize
// characters, cut after a space. A horizontal swipe turns the page. It calls the app's listeners as the
// renderer would: page moves, the highlights of the chapter it shows, marks made, and page counts
// (asked first from the app's cache). Mark positions are character offsets in the chapter's text.
// deviceMark is the device's `mark` command: the user marks a range; marking the range of a mark again
// changes its note, or, without a note, removes the mark.
package com.syrevan.epub;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the spine on the first gotoPage, then on every gotoPage counts each chapter's pages (cache
 * first) before paging the shown chapter, so the content, paging, highlight and page-moved
 * listeners and the base directory must be set before it; at font size 20 a page holds about 220
 * characters, cut after a space, and the position in the book weighs each chapter by its page
 * count.
 */
public class ReflowableControl extends LinearLayout {

    public interface PageMovedListener {
        void onPageMoved(PageInformation pageInformation);
    }

    public interface HighlightListener {
        Highlights getHighlightsForChapter(int chapterIndex);

        void onHighlightInserted(Highlight highlight);

        void onHighlightUpdated(Highlight highlight);

        void onHighlightDeleted(Highlight highlight);
    }

    public interface PagingListener {
        /** The cached page count for these settings, or null */
        PagingInformation getCachedPagingInformation(PagingInformation pagingInformation);

        void onPaged(PagingInformation pagingInformation);
    }

    private static final Pattern FULL_PATH = Pattern.compile("full-path=\"([^\"]+)\"");
    private static final Pattern ITEM = Pattern.compile("<item\\s+id=\"([^\"]+)\"\\s+href=\"([^\"]+)\"");
    private static final Pattern ITEMREF = Pattern.compile("<itemref\\s+idref=\"([^\"]+)\"");
    private static final Pattern PARAGRAPH = Pattern.compile("(?s)<p\\b[^>]*>(.*?)</p>");

    private final TextView textView, marksView, statusView;
    private ContentListener contentListener;
    private PageMovedListener pageMovedListener;
    private HighlightListener highlightListener;
    private PagingListener pagingListener;
    private String baseDirectory;
    private int bookCode;
    private String fontName;
    private int fontSize = 20;
    /** The chapters' files, from the book's folder */
    private final List<String> chapters = new ArrayList<String>();
    private int[] pagesInChapters = {1};
    private int chapterIndex;
    private String chapterText = "";
    private List<Integer> pageStarts = Collections.singletonList(0);
    private int pageIndex;
    private Highlights highlights = new Highlights();
    private float downX;

    public ReflowableControl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        marksView = new TextView(context);
        statusView = new TextView(context);
        addView(textView);
        addView(marksView);
        addView(statusView);
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public void setPageMovedListener(PageMovedListener pageMovedListener) {
        this.pageMovedListener = pageMovedListener;
    }

    public void setHighlightListener(HighlightListener highlightListener) {
        this.highlightListener = highlightListener;
    }

    public void setPagingListener(PagingListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public void setBookCode(int bookCode) {
        this.bookCode = bookCode;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /** Once the book is shown, it is paged again and the same place is shown */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        if (!chapters.isEmpty()) {
            reload();
        }
    }

    public void setForegroundColor(int color) {
        textView.setTextColor(color);
        marksView.setTextColor(color);
        statusView.setTextColor(color);
    }

    /** Pages the book again and shows the same place, with the chapter's highlights asked again */
    public void reload() {
        gotoPage(chapterIndex, (double) pageIndex / pageStarts.size());
    }

    /** Shows the page at the position (0 to 1) in the chapter; the first call reads the book */
    public void gotoPage(int chapter, double pagePositionInChapter) {
        if (chapters.isEmpty()) {
            readSpine();
        }
        if (chapters.isEmpty()) {
            return;
        }
        pagesInChapters = new int[chapters.size()];
        for (int i = 0; i < chapters.size(); i++) {
            pagesInChapters[i] = countPages(i);
        }
        chapterIndex = Math.max(0, Math.min(chapters.size() - 1, chapter));
        chapterText = chapterText(chapterIndex);
        pageStarts = pageStarts(chapterText);
        showPage((int) Math.round(pagePositionInChapter * pageStarts.size()));
    }

    public PageInformation getPageInformation() {
        PageInformation pi = new PageInformation();
        pi.bookCode = bookCode;
        pi.chapterIndex = chapterIndex;
        pi.numberOfPagesInChapter = pageStarts.size();
        pi.pagePositionInChapter = (double) pageIndex / pageStarts.size();
        int before = 0, total = 0;
        for (int i = 0; i < pagesInChapters.length; i++) {
            before += i < chapterIndex ? pagesInChapters[i] : 0;
            total += pagesInChapters[i];
        }
        pi.pagePositionInBook = (double) (before + pageIndex) / total;
        return pi;
    }

    /** The device's `mark` command (see the top); the page holding the start is shown */
    public void deviceMark(int chapter, int start, int end, String note) {
        if (chapter != chapterIndex) {
            gotoPage(chapter, 0);
        }
        Highlight found = null;
        for (int i = highlights.getSize() - 1; i >= 0; i--) {
            Highlight h = highlights.getHighlight(i);
            if (h.startIndex == start && h.endIndex == end) {
                found = h;
            }
        }
        if (found == null) {
            Highlight h = new Highlight();
            h.bookCode = bookCode;
            h.chapterIndex = chapterIndex;
            h.startIndex = start;
            h.endIndex = end;
            h.text = chapterText.substring(Math.min(start, chapterText.length()), Math.min(end, chapterText.length()));
            h.note = note;
            h.isNote = note != null;
            highlightListener.onHighlightInserted(h);
        } else if (note != null) {
            found.note = note;
            found.isNote = true;
            highlightListener.onHighlightUpdated(found);
        } else {
            highlightListener.onHighlightDeleted(found);
        }
        int page = 0;
        while (page + 1 < pageStarts.size() && pageStarts.get(page + 1) <= start) {
            page++;
        }
        showPage(page);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 5f) {
            turnPage(event.getX() < downX);
        }
        return true;
    }

    private void turnPage(boolean next) {
        if (next ? pageIndex + 1 < pageStarts.size() : pageIndex > 0) {
            showPage(pageIndex + (next ? 1 : -1));
        } else if (next ? chapterIndex + 1 < chapters.size() : chapterIndex > 0) {
            gotoPage(chapterIndex + (next ? 1 : -1), next ? 0 : 1);
        }
    }

    private void showPage(int page) {
        pageIndex = Math.max(0, Math.min(pageStarts.size() - 1, page));
        highlights = highlightListener.getHighlightsForChapter(chapterIndex);
        int start = pageStarts.get(pageIndex);
        int end = pageIndex + 1 < pageStarts.size() ? pageStarts.get(pageIndex + 1) : chapterText.length();
        SpannableString text = new SpannableString(chapterText.substring(start, end));
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < highlights.getSize(); i++) {
            Highlight h = highlights.getHighlight(i);
            if (h.startIndex < end && h.endIndex > start) {
                text.setSpan(new BackgroundColorSpan(h.color), Math.max(h.startIndex, start) - start, Math.min(h.endIndex, end) - start, 0);
                marks.append(marks.length() == 0 ? "" : "\n").append('[').append(h.text).append(']').append(h.isNote ? " note: " + h.note : "");
            }
        }
        textView.setText(text);
        textView.setTextSize(fontSize);
        textView.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        marksView.setText(marks);
        statusView.setText(fontName + " " + fontSize + " · chapter " + (chapterIndex + 1) + " of " + chapters.size()
                + " · page " + (pageIndex + 1) + " of " + pageStarts.size());
        pageMovedListener.onPageMoved(getPageInformation());
    }

    private int countPages(int chapter) {
        PagingInformation pgi = new PagingInformation();
        pgi.bookCode = bookCode;
        pgi.chapterIndex = chapter;
        pgi.fontName = fontName;
        pgi.fontSize = fontSize;
        pgi.isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        PagingInformation cached = pagingListener.getCachedPagingInformation(pgi);
        if (cached != null) {
            return cached.numberOfPagesInChapter;
        }
        pgi.numberOfPagesInChapter = pageStarts(chapterText(chapter)).size();
        pagingListener.onPaged(pgi);
        return pgi.numberOfPagesInChapter;
    }

    private List<Integer> pageStarts(String text) {
        int size = 4400 / fontSize;
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        for (int start = 0; text.length() - start > size; starts.add(start)) {
            int cut = text.lastIndexOf(' ', start + size);
            start = cut > start ? cut + 1 : start + size;
        }
        return starts;
    }

    private String chapterText(int chapter) {
        Matcher paragraph = PARAGRAPH.matcher(read(chapters.get(chapter)));
        StringBuilder text = new StringBuilder();
        while (paragraph.find()) {
            String line = Html.fromHtml(paragraph.group(1).replaceAll("<[^>]*>", "")).toString().trim();
            if (!line.isEmpty()) {
                text.append(text.length() == 0 ? "" : "\n").append(line);
            }
        }
        return text.toString();
    }

    private void readSpine() {
        Matcher container = FULL_PATH.matcher(read("META-INF/container.xml"));
        if (!container.find()) {
            return;
        }
        String opf = container.group(1), content = read(opf);
        Map<String, String> hrefs = new HashMap<String, String>();
        for (Matcher item = ITEM.matcher(content); item.find(); ) {
            hrefs.put(item.group(1), opf.substring(0, opf.lastIndexOf('/') + 1) + item.group(2));
        }
        for (Matcher itemref = ITEMREF.matcher(content); itemref.find(); ) {
            chapters.add(hrefs.get(itemref.group(1)));
        }
    }

    private String read(String href) {
        InputStream in = contentListener.getInputStream(baseDirectory, href);
        try {
            return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
