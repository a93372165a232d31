/*
 * Searches all chapters of the last opened book for a query, ignoring case and accents, and lists
 * every match with a short snippet of surrounding text. onCreateView reads "searchText" from the
 * fragment arguments and runs searchText, which fills searchArray before the list and its adapter
 * are created. Tapping a result works out its 1-based order among the matches of its chapter and
 * passes the chapter, order and query to the host's onOpenChapterFromSearch. The adapter casts the
 * host to ReadBookActivity to look up chapter titles, and highlights the match inside each
 * snippet.
 */
package com.cylanix.tookbook.library.ui.search;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.chapterItem;
import com.cylanix.tookbook.library.data.searchItem;
import com.cylanix.tookbook.library.ui.ReadBookActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.PrefUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment {

    /**
     * No-op callbacks put in place by onDetach, so mCallbacks stays non-null after detaching.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onSearchText(String searchText) {
        }

        @Override
        public void onOpenChapterFromSearch(int chapterNumber, int searchMatchOrder, String inputText) {

        }

        @Override
        public void onCloseSearch() {

        }
    };

    private LinearLayout layoutSearchNumber;
    private TextView tvsearchNumber;
    private LinearLayout layoutSearchList;
    private ImageView searchBack;
    private ListView mSearchListView;
    private Callbacks mCallbacks;
    private SearchListAdapter mListAdapter;
    private searchItem sItem;
    /**
     * Scratch list rebuilt on each tap with the matches of the tapped chapter.
     */
    private ArrayList<searchItem> tempSearchChapterArray = new ArrayList<searchItem>();
    /**
     * Results in chapter order, then by position within the chapter; the adapter and the tap
     * handler both index into it.
     */
    private ArrayList<searchItem> searchArray = new ArrayList<searchItem>();
    private ArrayList<chapterItem> chapterItems = new ArrayList<chapterItem>();
    private int totalSearchNumber;
    /**
     * The number of original-text characters kept on each side of a match in a snippet.
     */
    private int aroundTextValue = 20;
    private int totalSearchItems;
    private String inputText;
    /**
     * The query lowercased with its accents removed. It is used both for finding matches and for
     * finding the highlight inside a snippet.
     */
    private String inputTextFinal;
    /**
     * The query from the arguments. The count label and the callback use it.
     */
    private String searchText;

    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onOpenChapterFromSearch(int chapterNumber, int searchMatchOrder, String inputText);

        public void onCloseSearch();

        public void onSearchText(String inputText);
    }

    public SearchFragment()
    {
        super();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        tvsearchNumber = (TextView) rootView.findViewById(R.id.searchNumber);
        layoutSearchNumber = (LinearLayout) rootView.findViewById(R.id.layoutSearchNumber);
        layoutSearchList = (LinearLayout) rootView.findViewById(R.id.layoutSearchList);
        searchBack = (ImageView) rootView.findViewById(R.id.searchBack);
        tvsearchNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        searchBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow goes through the host's back handling rather than removing the
                // fragment itself.
                getActivity().onBackPressed();
            }
        });

        // The fragment must be created with an arguments bundle. A missing "searchText" key only
        // skips the search.
        Bundle args = getArguments();
        searchText = args.getString("searchText");
        if(searchText != null)
            searchText(searchText);
        mSearchListView = (ListView) rootView.findViewById(R.id.searchList);
        mSearchListView.setClickable(true);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                searchItem currentSearchItem = searchArray.get(position);
                int selectedChapter = currentSearchItem.getChapterNumber();
                int searchNumber = 0;
                tempSearchChapterArray.clear();
                // collect the matches of the selected chapter
                for (int i = 0; i < searchArray.size(); i++) {
                    if (searchArray.get(i).getChapterNumber() == selectedChapter) {
                        // searchNumber always equals the list's current size here, so each add
                        // appends in the order of searchArray.
                        tempSearchChapterArray.add(searchNumber, searchArray.get(i));
                        searchNumber++;
                    }
                }
                // 1-based order of the clicked match within its chapter
                searchNumber = 0;
                for (int i = 0; i < tempSearchChapterArray.size(); i++) {
                    // The clicked item itself is found, so matches with the same snippet keep
                    // their own order. With matches A, B, C in a chapter, clicking B gives 2.
                    if (currentSearchItem == tempSearchChapterArray.get(i)) {
                        // The comparison is by reference, and the tapped item is always among its
                        // own chapter's matches, so searchNumber ends at 1 or more.
                        searchNumber = i + 1;
                    }
                }
                mCallbacks.onOpenChapterFromSearch(selectedChapter, searchNumber, searchText);
            }
        });
        mListAdapter = new SearchListAdapter();
        mSearchListView.setAdapter(mListAdapter);

        layoutSearchNumber.setVisibility(View.VISIBLE);
        layoutSearchList.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Loads the chapters of the last opened book and scans each one for every occurrence of the
     * normalized query. Each occurrence becomes a searchItem with its chapter index, snippet and
     * position. Positions found in the normalized text are used to cut snippets from the original
     * text.
     */
    public void searchText(String query) {
        inputText = query;

        inputTextFinal = deAccent(inputText.toLowerCase());
        // The original query's length sets the snippet bounds, while matching uses the normalized
        // query.
        int inputTextLength = inputText.length();

        // Clearing first means each call replaces the earlier results instead of adding to them.
        searchArray.clear();
        totalSearchItems = 0;

        chapterItems = DatabaseHelper.getInstance(getActivity()).getChapterEntriesForBookId(PrefUtils.getInstance().getLastBookId(getActivity()));

        for (int i = 0; i < chapterItems.size(); i++) {

            String currentChapterText = chapterItems.get(i).getText();
            String currentChapterTextFinal = deAccent(chapterItems.get(i).getText().toLowerCase());

            String aroundText = "";
            // The next search starts at index + 1, so overlapping occurrences count: "aa" in "aaa"
            // matches at 0 and 1.
            for (int index = currentChapterTextFinal.indexOf(inputTextFinal); index >= 0; index = currentChapterTextFinal
                    .indexOf(inputTextFinal, index + 1)) {

                // With 20 characters of context and a 5-character query, a match at 50 in a
                // 200-character chapter gives substring(30, 75). Near the start, the snippet
                // begins at the match. Near the end, it stops at the end of the match. Near both,
                // it is the match alone.
                if (index >= aroundTextValue && (index + inputTextLength + aroundTextValue) <= currentChapterText.length()) {
                    aroundText = "..." + currentChapterText.substring(index - aroundTextValue, index + inputTextLength + aroundTextValue) + "...";

                } else if (index < aroundTextValue && (index + inputTextLength + aroundTextValue) <= currentChapterText.length()) {
                    aroundText = "..." + currentChapterText.substring(index, index + inputTextLength + aroundTextValue) + "...";

                } else if (index >= aroundTextValue && (index + inputTextLength + aroundTextValue) > currentChapterText.length()) {
                    aroundText = "..." + currentChapterText.substring(index - aroundTextValue, index + inputTextLength) + "...";

                } else {
                    aroundText = "..." + currentChapterText.substring(index, index + inputTextLength) + "...";
                }

                // Only matches that produced a snippet are listed and counted; every match gets
                // its own from the branches above, so the order within a chapter is the one the
                // page counts.
                if (!aroundText.equals("")) {
                    // The chapter number stored is the position i in chapterItems.
                    searchArray.add(new searchItem(i, query, aroundText, index));
                    totalSearchItems++;
                }
            }

        }
        // The label shows the count and the searchText field, for example "3 <search_result_text>
        // "foo"".
        tvsearchNumber.setText(totalSearchItems + " " + getResources().getString(R.string.search_result_text) + " \"" + searchText + "\"");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    /**
     * NFD splits a letter such as "é" into "e" plus a combining accent, and the pattern then
     * removes the combining marks, leaving "e".
     */
    public String deAccent(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    public class SearchListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchArray.size();
        }

        @Override
        public Object getItem(int position) {
            return searchArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Both branches return -1, so every row has id -1; the tap handler uses position
            // instead.
            if (!searchArray.isEmpty() && searchArray.get(position) == null)
                return -1;
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.list_item_search, parent, false);
                holder.title = (TextView) convertView
                        .findViewById(R.id.searchItemChapterTitle);
                holder.text = (TextView) convertView
                        .findViewById(R.id.searchItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            sItem = (searchItem) this.getItem(position);
            // The stored chapter number, a position in chapterItems, is used as an index into the
            // host's chapter list, so both lists must be in the same order.
            chapterItem cItem = ((ReadBookActivity)getActivity()).getAllChapters().get(sItem.getChapterNumber());
            String titleChapter = cItem.getChapterTitle();
            holder.title.setText(getResources().getString(R.string.chapter) + ": " + titleChapter);
            // highlight the matched text inside the snippet
            Spannable wordtoSpan = new SpannableString(sItem.getAroundText());
            // Both spans start where the normalized query appears in the normalized snippet. For
            // the snippet "...the Café is..." and the query "café", the normalized index is 7, so
            // characters 7 to 11 of the original snippet are colored.
            wordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor(PrefUtils.COLOR_ORANGE)), deAccent(sItem.getAroundText().toLowerCase()).indexOf(inputTextFinal), deAccent(sItem.getAroundText().toLowerCase()).indexOf(inputTextFinal) + inputTextFinal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), deAccent(sItem.getAroundText().toLowerCase()).indexOf(inputTextFinal), deAccent(sItem.getAroundText().toLowerCase()).indexOf(inputTextFinal) + inputTextFinal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(wordtoSpan);
            return convertView;
        }

        /**
         * Stored on each row with setTag, so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            TextView title;
            TextView text;
        }
    }
}
