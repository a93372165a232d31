package com.cylanix.tookbook.library.database;

import com.cylanix.tookbook.library.data.List.BookListItem;

/**
 * A row of the Books table: a book on the user's shelf, where its file is and how far it was read.
 * readingPage is a percentage (0 to 100); isPreview is true when the file on disk is the preview,
 * not the full book.
 */
public class BookEntry {

    private int id;
    private int bookId;
    private int bookGuid;
    private int userId;
    private String bookTitle;
    private String bookAuthor;
    private String thumb;
    private String format;
    private String locationOnDisk;
    private int uriResourceType;
    private boolean isPreview;
    private double readingPage;
    private int pageCount;
    private int chapterIndex;
    private int chapterPage;
    private String drawerImage;
    private String previewFull;

    public BookEntry() {
    }

    /**
     * A new shelf entry from the server's list item. It has no file yet, so locationOnDisk is empty
     * (LibraryFragment then looks for the file or downloads it) and isPreview false; userId is set
     * by the caller.
     */
    public BookEntry(BookListItem item) {
        this.bookId = item.getId();
        this.bookTitle = item.getName();
        this.bookGuid = item.getBookGuid();
        this.bookAuthor = item.getAuthors();
        this.thumb = item.getThumbUrl();
        this.format = item.getFormat();
        this.uriResourceType = item.getUriResourceType();
        this.readingPage = item.getReadingPage();
        this.pageCount = item.getPageCount();
        this.chapterIndex = item.getChapterIndex();
        this.chapterPage = item.getChapterPage();
        this.drawerImage = item.getDrawerImage();
        this.previewFull = item.getPreviewFull();
        this.locationOnDisk = "";
    }

    /**
     * Equal to any BookEntry or BookListItem with the same bookGuid, so a stored book is found in
     * the server's list (and BookListItem.equals matches the other way).
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BookEntry)
            return ((BookEntry) o).getBookGuid() == bookGuid;
        if (o instanceof BookListItem)
            return ((BookListItem) o).getBookGuid() == bookGuid;
        return false;
    }

    @Override
    public int hashCode() {
        return bookGuid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getBookGuid() {
        return bookGuid;
    }

    public void setBookGuid(int bookGuid) {
        this.bookGuid = bookGuid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getLocationOnDisk() {
        return locationOnDisk;
    }

    public void setLocationOnDisk(String locationOnDisk) {
        this.locationOnDisk = locationOnDisk;
    }

    public int getUriResourceType() {
        return uriResourceType;
    }

    public void setUriResourceType(int uriResourceType) {
        this.uriResourceType = uriResourceType;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    public double getReadingPage() {
        return readingPage;
    }

    public void setReadingPage(double readingPage) {
        this.readingPage = readingPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getChapterPage() {
        return chapterPage;
    }

    public void setChapterPage(int chapterPage) {
        this.chapterPage = chapterPage;
    }

    public String getDrawerImage() {
        return drawerImage;
    }

    public void setDrawerImage(String drawerImage) {
        this.drawerImage = drawerImage;
    }

    public String getPreviewFull() {
        return previewFull;
    }

    public void setPreviewFull(String previewFull) {
        this.previewFull = previewFull;
    }
}
