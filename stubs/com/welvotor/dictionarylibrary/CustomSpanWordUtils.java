/*
 * Stand-in for com.welvotor.dictionarylibrary, a library of the app's maker that can't be had;
 * written from this app's callers only.
 */
package com.welvotor.dictionarylibrary;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes every word of a TextView tappable.
 */
public class CustomSpanWordUtils {
    /** A word: letters, with apostrophes inside it ("don't", "don\u2019t"). */
    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:['\u2019]\\p{L}+)*");

    private CustomSpanWordUtils() {
    }

    /**
     * Turns each word of the view's current text into a span that calls
     * listener.translateWord(word) when tapped. The characters, and spans the text already has,
     * stay as they were; the spans don't restyle the words.
     */
    public static void init(TextView textView, final TranslateWordListenner listener) {
        CharSequence text = textView.getText();
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = WORD.matcher(text);
        while (matcher.find()) {
            final String word = matcher.group();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.translateWord(word);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // keep the text's own look: no link colour, no underline
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
