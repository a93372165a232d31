/*
 * Stores a reader's bookmarks, highlights and chapter page counts in one SQLite file, opened for
 * writing once by a single shared instance. Callers get that instance from getInstance, and the
 * data methods all run their SQL on the same open handle, so the tables built by the nested helper
 * exist before any insert or query. Bookmarks are matched by position within half a page rather
 * than exactly, and toggleBookmark and isBookmarked rely on that match. Highlights live in two
 * tables of identical shape, chosen per call by a preview flag, and rows are matched either by _id
 * or by their full start/end range.
 */
package com.syrevan.skyepub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cylanix.tookbook.library.inapp.CylanixHighlight;
import com.cylanix.tookbook.library.inapp.CylanixHighlightParams;
import com.cylanix.tookbook.library.util.LogUtils;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PagingInformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each query is built by appending numbers, and for font names an escaped string, straight into
 * SQL text, so a column or table name changed here must also change in the matching create
 * command.
 */
public class SkyDatabase {

	/**
	 * Created lazily by getInstance and then reused for the life of the process, so every caller
	 * shares one database handle.
	 */
	private static SkyDatabase mInstance;	
	/**
	 * Kept so the helper that owns the database file stays referenced while db is in use.
	 */
	private DBHelper opener;
	/**
	 * Opened once in the constructor and never closed here; all reads and writes below go through
	 * it.
	 */
	private SQLiteDatabase db;
	/**
	 * Holds the context from the first getInstance call only; contexts passed on later calls are
	 * ignored because the instance already exists.
	 */
	Context context;
	
	/**
	 * Checks and assigns the instance without locking, so the first call decides which context
	 * opens the database.
	 */
	public static SkyDatabase getInstance(Context context){
		if(mInstance == null){
			mInstance = new SkyDatabase(context);
		}
		return mInstance;
	}
	
	/**
	 * Private so that getInstance stays the one way to build the object.
	 */
	private SkyDatabase(Context context) {
		this.context = context;
		
		// Calling getWritableDatabase here opens the file at once, which runs the helper's
		// onCreate on a fresh install or onUpgrade when the stored version is older.
		opener = new DBHelper(context);	db = opener.getWritableDatabase();
	}
	
	
	/**
	 * Non-static inner class, so each helper is tied to the enclosing instance; it only creates
	 * and resets the schema.
	 */
	class DBHelper extends SQLiteOpenHelper{

		/**
		 * File name of the database inside the app's private database directory, shared by all
		 * four tables.
		 */
		public static final String DATABASE_NAME = "Books.db";
		/**
		 * Raising this number makes the platform call onUpgrade on the next open, which wipes and
		 * rebuilds every table.
		 */
		public static final int DATABASE_VERSION = 3;
		
		//constructor
		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not yet exist; it creates all four tables in one
		 * pass.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

				// Logged at warning level so the first-time creation is visible in the system log.
				Log.w("EPub", "SkyDB onCreate");
				// Each command string is a static constant further down; they are fully built by
				// the time an instance exists, because static fields initialise before any object
				// is created.
				db.execSQL(CREATE_COMMAND_BOOKMARK);
				db.execSQL(CREATE_COMMAND_HIGHLIGHT);
				
				db.execSQL(CREATE_COMMAND_HIGHLIGHT_PREVIEW);				
				db.execSQL(CREATE_COMMAND_PAGING);
		}

		/**
		 * Treats every version change the same way: all stored bookmarks, highlights and page
		 * counts are discarded and the empty schema is created again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    // IF EXISTS lets the drop succeed even when a table was never created, so the rebuild
		    // does not fail on a partial schema.
		    db.execSQL("DROP TABLE IF EXISTS Bookmarks");
		    db.execSQL("DROP TABLE IF EXISTS Higlights");
		    db.execSQL("DROP TABLE IF EXISTS HiglightsPreview");
		    db.execSQL("DROP TABLE IF EXISTS Paging");
		    // Reuses onCreate so the rebuilt tables always match the current create commands.
		    this.onCreate(db);
		}
		
	}
	
	/**
	 * Returns the current local time as text in a fixed year-first layout, which sorts in time
	 * order as plain text; it is stored in the CreatedDate column of bookmarks and highlights.
	 */
	public String getDateString(){
		Calendar c = Calendar.getInstance();
		// A new formatter is built on each call, so no formatter state is shared between threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = df.format(c.getTime());	
		return s;
	}
	
	/**********************************************************************************/
	/* Bookmark																	*/
	/**********************************************************************************/
	
	public static final String TABLE_NAME_BOOKMARK = "Bookmarks";	
	/**
	 * Name of the autoincrement primary key used by every table here; fetch methods copy it into
	 * each object's code field.
	 */
	public static final String COLUMN_ID = "_id";	
	
	
	/**
	 * Column names shared by the bookmark, paging and highlight tables, so one constant serves
	 * several schemas.
	 */
	public static final String COLUMN_BOOK_GUID =                             "bookGuid";
	public static final String COLUMN_USER_ID =                               "userId";
	public static final String COLUMN_CHAPTER_INDEX =                         "ChapterIndex";
	public static final String COLUMN_PAGE_POSITION_IN_CHAPTER =              "PagePositionInChapter";
	public static final String COLUMN_PAGE_POSITION_IN_BOOK =                 "PagePositionInBook";
	public static final String COLUMN_CREATED_DATE =                          "CreatedDate";
	
    /**
     * Book and user columns are not null, so an insert that lacks either value is rejected by
     * SQLite and adds no row.
     */
    public static final String CREATE_COMMAND_BOOKMARK = "create table " +
			TABLE_NAME_BOOKMARK +
			"(" + COLUMN_ID    		                                    + " integer primary key autoincrement, "+
			COLUMN_BOOK_GUID			                                + " integer not null, "+
			COLUMN_USER_ID			                                    + " integer not null, "+
			COLUMN_CHAPTER_INDEX 						                + " integer, "+
			COLUMN_PAGE_POSITION_IN_CHAPTER                             + " real, "+
			COLUMN_PAGE_POSITION_IN_BOOK                                + " real, "+			
			COLUMN_CREATED_DATE                                         + " text "+
			");";
	

	
	/**
	 * Writes one bookmark row for the page the reader is on; the _id is assigned by SQLite and is
	 * not returned, so callers find it later through fetchBookmarks or getBookmarkId.
	 */
	public void insertBookmark(PageInformation pi, int userId){
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_BOOK_GUID, pi.bookCode);
		values.put(COLUMN_USER_ID, userId);		
		values.put(COLUMN_CHAPTER_INDEX, pi.chapterIndex);
		values.put(COLUMN_PAGE_POSITION_IN_CHAPTER, pi.pagePositionInChapter);
		values.put(COLUMN_PAGE_POSITION_IN_BOOK, pi.pagePositionInBook);
		// The creation time is taken here rather than from the page object, so it reflects when
		// the row was saved.
		values.put(COLUMN_CREATED_DATE, getDateString());
		
		// insert reports failure through its return value rather than by throwing, and that value
		// is ignored here, so a rejected row goes unnoticed.
		db.insert(TABLE_NAME_BOOKMARK, null, values);
	}
	
	
	/**
	 * Removes at most one row, because _id is unique; an unknown id simply deletes nothing.
	 */
	public void deleteBookmarkById(int id){
		db.execSQL("DELETE FROM " + TABLE_NAME_BOOKMARK + " where " + COLUMN_ID + " = " + id);
	}
	
	/**
	 * Clears every bookmark for the book regardless of user.
	 */
	public void deleteBookmarksByBookGuid(int bookGuid){
		db.execSQL("DELETE FROM " + TABLE_NAME_BOOKMARK + " where " + COLUMN_BOOK_GUID + " = " + bookGuid);		
	}

	/**
	 * Relies on pi.code holding the row's _id, which fetchBookmarks fills in; a page object built
	 * elsewhere must carry that id for this to delete anything.
	 */
	public void deleteBookmark(PageInformation pi){
		
		deleteBookmarkById(pi.code);
	}
	
	// Returns the id of a bookmark within half a page of the given position, or -1.
	public int getBookmarkId(PageInformation pi, int userId, int bookGuid){
		
		// Half of one page, as a fraction of the chapter; for example 10 pages gives 1.0/10/2.0 =
		// 0.05, so a bookmark at 0.30 matches any position from 0.25 to 0.35. With 0 pages the
		// double division gives infinity, so the first bookmark in the chapter matches.
		double pageDelta = 1.0/pi.numberOfPagesInChapter/2.0;
		double target = pi.pagePositionInChapter;
		
	    String selectQuery = "SELECT " + COLUMN_ID + ", " +COLUMN_PAGE_POSITION_IN_CHAPTER + " from " + TABLE_NAME_BOOKMARK + " where " +
	        COLUMN_USER_ID + " = " + userId +			
            " and " + COLUMN_BOOK_GUID + " = " + bookGuid +
	        " and " + COLUMN_CHAPTER_INDEX + " = " + pi.chapterIndex;	            
	     
	    // Stays -1 when the chapter has no bookmark near the position, which is the value
	    // toggleBookmark and isBookmarked test for.
	    int id = -1;   
	    // Only rows for the same user, book and chapter are read; the position test is then done
	    // in Java because SQL cannot see the page count.
	    Cursor cursor = db.rawQuery(selectQuery, null);	    
	    while (cursor.moveToNext()) {	    	
	    	double pagePositionChapter = cursor.getDouble(cursor.getColumnIndex(COLUMN_PAGE_POSITION_IN_CHAPTER));
	    	// The id is read before the test, but -1 is still returned after the loop, so an id
	    	// from a row that did not match never leaks out.
	    	id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
	    	// The range is inclusive at both ends, and the first matching row wins when two
	    	// bookmarks lie within half a page of the target.
	    	if(target>=pagePositionChapter-pageDelta&&target <=pagePositionChapter+pageDelta){
	    		cursor.close();
	    		return id;
	    	}
	    	
	    }
	    cursor.close();
	    return -1;
	}
	
	/**
	 * Returns every bookmark of one user in one book as page objects, each carrying its row id in
	 * code so it can be passed to deleteBookmark.
	 */
	public ArrayList<PageInformation> fetchBookmarks(int bookGuid, int userId){
		
		ArrayList<PageInformation> pis = new ArrayList<PageInformation>();
		
	    // Rows are sorted by chapter only, so the order of several bookmarks inside one chapter is
	    // left to SQLite.
	    String selectQuery = "SELECT * from " + TABLE_NAME_BOOKMARK + " where " +
	            COLUMN_BOOK_GUID + " = " + bookGuid +
	            " and " + COLUMN_USER_ID + " = " + userId +
	            " ORDER BY " + COLUMN_CHAPTER_INDEX;
	            
	     	    
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    while (cursor.moveToNext()) {	    	
	    	PageInformation pi = new PageInformation();
	    	// The user id is not copied into the result, because the query already limits rows to
	    	// one user.
	    	pi.bookCode = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_GUID));
	    	pi.code = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
	    	pi.chapterIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_INDEX));
	    	pi.pagePositionInChapter = cursor.getDouble(cursor.getColumnIndex(COLUMN_PAGE_POSITION_IN_CHAPTER));
	    	pi.pagePositionInBook = cursor.getDouble(cursor.getColumnIndex(COLUMN_PAGE_POSITION_IN_BOOK));
	    	// Gives the CreatedDate text exactly as getDateString wrote it.
	    	pi.datetime = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_DATE));

	    	pis.add(pi);
	    }
	    cursor.close();
		
	    return pis;		
	}

	/**********************************************************************************/
	/* Paging																	*/
	/**********************************************************************************/
	private static final String TABLE_NAME_PAGING = "Paging";
	
	/**
	 * Paging rows record how many pages a chapter splits into for one font name, font size and
	 * orientation, so a layout can be reused instead of measured again.
	 */
	private static final String COLUMN_NUMBER_OF_PAGES_IN_CHAPTER =                   "NumberOfPagesInChapter";
	private static final String COLUMN_FONT_NAME =                                    "FontName";
	private static final String COLUMN_FONT_SIZE =                                    "FontSize";
	private static final String COLUMN_IS_PORTRAIT =                                  "IsPortrait";	
	
	/**
	 * The paging table has no user column, so page counts are shared by all users of a book.
	 */
	public static final String CREATE_COMMAND_PAGING = "create table " +
			TABLE_NAME_PAGING +
			"(" + COLUMN_ID    		                                    + " integer primary key autoincrement, "+
			COLUMN_BOOK_GUID			                                + " integer not null, "+
			COLUMN_CHAPTER_INDEX                                		+ " integer, "+						
			COLUMN_NUMBER_OF_PAGES_IN_CHAPTER			                + " integer, "+
			COLUMN_FONT_NAME                                            + " text, "+
			COLUMN_FONT_SIZE			                                + " integer, "+
			COLUMN_IS_PORTRAIT			                                + " integer "+
			");";

	/**
	 * Always adds a new row; nothing stops a second row for the same book, chapter, font and
	 * orientation, and fetchPagingInformation then returns only the first.
	 */
	public void insertPagingInformation(PagingInformation pgi){
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_BOOK_GUID, pgi.bookCode);
		values.put(COLUMN_CHAPTER_INDEX, pgi.chapterIndex);
		values.put(COLUMN_NUMBER_OF_PAGES_IN_CHAPTER, pgi.numberOfPagesInChapter);		
		values.put(COLUMN_FONT_NAME, pgi.fontName);		
		values.put(COLUMN_FONT_SIZE, pgi.fontSize);		
		// The boolean is stored as 1 or 0 because SQLite has no boolean type; the fetch turns it
		// back with a != 0 test.
		values.put(COLUMN_IS_PORTRAIT, (pgi.isPortrait)?1:0);		
		
		db.insert(TABLE_NAME_PAGING, null, values);		
	}
	/**
	 * Uses the given object only as a search key and returns a new object filled from the stored
	 * row, or null when no layout matches all five fields.
	 */
	public PagingInformation fetchPagingInformation(PagingInformation pgi){
		
		// The font name is a text value and must be quoted as a SQL literal; a null name matches only IS NULL.
		String fontName = pgi.fontName == null ? " IS NULL" : " = " + DatabaseUtils.sqlEscapeString(pgi.fontName);
		String sql = "SELECT * FROM " + TABLE_NAME_PAGING + " WHERE " 
				+ COLUMN_BOOK_GUID + " = " + pgi.bookCode
				+ " AND " + COLUMN_CHAPTER_INDEX + " = " + pgi.chapterIndex
				+ " AND " + COLUMN_FONT_NAME + fontName
				+ " AND " + COLUMN_FONT_SIZE + " = " + pgi.fontSize
				+ " AND " + COLUMN_IS_PORTRAIT + " = " + (pgi.isPortrait ? 1 : 0);

		Cursor result = db.rawQuery(sql, null);		
		PagingInformation pg = null;
		
		// moveToFirst returns false on an empty result, leaving pg null; extra matching rows are
		// ignored.
		if(result.moveToFirst()){
			pg = new PagingInformation();
	    	pg.bookCode = result.getInt(result.getColumnIndex(COLUMN_BOOK_GUID));
	    	pg.code = result.getInt(result.getColumnIndex(COLUMN_ID));
	    	pg.chapterIndex = result.getInt(result.getColumnIndex(COLUMN_CHAPTER_INDEX));
	    	pg.numberOfPagesInChapter = result.getInt(result.getColumnIndex(COLUMN_NUMBER_OF_PAGES_IN_CHAPTER));
	    	pg.fontName = result.getString(result.getColumnIndex(COLUMN_FONT_NAME));
	    	pg.fontSize= result.getInt(result.getColumnIndex(COLUMN_FONT_SIZE));
	    	pg.isPortrait= result.getInt(result.getColumnIndex(COLUMN_IS_PORTRAIT))!=0;	
		}
		// The cursor is closed on both the found and not-found paths before returning.
		result.close();
		
		return pg;
	}
    
	/**
	 * Deletes the bookmark within half a page of the current position if one exists, otherwise
	 * adds one, using the same tolerance as getBookmarkId.
	 */
	public void toggleBookmark(PageInformation pi, int userId, int bookGuid){
		
		int code = getBookmarkId(pi, userId, bookGuid);
		
		// insertBookmark takes the user id but stores pi.bookCode, not the bookGuid argument, as
		// the book, so the two should name the same book for a later toggle to find the row.
		if(code==-1)insertBookmark(pi, userId);
		else deleteBookmarkById(code);
	}
	
	/**
	 * True when a bookmark for this user and book lies within half a page of the position in the
	 * same chapter.
	 */
	public boolean isBookmarked(PageInformation pi, int userId, int bookGuid){
		
		int code = getBookmarkId(pi, userId, bookGuid);
		
		return (code!=-1)?true:false;
	}
	
	
	/**********************************************************************************/
	/* Highlight																	*/
	/**********************************************************************************/

	private final static String TABLE_NAME_HIGHLIGHT = "Higlights";
	/**
	 * The preview table has the same columns as the main highlight table, so every highlight
	 * method can target either one by name alone.
	 */
	private final static String TABLE_NAME_HIGHLIGHT_PREVIEW = "HiglightsPreview";
	
	/**
	 * Start and end are each an index plus an offset; updateHighlight and deleteHighlight find
	 * rows by all four values rather than by _id.
	 */
	private final static String COLUMN_START_INDEX =                    "StartIndex";
	private final static String COLUMN_START_OFFSET =                   "StartOffset";
	private final static String COLUMN_END_INDEX =                      "EndIndex";
	private final static String COLUMN_END_OFFSET =                     "EndOffset";
	private final static String COLUMN_COLOR =                          "Color";
	private final static String COLUMN_TEXT =                           "Text";
	private final static String COLUMN_NOTE =                           "Note";
	private final static String COLUMN_IS_NOTE =                        "IsNote";
	private final static String COLUMN_NOTIFY =                         "Notify";
	private final static String COLUMN_PRIVACY_LEVEL_ID =               "PrivacyLevelId";
	private final static String COLUMN_NOTE_ID =                        "NoteId";
	private final static String COLUMN_POSTED_TO_SOCIAL =               "PostedToSocial";
	
	public final static String CREATE_COMMAND_HIGHLIGHT = "create table " +
			TABLE_NAME_HIGHLIGHT +
			"(" + COLUMN_ID    			+ " integer primary key autoincrement, "+
			COLUMN_BOOK_GUID			                            + " integer not null, "+
			COLUMN_USER_ID			                                + " integer not null, "+
			COLUMN_CHAPTER_INDEX           							+ " integer, "+
			
			
			COLUMN_START_INDEX				+ " integer, "+
			COLUMN_START_OFFSET				+ " integer, "+
			COLUMN_END_INDEX				+ " integer, "+
			COLUMN_END_OFFSET				+ " integer, "+
			COLUMN_COLOR					+ " integer, "+
			COLUMN_TEXT						+ " text, "+
			COLUMN_NOTE                     + " text, "+
			COLUMN_IS_NOTE					+ " integer default 0, "+
			COLUMN_CREATED_DATE                                     + " text, "+
			COLUMN_NOTIFY				 + " integer, "+
			COLUMN_PRIVACY_LEVEL_ID	     + " integer, "+
			COLUMN_NOTE_ID				 + " integer, "+
			COLUMN_POSTED_TO_SOCIAL	     + " integer " +
			");";

	/**
	 * Same column list as the main highlight table, kept as its own command so the two tables can
	 * be created side by side.
	 */
	public final static String CREATE_COMMAND_HIGHLIGHT_PREVIEW = "create table "+
			 TABLE_NAME_HIGHLIGHT_PREVIEW +
			"(" + COLUMN_ID    		+ " integer primary key autoincrement, "+
			COLUMN_BOOK_GUID			                            + " integer not null, "+
			COLUMN_USER_ID			                                + " integer not null, "+
			COLUMN_CHAPTER_INDEX           							+ " integer, "+

			COLUMN_START_INDEX				+ " integer, "+
			COLUMN_START_OFFSET				+ " integer, "+
			COLUMN_END_INDEX				+ " integer, "+
			COLUMN_END_OFFSET				+ " integer, "+
			COLUMN_COLOR					+ " integer, "+
			COLUMN_TEXT						+ " text, "+
			COLUMN_NOTE                     + " text, "+
			COLUMN_IS_NOTE					+ " integer default 0, "+
			COLUMN_CREATED_DATE                                     + " text, "+
			COLUMN_NOTIFY				 + " integer, "+
			COLUMN_PRIVACY_LEVEL_ID	     + " integer, "+
			COLUMN_NOTE_ID				 + " integer, "+			
			COLUMN_POSTED_TO_SOCIAL	     + " integer " +
			");";
	
	/**
	 * false selects the main highlight table and true the preview table.
	 */
	private String getHighlightTableName(boolean isPreview){
		return (!isPreview?TABLE_NAME_HIGHLIGHT:TABLE_NAME_HIGHLIGHT_PREVIEW);
	}

	/**
	 * Package-private fetch of one chapter's highlights for one user and book, in either table.
	 */
	Highlights fetchHighlights(int bookGuid, int chapterIndex, int userId, boolean isPreview){
		
		Highlights results = new Highlights();	
	    
		final String selectQuery = "SELECT * FROM " + getHighlightTableName(isPreview) + " where " +
				COLUMN_USER_ID + " = " + userId +
				" and " + COLUMN_BOOK_GUID + " = " + bookGuid +
				" and " + COLUMN_CHAPTER_INDEX + " = " + chapterIndex +
	            " ORDER BY " + COLUMN_CHAPTER_INDEX;
	            
	    Cursor cursor = db.rawQuery(selectQuery, null);

	    while (cursor.moveToNext()) {	    	
	    	CylanixHighlight h = new CylanixHighlight();
	    	// Book and chapter come from the arguments rather than the row; the query filters on
	    	// both, so the values are the same.
	    	h.bookCode = bookGuid;
	    	h.code = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
	    	h.chapterIndex = chapterIndex;
	    	h.startIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_START_INDEX));
	    	h.startOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_START_OFFSET));
	    	h.endIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_END_INDEX));
	    	h.endOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_END_OFFSET));
	    	h.text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
	    	h.note = cursor.getString(cursor.getColumnIndex(COLUMN_NOTE));
	    	h.isNote = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_NOTE))!=0;
	    	
	    	// The stored Color column is not read; colour is always rebuilt from IsNote, one fixed
	    	// value for notes and another for plain highlights.
	    	if(h.isNote){
	    		h.color = 0xFFACC9F6;
	    	}
	    	else{
	    		h.color = 0xFFEEE68E;
	    	}	    	
	    	// The remaining setters copy the extra note fields exactly as stored, turning the
	    	// Notify integer back into a boolean with != 0.
	    	h.datetime = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_DATE));
	    	h.setNotify(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTIFY))!=0);
	    	h.setPrivacyLevelId(cursor.getInt(cursor.getColumnIndex(COLUMN_PRIVACY_LEVEL_ID)));
	    	h.setNoteId(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_ID)));
	    	h.setPostedToSocial(cursor.getInt(cursor.getColumnIndex(COLUMN_POSTED_TO_SOCIAL)));
	    	
	    	results.addHighlight(h);
	    }
		cursor.close();
		return results;			
	}
	
	
	/**
	 * Adds a new row for one highlight; the position, text and note come from the object, while
	 * the creation time is stamped here.
	 */
	public void insertHighlight(CylanixHighlight highlight, int userId, boolean isPreview){
		String dateString = getDateString();		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_USER_ID,        userId);
		values.put(COLUMN_BOOK_GUID,      highlight.bookCode);
		values.put(COLUMN_CHAPTER_INDEX,  highlight.chapterIndex);
		values.put(COLUMN_START_INDEX,    highlight.startIndex);
		values.put(COLUMN_START_OFFSET,   highlight.startOffset);
		values.put(COLUMN_END_INDEX,      highlight.endIndex);
		values.put(COLUMN_END_OFFSET, 	  highlight.endOffset);
		values.put(COLUMN_TEXT, 		  highlight.text);
		values.put(COLUMN_NOTE,           highlight.note);
		values.put(COLUMN_IS_NOTE,        highlight.isNote?1:0);
		
		// The colour written follows IsNote, not highlight.color, using the same two values that
		// the fetch methods assign.
		if(highlight.isNote){
			values.put(COLUMN_COLOR, 0xFFACC9F6);
		}
		else{
			values.put(COLUMN_COLOR, 0xFFEEE68E);
		}
		
		values.put(COLUMN_CREATED_DATE,   dateString);
		values.put(COLUMN_NOTIFY,               highlight.isNotify()?1:0);
		values.put(COLUMN_PRIVACY_LEVEL_ID,     highlight.getPrivacyLevelId());
		values.put(COLUMN_NOTE_ID,              highlight.getNoteId());
		values.put(COLUMN_POSTED_TO_SOCIAL,     highlight.getPostedToSocial());
		
		// The new _id is not read back, so the passed object's code is not updated by this call.
		db.insert(getHighlightTableName(isPreview), null, values);
	}
	
	/**
	 * Same mapping as fetchHighlights but across every chapter of the book, so chapterIndex is
	 * read from each row instead of taken from an argument.
	 */
	public Highlights fetchAllHighlights(int bookGuid, int userId, boolean isPreview){
		
		Highlights results = new Highlights();
	    
		final String selectQuery = "SELECT * FROM " + getHighlightTableName(isPreview) + " where " +
				COLUMN_USER_ID + " = " + userId +
				" and " + COLUMN_BOOK_GUID + " = " + bookGuid +
	            " ORDER BY " + COLUMN_CHAPTER_INDEX;
	            
	    Cursor cursor = db.rawQuery(selectQuery, null);

	    while (cursor.moveToNext()) {	    	
	    	CylanixHighlight h = new CylanixHighlight();
	    	h.bookCode = bookGuid;
	    	h.code = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
	    	// Rows arrive sorted by chapter, giving chapters in ascending order; order within one
	    	// chapter is left to SQLite.
	    	h.chapterIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_INDEX));
	    	h.startIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_START_INDEX));
	    	h.startOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_START_OFFSET));
	    	h.endIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_END_INDEX));
	    	h.endOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_END_OFFSET));
	    	h.text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
	    	h.note = cursor.getString(cursor.getColumnIndex(COLUMN_NOTE));
	    	h.isNote = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_NOTE))!=0;
	    	
	    	if(h.isNote){
	    		h.color = 0xFFACC9F6;
	    	}
	    	else{
	    		h.color = 0xFFEEE68E;
	    	}
	    	
	    	h.datetime = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_DATE));
	    	h.setNotify(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTIFY))!=0);
	    	h.setPrivacyLevelId(cursor.getInt(cursor.getColumnIndex(COLUMN_PRIVACY_LEVEL_ID)));
	    	h.setNoteId(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_ID)));
	    	h.setPostedToSocial(cursor.getInt(cursor.getColumnIndex(COLUMN_POSTED_TO_SOCIAL)));
	    	
	    	results.addHighlight(h);
	    }
		cursor.close();
		return results;			
	}	

	/**
	 * Matches by user, book, chapter and exact start and end index and offset, so every row with
	 * that range is removed, whatever its _id.
	 */
	public void deleteHighlight(CylanixHighlight highlight, int userId, boolean isPreview){
		String sql = "DELETE FROM " + getHighlightTableName(isPreview) + " where " +
				COLUMN_USER_ID + " = " + userId +
				" and " + COLUMN_BOOK_GUID + " = " + highlight.bookCode +
				" and " + COLUMN_CHAPTER_INDEX + " = " + highlight.chapterIndex +
				" and " + COLUMN_START_INDEX + " = " + highlight.startIndex +
				" and " + COLUMN_START_OFFSET + " = " + highlight.startOffset +
				" and " + COLUMN_END_INDEX + " = " + highlight.endIndex +
				" and " + COLUMN_END_OFFSET + " = " + highlight.endOffset ;
				
		// The statement text is then logged at warning level, which shows exactly which range was
		// targeted.
		db.execSQL(sql);
		Log.w("EPub", sql);
	}
	
	/**
	 * Deletes every highlight of this user linked to one note id, across all books and chapters.
	 */
	public void deleteHighlightsByNoteId(int noteId, int userId, boolean isPreview){
		String sql = "DELETE FROM " + getHighlightTableName(isPreview) + " where " +
				COLUMN_USER_ID + " = " + userId +
				" and " + COLUMN_NOTE_ID + " = " + noteId;
		
		db.execSQL(sql);		
	}
	
	
	/**
	 * Rewrites one highlight's stored fields, including its colour, located by its range rather
	 * than its _id.
	 */
	public void updateHighlight(CylanixHighlight highlight, int userId, boolean isPreview){
		ContentValues values = new ContentValues();

		values.put(COLUMN_START_INDEX,            highlight.startIndex);
		values.put(COLUMN_START_OFFSET,           highlight.startOffset);
		values.put(COLUMN_END_INDEX,              highlight.endIndex);
		values.put(COLUMN_END_OFFSET, 	          highlight.endOffset);
		values.put(COLUMN_TEXT, 		          highlight.text);
		values.put(COLUMN_NOTE,                   highlight.note);
		values.put(COLUMN_IS_NOTE,                highlight.isNote ? 1 : 0);
		values.put(COLUMN_COLOR, 				  highlight.color);
		values.put(COLUMN_NOTIFY,                 highlight.isNotify() ? 1 : 0);
		values.put(COLUMN_PRIVACY_LEVEL_ID,       highlight.getPrivacyLevelId());
		values.put(COLUMN_NOTE_ID,                highlight.getNoteId());
		values.put(COLUMN_POSTED_TO_SOCIAL,       highlight.getPostedToSocial());
		
		// The filter uses the same position values that are being written, so only rows whose
		// range already equals the object's current range are updated; a highlight whose start or
		// end changed since it was loaded is not found.
		String strFilter =
				COLUMN_USER_ID + " = " + userId +
				" and " + COLUMN_BOOK_GUID + " = " + highlight.bookCode +
				" and " + COLUMN_CHAPTER_INDEX + " = " + highlight.chapterIndex +
				" and " + COLUMN_START_INDEX + " = " + highlight.startIndex +
				" and " + COLUMN_START_OFFSET + " = " + highlight.startOffset +
				" and " + COLUMN_END_INDEX + " = " + highlight.endIndex +
				" and " + COLUMN_END_OFFSET + " = " + highlight.endOffset ;
		
		// Zero matching rows is not an error; the call changes nothing and its count is ignored.
		db.update(getHighlightTableName(isPreview), values, strFilter, null);
	}
	

	/**
	 * Links one highlight, found by _id, to a note id, leaving every other column as it was.
	 */
	public void updateHighlightNoteId(int highlightCode, int noteId, boolean isPreview) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTE_ID, noteId);
		// The returned count is logged; 0 means no highlight has that _id in the chosen table.
		int result = db.update(getHighlightTableName(isPreview), values, COLUMN_ID + " = " + highlightCode, null);
		LogUtils.LOGD("SkyDatabase", "updateHiglightNoteId result=" + result);
	}
	
	/**
	 * Updates only the notify flag, privacy level and posted-to-social value of one highlight,
	 * found by _id.
	 */
	public void updateHighlightParams(CylanixHighlightParams params, int higlightCode, boolean isPreview){
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTIFY, params.isNotify() ? 1 : 0);
		values.put(COLUMN_PRIVACY_LEVEL_ID, params.getPrivacyLevelId());
		values.put(COLUMN_POSTED_TO_SOCIAL, params.getPostedToSocial());
		// Like updateHighlightNoteId, logs how many rows changed, which is 0 for an unknown id and
		// at most 1 otherwise.
		int result = db.update(getHighlightTableName(isPreview), values, COLUMN_ID + " = " + higlightCode, null);
		LogUtils.LOGD("SkyDatabase", "updateHiglightParams result=" + result);
	}
	
}
