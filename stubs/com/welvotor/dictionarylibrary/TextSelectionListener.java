/*
 * Stand-in for com.welvotor.dictionarylibrary, a library of the app's maker that can't be had;
 * written from this app's callers only.
 */
package com.welvotor.dictionarylibrary;

/**
 * The page's JavaScript interface (see WebViewBase.JS_INTERFACE_NAME): android.js calls
 * jsSelectWord with a tapped or selected word and jsError with a script error. Implementations
 * mark both methods @JavascriptInterface.
 */
public interface TextSelectionListener {
    void jsError(String message);

    void jsSelectWord(String word);
}
