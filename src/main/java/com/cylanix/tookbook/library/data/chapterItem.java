/*
 * Holds one chapter's data as plain fields with a getter and setter for each. No setter checks or
 * derives anything, so chapterHtml, text, length and textPercentage agree with each other only if
 * the caller sets them together.
 */
package com.cylanix.tookbook.library.data;

/**
 * One chapter of a book opened in the reader, a row of the Chapters table. bookId holds the book's
 * guid.
 */
public class chapterItem {

	private int id;
	private int bookId;
	private int chapterNumber;
	private String chapterHtml;
	/**
	 * Stored apart from chapterHtml; setting one leaves the other unchanged.
	 */
	private String text;
	private int length;
	/**
	 * Kept as a double, so fractional values are held; nothing here limits it to any range.
	 */
	private double textPercentage;
	private String chapterTitle;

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
	public int getChapterNumber() {
		return chapterNumber;
	}
	public void setChapterNumber(int chapterNumber) {
		this.chapterNumber = chapterNumber;
	}
	public String getChapterHtml() {
		return chapterHtml;
	}
	public void setChapterHtml(String chapterHtml) {
		this.chapterHtml = chapterHtml;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public double getTextPercentage() {
		return textPercentage;
	}
	public void setTextPercentage(double textPercentage) {
		this.textPercentage = textPercentage;
	}
	public String getChapterTitle() {
		return chapterTitle;
	}
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}
}
