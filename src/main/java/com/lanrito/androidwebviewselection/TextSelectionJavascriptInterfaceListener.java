package com.lanrito.androidwebviewselection;

/**
 * What the page's selection script (android.selection.js) reports, through
 * TextSelectionJavascriptInterface, to the view that shows the selection.
 */
public interface TextSelectionJavascriptInterfaceListener {

    void tsjiJSError(String error);

    void tsjiStartSelectionMode();

    void tsjiEndSelectionMode();

    /**
     * range is the serialized selection, text the selected text; handleBounds and menuBounds are
     * JSON objects with left, top, right and bottom in CSS pixels.
     */
    void tsjiSelectionChanged(String range, String text, String handleBounds, String menuBounds);

    void tsjiSetContentWidth(float contentWidth);
}
