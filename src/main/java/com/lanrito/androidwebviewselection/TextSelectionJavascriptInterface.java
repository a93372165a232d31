package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The window.TextSelection object of the page. Its methods are called by android.selection.js on
 * the WebView's JavaScript thread and are handed to the listener as they come.
 */
public class TextSelectionJavascriptInterface {

    private static final String INTERFACE_NAME = "TextSelection";

    protected Context mContext;
    protected TextSelectionJavascriptInterfaceListener mListener;

    public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
        mContext = context;
        mListener = listener;
    }

    @JavascriptInterface
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void jsError(String error) {
        if (mListener != null) {
            mListener.tsjiJSError(error);
        }
    }

    @JavascriptInterface
    public void startSelectionMode() {
        if (mListener != null) {
            mListener.tsjiStartSelectionMode();
        }
    }

    @JavascriptInterface
    public void endSelectionMode() {
        if (mListener != null) {
            mListener.tsjiEndSelectionMode();
        }
    }

    @JavascriptInterface
    public void selectionChanged(String range, String text, String handleBounds, String menuBounds) {
        if (mListener != null) {
            mListener.tsjiSelectionChanged(range, text, handleBounds, menuBounds);
        }
    }

    @JavascriptInterface
    public void setContentWidth(float contentWidth) {
        if (mListener != null) {
            mListener.tsjiSetContentWidth(contentWidth);
        }
    }
}
