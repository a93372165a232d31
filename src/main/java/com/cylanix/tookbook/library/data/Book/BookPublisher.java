/*
 * Publisher of a book, given as a numeric id and a name.
 */
package com.cylanix.tookbook.library.data.Book;

public class BookPublisher {
    int id;
    String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
