/*
 * Maps SubscriptionEntry objects to rows of the Subscriptions table and back, using the
 * SQLiteDatabase handed to the constructor. The column names differ from the entity's field names,
 * for example subsStatus for subscriptionStatus, and generateObjectFromCursor and
 * generateContentValuesFromObject translate between them. delete and update match on the entity's
 * id, which insert sets from the new row id. The recurring-payment flag is stored as the integer 1
 * or 0.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the Subscriptions table. Each call runs directly on the shared database handle
 * passed in.
 */
public class SubscriptionEntryDataSource extends DataSource<SubscriptionEntry> {

    /**
     * Column names are the SQL identifiers; they need not match the entity's field names.
     */
    public static final String TABLE_NAME = "Subscriptions";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_USER_ID = "userId";

    public static final String COLUMN_SUBS_STATUS = "subsStatus";

    public static final String COLUMN_SUBS_START = "subsStart";

    public static final String COLUMN_SUBS_END = "subsEnd";

    public static final String COLUMN_IS_RECURRING_PAYMENT = "isRecurringPayment";

    public static final String COLUMN_RP_PROFILE_ID = "rpProfileId";

    /**
     * Hands the handle to DataSource, which stores it as mDatabase; this class never opens or
     * closes it.
     */
    public SubscriptionEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    /**
     * The new row's key is set on the entity, so a later update of the same entity finds the row.
     */
    @Override
    public boolean insert(SubscriptionEntry entity) {
        if(entity != null){
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            if (result != -1)
                entity.setId((int) result);
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(SubscriptionEntry entity) {
        if(entity != null){
            // An entry still at id -1 matches no row, so delete returns false.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0);
        }
        return false;
    }

    @Override
    public boolean update(SubscriptionEntry entity) {
        if(entity != null){
            // Only rows whose _id equals the entity's id change; an entity never inserted updates
            // nothing and returns false.
            int result = mDatabase.update(TABLE_NAME,
                    generateContentValuesFromObject(entity),
                    COLUMN_ID + " = ?", new String[] {String.valueOf(entity.getId())});
            return (result != 0 );
        }
        return false;
    }

    @Override
    public List<SubscriptionEntry> read() {
        // Reads every subscription row with no filter or order.
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<SubscriptionEntry> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<SubscriptionEntry> subscriptionEntryList = new ArrayList<>();

        // An empty table gives an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                SubscriptionEntry object = generateObjectFromCursor(cursor);
                subscriptionEntryList.add(object);
                cursor.moveToNext();
            }
        }
        // The cursor is closed before returning.
        cursor.close();
        return subscriptionEntryList;
    }

    public String[] getAllColumns(){
        // Seven names, each one read by generateObjectFromCursor through a lookup by name.
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_USER_ID,
                COLUMN_SUBS_STATUS,
                COLUMN_SUBS_START,
                COLUMN_SUBS_END,
                COLUMN_IS_RECURRING_PAYMENT,
                COLUMN_RP_PROFILE_ID};
        return columns;
    }

    /**
     * A null cursor gives null; otherwise the current row becomes a new entry whose id is the
     * row's _id.
     */
    public SubscriptionEntry generateObjectFromCursor(Cursor cursor){
        SubscriptionEntry object = null;
        if (cursor != null) {
            object = new SubscriptionEntry();
            object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            object.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
            object.setSubscriptionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_SUBS_STATUS)));
            object.setSubscriptionStart(cursor.getLong(cursor.getColumnIndex(COLUMN_SUBS_START)));
            object.setSubscriptionEnd(cursor.getLong(cursor.getColumnIndex(COLUMN_SUBS_END)));
            // A stored 1 reads true; 0, or any other number, reads false.
            object.setRecurringPayment(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_RECURRING_PAYMENT)) == 1);
            object.setRpProfileId(cursor.getInt(cursor.getColumnIndex(COLUMN_RP_PROFILE_ID)));
        }
        return object;
    }

    /**
     * _id is left out, so insert gets a fresh key and update never rewrites the key.
     */
    public ContentValues generateContentValuesFromObject(SubscriptionEntry object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_USER_ID, object.getUserId());
            contentValues.put(COLUMN_SUBS_STATUS, object.getSubscriptionStatus());
            contentValues.put(COLUMN_SUBS_START, object.getSubscriptionStart());
            contentValues.put(COLUMN_SUBS_END, object.getSubscriptionEnd());
            // The boolean is written as 1 or 0 to match the == 1 test on reading.
            contentValues.put(COLUMN_IS_RECURRING_PAYMENT, object.isRecurringPayment() ? 1 : 0);
            contentValues.put(COLUMN_RP_PROFILE_ID, object.getRpProfileId());
        }
        return contentValues;
    }
}
