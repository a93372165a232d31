// Stands in for the EPUB renderer's Highlights: the highlights the app gives for one chapter.
package com.syrevan.epub;

import java.util.ArrayList;

public class Highlights {

    private final ArrayList<Highlight> highlights = new ArrayList<Highlight>();

    public void addHighlight(Highlight highlight) {
        highlights.add(highlight);
    }

    public int getSize() {
        return highlights.size();
    }

    public Highlight getHighlight(int index) {
        return highlights.get(index);
    }
}
