package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

/**
 * The ad listener that App and PicVocVocActivity subclass. It keeps the activity and the flag its
 * callers pass (always true); loading and failing do nothing more than AdListener does.
 */
public class AdHelper extends AdListener {
    protected Activity activity;
    protected boolean flag;

    public AdHelper(Activity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }
}
