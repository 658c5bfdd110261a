/*
 * Stand-in for com.welvotor.dictionarylibrary, a library of the app's maker that can't be had;
 * written from this app's callers only.
 */
package com.welvotor.dictionarylibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView whose page can report tapped words to a TextSelectionListener.
 */
public class WebViewBase extends WebView {
    /** The name under which the page's script (assets/android.js) reaches the listener. */
    public static final String JS_INTERFACE_NAME = "TextSelection";

    public WebViewBase(Context context) {
        super(context);
    }

    public WebViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void putTextSelectionListener(TextSelectionListener listener) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(listener, JS_INTERFACE_NAME);
    }
}
