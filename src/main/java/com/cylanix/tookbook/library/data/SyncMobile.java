/*
 * Holds two read-time values, a language list and UI texts keyed by integer. The fields are
 * package-private and have no setters, so they can only be set from within the package or by
 * reflection.
 */
package com.cylanix.tookbook.library.data;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncMobile {

	int pageReadMinSec;
	int bookReadMinSec;
    ArrayList<Language> languages;
    HashMap<Integer, UIText> texts;

	public int getPageReadMinSec() {
		return pageReadMinSec;
	}
	
	public int getBookReadMinSec() {
		return bookReadMinSec;
	}

	public HashMap<Integer, UIText> getTexts() {
		return texts;
	}
	
}
