package com.syrevan.skyepub.util;

/**
 * The look of the SkyEpub reader, built by ReadingUtils. ReadingUtils also gives each theme the
 * colours of its controls and the names of its page images; this reader draws neither, so only the
 * text and page colours and the bookmark icon are kept.
 */
public class Theme {

    public final int foregroundColor;
    public final int backgroundColor;
    public final int bookmarkId;

    public Theme(String name, int foregroundColor, int backgroundColor, int controlColor, int controlHighlightColor,
                 int seekBarColor, int seekThumbColor, int selectorColor, int selectionColor, String portraitName,
                 String landscapeName, String doublePagedName, int bookmarkId) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.bookmarkId = bookmarkId;
    }
}
