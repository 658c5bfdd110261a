/*
 * Drives the listening screens and DownloadListeningService through Robolectric against the local
 * server, with the app's DAOs as shared state. A SimpleMiddleware is inserted into Ion's default
 * HTTP client before each test and removed after it; it records the max_date of each listening
 * dialogs request, so tests can check which dates a download or sync asked for. Helpers seed a
 * category and dialogs directly (storeDailyLife, storeDialog), open category 1's dialog list and
 * wait for its download (dailyLifeDialogs), tap the cafe dialog for the player's intent
 * (openCafe), cut the network (goOffline) and run the service's private sync by reflection (sync).
 * The player test reads the private MediaPlayer field and moves time forward with the main looper.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCatDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialogDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening.ListListeningCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening.ListListeningDialogsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening.ListeningActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.service.DownloadListeningService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Listening: categories, dialogs by max_date and likes, the player, its questions, the background sync. */
public class ListeningFlowTest extends AppTestBase {
    /** The max_date of every listening dialogs request Ion sends during a test. */
    private final List<String> sentMaxDates = new ArrayList<>();
    /**
     * Sees every request the default Ion client sends; only paths under the listening dialogs API
     * are recorded, with null when max_date is absent.
     */
    private final SimpleMiddleware recorder = new SimpleMiddleware() {
        @Override
        public void onRequest(OnRequestData data) {
            Uri uri = data.request.getUri();
            if (uri.getPath().startsWith("/apiv1/api/listening/dialogs/")) {
                sentMaxDates.add(uri.getQueryParameter("max_date"));
            }
        }
    };

    @Before
    public void recordRequests() {
        // The default client outlives a single test, so the recorder is added here and removed in
        // stopRecording; sentMaxDates then holds only this test's requests.
        httpClient().insertMiddleware(recorder);
    }

    @After
    public void stopRecording() {
        httpClient().getMiddleware().remove(recorder);
    }

    private static AsyncHttpClient httpClient() {
        // The HTTP client of Ion's default instance for the app context, the client the recorder
        // is attached to.
        return Ion.getDefault(app()).getHttpClient();
    }

    @Test
    public void categoriesAreDownloadedAfterFavoritesAndOpenTheirDialogs() {
        ListListeningCatsActivity activity = Robolectric.buildActivity(ListListeningCatsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listCats);
        // Three adapter items: favorites first, then the two downloaded categories.
        waitFor(() -> list.getAdapter().getCount() == 3);
        String[] titles = {"Favorite lessons", "Daily Life", "Travel"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((ListeningCat) list.getAdapter().getItem(i)).getTitle());
        }

        // Position 2, Travel, must open its dialogs list with cat_id 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListListeningDialogsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2L, opened.getLongExtra("cat_id", -1));
    }

    @Test
    public void dialogsAreDownloadedByMaxDateNewestFirstAndLiked() {
        ListListeningDialogsActivity activity = dailyLifeDialogs();
        ListView list = activity.findViewById(R.id.listLessons);
        // Newest first: the weather dialog comes before the cafe.
        assertEquals("Talking about the weather", ((ListeningDialog) list.getAdapter().getItem(0)).getTitle());
        assertEquals("At the cafe", ((ListeningDialog) list.getAdapter().getItem(1)).getTitle());
        // The list's download also stored the two dialogs' questions.
        assertEquals(2, session().getListeningQuestionDao().count());

        // A forced sync asks only for dialogs after the newest stored one: the local title survives it.
        ListeningDialogDao dialogDao = session().getListeningDialogDao();
        ListeningDialog weather = dialogDao.load(2L);
        // The local title change shows whether the sync overwrote dialog 2.
        weather.setTitle("Kept title");
        dialogDao.update(weather);
        MenuItem sync = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sync);
        // The menu handler is called directly with the toolbar's sync item.
        activity.onOptionsItemSelected(sync);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The sync shows a progress dialog, and its closing marks the end of the sync.
        waitFor(() -> !progress.isShowing());
        // One request from the list's first download, then one from the forced sync, whose
        // max_date is the newest stored dialog's date.
        assertEquals(Arrays.asList("2015-11-30 10:15:00", "2024-03-15 08:30:00"), sentMaxDates);
        session().clear();
        assertEquals("Kept title", dialogDao.load(2L).getTitle());
        assertEquals(2, list.getAdapter().getCount());

        // The row's like icon votes; the count shown is the server's new total.
        View row = list.getAdapter().getView(1, null, list);
        TextView count = row.findViewById(R.id.tvNumbLike);
        int before = Integer.parseInt(count.getText().toString().trim());
        row.findViewById(R.id.imgGrmLike).performClick();
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        ListeningDialog cafe = dialogDao.load(1L);
        assertTrue(cafe.getLiked());
        assertEquals(before + 1, cafe.getNumb_liked());
        // The filled favorite icon marks the row as liked.
        assertEquals(R.drawable.ic_action_favorite, drawableRes(row.findViewById(R.id.imgGrmLike)));
    }

    @Test
    public void playerDownloadsPlaysSeeksAndCompletes() throws Exception {
        Intent open = openCafe(dailyLifeDialogs());
        String path = TrungstormsixHelper.getFileDir(app()) + "/dialog1.mp3";
        // The host's part, like a device's codec: media info for the downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<ListeningActivity> controller = Robolectric.buildActivity(ListeningActivity.class, open).setup();
        ListeningActivity activity = controller.get();
        // The private field mp holds the player, and reflection reads it so the test can check
        // playback state.
        Field player = ListeningActivity.class.getDeclaredField("mp");
        player.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) player.get(activity);
        assertEquals("At the cafe - English Listening", activity.getSupportActionBar().getTitle().toString());
        waitFor(mp::isPlaying);
        // Once playing, the downloaded file must be the same length as the server's copy.
        assertEquals(new File("stubs/lessonserver/files/dialog1.mp3").length(), new File(path).length());
        ImageView play = activity.findViewById(R.id.play);
        assertEquals(R.drawable.ic_pause, drawableRes(play));

        SeekBar seekBar = activity.findViewById(R.id.songProgressBar);
        seekBar.setProgress(500);
        // With the 10000 ms duration registered above, progress 500 must seek to 5000 ms, half
        // way.
        activity.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, mp.getCurrentPosition());

        // Six seconds from 5000 ms passes the 10000 ms end: playback completes, the icon turns
        // back to play and no progress update stays scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.ic_play, drawableRes(play));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Played again, then destroyed without finishing, as on a rotation: the player is released
        // and its progress updates end.
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(mp.isPlaying());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the touch's own delayed checks
        // END is the MediaPlayer state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void failedVoteIsTakenBack() throws Exception {
        // A dialog the server does not know: its vote is answered 404.
        storeDialog(storeDailyLife(), 9L, "Only here", "2024-01-01 00:00:00");
        // Category 1's list now downloads the server's two dialogs alongside the stored dialog 9.
        ListListeningDialogsActivity activity = Robolectric.buildActivity(ListListeningDialogsActivity.class,
                new Intent().putExtra("cat_id", 1L)).setup().get();
        ListView list = activity.findViewById(R.id.listLessons);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The dialog known only locally is listed third, after the two downloaded ones.
        assertEquals("Only here", ((ListeningDialog) list.getAdapter().getItem(2)).getTitle());

        View row = list.getAdapter().getView(2, null, list);
        row.findViewById(R.id.imgGrmLike).performClick();
        ListeningDialog dialog = session().getListeningDialogDao().load(9L);
        // The flag must end up false once the vote's 404 comes back.
        waitFor(() -> !dialog.getLiked());
        // The row's icon returns to the outline, the not-liked look.
        assertEquals(R.drawable.ic_action_favorite_outline, drawableRes(row.findViewById(R.id.imgGrmLike)));
    }

    @Test
    public void questionsAreScored() {
        Intent open = openCafe(dailyLifeDialogs());
        goOffline(); // no audio download alongside
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class, open).setup().get();
        LinearLayout questions = activity.findViewById(R.id.Question);
        // One answer per question, then the check button, all found by their text.
        button(questions, "A coffee").performClick();
        button(questions, "Cold").performClick();
        button(questions, "Check Answers").performClick();
        assertEquals("Your Score is: 2/2  (100%)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlinePlayVoteAndUnansweredCheckAreRefused() {
        ListListeningDialogsActivity list = dailyLifeDialogs();
        Intent open = openCafe(list);
        goOffline();

        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class, open).setup().get();
        // Offline, onCreate does not download; a tap on play without the audio file asks for a connection.
        activity.findViewById(R.id.play).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Please connect to internet to get audio!", ShadowToast.getTextOfLatestToast());
        LinearLayout questions = activity.findViewById(R.id.Question);
        button(questions, "A coffee").performClick();
        // Only one of the two questions is answered, so the check is refused.
        button(questions, "Check Answers").performClick();
        assertEquals("Please answer all questions first!", ShadowToast.getTextOfLatestToast());

        ListView lessons = list.findViewById(R.id.listLessons);
        // The list built earlier stays usable, and its row vote is refused offline too.
        lessons.getAdapter().getView(0, null, lessons).findViewById(R.id.imgGrmLike).performClick();
        assertEquals("Please connect to internet to vote this lesson!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceSyncStoresTheCategorysNewerDialogs() throws Exception {
        ListeningCat cat = storeDailyLife();
        // Linked first, the older of the two stored dialogs.
        storeDialog(cat, 2L, "Stored weather", "2024-01-01 00:00:00");
        storeDialog(cat, 1L, "Stored cafe", "2024-02-01 10:00:00");
        // The stored preference names the category the service syncs.
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("listeningLearningCatId", 1L).commit();

        // The service is only created, not started; sync runs its sync at once.
        sync(Robolectric.buildService(DownloadListeningService.class).create().get());
        ListeningDialogDao dialogDao = session().getListeningDialogDao();
        // Dialog 2 getting the server's title shows the sync has stored its result.
        waitFor(() -> "Talking about the weather".equals(dialogDao.load(2L).getTitle()));

        // The newest stored dialog's date, with seconds: only the dialog updated after it arrives.
        assertEquals(Arrays.asList("2024-02-01 10:00:00"), sentMaxDates);
        session().clear();
        // The cafe dialog is not newer than max_date, so it keeps its stored title.
        assertEquals("Stored cafe", dialogDao.load(1L).getTitle());
        cat = session().getListeningCatDao().load(1L);
        // The category still links exactly two dialogs after the sync.
        assertEquals(2, cat.getDialogs().size());
    }

    @Test
    public void serviceWithoutStoredCategorySyncsTheFirstAndItsTimersEndWithIt() throws Exception {
        storeDailyLife();
        // Counts the Timer- threads alive before the service exists.
        long timers = timerThreads();
        ServiceController<DownloadListeningService> controller = Robolectric.buildService(DownloadListeningService.class).create();
        // Started twice, as each opened dialogs list does.
        controller.startCommand(0, 1).startCommand(0, 2);
        sync(controller.get());
        ListeningDialogDao dialogDao = session().getListeningDialogDao();
        // With no stored preference the service picks the first category, Daily Life, and
        // downloads its dialogs.
        waitFor(() -> dialogDao.load(2L) != null);
        assertEquals(2, session().getListeningCatDao().load(1L).getDialogs().size());

        controller.destroy();
        // Destroying the service must end its timers, bringing the thread count back to where it
        // was.
        waitFor(() -> timerThreads() == timers);
    }

    /** Runs the service's sync at once: its timer would first run it after 20 s. */
    private static void sync(DownloadListeningService service) throws Exception {
        // Ion answers a service only while the host lists it as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), DownloadListeningService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // syncLessons is private; reflection calls it on the test thread instead of waiting for
        // the timer.
        Method sync = DownloadListeningService.class.getDeclaredMethod("syncLessons");
        sync.setAccessible(true);
        sync.invoke(service);
    }

    private static long timerThreads() {
        // java.util.Timer's default constructor names its thread Timer- followed by a number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void storeDialog(ListeningCat cat, long id, String title, String updatedAt) throws Exception {
        ListeningDialog dialog = new ListeningDialog();
        dialog.setId(id);
        dialog.setTitle(title);
        dialog.setPublished(1);
        // Parsed with seconds in the default time zone, the same form the recorded max_date values
        // take.
        dialog.setUpdated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updatedAt));
        session().getListeningDialogDao().insert(dialog);
        // The dialog is linked to the category through its own ListeningCatDialog row.
        session().getListeningCatDialogDao().insert(new ListeningCatDialog(null, cat.getId(), id));
    }

    private static ListeningCat storeDailyLife() {
        // Category 1, published, stored with no dialogs.
        ListeningCat cat = new ListeningCat();
        cat.setId(1L);
        cat.setTitle("Daily Life");
        cat.setPublished(1);
        session().getListeningCatDao().insert(cat);
        return cat;
    }

    /** Opens category 1's dialogs, which the screen downloads with their questions. */
    private static ListListeningDialogsActivity dailyLifeDialogs() {
        storeDailyLife();
        ListListeningDialogsActivity activity = Robolectric.buildActivity(ListListeningDialogsActivity.class,
                new Intent().putExtra("cat_id", 1L)).setup().get();
        ListView list = activity.findViewById(R.id.listLessons);
        waitFor(() -> list.getAdapter().getCount() == 2);
        return activity;
    }

    /** Taps "At the cafe" (dialog 1) in the list and returns the intent it starts. */
    private static Intent openCafe(ListListeningDialogsActivity activity) {
        ListView list = activity.findViewById(R.id.listLessons);
        // Position 1 is the cafe dialog, second in the newest-first order.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListeningActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("dialog_id", -1));
        return open;
    }

    private static void goOffline() {
        // A null active network makes the app see no connection from here on.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The view under root showing exactly this text (an answer's radio button, the check button). */
    private static View button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the words, ignoring case, so
        // the loop keeps only an exact match.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    private static int drawableRes(ImageView view) {
        // The resource id the drawable was created from, as recorded by Robolectric's shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
