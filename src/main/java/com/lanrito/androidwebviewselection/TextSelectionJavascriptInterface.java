package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The window.TextSelection object of the page. Its methods are called by android.selection.js on
 * the WebView's JavaScript thread and are handed to the listener as they come.
 */
public class TextSelectionJavascriptInterface {

    private static final String INTERFACE_NAME = "TextSelection";

    private final TextSelectionJavascriptInterfaceListener mListener;

    public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
        mListener = listener;
    }

    /** The name the interface is added to the page under (BTWebViewOld). */
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void jsError(String error) {
        mListener.tsjiJSError(error);
    }

    @JavascriptInterface
    public void startSelectionMode() {
        mListener.tsjiStartSelectionMode();
    }

    @JavascriptInterface
    public void endSelectionMode() {
        mListener.tsjiEndSelectionMode();
    }

    @JavascriptInterface
    public void selectionChanged(String range, String text, String handleBounds, String menuBounds) {
        mListener.tsjiSelectionChanged(range, text, handleBounds, menuBounds);
    }

    @JavascriptInterface
    public void setContentWidth(float contentWidth) {
        mListener.tsjiSetContentWidth(contentWidth);
    }
}
