/*
 * Compact book summary for list views, holding ids, a title and an authors string that is already
 * joined. It also holds the lowest price with its currency id, image links and preview data. Only
 * the guid, format and preview-related fields have setters.
 */
package com.cylanix.tookbook.library.data.Book;

public class BookDetailsTiny {
	int bookId;
	int bookGuid;
	String title;
	String authorsList;
	float minPrice;
	String imgLink;
	int minCurrencyId;
	String format;
	
	boolean hasPreview;
	String blurImgLink;
	String previewFull;

	public int getBookId() {
		return bookId;
	}

	public int getBookGuid() {
		return bookGuid;
	}
	public void setBookGuid(int id){
		this.bookGuid = id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthorsList() {
		return authorsList;
	}

	public float getMinPrice() {
		return minPrice;
	}

	public String getImgLink() {
		return imgLink;
	}

	public int getMinCurrencyId() {
		return minCurrencyId;
	}

	public String getFormat() {
		return format;
	}
	public void setFormat(String format){
		this.format = format;
	}

	public boolean hasPreview() {
		return hasPreview;
	}

	public void setHasPreview(boolean hasPreview) {
		this.hasPreview = hasPreview;
	}

	/**
	 * Returns the title alone, so converting the object to text shows the book name. A null title
	 * yields null.
	 */
	@Override
	public String toString() {
		return getTitle();
	}

	public String getBlurImgLink() {
		return blurImgLink;
	}

	public void setBlurImgLink(String blurImgLink) {
		this.blurImgLink = blurImgLink;
	}

	public String getPreviewFull() {
		return previewFull;
	}

	public void setPreviewFull(String previewFull) {
		this.previewFull = previewFull;
	}
}
