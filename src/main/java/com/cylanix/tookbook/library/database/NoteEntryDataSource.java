/*
 * Maps noteItem objects to rows of the Notes table and back, using the SQLiteDatabase handed to
 * the constructor. generateContentValuesFromObject turns an entity into values for every column
 * but _id, for both insert and update. read projects the getAllColumns names and rebuilds each row
 * through generateObjectFromCursor. delete and update match on the entity's _id, not on its
 * noteId.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the Notes table. Each call runs directly on the shared database handle passed
 * in.
 */
public class NoteEntryDataSource extends DataSource<noteItem> {

    /**
     * The names here are the SQL identifiers of the table. A column added to the table must also
     * be added to getAllColumns, generateObjectFromCursor and generateContentValuesFromObject.
     */
    public static final String TABLE_NAME = "Notes";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_BOOK_ID = "bookId";

    /**
     * noteId is an ordinary stored value; no statement here selects rows by it.
     */
    public static final String COLUMN_NOTE_ID = "noteId";

    public static final String COLUMN_START_INDEX = "startIndex";

    public static final String COLUMN_END_INDEX = "endIndex";

    public static final String COLUMN_QUOTE = "quote";

    public static final String COLUMN_CHAPTER_INDEX = "chapterIndex";

    public static final String COLUMN_CHAPTER_NAME = "chapterName";

    public static final String COLUMN_DATE = "date";

    public static final String COLUMN_COLOR = "color";

    public static final String COLUMN_NOTE_TEXT = "noteText";

    public static final String COLUMN_NOTE_STATUS = "noteStatus";

    public static final String COLUMN_AUTHOR = "author";

    /**
     * Hands the handle to DataSource, which keeps it as mDatabase; this class never opens or
     * closes it.
     */
    public NoteEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean insert(noteItem entity) {
        if(entity != null){
            // A result of -1 means the insert failed. The new row id is dropped rather than stored
            // on the entity.
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(noteItem entity) {
        if(entity != null){
            // Deletes only the row with the entity's _id and returns false when none matched.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    public void deleteAll(){
        // Without a where clause every note row is removed; the count is ignored.
        mDatabase.delete(TABLE_NAME,null,null);
    }

    @Override
    public boolean update(noteItem entity) {
        if(entity != null){
            // All twelve non-key columns come from the entity, so null strings on it overwrite
            // stored text with NULL.
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<noteItem> read() {
        // Same as read with no filter, grouping or order.
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<noteItem> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<noteItem> noteList = new ArrayList<>();

        // No rows gives an empty list rather than null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                noteItem object = generateObjectFromCursor(cursor);
                noteList.add(object);
                cursor.moveToNext();
            }
        }
        // The cursor is released before returning, so the list holds no database resources.
        cursor.close();
        return noteList;
    }

    /**
     * Thirteen names; every one must be present, since generateObjectFromCursor looks each up by
     * name.
     */
    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_BOOK_ID,
                COLUMN_NOTE_ID,
                COLUMN_START_INDEX,
                COLUMN_END_INDEX,
                COLUMN_QUOTE,
                COLUMN_CHAPTER_INDEX,
                COLUMN_CHAPTER_NAME,
                COLUMN_DATE,
                COLUMN_COLOR,
                COLUMN_NOTE_TEXT,
                COLUMN_NOTE_STATUS,
                COLUMN_AUTHOR};
        return columns;
    }

    /**
     * A null cursor gives null; otherwise the current row becomes a new noteItem without moving
     * the cursor.
     */
    public noteItem generateObjectFromCursor(Cursor cursor){
        noteItem object = null;
        if (cursor != null) {
            object = new noteItem();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setBookId(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID)));
            object.setNoteId(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_ID)));
            object.setStartIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_START_INDEX)));
            object.setEndIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_END_INDEX)));
            object.setQuote(cursor.getString(cursor.getColumnIndex(COLUMN_QUOTE)));
            object.setChapterIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_INDEX)));
            object.setChapterName(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME)));
            // getLong reads the full stored value; getInt here would cut values above 2147483647.
            object.setDate(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE)));
            object.setColor(cursor.getString(cursor.getColumnIndex(COLUMN_COLOR)));
            object.setNoteText(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE_TEXT)));
            // noteStatus is stored and read as an int.
            object.setNoteStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_STATUS)));
            object.setAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR)));
        }
        return object;
    }

    /**
     * _id is left out, so insert gets a fresh key and update never rewrites the key. The date is
     * stored as its long milliseconds.
     */
    public ContentValues generateContentValuesFromObject(noteItem object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            // Twelve values, one per column in getAllColumns except _id.
            contentValues.put(COLUMN_BOOK_ID, object.getBookId());
            contentValues.put(COLUMN_NOTE_ID, object.getNoteId());
            contentValues.put(COLUMN_START_INDEX, object.getStartIndex());
            contentValues.put(COLUMN_END_INDEX, object.getEndIndex());
            contentValues.put(COLUMN_QUOTE, object.getQuote());
            contentValues.put(COLUMN_CHAPTER_INDEX, object.getChapterIndex());
            contentValues.put(COLUMN_CHAPTER_NAME, object.getChapterName());
            contentValues.put(COLUMN_DATE, object.getDate());
            contentValues.put(COLUMN_COLOR, object.getColor());
            contentValues.put(COLUMN_NOTE_TEXT, object.getNoteText());
            contentValues.put(COLUMN_NOTE_STATUS, object.getNoteStatus());
            contentValues.put(COLUMN_AUTHOR, object.getAuthor());
        }
        return contentValues;
    }
}
