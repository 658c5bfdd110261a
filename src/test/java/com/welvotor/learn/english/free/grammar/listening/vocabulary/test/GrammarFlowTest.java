/*
 * Drives the grammar screens through Robolectric against a local lesson server and the app's own
 * DAOs, and checks what each screen lists, stores, toasts and starts. Most tests first let
 * MainActivity download the categories with downloadCats. They then build a screen with one id
 * extra through open, wait with waitFor for its downloads, and read the outcome from the list
 * adapter, the lesson WebView (lessonHtml) or the question container (questions). State passes
 * between screens only through session()'s DAOs: storeLesson1 seeds a lesson so a screen can show
 * it without a download. Toasts and started intents are read from Robolectric's shadows, since
 * started activities are recorded rather than launched.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLessonDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The grammar section against the stub server: categories, lessons, likes, favorites, a lesson, the tests. */
public class GrammarFlowTest extends AppTestBase {

    /** The app's own download of the categories (MainActivity), which the grammar screens read. */
    private static void downloadCats() {
        // setup() takes MainActivity through create, start and resume, and that is where the
        // category download begins; the wait ends as soon as at least one category row is in the
        // DAO.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> session().getGrammarCatDao().count() > 0);
    }

    private static <T extends Activity> T open(Class<T> screen, String extra, long value) {
        // The intent names the screen class, so a started-intent check on its component would
        // match. It carries one long extra, cat_id or lesson_id in these tests, and the activity
        // is returned already resumed.
        return Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra(extra, value)).setup().get();
    }

    /** Lesson 1 of data.txt as the lessons list would have stored it. */
    private static void storeLesson1(boolean liked) {
        // Id 1 and the title match the server's lesson 1, so screens opened on lesson_id 1 find it
        // already stored; the content holds the bold markup that storedLessonShownWithoutDownload
        // searches for.
        GrammarLesson lesson = new GrammarLesson();
        lesson.setId(1L);
        lesson.setTitle("Present simple: form");
        lesson.setContent("<p>We use the <b>present simple</b> for habits and facts.</p><p>I work. She works.</p>");
        lesson.setLiked(liked);
        session().getGrammarLessonDao().insert(lesson);
    }

    private static String lessonHtml(Activity screen) {
        WebView web = (WebView) screen.findViewById(R.id.lesson);
        // Returns the data passed to the last loadDataWithBaseURL on the lesson WebView, or null
        // while the screen has loaded nothing, which the download tests poll for.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static List<RadioGroup> questions(Activity test) {
        // Only the direct children that are RadioGroups count, one per question; other children,
        // such as the check button that sits last, are skipped.
        ViewGroup container = (ViewGroup) test.findViewById(R.id.Question);
        List<RadioGroup> groups = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RadioGroup) {
                groups.add((RadioGroup) container.getChildAt(i));
            }
        }
        return groups;
    }

    @Test
    public void categoriesListShowsFavoritesFirstThenPublishedCategories() {
        downloadCats();
        // The grammar categories screen reads what downloadCats stored.
        ListGrammarCatsActivity cats = Robolectric.buildActivity(ListGrammarCatsActivity.class).setup().get();
        ListView list = (ListView) cats.findViewById(R.id.listCats);

        // Category 3 is not published.
        assertEquals(3, list.getAdapter().getCount());
        // A Favorite lessons entry with id 0 comes first, then the published categories in this
        // order.
        String[] titles = {"Favorite lessons", "Past Simple", "Present Simple"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((GrammarCat) list.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(0L, (long) ((GrammarCat) list.getAdapter().getItem(0)).getId());

        // Position 2 is Present Simple; the id passed equals the position, and the started lessons
        // list must get cat_id 1, that category's id.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent next = shadowOf(cats).getNextStartedActivity();
        assertEquals(ListGrammarLessonsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("cat_id", -1));
    }

    @Test
    public void lessonsDownloadedListedAndLikedFromTheRow() {
        downloadCats();
        ListGrammarLessonsActivity screen = open(ListGrammarLessonsActivity.class, "cat_id", 1L);
        ListView list = (ListView) screen.findViewById(R.id.listLessons);
        GrammarLessonDao lessonDao = session().getGrammarLessonDao();
        // Three laid-out children (two lessons plus the footer) mean row 0 exists for the like
        // click below.
        waitFor(() -> list.getChildCount() == 3);

        // Two lessons and the test button footer (17 questions).
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Present simple: form", ((GrammarLesson) list.getAdapter().getItem(0)).getTitle());
        // The stored count before the vote; the server answers the vote with a total one higher,
        // which the row's count view must then show.
        int before = lessonDao.load(1L).getNumb_liked();

        View row = list.getChildAt(0);
        row.findViewById(R.id.imgGrmLike).performClick();
        TextView count = (TextView) row.findViewById(R.id.tvNumbLike);
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        // Clearing the session before loading means the liked flag and count are checked as read
        // back from storage, not as the objects the screen holds.
        session().clear();
        assertTrue(lessonDao.load(1L).getLiked());
        assertEquals(before + 1, lessonDao.load(1L).getNumb_liked());
        // The toast counts the other voters: with before = 5 it reads You and 5 others.
        assertEquals("You and " + before + " others like this this lesson!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesListShowsOnlyLikedLessons() {
        // Opened before anything is stored and without downloadCats, the favorites list (cat_id 0)
        // is empty, so noData must show the no_favorite_lesson text.
        ListGrammarLessonsActivity empty = open(ListGrammarLessonsActivity.class, "cat_id", 0L);
        TextView noData = (TextView) empty.findViewById(R.id.noData);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(empty.getString(R.string.no_favorite_lesson), noData.getText().toString());

        storeLesson1(true);
        // Lesson 2 is stored without setLiked(true), so only lesson 1 may appear among favorites.
        GrammarLesson other = new GrammarLesson();
        other.setId(2L);
        other.setTitle("Present simple: questions");
        session().getGrammarLessonDao().insert(other);
        ListGrammarLessonsActivity favorites = open(ListGrammarLessonsActivity.class, "cat_id", 0L);
        ListView list = (ListView) favorites.findViewById(R.id.listLessons);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Present simple: form", ((GrammarLesson) list.getAdapter().getItem(0)).getTitle());
        assertEquals(View.GONE, favorites.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void storedLessonShownWithoutDownload() {
        storeLesson1(false);
        // Lesson 1 is already stored, so the HTML is checked right after setup with no waitFor:
        // the screen must load it from the DAO without a download.
        GrammarLessonActivity screen = open(GrammarLessonActivity.class, "lesson_id", 1L);
        assertTrue(lessonHtml(screen).contains("<b>present simple</b> for habits"));
        // startsWith leaves room for more text after the lesson title in the screen title.
        assertTrue(screen.getTitle().toString().startsWith("Present simple: form"));
    }

    @Test
    public void missingLessonDownloadedThenVotedAndShared() {
        // Lesson 3 is not stored, so the screen must download it; the test polls until the WebView
        // has received data.
        GrammarLessonActivity screen = open(GrammarLessonActivity.class, "lesson_id", 3L);
        GrammarLessonDao lessonDao = session().getGrammarLessonDao();
        waitFor(() -> lessonHtml(screen) != null);
        assertTrue(lessonHtml(screen).contains("Regular verbs add <b>-ed</b>"));
        // The download also stored the lesson, so its like count can be read back from the DAO.
        int before = lessonDao.load(3L).getNumb_liked();

        TextView count = (TextView) screen.findViewById(R.id.tvNumbLike);
        screen.findViewById(R.id.imgGrmLike).performClick();
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        assertTrue(lessonDao.load(3L).getLiked());
        assertEquals("You and " + before + " others like this this lesson!", ShadowToast.getTextOfLatestToast());

        ArrayList<View> share = new ArrayList<>();
        // The Share control is found by its visible text rather than an id; its click must start
        // an ACTION_SEND whose text begins with the lesson's title.
        screen.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Past simple: regular verbs"));
    }

    @Test
    public void testButtonOpensTestsListWithOnePagePerFifteenQuestions() {
        downloadCats();
        ListGrammarLessonsActivity noQuestions = open(ListGrammarLessonsActivity.class, "cat_id", 2L);
        // Category 2 has no test questions, so its lessons list gets no test footer.
        assertEquals(0, ((ListView) noQuestions.findViewById(R.id.listLessons)).getFooterViewsCount());

        ListGrammarLessonsActivity lessons = open(ListGrammarLessonsActivity.class, "cat_id", 1L);
        lessons.findViewById(R.id.btnToTest).performClick();
        Intent toTests = shadowOf(lessons).getNextStartedActivity();
        assertEquals(ListGrammarTestActivity.class.getName(), toTests.getComponent().getClassName());

        // The recorded intent is replayed into a new ListGrammarTestActivity, since Robolectric
        // does not launch it.
        ListGrammarTestActivity tests = Robolectric.buildActivity(ListGrammarTestActivity.class, toTests).setup().get();
        ListView list = (ListView) tests.findViewById(R.id.listTests);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Category 1 has 17 questions; at 15 per page that makes two pages, 15 questions and 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void testPageRefusesUnansweredThenScoresAndTheListShowsTheBadge() {
        downloadCats();
        ActivityController<ListGrammarTestActivity> testsController = Robolectric.buildActivity(ListGrammarTestActivity.class,
                new Intent(app(), ListGrammarTestActivity.class).putExtra("cat_id", 1L)).setup();
        ListGrammarTestActivity tests = testsController.get();
        ListView list = (ListView) tests.findViewById(R.id.listTests);
        // Two rows, one per page; page 1 has no score yet, so its badge is hidden.
        waitFor(() -> list.getChildCount() == 2);
        TextView badge = (TextView) list.getChildAt(1).findViewById(R.id.testResult);
        assertEquals(View.GONE, badge.getVisibility());

        // Row 1 is the second page; the position extra it passes picks the questions after the
        // first 15.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent toPage = shadowOf(tests).getNextStartedActivity();
        assertEquals(1, toPage.getIntExtra("position", -1));
        testsController.pause();
        GrammarTestByCatActivity page = Robolectric.buildActivity(GrammarTestByCatActivity.class, toPage).setup().get();
        waitFor(() -> !questions(page).isEmpty());
        List<RadioGroup> groups = questions(page);
        // Page 1 holds questions 16 and 17 of category 1.
        assertEquals(2, groups.size());
        ViewGroup container = (ViewGroup) page.findViewById(R.id.Question);
        // The check button is the container's last child, after the radio groups.
        View check = container.getChildAt(container.getChildCount() - 1);

        // With no answer chosen the check must refuse with a toast and give no score.
        check.performClick();
        assertEquals("Please answer all questions first!", ShadowToast.getTextOfLatestToast());

        // The correct answers of questions 16 and 17, in page order; in each group the radio
        // button with the matching text is clicked.
        String[] right = {"rains", "watch"};
        for (int i = 0; i < right.length; i++) {
            for (int j = 0; j < groups.get(i).getChildCount(); j++) {
                RadioButton answer = (RadioButton) groups.get(i).getChildAt(j);
                if (answer.getText().toString().equals(right[i])) {
                    answer.performClick();
                }
            }
        }
        check.performClick();
        // 2 right of 2 questions gives 100%.
        assertEquals("Your Score is: 2/2  (100%)", ShadowToast.getTextOfLatestToast());

        // Resuming the list must show the page's stored score as a badge on row 1.
        testsController.resume();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.testResult).getVisibility() == View.VISIBLE);
        assertEquals("100%", ((TextView) list.getChildAt(1).findViewById(R.id.testResult)).getText().toString());
    }

    @Test
    public void categoryWithoutQuestionsOpensTheRandomTest() {
        downloadCats();
        ListGrammarTestActivity tests = open(ListGrammarTestActivity.class, "cat_id", 2L);
        // With no questions the tests list must start the random test by itself, with no click;
        // the test waits until an intent is queued.
        waitFor(() -> shadowOf(tests).peekNextStartedActivity() != null);
        Intent random = shadowOf(tests).getNextStartedActivity();
        assertEquals(GrammarTestByCatActivity.class.getName(), random.getComponent().getClassName());
        // No cat_id and number 25 ask for 25 questions from any category.
        assertFalse(random.hasExtra("cat_id"));
        assertEquals(25, random.getIntExtra("number", -1));

        GrammarTestByCatActivity test = Robolectric.buildActivity(GrammarTestByCatActivity.class, random).setup().get();
        waitFor(() -> !questions(test).isEmpty());
        // 25 asked of any category and level: all 20 questions of the server.
        assertEquals(20, questions(test).size());
    }

    @Test
    public void unknownLessonLeavesNothingStoredAndCannotBeVotedOrShared() {
        GrammarLessonActivity screen = open(GrammarLessonActivity.class, "lesson_id", 99L);
        // The progress dialog closing marks the end of the failed download.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Nothing is stored under id 99 and no HTML reaches the WebView.
        assertNull(session().getGrammarLessonDao().load(99L));
        assertNull(lessonHtml(screen));
        // Its like and share buttons have no lesson to vote on or share: a tap does nothing.
        screen.findViewById(R.id.imgGrmLike).performClick();
        // No toast has been shown at all in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
        ArrayList<View> share = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shortLessonIsShownAfterOneDownload() {
        GrammarLessonActivity screen = open(GrammarLessonActivity.class, "lesson_id", 4L);
        waitFor(() -> lessonHtml(screen) != null);
        assertTrue(lessonHtml(screen).contains("Coming soon."));
        // After the short content is shown, the progress dialog must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineScreensShowTheirMessages() {
        downloadCats();
        storeLesson1(false);
        // A null active network makes every screen opened after this see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ListGrammarTestActivity tests = open(ListGrammarTestActivity.class, "cat_id", 1L);
        // Online, the local server's answer would show the list within this time.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        // Offline, the tests list shows neither the list nor the empty text.
        assertEquals(View.GONE, tests.findViewById(R.id.listTests).getVisibility());
        assertEquals(View.GONE, tests.findViewById(R.id.noData).getVisibility());

        // Lesson 2 is not stored, so opening it offline must toast the connect message instead of
        // downloading.
        open(GrammarLessonActivity.class, "lesson_id", 2L);
        assertEquals(app().getString(R.string.connect_internet_to_load_lessons), ShadowToast.getTextOfLatestToast());

        GrammarLessonActivity stored = open(GrammarLessonActivity.class, "lesson_id", 1L);
        // Lesson 1 is stored and shown offline, but a vote needs the network and is refused with a
        // toast.
        stored.findViewById(R.id.imgGrmLike).performClick();
        assertEquals("Please connect to internet to vote this lesson!", ShadowToast.getTextOfLatestToast());

        GrammarTestByCatActivity test = open(GrammarTestByCatActivity.class, "cat_id", 1L);
        TextView noData = (TextView) test.findViewById(R.id.noData);
        // The test page shows the connect message in its noData view rather than as a toast.
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(app().getString(R.string.connect_internet_to_load_lessons), noData.getText().toString());
    }
}
