/*
 * One image attached to a book, made of a type tag, a caption and a link. The constants are type
 * tags that BookDetails.getBookCoverUrl compares with equals.
 */
package com.cylanix.tookbook.library.data.Book;

public class BookImage {
	public static final String COVER = "cover";
	public static final String COVER_DISPLAY = "cover-display";
	public static final String COVER_SMALL = "cover-small";
	public static final String COVER_LARGE = "cover-large";
	public static final String COVER_BLURED = "cover-blured";
	
	String type;
	String caption;
	String link;

	public String getType() {
		return type;
	}

	public String getCaption() {
		return caption;
	}

	public String getLink() {
		return link;
	}
}
