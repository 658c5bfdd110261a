package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences kept in the file named after the package, the same file that DownloadListeningService
 * and VocabularyNotificationService read with their own getLongPref.
 */
public class CommonHelper {
    protected Context context;

    public CommonHelper(Context context) {
        this.context = context;
    }

    protected SharedPreferences getPrefs() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public int getIntPref(String name, int def) {
        return getPrefs().getInt(name, def);
    }

    public void setIntPref(String name, int value) {
        getPrefs().edit().putInt(name, value).commit();
    }
}
