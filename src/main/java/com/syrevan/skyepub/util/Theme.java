package com.syrevan.skyepub.util;

/**
 * The look of the SkyEpub reader: text and page colours, the colours of its controls, the names of
 * its page images and the bookmark icon. Built by ReadingUtils.
 */
public class Theme {

    public final String name;
    public final int foregroundColor;
    public final int backgroundColor;
    public final int controlColor;
    public final int controlHighlightColor;
    public final int seekBarColor;
    public final int seekThumbColor;
    public final int selectorColor;
    public final int selectionColor;
    public final String portraitName;
    public final String landscapeName;
    public final String doublePagedName;
    public final int bookmarkId;

    public Theme(String name, int foregroundColor, int backgroundColor, int controlColor, int controlHighlightColor,
                 int seekBarColor, int seekThumbColor, int selectorColor, int selectionColor, String portraitName,
                 String landscapeName, String doublePagedName, int bookmarkId) {
        this.name = name;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.controlColor = controlColor;
        this.controlHighlightColor = controlHighlightColor;
        this.seekBarColor = seekBarColor;
        this.seekThumbColor = seekThumbColor;
        this.selectorColor = selectorColor;
        this.selectionColor = selectionColor;
        this.portraitName = portraitName;
        this.landscapeName = landscapeName;
        this.doublePagedName = doublePagedName;
        this.bookmarkId = bookmarkId;
    }
}
