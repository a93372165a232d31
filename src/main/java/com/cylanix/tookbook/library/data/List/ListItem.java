package com.cylanix.tookbook.library.data.List;

/**
 * One row of a list: a book or a category, with its id and name.
 */
public abstract class ListItem {

	int id;
	String name;

	public ListItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public abstract boolean isBook();

	public abstract String getThumbUrl();
}
