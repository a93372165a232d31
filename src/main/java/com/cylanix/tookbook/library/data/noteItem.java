/*
 * Holds one note as a plain bean that Android can also pass between components through a Parcel.
 * writeToParcel writes the thirteen fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Both sides must therefore change together
 * whenever a field is added, removed or moved. The no-argument constructor builds an empty note to
 * fill with setters.
 */
package com.cylanix.tookbook.library.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A note on a passage of a book, a row of the Notes table. noteStatus 0 is a private note, any
 * other value a public one; date is in epoch milliseconds.
 */
public class noteItem implements Parcelable {

	private int id;
	private int bookId;
	private int noteId;
	private int startIndex;
	private int endIndex;
	private String quote;
	private int chapterIndex;
	private String chapterName;
	private long date;
	private String color;
	private String noteText;
	private int noteStatus;
	private String author;

	public noteItem() {
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them.
	 */
	protected noteItem(Parcel in) {
		// Each read takes the next value by position, not by name. A swapped pair such as
		// startIndex and endIndex would land in the wrong fields without error, and a type
		// mismatch shifts every later read.
		id = in.readInt();
		bookId = in.readInt();
		noteId = in.readInt();
		startIndex = in.readInt();
		endIndex = in.readInt();
		quote = in.readString();
		chapterIndex = in.readInt();
		chapterName = in.readString();
		date = in.readLong();
		color = in.readString();
		noteText = in.readString();
		noteStatus = in.readInt();
		author = in.readString();
	}

	/**
	 * flags is ignored, so every field is written the same way whatever the caller asks. A null
	 * String field survives the trip, since Parcel.writeString accepts null and readString returns
	 * it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(bookId);
		dest.writeInt(noteId);
		dest.writeInt(startIndex);
		dest.writeInt(endIndex);
		dest.writeString(quote);
		dest.writeInt(chapterIndex);
		dest.writeString(chapterName);
		dest.writeLong(date);
		dest.writeString(color);
		dest.writeString(noteText);
		dest.writeInt(noteStatus);
		dest.writeString(author);
	}

	/**
	 * 0 declares that the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this public static field by the name CREATOR to rebuild notes from a
	 * Parcel. newArray only allocates the array for the platform to fill.
	 */
	public static final Creator<noteItem> CREATOR = new Creator<noteItem>() {
		@Override
		public noteItem createFromParcel(Parcel in) {
			return new noteItem(in);
		}

		@Override
		public noteItem[] newArray(int size) {
			return new noteItem[size];
		}
	};

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getBookId() {
		return bookId;
	}
	public void setBookId(int bookId) {
		this.bookId = bookId;
	}
	public int getNoteId() {
		return noteId;
	}
	public void setNoteId(int noteId) {
		this.noteId = noteId;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}
	public String getQuote() {
		return quote;
	}
	public void setQuote(String quote) {
		this.quote = quote;
	}
	public int getChapterIndex() {
		return chapterIndex;
	}
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}
	public String getChapterName() {
		return chapterName;
	}
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getNoteText() {
		return noteText;
	}
	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}
	public int getNoteStatus() {
		return noteStatus;
	}
	public void setNoteStatus(int noteStatus) {
		this.noteStatus = noteStatus;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
}
