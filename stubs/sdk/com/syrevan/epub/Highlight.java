// Stands in for the EPUB renderer's Highlight: a marked range of a chapter, with its note. In the
// stand-in startIndex and endIndex are character offsets in the chapter's text (the offsets stay 0).
package com.syrevan.epub;

public class Highlight {
    public int bookCode;
    public int code;
    public int chapterIndex;
    public int startIndex;
    public int startOffset;
    public int endIndex;
    public int endOffset;
    public int color;
    public String text;
    public String note;
    public String datetime;
    public boolean isNote;
}
