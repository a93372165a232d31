/*
 * Maps BookProgressEntry objects to and from the BookProgress table in the same way as the other
 * data sources. generateContentValuesFromObject builds the column values for writes, and
 * generateObjectFromCursor turns rows back into entries for reads. Constructing an instance runs
 * CREATE_COMMAND on the handle first, so the table is there before any other call. Update and
 * delete match by _id, which the table assigns on insert.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the BookProgress table. DbOpenHelper only ever drops this table, so the
 * constructor creates it when it is missing.
 */
public class BookProgressEntryDataSource extends DataSource<BookProgressEntry> {

    public static final String TABLE_NAME = "BookProgress";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_BOOK_GUID = "bookGuid";

    public static final String COLUMN_USER_ID = "userId";

    public static final String COLUMN_TS = "ts";

    public static final String COLUMN_PROGRESS = "progress";

    /**
     * "if not exists" makes the statement a no-op when the table is already there, so building a
     * new data source each time is harmless. autoincrement keys start at 1, so an entry left at id
     * 0 matches no row. ts is declared datetime, yet the long is stored as an integer under
     * SQLite's numeric affinity and read back with getLong.
     */
    public static final String CREATE_COMMAND =
            "create table if not exists "+TABLE_NAME+"(" +
                    COLUMN_ID+" integer primary key autoincrement, " +
                    COLUMN_BOOK_GUID+" integer not null, " +
                    COLUMN_USER_ID+" integer not null, " +
                    COLUMN_TS+" datetime, " +
                    COLUMN_PROGRESS+" text " +
                    ");";


    public BookProgressEntryDataSource(SQLiteDatabase database) {
        super(database);
        // Runs on every construction, on whatever thread builds the source, before any read or
        // write.
        mDatabase.execSQL(CREATE_COMMAND);
    }

    @Override
    public boolean insert(BookProgressEntry entity) {
        if(entity != null){
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(BookProgressEntry entity) {
        if(entity != null){
            // An entity never read back still has id 0, which no autoincrement key equals, so this
            // returns false without deleting anything.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    public void deleteAll(){
        mDatabase.delete(TABLE_NAME,null,null);
    }

    @Override
    public boolean update(BookProgressEntry entity) {
        if(entity != null){
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            // Rewrites every column but _id; returns false when no row has the entity's id.
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<BookProgressEntry> read() {
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<BookProgressEntry> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        // An empty table gives an empty list, not null; the cursor is closed after the loop.
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<BookProgressEntry> bookProgressEntryList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BookProgressEntry object = generateObjectFromCursor(cursor);
                bookProgressEntryList.add(object);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return bookProgressEntryList;
    }

    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_BOOK_GUID,
                COLUMN_USER_ID,
                COLUMN_TS,
                COLUMN_PROGRESS};
        return columns;
    }

    public BookProgressEntry generateObjectFromCursor(Cursor cursor){
        BookProgressEntry object = null;
        if (cursor != null) {
            object = new BookProgressEntry();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setBookGuid(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_GUID)));
            object.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
            // Relies on the cursor carrying the columns from getAllColumns; a column absent from
            // the projection makes getColumnIndex return -1.
            object.setTs(cursor.getLong(cursor.getColumnIndex(COLUMN_TS)));
            object.setProgress(cursor.getString(cursor.getColumnIndex(COLUMN_PROGRESS)));
        }
        return object;
    }

    public ContentValues generateContentValuesFromObject(BookProgressEntry object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_BOOK_GUID, object.getBookGuid());
            contentValues.put(COLUMN_USER_ID, object.getUserId());
            contentValues.put(COLUMN_TS, object.getTs());
            contentValues.put(COLUMN_PROGRESS, object.getProgress());
        }
        return contentValues;
    }
}
