/*
 * Checks that tapping a word on three kinds of screens opens a dialog titled with the word and
 * showing its meaning. Each test inserts one entity through the session's DAOs and launches the
 * screen with that entity's id as an extra. It then triggers the word one of two ways: a
 * ClickableSpan in a TextView, or the JavaScript interface registered on a WebViewBase.
 * assertDialog waits for the matching alert before reading its message, because the meaning
 * arrives asynchronously.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.welvotor.dictionarylibrary.TextSelectionListener;
import com.welvotor.dictionarylibrary.WebViewBase;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening.ListeningActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.PicVocVocActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Tap-to-translate: a tapped word's dialog with its meaning from the dictionary server. */
public class TranslateTest extends AppTestBase {

    @Test
    public void listeningDialogWordsAreTranslated() {
        ListeningDialog dialog = new ListeningDialog();
        dialog.setId(1L);
        dialog.setTitle("At the cafe");
        dialog.setAudio("dialog1.mp3");
        dialog.setDialog("<b>Anna:</b> Hello! A coffee, please.");
        dialog.setPublished(1);
        session().getListeningDialogDao().insert(dialog);
        // The screen downloads and plays its audio: the host's media info for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TrungstormsixHelper.getFileDir(app()) + "/dialog1.mp3"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The media info is registered before the activity is built, because ShadowMediaPlayer
        // rejects a data source it has no info for. The 10000 ms duration and 0 ms preparation
        // delay let playback start at once.
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class,
                new Intent().putExtra("dialog_id", 1L)).setup().get();
        TextView text = activity.findViewById(R.id.dialogText);

        // "coffee" has a dictionary meaning, while the name "Anna" gets the fallback message built
        // from the word.
        tap(text, "coffee");
        assertDialog("coffee", "a hot brown drink");
        // The coffee dialog is still the latest when this tap happens, which is why assertDialog
        // matches on the title as well as waiting.
        tap(text, "Anna");
        assertDialog("Anna", "No meaning found for Anna");
    }

    @Test
    public void vocabularyPageWordsAreTranslated() {
        PicVocCat cat = new PicVocCat();
        cat.setId(19L);
        cat.setTitle("Animals");
        cat.setPublished(1);
        session().getPicVocCatDao().insert(cat);
        PicVocVoc voc = new PicVocVoc();
        voc.setId(1L);
        voc.setVoc("cat");
        voc.setImage("cat.png");
        voc.setMean("a small animal kept as a pet");
        voc.setExamples("The <b>cat</b> is sleeping.");
        voc.setPublished(1);
        session().getPicVocVocDao().insert(voc);
        // The join row places word 1 in category 19, the id the activity receives as cat_id.
        session().getPicVocCatVocDao().insert(new PicVocCatVoc(null, 19L, 1L));
        PicVocVocActivity activity = Robolectric.buildActivity(PicVocVocActivity.class,
                new Intent().putExtra("cat_id", 19L)).setup().get();

        tap(activity.findViewById(R.id.word), "cat");
        // The expected meaning is the same text stored as the word's mean.
        assertDialog("cat", "a small animal kept as a pet");
    }

    @Test
    public void grammarLessonPageReachesTheListenerUnderTheScriptsName() {
        GrammarLesson lesson = new GrammarLesson();
        lesson.setId(1L);
        lesson.setTitle("Present simple: form");
        lesson.setContent("<p>We use the <b>present simple</b> for habits and facts.</p>");
        lesson.setPublished(1);
        session().getGrammarLessonDao().insert(lesson);
        GrammarLessonActivity activity = Robolectric.buildActivity(GrammarLessonActivity.class,
                new Intent().putExtra("lesson_id", 1L)).setup().get();
        WebViewBase webView = activity.findViewById(R.id.lesson);
        // getJavascriptInterface returns the object the WebView registered under that name, the
        // one the page script would call.
        Object listener = shadowOf(webView).getJavascriptInterface(WebViewBase.JS_INTERFACE_NAME);
        ((TextSelectionListener) listener).jsSelectWord("hello");
        assertDialog("hello", "a greeting");
    }

    /** Taps the word's span as LinkMovementMethod would. */
    private static void tap(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        // indexOf finds only the first occurrence, so a word that appears earlier in the text
        // would tap that earlier span.
        int at = text.toString().indexOf(word);
        ClickableSpan[] spans = text.getSpans(at, at + word.length(), ClickableSpan.class);
        // Exactly one span must cover the word, so a missing or overlapping span fails here
        // instead of tapping the wrong one.
        assertEquals(1, spans.length);
        spans[0].onClick(view);
    }

    private static void assertDialog(String word, String meaning) {
        // An earlier dialog may still be the latest, so the wait also requires its title to equal
        // this word. In the listening test, the coffee dialog stays latest until the Anna one
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && word.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(meaning, shadowOf(dialog).getMessage().toString());
    }
}
