package com.syrevan.skyepub;

import android.content.Context;

import com.cylanix.tookbook.library.inapp.InappUtils;
import com.cylanix.tookbook.library.inapp.CylanixHighlight;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton class that encapsulates public highlights related operations
 */
public class PublicHighlightHelper implements InappUtils.OnWebResult {

	/* Fields */
	private static PublicHighlightHelper mInstance;
	private WeakReference<ReadingActivity> mActivityRef;
	private HashMap<Integer, ArrayList<CylanixHighlight>> publicHighlights;
	
	/* Constr. */
	private PublicHighlightHelper(ReadingActivity activityHolder) {
		mActivityRef = new WeakReference<ReadingActivity>(activityHolder);
	}
	
	/**
	 * Method to get singleton instance 
	 */
	public static PublicHighlightHelper getInstance(ReadingActivity activityHolder) {
		if(mInstance == null)
			mInstance = new PublicHighlightHelper(activityHolder);
		else if(mInstance.mActivityRef.get() != activityHolder)
			mInstance.mActivityRef = new WeakReference<ReadingActivity>(activityHolder);
		return mInstance;
	}
	
	/**
	 * Method to fetch all public highlights shared for this book
	 * @param shallUpdate if true, this method will re-sync server if highlights are already cached
	 */
	public void loadPublicHighlights(Context context, final int bookGuid, boolean shallUpdate) {
		if(publicHighlights == null || shallUpdate) {
			
			publicHighlights = new HashMap<Integer, ArrayList<CylanixHighlight>>();
			HighlightHelper.sendNoteList(context, bookGuid, this, publicHighlights);
		}
	}
	
	/**
	 * Method to remove public highlights from memory once user exit from book
	 */
	public void unloadPublicHighlights() {
		publicHighlights = null;
	}
	
	/**
	 * Method to return all books' public highlights for given chapterIndex
	 */
	public ArrayList<CylanixHighlight> getPublicHighlightsForChapter(int chapterIndex) {
		if(publicHighlights != null && publicHighlights.containsKey(chapterIndex)) {
			return publicHighlights.get(chapterIndex);
		}
		return null;
	}
	
	
	/**
	 * Method to return all book's public highlights
	 */
	public ArrayList<CylanixHighlight> getPublicHighlights() {
		ArrayList<CylanixHighlight> result = null;
		if(publicHighlights != null) {
			result = new ArrayList<CylanixHighlight>();
			List<Integer> keysList = new ArrayList<Integer>(publicHighlights.keySet());
			Collections.sort(keysList);

			ArrayList<CylanixHighlight> currentChapterHighlights;
			for(int i=0;i<keysList.size();i++) {
				currentChapterHighlights = publicHighlights.get(keysList.get(i));
				if(currentChapterHighlights != null && !currentChapterHighlights.isEmpty()) {
					result.addAll(currentChapterHighlights);
				}
			}
		}
		return result;
	}

	@Override
	public void notifyResultAvailable() {

		ReadingActivity activity = mActivityRef.get();			
		if(activity != null) {
			activity.getReflowableControl().reload();
		}
	}
}
