/*
 * Maps BookReadingEntry objects to and from the BookReading table. Writes turn an entry into
 * column values with generateContentValuesFromObject; reads query with getAllColumns and rebuild
 * each row with generateObjectFromCursor. readForUserId and deleteAllForUserId narrow reads and
 * deletes to one user's sessions through a bound userId argument. Unlike
 * BookProgressEntryDataSource, this class holds no create statement, so the table has to exist
 * before any call.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the BookReading table. Each call runs directly on the shared database handle
 * passed in.
 */
public class BookReadingEntryDataSource extends DataSource<BookReadingEntry> {

    public static final String TABLE_NAME = "BookReading";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_BOOK_GUID = "bookGuid";

    public static final String COLUMN_USER_ID = "userId";

    public static final String COLUMN_TS_START = "tsStart";

    public static final String COLUMN_TS_END = "tsEnd";

    public static final String COLUMN_PROGRESS = "progress";

    public BookReadingEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean insert(BookReadingEntry entity) {
        if(entity != null){
            // True unless the entity is null or SQLiteDatabase.insert reports failure with -1. The
            // new _id is not copied back into the entity.
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(BookReadingEntry entity) {
        if(entity != null){
            // Finds the row by _id alone, so the entity must come from a read; no matching row
            // returns false.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    public void deleteAll(){
        // Clears the sessions of every user at once.
        mDatabase.delete(TABLE_NAME,null,null);
    }

    public void deleteAllForUserId(int userId){
        // The count of deleted rows is discarded, so the caller cannot tell whether the user had
        // any sessions.
        mDatabase.delete(TABLE_NAME, COLUMN_USER_ID + " = ?", new String[] {String.valueOf(userId)});
    }

    @Override
    public boolean update(BookReadingEntry entity) {
        if(entity != null){
            // Every column except _id is replaced with the entity's values, so fields left unset
            // overwrite the stored ones. Returns false when no row has that id.
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<BookReadingEntry> read() {
        return read(null, null, null, null, null);
    }

    public ArrayList<BookReadingEntry> readForUserId(int userId) {
        // readForUserId(7), for example, runs the query with selection "userId = ?" and argument
        // "7". It returns an empty list when user 7 has no sessions.
        return read(COLUMN_USER_ID + " = ?", new String[] {String.valueOf(userId)}, null, null, null);
    }

    @Override
    public ArrayList<BookReadingEntry> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        // Walks the cursor from the first row to past the last, one entry per row. With no rows,
        // moveToFirst is false and the empty list comes back; the cursor is closed before
        // returning.
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<BookReadingEntry> bookReadingEntryList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BookReadingEntry object = generateObjectFromCursor(cursor);
                bookReadingEntryList.add(object);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return bookReadingEntryList;
    }

    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_BOOK_GUID,
                COLUMN_USER_ID,
                COLUMN_TS_START,
                COLUMN_TS_END,
                COLUMN_PROGRESS};
        return columns;
    }

    public BookReadingEntry generateObjectFromCursor(Cursor cursor){
        BookReadingEntry object = null;
        if (cursor != null) {
            object = new BookReadingEntry();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            // Columns are found by name, so this works for any cursor whose projection includes
            // them, in any order.
            object.setBookGuid(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_GUID)));
            object.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
            object.setTsStart(cursor.getLong(cursor.getColumnIndex(COLUMN_TS_START)));
            object.setTsEnd(cursor.getLong(cursor.getColumnIndex(COLUMN_TS_END)));
            object.setProgress(cursor.getString(cursor.getColumnIndex(COLUMN_PROGRESS)));
        }
        return object;
    }

    /**
     * _id is left out. The long timestamps are stored as-is in the datetime columns.
     */
    public ContentValues generateContentValuesFromObject(BookReadingEntry object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_BOOK_GUID, object.getBookGuid());
            contentValues.put(COLUMN_USER_ID, object.getUserId());
            contentValues.put(COLUMN_TS_START, object.getTsStart());
            contentValues.put(COLUMN_TS_END, object.getTsEnd());
            contentValues.put(COLUMN_PROGRESS, object.getProgress());
        }
        return contentValues;
    }
}
