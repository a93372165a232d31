/*
 * Holds one author or publisher suggestion for advanced search.
 */
package com.cylanix.tookbook.library.data;

public class AdvancedSearchItem {

	public static final int TYPE_AUTHOR = 1;
	public static final int TYPE_PUBLISHER = 2;
	
	int type;
	String prefix;
	String displayName;
	int id;
	
	public AdvancedSearchItem(int type, String prefix, String displayName, int id) {
		this.type = type;
		this.prefix = prefix;
		this.displayName = displayName;
		this.id = id;
	}

	public int getType() {
		return type;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		// Produces the form "displayName (prefix)".
		return displayName + " (" + prefix + ")";
	}
	
	@Override
	public boolean equals(Object v) {
		boolean retVal = false;

	    if (v == this) {
	    	retVal = true;
	    } else if (v instanceof AdvancedSearchItem) {
	    	AdvancedSearchItem other = (AdvancedSearchItem)v;
	    	
	    	// Only type and id decide equality, so items that differ in name or prefix can still
	    	// be equal.
	    	if(other.getType() == type && (other.getId()==id)){
	    		retVal = true;
	    	}
	    }

	    return retVal;
	}

	@Override
	public int hashCode() {
		// Matches equals by using only type and id: for example, type 2 with id 7 gives 31 * 2 + 7
		// = 69.
		return 31 * type + id;
	}
}
