/*
 * Maps the UserDetailsEntry of the signed-in user to the UserDetails table and back, using the
 * SQLiteDatabase handed to the constructor. All where clauses go by userId.
 * generateContentValuesFromObject writes the MsisdnProfile across four columns through
 * putMsisdnProfile, and generateObjectFromCursor rebuilds it only when a number is present. update
 * drops null user names and tokens so the stored ones stay. updateMsisdnProfile and
 * updateExternalLogins change just their own columns of one user's row.
 */
package com.cylanix.tookbook.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.data.MsisdnProfile;
import com.cylanix.tookbook.library.database.base.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the UserDetails table. Each call runs directly on the shared database handle
 * passed in. Rows are matched by the server's userId, since entries built by Gson carry no _id.
 */
public class UserDetailsEntryDataSource extends DataSource<UserDetailsEntry> {

    /**
     * This table is written and queried without an _id column; userId is the only key used in
     * where clauses.
     */
    public static final String TABLE_NAME = "UserDetails";

    public static final String COLUMN_USER_ID = "userId";

    public static final String COLUMN_USER_NAME = "userName";

    public static final String COLUMN_CREATED_ON = "createdOn";

    public static final String COLUMN_SUBS_STATUS = "subsStatus";

    public static final String COLUMN_SUBS_ENDS = "subsEnds";

    public static final String COLUMN_NICKNAME = "nickname";

    public static final String COLUMN_SECONDARY_EMAIL = "secondaryEmail";

    public static final String COLUMN_CURR_ID = "currId";

    public static final String COLUMN_LANG_ID = "langId";

    public static final String COLUMN_LOYALTY_PTS = "loyaltyPts";

    /**
     * status, msisdn, bonusAllowed and msisdnTypeId together hold one MsisdnProfile, and
     * putMsisdnProfile always writes all four at once.
     */
    public static final String COLUMN_STATUS = "status";

    public static final String COLUMN_MSISDN = "msisdn";

    public static final String COLUMN_BONUS_ALLOWED = "bonusAllowed";

    /**
     * Holds the 0 to 3 code from UserDetailsEntry.getConnectedExternalLogins.
     */
    public static final String COLUMN_EXT_LOGINS = "extLogins";

    public static final String COLUMN_MSISDN_TYPE_ID = "msisdnTypeId";

    public static final String COLUMN_TOKEN = "token";

    /**
     * Hands the handle to DataSource, which stores it as mDatabase; this class never opens or
     * closes it.
     */
    public UserDetailsEntryDataSource(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean insert(UserDetailsEntry entity) {
        if(entity != null){
            // Unlike update, insert sends the values as built, a null user name or token included.
            // No row id is kept, since rows are found by userId.
            long result = mDatabase.insert(TABLE_NAME, null, generateContentValuesFromObject(entity));
            return (result != -1);
        }
        return false;
    }

    @Override
    public boolean delete(UserDetailsEntry entity) {
        if(entity != null){
            // Removes the row with the entity's userId and returns false when none had it.
            int result = mDatabase.delete(TABLE_NAME, COLUMN_USER_ID + " = ?", new String[] {String.valueOf(entity.getUserId())});
            return (result != 0);
        }
        return false;
    }

    public void deleteAll(){
        // With no where clause every stored user row is deleted.
        mDatabase.delete(TABLE_NAME,null,null);
    }

    /**
     * A missing user name or token keeps the stored one, as both columns are NOT NULL.
     */
    @Override
    public boolean update(UserDetailsEntry entity) {
        if(entity != null){
            // The values are built with every column, then the two keys are dropped, so the SET
            // clause leaves those columns alone. Other null strings, such as nickname, still
            // overwrite with NULL, and a null profile clears its four columns.
            ContentValues contentValues = generateContentValuesFromObject(entity);
            if (entity.getUsername() == null)
                contentValues.remove(COLUMN_USER_NAME);
            if (entity.getToken() == null)
                contentValues.remove(COLUMN_TOKEN);
            // Example: an entry with userId 42 and no token updates the row whose userId is "42"
            // and keeps its token. If no row has that userId, false comes back.
            int result = mDatabase.update(TABLE_NAME, contentValues,
                    COLUMN_USER_ID + " = ?", new String[] {String.valueOf(entity.getUserId())});
            return (result != 0 );
        }
        return false;
    }

    /**
     * A null profile clears the four msisdn columns.
     */
    public void updateMsisdnProfile(MsisdnProfile msisdnProfile, int userId) {
        // Only the four profile columns are put, so the rest of the row is untouched. The
        // changed-row count is discarded, so an unknown userId passes without notice.
        ContentValues contentValues = new ContentValues();
        putMsisdnProfile(contentValues, msisdnProfile);
        mDatabase.update(TABLE_NAME, contentValues, COLUMN_USER_ID + " = ?", new String[] {String.valueOf(userId)});
    }

    public void updateExternalLogins(int externalLogins, int userId) {
        ContentValues contentValues = new ContentValues();
        // Sets only extLogins for the given user; if no row matches, nothing changes and no error
        // is raised.
        contentValues.put(COLUMN_EXT_LOGINS, externalLogins);
        mDatabase.update(TABLE_NAME, contentValues, COLUMN_USER_ID + " = ?", new String[] {String.valueOf(userId)});
    }

    @Override
    public List<UserDetailsEntry> read() {
        // Reads every user row with no filter or order.
        return read(null, null, null, null, null);
    }

    @Override
    public ArrayList<UserDetailsEntry> read(String selection,String[] selectionArgs,
                               String groupBy, String having,String orderBy ) {
        Cursor cursor = mDatabase.query(TABLE_NAME,
                getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<UserDetailsEntry> userDetailsEntryList = new ArrayList<>();

        // No rows gives an empty list, never null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                UserDetailsEntry object = generateObjectFromCursor(cursor);
                userDetailsEntryList.add(object);
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the list is returned.
        cursor.close();
        return userDetailsEntryList;
    }

    /**
     * Sixteen names, every column generateObjectFromCursor reads by name.
     */
    public String[] getAllColumns(){
        String[] columns = new String[] {
                COLUMN_USER_ID,
                COLUMN_USER_NAME,
                COLUMN_CREATED_ON,
                COLUMN_SUBS_STATUS,
                COLUMN_SUBS_ENDS,
                COLUMN_NICKNAME,
                COLUMN_SECONDARY_EMAIL,
                COLUMN_CURR_ID,
                COLUMN_LANG_ID,
                COLUMN_LOYALTY_PTS,
                COLUMN_STATUS,
                COLUMN_MSISDN,
                COLUMN_BONUS_ALLOWED,
                COLUMN_EXT_LOGINS,
                COLUMN_MSISDN_TYPE_ID,
                COLUMN_TOKEN};
        return columns;
    }

    /**
     * The msisdn profile is rebuilt only when a number is stored; otherwise it stays null.
     */
    public UserDetailsEntry generateObjectFromCursor(Cursor cursor){
        UserDetailsEntry object = null;
        if (cursor != null) {
            object = new UserDetailsEntry();
            object.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
            object.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
            object.setCreatedOn(cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_ON)));
            object.setSubscriStatus(cursor.getString(cursor.getColumnIndex(COLUMN_SUBS_STATUS)));
            object.setSubsEnds(cursor.getLong(cursor.getColumnIndex(COLUMN_SUBS_ENDS)));
            object.setNickname(cursor.getString(cursor.getColumnIndex(COLUMN_NICKNAME)));
            object.setSecondaryEmail(cursor.getString(cursor.getColumnIndex(COLUMN_SECONDARY_EMAIL)));
            object.setCurrId(cursor.getInt(cursor.getColumnIndex(COLUMN_CURR_ID)));
            object.setLangId(cursor.getInt(cursor.getColumnIndex(COLUMN_LANG_ID)));
            object.setLoyaltyPts(cursor.getInt(cursor.getColumnIndex(COLUMN_LOYALTY_PTS)));
            // A NULL msisdn alone decides, and the other three profile columns are read only then.
            // A row with a status but no msisdn gets no profile.
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_MSISDN))) {
                object.setMsisdnProfile(new MsisdnProfile(
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_MSISDN)),
                        cursor.getInt(cursor.getColumnIndex(COLUMN_BONUS_ALLOWED)) == 1,
                        cursor.getString(cursor.getColumnIndex(COLUMN_MSISDN_TYPE_ID))));
            }
            // cursor.getInt returns an int, so the int overload is chosen and the stored code is
            // taken as it is, not recomputed from a list.
            object.setConnectedExternalLogins(cursor.getInt(cursor.getColumnIndex(COLUMN_EXT_LOGINS)));
            object.setToken(cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN)));
        }
        return object;
    }

    /**
     * _id is left out, so insert gets a fresh key and update never rewrites the key.
     */
    public ContentValues generateContentValuesFromObject(UserDetailsEntry object){
        ContentValues contentValues = null;
        if (object != null) {
            contentValues = new ContentValues();
            // userId is put as well, so an update writes the key column back with the same value
            // it matched on.
            contentValues.put(COLUMN_USER_ID, object.getUserId());
            contentValues.put(COLUMN_USER_NAME, object.getUsername());
            contentValues.put(COLUMN_CREATED_ON, object.getCreatedOn());
            contentValues.put(COLUMN_SUBS_STATUS, object.getSubscriStatus());
            contentValues.put(COLUMN_SUBS_ENDS, object.getSubsEnds());
            contentValues.put(COLUMN_NICKNAME, object.getNickname());
            contentValues.put(COLUMN_SECONDARY_EMAIL, object.getSecondaryEmail());
            contentValues.put(COLUMN_CURR_ID, object.getCurrId());
            contentValues.put(COLUMN_LANG_ID, object.getLangId());
            contentValues.put(COLUMN_LOYALTY_PTS, object.getLoyaltyPts());
            // A null profile puts NULL into its four columns, so writing an entry without a
            // profile clears any stored number.
            putMsisdnProfile(contentValues, object.getMsisdnProfile());
            contentValues.put(COLUMN_EXT_LOGINS, object.getConnectedExternalLogins());
            // A null token here is removed again by update but kept by insert.
            contentValues.put(COLUMN_TOKEN, object.getToken());
        }
        return contentValues;
    }

    /**
     * Writes the profile into its four columns, or NULL into all four for a null profile.
     */
    private void putMsisdnProfile(ContentValues contentValues, MsisdnProfile msisdnProfile) {
        // putNull is used rather than leaving the keys out, so an update clears these columns
        // instead of keeping them.
        if (msisdnProfile == null) {
            contentValues.putNull(COLUMN_STATUS);
            contentValues.putNull(COLUMN_MSISDN);
            contentValues.putNull(COLUMN_BONUS_ALLOWED);
            contentValues.putNull(COLUMN_MSISDN_TYPE_ID);
        } else {
            contentValues.put(COLUMN_STATUS, msisdnProfile.getStatus());
            contentValues.put(COLUMN_MSISDN, msisdnProfile.getMsisdn());
            // Stored as 1 or 0 to match the == 1 test in generateObjectFromCursor.
            contentValues.put(COLUMN_BONUS_ALLOWED, msisdnProfile.isBonusAllowed() ? 1 : 0);
            contentValues.put(COLUMN_MSISDN_TYPE_ID, msisdnProfile.getMsisdnTypeId());
        }
    }
}
