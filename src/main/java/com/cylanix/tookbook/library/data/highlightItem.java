/*
 * Carries one highlight between the Highlights table and the reader as a plain bean: one private
 * field per column, each with a getter and setter and nothing else. No setter validates, so every
 * rule about the values, such as ranges or ordering, has to be kept by whoever fills the object.
 */
package com.cylanix.tookbook.library.data;

/**
 * A highlight in a book, a row of the Highlights table. The indexes are character offsets in the
 * chapter text, date is in epoch milliseconds and color is a "#rrggbb" string.
 */
public class highlightItem {

	private int id;
	private int bookId;
	/**
	 * The box is held as six independent ints. No method derives width or height from the four
	 * edges, so a caller that changes an edge has to update the size itself.
	 */
	private int height;
	private int width;
	private int left;
	private int bottom;
	private int right;
	private int top;
	/**
	 * startIndex and endIndex are not checked against each other or against the length of quote.
	 */
	private int startIndex;
	private int endIndex;
	private String quote;
	private int chapterIndex;
	private String chapterName;
	private long date;
	private String color;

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
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getBottom() {
		return bottom;
	}
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
	public int getRight() {
		return right;
	}
	public void setRight(int right) {
		this.right = right;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}
	public String getQuote() {
		return quote;
	}
	public void setQuote(String quote) {
		this.quote = quote;
	}
	public int getChapterIndex() {
		return chapterIndex;
	}
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}
	public String getChapterName() {
		return chapterName;
	}
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
}
