/*
 * Maps chapterItem objects to rows of the Chapters table and back, using the SQLiteDatabase handed
 * to the constructor. Writes go through generateContentValuesFromObject, which fills every column
 * but _id. Reads query the columns named by getAllColumns and turn each cursor row into a
 * chapterItem with generateObjectFromCursor. delete and update pick the row by the entity's id, so
 * they reach a row only when the entity carries the _id it was read with. Each method runs one
 * statement and opens no transaction of its own.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.data.chapterItem;
import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the Chapters table. Each call runs directly on the shared database handle passed
 * in.
 */
public class ChapterEntryDataSource extends DataSource<chapterItem> {

    /**
     * Table and column names are used as SQL identifiers. Each column read in
     * generateObjectFromCursor must also be listed in getAllColumns, or its index lookup by name
     * comes back -1.
     */
    public static final String TABLE_NAME = "Chapters";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_BOOK_ID = "bookId";

    public static final String COLUMN_CHAPTER_NUMBER = "chapterNumber";

    public static final String COLUMN_CHAPTER_HTML = "chapterHtml";

    public static final String COLUMN_TEXT = "text";

    public static final String COLUMN_LENGTH = "length";

    public static final String COLUMN_TEXT_PERCENTAGE = "textPercentage";

    public static final String COLUMN_CHAPTER_TITLE = "chapterTitle";

    /**
     * Hands the handle to DataSource, which keeps it as mDatabase for every statement here; this
     * class never opens or closes it.
     */
    public ChapterEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean insert(chapterItem entity) {
        if(entity != null){
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so any
            // other value counts as success. The new id is not written back to the entity.
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(chapterItem entity) {
        if(entity != null){
            // Matches by _id through a bound argument. A count of 0 means no row had that id, for
            // example for an entity never read from the table.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    public void deleteAll(){
        // A null where clause makes SQLite remove every row of the table; the returned count is
        // ignored.
        mDatabase.delete(TABLE_NAME,null,null);
    }

    @Override
    public boolean update(chapterItem entity) {
        if(entity != null){
            // Every non-key column is overwritten from the entity, so a field left unset on it
            // replaces the stored value.
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<chapterItem> read() {
        // Null for every clause reads all rows, in the order SQLite returns them.
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<chapterItem> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<chapterItem> chapterList = new ArrayList<>();

        // moveToFirst is false on an empty result, so a query with no match gives an empty list,
        // never null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                chapterItem object = generateObjectFromCursor(cursor);
                chapterList.add(object);
                cursor.moveToNext();
            }
        }
        // The cursor is closed before returning, so callers get plain objects and no open cursor.
        cursor.close();
        return chapterList;
    }

    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_BOOK_ID,
                COLUMN_CHAPTER_NUMBER,
                COLUMN_CHAPTER_HTML,
                COLUMN_TEXT,
                COLUMN_LENGTH,
                COLUMN_TEXT_PERCENTAGE,
                COLUMN_CHAPTER_TITLE};
        return columns;
    }

    /**
     * Looks up each column by name, so any cursor whose projection holds all the names from
     * getAllColumns works, whatever their order. A null cursor gives null.
     */
    public chapterItem generateObjectFromCursor(Cursor cursor){
        chapterItem object = null;
        if (cursor != null) {
            object = new chapterItem();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setBookId(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID)));
            object.setChapterNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_NUMBER)));
            object.setChapterHtml(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_HTML)));
            object.setText(cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)));
            object.setLength(cursor.getInt(cursor.getColumnIndex(COLUMN_LENGTH)));
            // The text percentage is the one column read as a double; the others are ints or
            // strings.
            object.setTextPercentage(cursor.getDouble(cursor.getColumnIndex(COLUMN_TEXT_PERCENTAGE)));
            object.setChapterTitle(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_TITLE)));
        }
        return object;
    }

    /**
     * _id is left out, so insert gets a fresh key and update never rewrites the key.
     */
    public ContentValues generateContentValuesFromObject(chapterItem object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_BOOK_ID, object.getBookId());
            contentValues.put(COLUMN_CHAPTER_NUMBER, object.getChapterNumber());
            contentValues.put(COLUMN_CHAPTER_HTML, object.getChapterHtml());
            contentValues.put(COLUMN_TEXT, object.getText());
            contentValues.put(COLUMN_LENGTH, object.getLength());
            contentValues.put(COLUMN_TEXT_PERCENTAGE, object.getTextPercentage());
            contentValues.put(COLUMN_CHAPTER_TITLE, object.getChapterTitle());
        }
        return contentValues;
    }
}
