// Stands in for the EPUB renderer's PagingInformation: the number of pages of a chapter for a font and
// an orientation, which the app may cache for the renderer.
package com.syrevan.epub;

public class PagingInformation {
    public int code;
    public int bookCode;
    public int chapterIndex;
    public int numberOfPagesInChapter;
    public String fontName;
    public int fontSize;
    public boolean isPortrait;
}
