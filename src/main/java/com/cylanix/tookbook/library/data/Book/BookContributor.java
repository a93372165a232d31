/*
 * Holds one person credited on a book, with a role, first and last names and two numeric ids.
 * Equality and hashing depend on aid alone.
 */
package com.cylanix.tookbook.library.data.Book;

import android.text.TextUtils;

public class BookContributor {
	public final static String ROLE_AUTHOR = "author";

	int guid;
	int aid;
	String role;
	String firstName;
	String lastName;

	public int getGuid() {
		return guid;
	}

	public String getRole() {
		return role;
	}

	public String getLastName() {
		return lastName;
	}

	public int getAid() {
		return aid;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * Two contributors are equal when their aid values match, even if their guid, role or names
	 * differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof BookContributor) {
			int id = ((BookContributor) o).getAid();
			return (id == aid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return aid;
	}

	/**
	 * Shows a null or empty first or last name as nothing; e.g. "Ann" with a null last name gives
	 * "Ann", while a last name alone keeps its leading space.
	 */
	@Override
	public String toString() {
		String fName = "";
		String lName = "";

		if (!TextUtils.isEmpty(getFirstName()))
			fName = getFirstName();
		if (!TextUtils.isEmpty(getLastName()))
			lName = " " + getLastName();

		return fName + lName;
	}

}
