// Stands in for the EPUB renderer's PageInformation: where a page is. Positions are fractions
// (0 to 1) of the chapter and of the book, at the start of the page.
package com.syrevan.epub;

public class PageInformation {
    public int bookCode;
    public int code;
    public int chapterIndex;
    public int numberOfPagesInChapter;
    public double pagePositionInChapter;
    public double pagePositionInBook;
    public String datetime;
}
