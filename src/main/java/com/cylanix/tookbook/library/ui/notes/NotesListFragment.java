/*
 * Declares an empty class in the notes package, with no fields or methods.
 */
package com.cylanix.tookbook.library.ui.notes;

public class NotesListFragment {
}
