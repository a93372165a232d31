/*
 * Holds reading settings loaded once: font names and sizes from resource arrays, plus three colour
 * themes built on first request. getInstance creates the single instance from the first context it
 * sees. Each getter clamps or falls back on an out-of-range index instead of throwing.
 */
package com.syrevan.skyepub.util;

import android.content.Context;
import android.graphics.Color;

import com.cylanix.tookbook.library.R;

import java.util.ArrayList;

public class ReadingUtils {

    /**
     * These indices match the order in which makeThemes adds the white, brown and black themes, so
     * reordering the adds changes what each constant selects.
     */
    public static final int THEME_WHITE = 0;
    public static final int THEME_YELLOW = 1;
    public static final int THEME_DARK = 2;
    private static ReadingUtils mInstance;
    private ArrayList<Theme> mThemes;
    private String[] fontNames;
    private int[] fontSizes;

    /**
     * Later calls return the same instance and ignore their context.
     */
    public static ReadingUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ReadingUtils(context);
        }
        return mInstance;
    }

    private ReadingUtils(Context context) {
        fontNames = context.getResources().getStringArray(R.array.font_names);
        fontSizes = context.getResources().getIntArray(R.array.font_sizes);
    }

    public int getFontSize(int index) {
        // Clamps to the array ends: with five sizes, index 7 returns fontSizes[4] and index -1
        // returns fontSizes[0].
        return index >= fontSizes.length ? fontSizes[fontSizes.length - 1] : index < 0 ? fontSizes[0] : fontSizes[index];
    }

    public int getFontArrayLenght() {
        return fontSizes.length;
    }

    public String getFontName(int index) {
        // Unlike getFontSize, any out-of-range index, high or low, falls back to the first name.
        return index >= 0 && index <= fontNames.length - 1 ? fontNames[index] : fontNames[0];
    }


    public Theme getTheme(int index) {

        // Themes are built on the first call only and reused afterwards.
        if (mThemes == null) {
            makeThemes();
        }
        return index >= 0 && index < mThemes.size() ? mThemes.get(index) : mThemes.get(0);
    }

    private void makeThemes() {
        mThemes = new ArrayList<Theme>();

        mThemes.add(new Theme(
                "white",
                0xFF000000,
                0x00FFFFFF,
                Color.argb(240, 94, 61, 35),
                Color.LTGRAY,
                Color.argb(240, 94, 61, 35),
                Color.argb(120, 160, 124, 95),
                Color.DKGRAY,
                0x22222222,
                "Phone-Portrait-White.png",
                "Phone-Landscape-White.png",
                "Phone-Landscape-Double-White.png",
                R.drawable.bookmark2x));

        mThemes.add(new Theme(
                "brown",
                0xFF000000,
                0x00ECE3C7,
                Color.argb(240, 94, 61, 35),
                Color.rgb(255, 255, 255),
                Color.argb(240, 94, 61, 35),
                Color.argb(120, 160, 124, 95),
                Color.DKGRAY,
                0x22222222,
                "Phone-Portrait-Brown.png",
                "Phone-Landscape-Brown.png",
                "Phone-Landscape-Double-Brown.png",
                R.drawable.bookmark2x));

        // The dark theme uses the gray bookmark drawable where the other two use bookmark2x.
        mThemes.add(new Theme(
                "black",
                0xFFCCCCCC,
                0x00323230,
                0xFFCCCCCC,
                0xFFCCCCCC,
                0xFFCCCCCC,
                0xFFCCCCCC,
                0xFFCCCCCC,
                0x77777777,
                "Phone-Portrait-Black.png",
                "Phone-Landscape-Black.png",
                "Phone-Landscape-Double-Black.png",
                R.drawable.bookmarkgray2x));
    }
}
