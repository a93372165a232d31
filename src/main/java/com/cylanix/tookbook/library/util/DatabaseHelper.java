/*
 * Gives the app one shared access point to its local SQLite storage for books, reading sessions,
 * progress, user details, purchases, subscriptions, highlights, notes and chapters. getInstance
 * builds the single instance on first use and runs initDatabase, which opens one writable database
 * and hands that same handle to every per-table data source. Each public method then forwards to
 * one data source, often building a WHERE clause from its int arguments and turning the returned
 * list into a single item, null or a default object. Callers must go through getInstance (or call
 * initDatabase) before any other method, because most methods use the data source fields directly.
 */
package com.cylanix.tookbook.library.util;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cylanix.tookbook.library.data.MsisdnProfile;
import com.cylanix.tookbook.library.data.chapterItem;
import com.cylanix.tookbook.library.data.highlightItem;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.database.BookEntryDataSource;
import com.cylanix.tookbook.library.database.BookProgressEntry;
import com.cylanix.tookbook.library.database.BookProgressEntryDataSource;
import com.cylanix.tookbook.library.database.BookReadingEntry;
import com.cylanix.tookbook.library.database.BookReadingEntryDataSource;
import com.cylanix.tookbook.library.database.ChapterEntryDataSource;
import com.cylanix.tookbook.library.database.HighlightEntryDataSource;
import com.cylanix.tookbook.library.database.NoteEntryDataSource;
import com.cylanix.tookbook.library.database.SubscriptionEntry;
import com.cylanix.tookbook.library.database.SubscriptionEntryDataSource;
import com.cylanix.tookbook.library.database.UserDetailsEntry;
import com.cylanix.tookbook.library.database.UserDetailsEntryDataSource;
import com.cylanix.tookbook.library.database.UserPurchaseEntry;
import com.cylanix.tookbook.library.database.UserPurchaseEntryDatasource;
import com.cylanix.tookbook.library.database.base.DbOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {

    /**
     * Single shared instance, created lazily by getInstance and kept for the life of the process.
     */
    private static DatabaseHelper mInstance;

    /**
     * One writable handle shared by every data source below, so they all read and write the same
     * open database.
     */
    SQLiteDatabase mDatabase;
    DbOpenHelper mDbOpenHelper;

    /**
     * One data source per stored entity type; each is built in initDatabase from mDatabase and
     * stays null until then.
     */
    BookEntryDataSource mBookEntryDataSource;
    BookReadingEntryDataSource mBookReadingEntryDataSource;
    BookProgressEntryDataSource mBookProgressEntryDataSource;
    UserDetailsEntryDataSource mUserDetailsEntryDataSource;
    UserPurchaseEntryDatasource mUserPurchaseEntryDataSource;
    SubscriptionEntryDataSource mSubscriptionEntryDataSource;
    HighlightEntryDataSource mHighlightEntryDataSource;
    ChapterEntryDataSource mChapterEntryDataSource;
    NoteEntryDataSource mNoteEntryDataSource;

    /**
     * Only the first call's context is used to open the database; later calls return the existing
     * instance and ignore the context passed in.
     */
    public static DatabaseHelper getInstance(Context context){
        if(mInstance == null) {
            mInstance = new DatabaseHelper();
            mInstance.initDatabase(context);
        }
        return mInstance;
    }

    /**
     * Each step is guarded by a null check, so calling this again keeps the existing objects and
     * creates only the missing ones. The order matters: the open helper must exist before the
     * database is fetched, and mDatabase must be set before the data sources are built, or they
     * would be built on a null handle.
     */
    public void initDatabase(Context context) {
        if(mDbOpenHelper == null)
            mDbOpenHelper = new DbOpenHelper(context);

        if(mDatabase == null)
            mDatabase = mDbOpenHelper.getWritableDatabase();

        //Check that the data source is initialised, if not initialise it first
        if(mBookEntryDataSource == null)
            mBookEntryDataSource = new BookEntryDataSource(mDatabase);

        if(mBookReadingEntryDataSource == null)
            mBookReadingEntryDataSource = new BookReadingEntryDataSource(mDatabase);

        if(mBookProgressEntryDataSource == null)
            mBookProgressEntryDataSource = new BookProgressEntryDataSource(mDatabase);
        
        if(mUserDetailsEntryDataSource == null)
            mUserDetailsEntryDataSource = new UserDetailsEntryDataSource(mDatabase);

        if(mUserPurchaseEntryDataSource == null)
            mUserPurchaseEntryDataSource = new UserPurchaseEntryDatasource(mDatabase);

        if(mSubscriptionEntryDataSource == null)
            mSubscriptionEntryDataSource = new SubscriptionEntryDataSource(mDatabase);

        if(mHighlightEntryDataSource == null)
            mHighlightEntryDataSource = new HighlightEntryDataSource(mDatabase);

        if(mChapterEntryDataSource == null)
            mChapterEntryDataSource = new ChapterEntryDataSource(mDatabase);

        if(mNoteEntryDataSource == null)
            mNoteEntryDataSource = new NoteEntryDataSource(mDatabase);

    }

    /**
     * Returns null when the book data source was never created, instead of reading; otherwise
     * reads all book rows whose userId matches.
     */
    public ArrayList<BookEntry> getBookEntries(int userId) {
        return mBookEntryDataSource != null ? mBookEntryDataSource.read("userId = " + userId, null, null, null,null) : null;
    }

    /**
     * Builds the selection by joining the ints into text, e.g. userId 3 and bookGuid 42 gives
     * "userId = 3 and bookGuid = 42". Only the first matching row is returned, and null when there
     * is none.
     */
    public BookEntry getBookEntry(int userId, int bookGuid){
        List<BookEntry> bookList = mBookEntryDataSource.read("userId = " + userId + " and bookGuid = " + bookGuid, null, null, null,null);
        if(bookList == null || bookList.size() == 0)
            return null;
        else {
            BookEntry book = bookList.get(0);
            // A missing disk location is replaced by an empty string, so callers get a non-null
            // path value from this method.
            if(book.getLocationOnDisk() == null)
                book.setLocationOnDisk("");
            return book;
        }
    }

    /**
     * Same lookup and empty-location handling as getBookEntry, but matches the bookId column
     * instead of bookGuid.
     */
    public BookEntry getBookEntryById(int userId, int bookId){
        List<BookEntry> bookList = mBookEntryDataSource.read("userId = " + userId + " and bookId = " + bookId, null, null, null,null);
        if(bookList == null || bookList.size() == 0)
            return null;
        else {
            BookEntry book = bookList.get(0);
            if(book.getLocationOnDisk() == null)
                book.setLocationOnDisk("");
            return book;
         }
    }

    public void updateBookEntry(BookEntry bookEntry){
        mBookEntryDataSource.update(bookEntry);
    }

    public void insertBookEntry(BookEntry bookEntry) {
        mBookEntryDataSource.insert(bookEntry);
    }

    public void deleteBookEntry(BookEntry bookEntry) {
        mBookEntryDataSource.delete(bookEntry);
    }

    public void deleteAllBooksForUser(int userId) {
        mBookEntryDataSource.deleteAllForUser(userId);
    }

    public void deleteAllBookEntries() {
        mBookEntryDataSource.deleteAll();
    }

    public void insertBookReadingEntry(BookReadingEntry bookReadingEntry){
        mBookReadingEntryDataSource.insert(bookReadingEntry);
    }

    /**
     * Reads every reading entry for all users and returns it as a raw List.
     */
    public List getBookReadingEntries(){
        return mBookReadingEntryDataSource.read();
    }

    /**
     * Limits the read to one user's reading entries, unlike the no-argument overload.
     */
    public ArrayList<BookReadingEntry> getBookReadingEntries(int userId){
        return mBookReadingEntryDataSource.readForUserId(userId);
    }

    public void insertBookProgressEntry(BookProgressEntry bookProgressEntry){
        mBookProgressEntryDataSource.insert(bookProgressEntry);
    }

    public void deleteAllBookReadingEntries(){
        mBookReadingEntryDataSource.deleteAll();
    }

    /**
     * Removes reading entries for one user only; the overload without arguments clears the whole
     * table.
     */
    public void deleteAllBookReadingEntries(int userId){
        mBookReadingEntryDataSource.deleteAllForUserId(userId);
    }

    public void insertUserDetailsEntry(UserDetailsEntry userDetailsEntry) {
        LogUtils.LOGD("XXX","insertUserDetails");
        mUserDetailsEntryDataSource.insert(userDetailsEntry);
    }

    public void updateUserDetailsEntry(UserDetailsEntry userDetailsEntry) {
        LogUtils.LOGD("XXX","updateUserDetails");
        mUserDetailsEntryDataSource.update(userDetailsEntry);
    }

    /**
     * Forwards the profile together with the local user ID, which the data source uses to pick the
     * row to change.
     */
    public void updateMsisdnProfile(MsisdnProfile msisdnProfile, int localUserID) {
        LogUtils.LOGD("XXX","updateMsisdnProfile");
        mUserDetailsEntryDataSource.updateMsisdnProfile(msisdnProfile, localUserID);
    }

    /**
     * Stores only the external-logins value for the given local user.
     */
    public void updateExternalLogins(int externalLogins, int localUserID) {
        LogUtils.LOGD("XXX","updateExternalLogins");
        mUserDetailsEntryDataSource.updateExternalLogins(externalLogins, localUserID);
    }

    public void deleteAllUserDetailsEntry() {
        LogUtils.LOGD("XXX","deleteAllUserDetails");
        mUserDetailsEntryDataSource.deleteAll();
    }

    /**
     * Returns the first stored user row, or null when the table is empty or the read gives null.
     */
    public UserDetailsEntry getUserDetailsEntry() {
        LogUtils.LOGD("XXX","getUserDetails");
        List<UserDetailsEntry> userDetailsList = mUserDetailsEntryDataSource.read();
        if(userDetailsList == null || userDetailsList.isEmpty()) {
            return null;
        }
        LogUtils.LOGD("XXX","getUserDetails success");
        return userDetailsList.get(0);
    }

    public ArrayList<UserPurchaseEntry> getUserPurchaseEntries(int userId) {
        LogUtils.LOGD("XXX","getPurchaseEntry");

        // The result is used without a null check, so this relies on read returning a list; an
        // empty list is turned into null, so callers get null rather than an empty list.
        ArrayList<UserPurchaseEntry> userPurchaseList = mUserPurchaseEntryDataSource.read("userId = " + userId, null, null, null, null);
        if(!userPurchaseList.isEmpty())
            return userPurchaseList;
        else
            return null;
    }

    public List getUserPurchaseEntry(UserPurchaseEntry userPurchaseEntry) {
        LogUtils.LOGD("XXX","getPurchaseEntry");

        // Only the start timestamp of the given entry is used for matching; its other fields do
        // not affect the lookup. No rows gives null.
        List<UserPurchaseEntry> userPurchaseList = mUserPurchaseEntryDataSource.read("tsStartTime = " + userPurchaseEntry.getTsStartTime(), null, null, null, null);
        if(!userPurchaseList.isEmpty())
            return userPurchaseList;
        else
            return null;
    }

    public void updateUserPurchaseEntry(UserPurchaseEntry userPurchaseEntry) {
        mUserPurchaseEntryDataSource.update(userPurchaseEntry);
    }

    public void insertUserPurchaseEntry(UserPurchaseEntry userPurchaseEntry){
        // String.valueOf turns a null receipt into the text "null", and sqlEscapeString quotes the
        // value and doubles inner quotes, e.g. ab'c becomes 'ab''c'.
        List<UserPurchaseEntry> list = mUserPurchaseEntryDataSource.read("receipt = " + DatabaseUtils.sqlEscapeString(String.valueOf(userPurchaseEntry.getReceipt())), null, null, null, null);
        LogUtils.LOGD("Database helper", "Checking existing userPurchaseEntries");
        // The entry is inserted only when no row has the same receipt; if one exists, nothing is
        // written and the stored row is left as it was.
        if(list == null || list.isEmpty()){
            LogUtils.LOGD("Database helper", "NO existing userPurchaseEntries, inserting new");
            mUserPurchaseEntryDataSource.insert(userPurchaseEntry);
        }
    }

    /**
     * Deletes by purchase start timestamp; the overload below deletes by receipt text instead.
     */
    public void deleteUserPurchaseEntry(long tsStartTime) {
        mUserPurchaseEntryDataSource.delete(tsStartTime);
    }

    public void deleteUserPurchaseEntry(String receipt) {
        mUserPurchaseEntryDataSource.delete(receipt);
    }

    public void deleteAllBookProgressEntries(){
        mBookProgressEntryDataSource.deleteAll();
    }

    public void insertSubscriptionEntry(SubscriptionEntry subscriptionEntry) {
        mSubscriptionEntryDataSource.insert(subscriptionEntry);
    }

    public void updateSubscriptionEntry(SubscriptionEntry subscriptionEntry) {
        mSubscriptionEntryDataSource.update(subscriptionEntry);
    }

    public void deleteSubscriptionEntry(SubscriptionEntry subscriptionEntry) {
        mSubscriptionEntryDataSource.delete(subscriptionEntry);
    }

    /**
     * Never returns null: with no row for the user a new default SubscriptionEntry is returned,
     * and with several rows only the first is used.
     */
    public SubscriptionEntry getSubscriptionEntries(int userId) {
        ArrayList<SubscriptionEntry> subscriptionList = mSubscriptionEntryDataSource.read("userId = " + userId, null, null, null, null);
        if(!subscriptionList.isEmpty())
            return subscriptionList.get(0);
        else
            return new SubscriptionEntry();
    }

    /**
     * The caller's selection, arguments and ordering are passed straight through, with no grouping
     * or having clause; null comes back when the data source is absent.
     */
    public ArrayList<highlightItem> getHighlightEntries(String selection, String[]selectionArgs, String orderBy) {
        return mHighlightEntryDataSource != null ? mHighlightEntryDataSource.read(selection, selectionArgs, null, null, orderBy) : null;
    }

    /**
     * Looks up by the row's _id column and returns the first match or null.
     */
    public highlightItem getHighlightEntry(int id){
        List<highlightItem> itemsList = mHighlightEntryDataSource.read("_id = " + id, null, null, null,null);
        if(itemsList == null || itemsList.size() == 0)
            return null;
        else
            return itemsList.get(0);
    }

    /**
     * All four positions must match exactly, e.g. bookId 5, chapter 2, start 10, end 20 finds only
     * a highlight with exactly that span; an overlapping span with other offsets gives null.
     */
    public highlightItem getHighlightEntrySelected(int bookId, int chapterIndex, int startIndex, int endIndex){
        List<highlightItem> itemsList = mHighlightEntryDataSource.read("bookId = " + bookId
                + " AND chapterIndex = " + chapterIndex + " AND startIndex = " + startIndex + " AND endIndex = " + endIndex, null, null, null,null);
        if(itemsList == null || itemsList.size() == 0)
            return null;
        else
            return itemsList.get(0);
    }

    public void updateHighlightEntry(highlightItem highlightItem){
        mHighlightEntryDataSource.update(highlightItem);
    }

    public void insertHighlightEntry(highlightItem highlightItem) {
        mHighlightEntryDataSource.insert(highlightItem);
    }

    public void deleteHighlightEntry(highlightItem highlightItem) {
        mHighlightEntryDataSource.delete(highlightItem);
    }

    public void deleteAllHighlightEntries() {
        mHighlightEntryDataSource.deleteAll();
    }

    /**
     * Same pass-through read as getHighlightEntries, applied to the notes table.
     */
    public ArrayList<noteItem> getNoteEntries(String selection, String[]selectionArgs, String orderBy) {
        return mNoteEntryDataSource != null ? mNoteEntryDataSource.read(selection,selectionArgs, null, null, orderBy) : null;
    }

    /**
     * Looks up a note by its _id column; returns null when no row matches.
     */
    public noteItem getNoteEntry(int id){
        List<noteItem> itemsList = mNoteEntryDataSource.read("_id = " + id, null, null, null,null);
        if(itemsList == null || itemsList.size() == 0)
            return null;
        else
            return itemsList.get(0);
    }

    /**
     * Requires an exact match on book, chapter, start and end, the same way
     * getHighlightEntrySelected does for highlights.
     */
    public noteItem getNoteEntrySelected(int bookId, int chapterIndex, int startIndex, int endIndex){
        List<noteItem> itemsList = mNoteEntryDataSource.read("bookId = " + bookId
                + " AND chapterIndex = " + chapterIndex + " AND startIndex = " + startIndex + " AND endIndex = " + endIndex, null, null, null,null);
        if(itemsList == null || itemsList.size() == 0)
            return null;
        else
            return itemsList.get(0);
    }

    public void updateNoteEntry(noteItem noteItem){
        mNoteEntryDataSource.update(noteItem);
    }

    public void insertNoteEntry(noteItem noteItem) {
        mNoteEntryDataSource.insert(noteItem);
    }

    public void deleteNoteEntry(noteItem noteItem) {
        mNoteEntryDataSource.delete(noteItem);
    }

    public void deleteAllNoteEntries() {
        mNoteEntryDataSource.deleteAll();
    }

    /**
     * A null selection reads every chapter row for all books.
     */
    public ArrayList<chapterItem> getChapterEntries() {
        return mChapterEntryDataSource != null ? mChapterEntryDataSource.read(null, null, null, null, null) : null;
    }

    /**
     * Limits the read to chapters whose bookId matches; null comes back only when the data source
     * is absent.
     */
    public ArrayList<chapterItem> getChapterEntriesForBookId(int bookId) {
        return mChapterEntryDataSource != null ? mChapterEntryDataSource.read("bookId = " + bookId, null, null, null, null) : null;
    }

    /**
     * Looks up by chapterNumber, not by the row id.
     */
    public chapterItem getChapterEntry(int bookId, int chapterNumber){
        // Returns the first match, or null when the book has no chapter with that number.
        List<chapterItem> itemsList = mChapterEntryDataSource.read("bookId = " + bookId + " AND chapterNumber = " + chapterNumber, null, null, null,null);
        if(itemsList == null || itemsList.size() == 0)
            return null;
        else
            return itemsList.get(0);
    }

    public void updateChapterEntry(chapterItem chapterItem){
        mChapterEntryDataSource.update(chapterItem);
    }

    public void insertChapterEntry(chapterItem chapterItem) {
        mChapterEntryDataSource.insert(chapterItem);
    }

    public void deleteChapterEntry(chapterItem chapterItem) {
        mChapterEntryDataSource.delete(chapterItem);
    }

    /**
     * Clears chapter rows for every book, not just one.
     */
    public void deleteAllChapterEntries() {
        mChapterEntryDataSource.deleteAll();
    }

}
