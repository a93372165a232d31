/*
 * Maps BookEntry objects to and from rows of the Books table through the mDatabase handle. Writes
 * go through generateContentValuesFromObject, which turns an entry into column values. Reads go
 * through read, which queries with getAllColumns and builds one entry per row with
 * generateObjectFromCursor. bookGuid, which BookEntry.equals relies on, plays no part in finding
 * rows here: update and delete need an entry that carries the key it got from a read.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the Books table. Each call runs directly on the shared database handle passed
 * in.
 */
public class BookEntryDataSource extends DataSource<BookEntry> {

    /**
     * This class holds no create statement, so the Books table with these column names must
     * already exist before any call runs.
     */
    public static final String TABLE_NAME = "Books";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_BOOK_ID = "bookId";

    public static final String COLUMN_BOOK_GUID = "bookGuid";

    public static final String COLUMN_USER_ID = "userId";

    public static final String COLUMN_TITLE = "title";

    public static final String COLUMN_AUTHOR = "author";

    public static final String COLUMN_THUMB = "thumb";

    public static final String COLUMN_FORMAT = "format";

    public static final String COLUMN_LOCATION_ON_DISK = "locationOnDisk";

    public static final String COLUMN_URI_RESOURCE_TYPE = "uriResourceType";

    public static final String COLUMN_IS_PREVIEW = "isPreview";

    public static final String COLUMN_READING_PAGE = "readingPage";

    public static final String COLUMN_PAGE_COUNT = "pageCount";

    public static final String COLUMN_CHAPTER_INDEX = "chapterIndex";

    public static final String COLUMN_CHAPTER_PAGE = "chapterPage";

    public static final String COLUMN_DRAWER_IMAGE = "drawerImage";

    public static final String COLUMN_PREVIEW_FULL = "previewFull";

    public BookEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Returns true when SQLiteDatabase.insert gives back a row id, and false for a null entity or
     * when the insert fails and -1 comes back. The generated key is not written back into the
     * entity, so call update or delete only on an entry obtained from read.
     */
    @Override
    public boolean insert(BookEntry entity) {
        if(entity != null){
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(BookEntry entity) {
        // Matches by the row's _id.
        if(entity != null){
            // True only if at least one row was removed; an entity whose id matches no row returns
            // false without error.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    /**
     * Removes every book row for that user and discards the count, so the caller cannot tell
     * whether any row existed.
     */
    public void deleteAllForUser(int userId){
        mDatabase.delete(TABLE_NAME, COLUMN_USER_ID + " = ?", new String[] {String.valueOf(userId)});
    }

    /**
     * A null where clause deletes every row in the table, for all users.
     */
    public void deleteAll(){
        mDatabase.delete(TABLE_NAME,null,null);
    }

    @Override
    public boolean update(BookEntry entity) {
        // Matches by the row's _id, so the entity must come from a read.
        if(entity != null){
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            // Every column except _id is rewritten from the entity, so a field left at its default
            // in the object overwrites the stored value.
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<BookEntry> read() {
        // All-null arguments select every row, across all users, in no set order.
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<BookEntry> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        // The projection from getAllColumns is what lets generateObjectFromCursor find each column
        // by name. An empty result skips the loop and returns an empty list, never null, and the
        // cursor is closed before returning.
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<BookEntry> bookEntryList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BookEntry object = generateObjectFromCursor(cursor);
                bookEntryList.add(object);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return bookEntryList;
    }

    public String[] getAllColumns(){
        // The order here does not matter to the reader, which looks columns up by name, but every
        // name must be present.
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_BOOK_ID,
                COLUMN_BOOK_GUID,
                COLUMN_USER_ID,
                COLUMN_TITLE,
                COLUMN_AUTHOR,
                COLUMN_THUMB,
                COLUMN_FORMAT,
                COLUMN_LOCATION_ON_DISK,
                COLUMN_URI_RESOURCE_TYPE,
                COLUMN_IS_PREVIEW,
                COLUMN_READING_PAGE,
                COLUMN_PAGE_COUNT,
                COLUMN_CHAPTER_INDEX,
                COLUMN_CHAPTER_PAGE,
                COLUMN_DRAWER_IMAGE,
                COLUMN_PREVIEW_FULL};
        return columns;
    }

    /**
     * Reads the row the cursor currently points at without moving it. getColumnIndex returns -1
     * for a column missing from the projection, so a cursor not built with getAllColumns fails on
     * the first such field. isPreview is true only for a stored 1; any other stored integer gives
     * false.
     */
    public BookEntry generateObjectFromCursor(Cursor cursor){
        BookEntry object = null;
        if (cursor != null) {
            object = new BookEntry();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setBookId(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID)));
            object.setBookGuid(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_GUID)));
            object.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
            object.setBookTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
            object.setBookAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR)));
            object.setThumb(cursor.getString(cursor.getColumnIndex(COLUMN_THUMB)));
            object.setFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT)));
            object.setLocationOnDisk(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_ON_DISK)));
            object.setUriResourceType(cursor.getInt(cursor.getColumnIndex(COLUMN_URI_RESOURCE_TYPE)));
            object.setIsPreview(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_PREVIEW)) == 1);
            object.setReadingPage(cursor.getDouble(cursor.getColumnIndex(COLUMN_READING_PAGE)));
            object.setPageCount(cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_COUNT)));
            object.setChapterIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_INDEX)));
            object.setChapterPage(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_PAGE)));
            object.setDrawerImage(cursor.getString(cursor.getColumnIndex(COLUMN_DRAWER_IMAGE)));
            object.setPreviewFull(cursor.getString(cursor.getColumnIndex(COLUMN_PREVIEW_FULL)));
        }
        return object;
    }

    /**
     * _id is left out, so insert gets a fresh key and update never rewrites the key. isPreview is
     * stored as 1 or 0.
     */
    public ContentValues generateContentValuesFromObject(BookEntry object){
        // Null in gives null out; insert and update call this only after their own null check.
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_BOOK_ID, object.getBookId());
            contentValues.put(COLUMN_BOOK_GUID, object.getBookGuid());
            contentValues.put(COLUMN_USER_ID, object.getUserId());
            contentValues.put(COLUMN_TITLE, object.getBookTitle());
            contentValues.put(COLUMN_AUTHOR, object.getBookAuthor());
            contentValues.put(COLUMN_THUMB, object.getThumb());
            contentValues.put(COLUMN_FORMAT, object.getFormat());
            contentValues.put(COLUMN_LOCATION_ON_DISK, object.getLocationOnDisk());
            contentValues.put(COLUMN_URI_RESOURCE_TYPE, object.getUriResourceType());
            contentValues.put(COLUMN_IS_PREVIEW, object.isPreview() ? 1 : 0);
            contentValues.put(COLUMN_READING_PAGE, object.getReadingPage());
            contentValues.put(COLUMN_PAGE_COUNT, object.getPageCount());
            contentValues.put(COLUMN_CHAPTER_INDEX, object.getChapterIndex());
            contentValues.put(COLUMN_CHAPTER_PAGE, object.getChapterPage());
            contentValues.put(COLUMN_DRAWER_IMAGE, object.getDrawerImage());
            contentValues.put(COLUMN_PREVIEW_FULL, object.getPreviewFull());
        }
        return contentValues;
    }
}
