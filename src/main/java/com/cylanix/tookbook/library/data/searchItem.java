/*
 * Holds one text-search hit with its chapter number, matched text, surrounding text and an index,
 * all settable.
 */
package com.cylanix.tookbook.library.data;

public class searchItem {
	
	private int chapterNumber;
	private int indexOfSearchedText;
	private String searchedText;
	private String aroundText;
	
	/**
	 * The index comes last in the constructor even though its field is declared second, so the
	 * argument order differs from the field order.
	 */
	public searchItem(int chapterNumber, String searchedText, String aroundText, int indexOfSearchedText){
		this.chapterNumber = chapterNumber;
		this.searchedText = searchedText;
		this.aroundText = aroundText;
		this.indexOfSearchedText = indexOfSearchedText;
	}
	
	public int getChapterNumber() {
		return chapterNumber;
	}
	public void setChapterNumber(int chapterNumber) {
		this.chapterNumber = chapterNumber;
	}
	public String getSearchedText() {
		return searchedText;
	}
	public void setSearchedText(String searchedText) {
		this.searchedText = searchedText;
	}
	public String getAroundText() {
		return aroundText;
	}
	public void setAroundText(String aroundText) {
		this.aroundText = aroundText;
	}
	public int getIndexOfSearchedText() {
		return indexOfSearchedText;
	}
	public void setIndexOfSearchedText(int indexOfSearchedText) {
		this.indexOfSearchedText = indexOfSearchedText;
	}

}
