/*
 * Maps UserPurchaseEntry objects to rows of the UserPurchase table and back, using the
 * SQLiteDatabase held by the base class. Writes go through generateContentValuesFromObject, which
 * fills every column except _id. Reads query the columns from getAllColumns and build one entry
 * per cursor row with generateObjectFromCursor. Rows can be deleted by _id, receipt, paymentId or
 * tsStartTime, while updates are matched by tsStartTime.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

public class UserPurchaseEntryDatasource extends DataSource<UserPurchaseEntry> {

    public static final String TABLE_NAME = "UserPurchase";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_USER_ID = "userId";

    public static final String COLUMN_TS_START_TIME = "tsStartTime";

    public static final String COLUMN_PAYMENT_ID = "paymentId";

    public static final String COLUMN_PRODUCT_ID = "productId";

    public static final String COLUMN_RECEIPT = "receipt";

    /**
     * DbOpenHelper runs the same statement text inline, so a column change must be made there too,
     * and also in getAllColumns, generateObjectFromCursor and generateContentValuesFromObject.
     */
    public static final String CREATE_COMMAND =
            "create table "+TABLE_NAME+"(" +
                    COLUMN_ID+" integer primary key autoincrement, " +
                    COLUMN_USER_ID+" integer not null, " +
                    COLUMN_TS_START_TIME+" datetime not null, " +
                    COLUMN_PAYMENT_ID+" integer, "+
                    COLUMN_PRODUCT_ID+" text not null, " +
                    COLUMN_RECEIPT+" text " +
                    ");";


    public UserPurchaseEntryDatasource(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean insert(UserPurchaseEntry entity) {
        if(entity != null){
            // _id is left out of the values, so SQLite assigns it; insert returns -1 on error and
            // the new row id otherwise.
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(UserPurchaseEntry entity) {
        if(entity != null){
            // Matches by primary key only; true means at least one row was removed.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = " + entity.getId(), null);
            return (result != 0);
        }
        return false;
    }


    public boolean delete(String receipt) {
        // The receipt is bound as an argument, but String.valueOf turns a null receipt into the
        // text "null", so it never matches rows whose receipt is NULL.
        int result = mDatabase.delete(TABLE_NAME, COLUMN_RECEIPT + " = ?", new String[] {String.valueOf(receipt)});
        return (result != 0 );
    }

    /**
     * An int argument selects this overload, so a timestamp must be passed as a long to reach
     * delete(long) rather than being matched as a paymentId.
     */
    public boolean delete(int paymentId) {
        int result = mDatabase.delete(TABLE_NAME, COLUMN_PAYMENT_ID + " = " + paymentId, null);
        return (result != 0 );
    }

    /**
     * Removes every row with this start time, which may be more than one.
     */
    public boolean delete(long tsStartTime) {
        int result = mDatabase.delete(TABLE_NAME, COLUMN_TS_START_TIME + " = " + tsStartTime, null);
        return (result != 0 );
    }

    public void deleteAll(){
        mDatabase.delete(TABLE_NAME,null,null);
    }

    @Override
    public boolean update(UserPurchaseEntry entity) {
        if(entity != null){
            // Rows are matched by tsStartTime, not _id, so every row sharing that start time gets
            // all five values, and an entry whose start time has changed matches nothing.
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_TS_START_TIME + " = " + entity.getTsStartTime(), null);
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<UserPurchaseEntry> read() {
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), null, null, null, null, null);
        List<UserPurchaseEntry> userPurchaseEntryList = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                UserPurchaseEntry object = generateObjectFromCursor(cursor);
                userPurchaseEntryList.add(object);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return userPurchaseEntryList;
    }

    @Override
    public ArrayList<UserPurchaseEntry> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        // The arguments go straight to SQLiteDatabase.query, and nulls mean no filter, grouping or
        // ordering, so read(null, null, null, null, null) returns the same rows as read().
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<UserPurchaseEntry> userPurchaseEntryList = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                UserPurchaseEntry object = generateObjectFromCursor(cursor);
                userPurchaseEntryList.add(object);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return userPurchaseEntryList;
    }

    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_USER_ID,
                COLUMN_TS_START_TIME,
                COLUMN_PAYMENT_ID,
                COLUMN_PRODUCT_ID,
                COLUMN_RECEIPT};
        return columns;
    }

    public UserPurchaseEntry generateObjectFromCursor(Cursor cursor){
        UserPurchaseEntry object = null;
        if (cursor != null) {
            object = new UserPurchaseEntry();
            // Columns are looked up by name, so any cursor that includes the six columns from
            // getAllColumns works, in any column order.
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
            // The datetime column is read as a long, the same numeric form that update and
            // delete(long) compare against.
            object.setTsStartTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TS_START_TIME)));
            object.setPaymentId(cursor.getInt(cursor.getColumnIndex(COLUMN_PAYMENT_ID)));
            object.setProductId(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_ID)));
            object.setReceipt(cursor.getString(cursor.getColumnIndex(COLUMN_RECEIPT)));
        }
        return object;
    }

    public ContentValues generateContentValuesFromObject(UserPurchaseEntry object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            // _id is omitted so that inserts get a fresh key and updates never overwrite it.
            contentValues.put(COLUMN_USER_ID, object.getUserId());
            contentValues.put(COLUMN_TS_START_TIME, object.getTsStartTime());
            contentValues.put(COLUMN_PAYMENT_ID, object.getPaymentId());
            contentValues.put(COLUMN_PRODUCT_ID, object.getProductId());
            contentValues.put(COLUMN_RECEIPT, object.getReceipt());
        }
        return contentValues;
    }
}
