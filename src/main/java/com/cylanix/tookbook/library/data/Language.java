package com.cylanix.tookbook.library.data;

/**
 * A book language as sent in the mobile sync data.
 */
public class Language {

	int id;
	String name;
}
