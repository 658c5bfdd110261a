/*
 * Drives the main screen from launch to leaving. It waits until the grammar categories sit in the
 * session's DAO and checks their stored fields. It then clicks the four grid cells in turn,
 * reading which activity each one started, and finally presses back and answers the dialog. Grid
 * cells map to sections by index, so the order of the sections array must match the grid's order.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.idiom.IdiomCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening.ListListeningCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.PicVocCatsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start job: the main screen stores the grammar categories, opens the four sections and asks before leaving. */
public class StartTest extends AppTestBase {

    @Test
    public void mainScreenStoresCategoriesOpensSectionsAndAsksBeforeLeaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The application object the base class hands out must be the very instance the app's own
        // singleton reports.
        assertSame(app(), App.getInstance());
        GrammarCatDao catDao = session().getGrammarCatDao();
        // The categories are stored in the background, so the checks below wait until the table
        // holds at least one row.
        waitFor(() -> catDao.count() > 0);

        // Every category of the server is stored, with its question count and published flag.
        assertEquals(3, catDao.count());
        GrammarCat present = catDao.load(1L);
        assertEquals("Present Simple", present.getTitle());
        assertEquals(17, present.getQuestions());
        assertEquals(1, present.getPublished());
        // Category 2 has zero questions and category 3 is unpublished, yet both are stored with
        // those values rather than dropped.
        assertEquals(0, catDao.load(2L).getQuestions());
        assertEquals(0, catDao.load(3L).getPublished());

        GridView grid = (GridView) main.findViewById(R.id.gridView);
        Class<?>[] sections = {ListGrammarCatsActivity.class, ListListeningCatsActivity.class,
                PicVocCatsActivity.class, IdiomCatsActivity.class};
        for (int i = 0; i < sections.length; i++) {
            // getView(i, null, grid) builds cell i afresh; performItemClick with position and id
            // both i reaches the grid's item listener as a tap would.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            assertEquals(sections[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Back offers to rate the app or leave; Leave finishes the main screen.
        main.onBackPressed();
        // The latest dialog must be the support-library AlertDialog; any other dialog type would
        // fail this cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the Leave click queued, so the finish has happened
        // before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
