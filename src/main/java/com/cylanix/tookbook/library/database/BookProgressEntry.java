/*
 * Holds one progress row as a plain bean with a getter and setter per column. id stays 0 until it
 * is set, and progress is kept as free text that this class never parses.
 */
package com.cylanix.tookbook.library.database;

/**
 * A row of the BookProgress table: the reading progress of a book at a moment (epoch
 * milliseconds).
 */
public class BookProgressEntry {

    private int id;
    private int bookGuid;
    private int userId;
    private long ts;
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

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
