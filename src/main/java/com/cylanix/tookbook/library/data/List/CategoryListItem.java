package com.cylanix.tookbook.library.data.List;

import com.cylanix.tookbook.library.Config;

/**
 * 
 * Holds category information for a category list
 * 
 */

public class CategoryListItem extends ListItem {
	public static final int SEACH_RESULT_CATEGORY = -254;
	
	// This is the default color for a category
	private int mCategoryColor = Config.COLOR_RED;

	// This is a reference to the item's parent category
	private int mParentCategoryId;

	/**
	 * The parent id is stored as given, with no check that it exists. The colour keeps its default
	 * until setCategoryColor is called.
	 */
	public CategoryListItem(int categoryId, String label, int parentCategoryId) {
		super(categoryId, label);

		mParentCategoryId = parentCategoryId;
	}

	public int getParentCategoryId() {
		return mParentCategoryId;
	}

	public int getCategoryColor() {
		return mCategoryColor;
	}

	public void setCategoryColor(int color) {
		mCategoryColor = color;
	}

	@Override
	public boolean isBook() {
		return false;
	}
	
	/**
	 * Categories carry no thumbnail, so callers of getThumbUrl on a list item must handle null.
	 */
	@Override
	public String getThumbUrl(){
		return null;
	}

}
