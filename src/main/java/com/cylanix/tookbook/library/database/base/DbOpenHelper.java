/*
 * Creates and migrates the app's SQLite file through SQLiteOpenHelper, which calls onCreate when
 * the file has no schema yet and onUpgrade when the stored version is below DATABASE_VERSION.
 * onCreate builds eight tables in one pass. onUpgrade chooses a path from the stored and target
 * versions. Every path recreates tables by dropping them, so a recreated table loses its data
 * while untouched tables keep theirs.
 */
package com.cylanix.tookbook.library.database.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Changing this name opens a new, empty database file instead of migrating the existing one.
     */
    private static final String DATABASE_NAME = "tookbook.db";
    /**
     * Raising this makes the next open run onUpgrade, with the stored version as oldVersion and
     * this value as newVersion; any schema change here needs a bump and an onUpgrade path that
     * produces the same tables.
     */
    private static final int DATABASE_VERSION = 13;

    public DbOpenHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The Books, Chapters, Highlights, Notes and UserPurchase statements are repeated verbatim
        // in onUpgrade, and the copies must stay identical or upgraded installs end up with a
        // different schema from fresh ones.
        database.execSQL("create table Books(_id integer primary key autoincrement, bookId integer not null, bookGuid integer not null, userId integer not null, title text not null, author text, thumb text, format text, locationOnDisk text, uriResourceType integer, isPreview integer, readingPage double, pageCount integer,chapterIndex integer,chapterPage integer,drawerImage text,previewFull text );");
        database.execSQL("create table BookReading(_id integer primary key autoincrement, bookGuid integer not null, userId integer not null, tsStart datetime not null, tsEnd datetime not null, progress text );");
        database.execSQL(
                "create table UserDetails(_id integer primary key autoincrement, userId integer not null, userName text not null, createdOn datetime, subsStatus text, subsEnds datetime, nickname text, secondaryEmail text, currId integer, langId integer, loyaltyPts integer, status text, msisdn text, bonusAllowed integer, extLogins integer, msisdnTypeId text, token text not null );"
                );
        // Same text as UserPurchaseEntryDatasource.CREATE_COMMAND, whose column names that
        // datasource reads and writes.
        database
                .execSQL(
                        "create table UserPurchase(_id integer primary key autoincrement, userId integer not null, tsStartTime datetime not null, paymentId integer, productId text not null, receipt text );");
        database
                .execSQL(
                        "create table Subscriptions(_id integer primary key autoincrement, userId integer not null, subsStatus text not null, subsStart datetime, subsEnd datetime, isRecurringPayment integer, rpProfileId integer );"
                        );
        database.execSQL(
                "create table Chapters(_id integer primary key autoincrement, bookId integer, chapterNumber integer, chapterHtml text, text text, length integer, textPercentage real, chapterTitle text); ");
        database.execSQL("create table Highlights(_id integer primary key autoincrement, bookId integer, height integer, width integer, left integer, bottom integer, right integer, top integer, startIndex integer, endIndex integer, quote text, chapterIndex integer, chapterName text, date datetime, color text) ;");
        database.execSQL("create table Notes(_id integer primary key autoincrement, bookId integer, noteId integer, startIndex integer, endIndex integer, quote text, chapterIndex integer, chapterName text, date datetime, color text, noteText text, noteStatus integer, author text); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Example: stored version 11 opened with version 13 takes this branch, rebuilding
        // UserPurchase, Books, Chapters, Highlights and Notes empty, while BookReading,
        // UserDetails and Subscriptions keep their rows.
        if (oldVersion <= 11 && newVersion >= 12) {
            db.execSQL("DROP TABLE IF EXISTS UserPurchase");
            db.execSQL("create table UserPurchase(_id integer primary key autoincrement, userId integer not null, tsStartTime datetime not null, paymentId integer, productId text not null, receipt text );");

            db.execSQL("DROP TABLE IF EXISTS Books");
            db.execSQL("create table Books(_id integer primary key autoincrement, bookId integer not null, bookGuid integer not null, userId integer not null, title text not null, author text, thumb text, format text, locationOnDisk text, uriResourceType integer, isPreview integer, readingPage double, pageCount integer,chapterIndex integer,chapterPage integer,drawerImage text,previewFull text );");

            db.execSQL("DROP TABLE IF EXISTS Chapters");
            db.execSQL("create table Chapters(_id integer primary key autoincrement, bookId integer, chapterNumber integer, chapterHtml text, text text, length integer, textPercentage real, chapterTitle text); ");

            db.execSQL("DROP TABLE IF EXISTS Highlights");
            db.execSQL("create table Highlights(_id integer primary key autoincrement, bookId integer, height integer, width integer, left integer, bottom integer, right integer, top integer, startIndex integer, endIndex integer, quote text, chapterIndex integer, chapterName text, date datetime, color text) ;");

            db.execSQL("DROP TABLE IF EXISTS Notes");
            db.execSQL("create table Notes(_id integer primary key autoincrement, bookId integer, noteId integer, startIndex integer, endIndex integer, quote text, chapterIndex integer, chapterName text, date datetime, color text, noteText text, noteStatus integer, author text); ");

        } else if (oldVersion == 12 && newVersion == 13) {

            // From 12 to 13 only Books is rebuilt: its rows are discarded and the other tables are
            // untouched.
            db.execSQL("DROP TABLE IF EXISTS Books");
            db.execSQL("create table Books(_id integer primary key autoincrement, bookId integer not null, bookGuid integer not null, userId integer not null, title text not null, author text, thumb text, format text, locationOnDisk text, uriResourceType integer, isPreview integer, readingPage double, pageCount integer,chapterIndex integer,chapterPage integer,drawerImage text,previewFull text );");

        } else {

            // Reached for any other pair, such as a stored 12 opened with a version above 13;
            // BookProgress is dropped here even though onCreate never creates it.
            db.execSQL("DROP TABLE IF EXISTS Books");
            db.execSQL("DROP TABLE IF EXISTS BookReading");
            db.execSQL("DROP TABLE IF EXISTS UserDetails");
            db.execSQL("DROP TABLE IF EXISTS UserPurchase");
            db.execSQL("DROP TABLE IF EXISTS BookProgress");
            db.execSQL("DROP TABLE IF EXISTS Subscriptions");
            db.execSQL("DROP TABLE IF EXISTS Chapters");
            db.execSQL("DROP TABLE IF EXISTS Highlights");
            db.execSQL("DROP TABLE IF EXISTS Notes");

            // Rebuilds all eight tables empty, as on a first install.
            onCreate(db);
        }
    }
}
