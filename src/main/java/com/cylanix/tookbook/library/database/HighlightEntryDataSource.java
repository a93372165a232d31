/*
 * Maps highlightItem objects to rows of the Highlights table and back, using the SQLiteDatabase
 * handed to the constructor. Each row holds a book id, four edges plus height and width, start and
 * end indexes, a quote, a chapter index and name, a date and a color.
 * generateContentValuesFromObject builds the values for insert and update from every column but
 * _id. read projects the getAllColumns names and rebuilds each row with generateObjectFromCursor.
 * delete and update find their row by the entity's _id.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.data.highlightItem;
import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the Highlights table. Each call runs directly on the shared database handle
 * passed in.
 */
public class HighlightEntryDataSource extends DataSource<highlightItem> {

    /**
     * Adding a column needs three matching edits: getAllColumns, generateObjectFromCursor and
     * generateContentValuesFromObject.
     */
    public static final String TABLE_NAME = "Highlights";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_BOOK_ID = "bookId";

    public static final String COLUMN_HEIGHT = "height";

    public static final String COLUMN_WIDTH = "width";

    public static final String COLUMN_LEFT = "left";

    public static final String COLUMN_BOTTOM = "bottom";

    public static final String COLUMN_RIGHT = "right";

    public static final String COLUMN_TOP = "top";

    public static final String COLUMN_START_INDEX = "startIndex";

    public static final String COLUMN_END_INDEX = "endIndex";

    public static final String COLUMN_QUOTE = "quote";

    public static final String COLUMN_CHAPTER_INDEX = "chapterIndex";

    public static final String COLUMN_CHAPTER_NAME = "chapterName";

    public static final String COLUMN_DATE = "date";

    public static final String COLUMN_COLOR = "color";

    /**
     * Hands the handle to DataSource, which stores it as mDatabase; this class never opens or
     * closes it.
     */
    public HighlightEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean insert(highlightItem entity) {
        if(entity != null){
            // -1 is SQLiteDatabase.insert's failure value, and any other result is the new row id.
            // That id is not set back on the entity.
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(highlightItem entity) {
        if(entity != null){
            // Only the row whose _id equals the entity's id is removed. An entity whose id matches
            // no row returns false.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    public void deleteAll(){
        // With no where clause SQLite deletes every highlight of every book.
        mDatabase.delete(TABLE_NAME,null,null);
    }

    @Override
    public boolean update(highlightItem entity) {
        if(entity != null){
            // Rewrites all fourteen non-key columns from the entity in one statement and returns
            // whether any row matched its id.
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<highlightItem> read() {
        // Reads the whole table without filter, grouping or ordering.
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<highlightItem> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<highlightItem> highlightList = new ArrayList<>();

        // An empty result skips the loop and yields an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                highlightItem object = generateObjectFromCursor(cursor);
                highlightList.add(object);
                cursor.moveToNext();
            }
        }
        // Closing here means no cursor escapes; the returned list is independent of the database.
        cursor.close();
        return highlightList;
    }

    /**
     * Fifteen names, one for each column read in generateObjectFromCursor. The order is not relied
     * on, since every lookup goes by name.
     */
    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_BOOK_ID,
                COLUMN_HEIGHT,
                COLUMN_WIDTH,
                COLUMN_LEFT,
                COLUMN_BOTTOM,
                COLUMN_RIGHT,
                COLUMN_TOP,
                COLUMN_START_INDEX,
                COLUMN_END_INDEX,
                COLUMN_QUOTE,
                COLUMN_CHAPTER_INDEX,
                COLUMN_CHAPTER_NAME,
                COLUMN_DATE,
                COLUMN_COLOR};
        return columns;
    }

    /**
     * Returns null for a null cursor; otherwise fills a new highlightItem from the current row
     * only, leaving the cursor position unchanged.
     */
    public highlightItem generateObjectFromCursor(Cursor cursor){
        highlightItem object = null;
        if (cursor != null) {
            object = new highlightItem();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setBookId(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID)));
            object.setHeight(cursor.getInt(cursor.getColumnIndex(COLUMN_HEIGHT)));
            object.setWidth(cursor.getInt(cursor.getColumnIndex(COLUMN_WIDTH)));
            object.setLeft(cursor.getInt(cursor.getColumnIndex(COLUMN_LEFT)));
            object.setBottom(cursor.getInt(cursor.getColumnIndex(COLUMN_BOTTOM)));
            object.setRight(cursor.getInt(cursor.getColumnIndex(COLUMN_RIGHT)));
            object.setTop(cursor.getInt(cursor.getColumnIndex(COLUMN_TOP)));
            object.setStartIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_START_INDEX)));
            object.setEndIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_END_INDEX)));
            object.setQuote(cursor.getString(cursor.getColumnIndex(COLUMN_QUOTE)));
            object.setChapterIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_INDEX)));
            object.setChapterName(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME)));
            // getLong reads the full stored value; getInt here would cut values above 2147483647.
            object.setDate(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE)));
            // The color is kept as text and read back as the same string.
            object.setColor(cursor.getString(cursor.getColumnIndex(COLUMN_COLOR)));
        }
        return object;
    }

    /**
     * _id is left out, so insert gets a fresh key and update never rewrites the key. The date is
     * stored as its long milliseconds.
     */
    public ContentValues generateContentValuesFromObject(highlightItem object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            // Fourteen values under the same names as getAllColumns, _id excepted.
            contentValues.put(COLUMN_BOOK_ID, object.getBookId());
            contentValues.put(COLUMN_HEIGHT, object.getHeight());
            contentValues.put(COLUMN_WIDTH, object.getWidth());
            contentValues.put(COLUMN_LEFT, object.getLeft());
            contentValues.put(COLUMN_BOTTOM, object.getBottom());
            contentValues.put(COLUMN_RIGHT, object.getRight());
            contentValues.put(COLUMN_TOP, object.getTop());
            contentValues.put(COLUMN_START_INDEX, object.getStartIndex());
            contentValues.put(COLUMN_END_INDEX, object.getEndIndex());
            contentValues.put(COLUMN_QUOTE, object.getQuote());
            contentValues.put(COLUMN_CHAPTER_INDEX, object.getChapterIndex());
            contentValues.put(COLUMN_CHAPTER_NAME, object.getChapterName());
            contentValues.put(COLUMN_DATE, object.getDate());
            contentValues.put(COLUMN_COLOR, object.getColor());
        }
        return contentValues;
    }
}
