/*
 * Holds one reading-session row as a plain bean with a getter and setter per column. Nothing
 * checks that tsEnd is not before tsStart. progress is free text that this class never parses, so
 * whoever fills the object decides what it holds.
 */
package com.cylanix.tookbook.library.database;

/**
 * A row of the BookReading table: one reading session of a book, start and end in epoch
 * milliseconds.
 */
public class BookReadingEntry {

    private int id;
    private int bookGuid;
    private int userId;
    private long tsStart;
    private long tsEnd;
    private String progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public long getTsStart() {
        return tsStart;
    }

    public void setTsStart(long tsStart) {
        this.tsStart = tsStart;
    }

    public long getTsEnd() {
        return tsEnd;
    }

    public void setTsEnd(long tsEnd) {
        this.tsEnd = tsEnd;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
