/*
 * A list row for one book, built either from a stored library entry or from a compact catalogue
 * summary. The stored-entry constructor copies reading-position data. The summary constructor
 * copies the price and preview flag instead, and the fields it does not set keep their defaults.
 * Rows are matched by book guid, so a row can be compared directly with a BookEntry.
 */
package com.cylanix.tookbook.library.data.List;

import com.cylanix.tookbook.library.data.Book.BookDetailsTiny;
import com.cylanix.tookbook.library.database.BookEntry;

public class BookListItem extends ListItem {

	int bookGuid;

	String authors;

	float price;
	String currencySign;

	String format;

	String thumbUrl;

	// Reading position
	int uriResourceType;
	double readingPage;
	int pageCount;
	int chapterIndex;
	int chapterPage;

	String drawerImage;

	boolean hasPreview;
	String previewFull;

	/**
	 * Equal to itself, or to any BookListItem or BookEntry with the same book guid. For example, a
	 * row with guid 42 equals a BookEntry whose getBookGuid returns 42. This lets a list lookup
	 * take a stored entry directly.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if ((o instanceof BookListItem)
				|| (o instanceof BookEntry)) {
			int itemBookGuid;
			if (o instanceof BookListItem)
				itemBookGuid = ((BookListItem) o).getBookGuid();
			else if (o instanceof BookEntry)
				itemBookGuid = ((BookEntry) o).getBookGuid();
			else
				return false;
			
            return itemBookGuid == getBookGuid();
		}
		return false;
	}

	/**
	 * Copies the display fields and the reading position from a stored entry. price and hasPreview
	 * keep their defaults of 0 and false.
	 */
	public BookListItem(BookEntry book) {
		super(book.getBookId(), book.getBookTitle());
		this.thumbUrl = book.getThumb();
		this.bookGuid = book.getBookGuid();
		this.authors = book.getBookAuthor();
		this.format = book.getFormat();
		this.uriResourceType = book.getUriResourceType();
		this.readingPage = book.getReadingPage();
		this.pageCount = book.getPageCount();
        this.chapterIndex = book.getChapterIndex();
        this.chapterPage = book.getChapterPage();
        this.drawerImage = book.getDrawerImage();
        this.previewFull = book.getPreviewFull();
	}

	/**
	 * Copies the display fields, the lowest price and the preview flag from a catalogue summary.
	 * The blurred image link fills drawerImage, and the reading-position fields stay 0.
	 */
	public BookListItem(BookDetailsTiny book) {
		super(book.getBookId(), book.getTitle());
		this.thumbUrl = book.getImgLink();
		this.bookGuid = book.getBookGuid();
		this.authors = book.getAuthorsList();
		this.format = book.getFormat();
		this.price = book.getMinPrice();
		this.hasPreview = book.hasPreview();
		this.drawerImage = book.getBlurImgLink();
        this.previewFull = book.getPreviewFull();
	}

	public String getAuthors() {
		return authors;
	}

	public int getBookGuid() {
		return bookGuid;
	}
	public void setBookGuid(int guid){
		this.bookGuid = guid;
	}
	
	/**
	 * Lets code holding a ListItem tell book rows from category rows, whose isBook returns false.
	 */
	@Override
	public boolean isBook() {
		return true;
	}

	public float getPrice() {
		return price;
	}

	/**
	 * Comes from the entry's thumb or from the summary's image link, depending on the constructor
	 * used.
	 */
	@Override
	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getFormat() {
		return format;
	}
	public void setFormat(String format){
		this.format = format;
	}

	public String getCurrencySign() {
		return currencySign;
	}

	public int getUriResourceType() {
		return uriResourceType;
	}

	public void setUriResourceType(int uriResourceType) {
		this.uriResourceType = uriResourceType;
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

	public boolean hasPreview() {
		return hasPreview;
	}

	public void setHasPreview(boolean hasPreview) {
		this.hasPreview = hasPreview;
	}

    public int getChapterIndex(){
        return chapterIndex;
    }
    public void setChapterIndex(int chapterIndex){
        this.chapterIndex = chapterIndex;
    }

    public int getChapterPage() {
        return this.chapterPage;
    }
    public void setChapterPage(int chapterPage){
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
