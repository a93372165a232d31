/*
 * Holds one book category as an id, a display label and a language id, read through getters.
 */
package com.cylanix.tookbook.library.data.Book;

public class BookCategory {
    int categoryId;
    String label;
    int languageId;

    public int getCategoryId() {
        return categoryId;
    }

    public String getLabel() {
        return label;
    }

    public int getLanguageId() {
        return languageId;
    }
}
