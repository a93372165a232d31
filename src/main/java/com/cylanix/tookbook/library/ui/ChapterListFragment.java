/*
 * Lists chapter titles taken from the hosting ReadBookActivity and passes the tapped row's
 * position back to it. List position and chapter index therefore must stay in the same order.
 */
package com.cylanix.tookbook.library.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cylanix.tookbook.library.data.chapterItem;

import java.util.ArrayList;

/**
 * The chapter list of ReadBookActivity, shown in its actions container. Choosing a chapter opens
 * it at its first page.
 */
public class ChapterListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built in onActivityCreated, once the host is attached; any host other than
        // ReadBookActivity fails the cast.
        ArrayList<String> titles = new ArrayList<String>();
        for (chapterItem chapter : ((ReadBookActivity) getActivity()).getAllChapters()) {
            titles.add(chapter.getChapterTitle());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((ReadBookActivity) getActivity()).openChapterFromToc(position);
    }
}
