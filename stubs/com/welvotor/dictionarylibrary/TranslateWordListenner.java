/*
 * Stand-in for com.welvotor.dictionarylibrary, a library of the app's maker that can't be had;
 * written from this app's callers only.
 */
package com.welvotor.dictionarylibrary;

/**
 * Told which word was tapped (CustomSpanWordUtils). The name keeps the callers' spelling.
 */
public interface TranslateWordListenner {
    void translateWord(String word);
}
