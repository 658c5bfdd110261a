/*
 * Walks the picture-vocabulary section: the category list, the word list that downloads a
 * category's words, and the paged word screen with its tabs, flip card, sound and like button. It
 * also covers the favorites list opened with cat_id 0, the reminder service, and the refusal of
 * votes while offline. Tests share data only through the session's DAOs, seeded by
 * storeAnimalsCategory and storeWord or filled by a download that storeAnimals waits on. Downloads
 * and votes finish in the background, so each test waits on a visible result (a row count, toast,
 * changed text or file size) before asserting. session().clear() runs before entities are reread,
 * so the DAO loads current rows rather than cached objects.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.CommonHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.ListPicVocVocsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.PicVocCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.PicVocVocActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.service.VocabularyNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VocabularyFlowTest extends AppTestBase {

    @Test
    public void categoriesAndWordsAreDownloadedAndLiked() {
        PicVocCatsActivity cats = Robolectric.buildActivity(PicVocCatsActivity.class).setup().get();
        ListView catList = cats.findViewById(R.id.listCats);
        // Three rows: the favorites entry at position 0 ahead of the two downloaded categories.
        waitFor(() -> catList.getChildCount() == 3);
        assertEquals(Arrays.asList("Favorite Vocabularies", "Animals", "Fruit"), rowTexts(catList, R.id.catTitle));

        // Position 1 is Animals, so the started intent must carry its id 19 as cat_id.
        catList.performItemClick(catList.getChildAt(1), 1, 1);
        Intent next = shadowOf(cats).getNextStartedActivity();
        assertEquals(ListPicVocVocsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(19L, next.getLongExtra("cat_id", -1));

        // One of its words is already stored: the download lists all three.
        storeWord(1L, "cat", "cat.png");
        // Built from the very intent the category click produced, so the list reads the same
        // cat_id.
        ListPicVocVocsActivity words = Robolectric.buildActivity(ListPicVocVocsActivity.class, next).setup().get();
        ListView list = words.findViewById(R.id.listLessons);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("cat", "dog", "bird"), rowTexts(list, R.id.lessonTitle));
        // bird has no US audio: the UK file is kept instead.
        assertEquals("bird_uk.mp3", ((PicVocVoc) list.getAdapter().getItem(2)).getAudio());

        likeRow(list, 1);
    }

    @Test
    public void wordPagesNumberTabsMoveAndVote() {
        storeAnimals();
        // Position 0 selects the first page at launch.
        PicVocVocActivity activity = Robolectric.buildActivity(PicVocVocActivity.class, new Intent()
                .putExtra("cat_id", 19L).putExtra("position", 0)).setup().get();
        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        ViewPager pager = activity.findViewById(R.id.container);
        // Tab titles number the words from 1 in list order, while pager items count from 0.
        assertEquals(Arrays.asList("1. cat", "2. dog", "3. bird"), tabTexts(tabs, 3));

        // next, next, then from the last page back to the first
        View fab = activity.findViewById(R.id.fab);
        // Starting on page 0, two clicks reach pages 1 and 2; the third wraps from the last page
        // back to page 0.
        for (int expected : new int[] {1, 2, 0}) {
            fab.performClick();
            // Robolectric draws no frames by itself: one drawn after the scroll's time has passed
            // ends the pager's smooth scroll, whose onPageScrolled keeps the activity's position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            drawFrame(activity);
            assertEquals(expected, pager.getCurrentItem());
        }

        // getPage(0) is cat's fragment, whose view holds the like icon clicked below.
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView();
        // The stored total is read before the click so the saved count can be compared with it
        // plus one.
        int before = session().getPicVocVocDao().load(1L).getNumb_liked();
        page.findViewById(R.id.imgVocLike).performClick();
        // The toast shows the vote's reply was handled, so the row is reread only after it
        // appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Clearing drops cached entities, so the load below returns the row as saved, not the
        // object read above.
        session().clear();
        PicVocVoc cat = session().getPicVocVocDao().load(1L);
        assertTrue(cat.getLiked());
        assertEquals(before + 1, cat.getNumb_liked());
    }

    @Test
    public void wordWithoutPictureFlipsToItsMeaningAndIgnoresReload() {
        storeAnimalsCategory();
        // Word 40 is the category's only word and has no image, so it becomes the first page.
        storeWord(40L, "tree", null);
        View page = firstWordPage();
        page.findViewById(R.id.reload).performClick();
        page.findViewById(R.id.rotate).performClick();
        // 400 ms of looper time lets the flip's delayed work run before the visibilities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, page.findViewById(R.id.meaningRotate).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.imgWrapper).getVisibility());
    }

    @Test
    public void wordSoundPlaysAgainAfterAFailedStream() {
        storeAnimals();
        // The shadow answers by source, so the failing info must be keyed to the exact stream URL
        // the page plays for cat.
        DataSource sound = DataSource.toDataSource("http://api.vocabulary-app.example/audio/picvoc/cat.mp3");
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // After 100 ms of the 1000 ms stream the shadow reports MEDIA_ERROR_UNKNOWN, breaking
        // playback off.
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(sound, failing);
        List<MediaPlayer> players = new ArrayList<>();
        // Players are recorded in creation order: players.get(0) is the first attempt and get(1)
        // the retry.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View play = firstWordPage().findViewById(R.id.imgVocAudio);

        // The first stream breaks off while playing.
        play.performClick();
        // 500 ms passes the 100 ms error offset, so the first player has stopped by the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(players.get(0).isPlaying());

        // The stream works the second time.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The replaced info for the same source lets the next player play through.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second player exists, so the retry created a new one instead of reusing the failed
        // player.
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void favoriteWordOpensItsPage() {
        ListPicVocVocsActivity words = storeAnimals();
        ListView list = words.findViewById(R.id.listLessons);
        // Cat and bird are liked and dog is not, so the favorites list holds two words.
        likeRow(list, 0);
        likeRow(list, 2);
        session().clear();
        PicVocVoc cat = session().getPicVocVocDao().load(1L), bird = session().getPicVocVocDao().load(3L);
        // The totals must differ for the favorites order to be fixed; the word with more likes is
        // expected first.
        assertNotEquals(cat.getNumb_liked(), bird.getNumb_liked());
        PicVocVoc second = cat.getNumb_liked() < bird.getNumb_liked() ? cat : bird;
        PicVocVoc first = second == cat ? bird : cat;

        ListPicVocVocsActivity favorites = Robolectric.buildActivity(ListPicVocVocsActivity.class,
                new Intent().putExtra("cat_id", 0L)).setup().get();
        ListView favList = favorites.findViewById(R.id.listLessons);
        // Row 1 is the favorite with fewer likes; its intent must open the word screen on that
        // word.
        favList.performItemClick(favList.getChildAt(1), 1, 1);
        Intent open = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PicVocVocActivity.class.getName(), open.getComponent().getClassName());

        PicVocVocActivity activity = Robolectric.buildActivity(PicVocVocActivity.class, open).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        // Only the two favorites appear as tabs, most-liked first, and the pager opens at the
        // clicked row's index 1.
        assertEquals(Arrays.asList("1. " + first.getVoc(), "2. " + second.getVoc()),
                tabTexts(activity.findViewById(R.id.viewpagertab), 2));
        assertEquals(1, pager.getCurrentItem());
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(1).getView();
        assertEquals(second.getVoc(), ((TextView) page.findViewById(R.id.word)).getText().toString());
    }

    @Test
    public void reminderDownloadsAnEmptyCategoryThenNamesOneOfItsWords() throws Exception {
        PicVocCat animals = storeAnimalsCategory();
        VocabularyNotificationService service = Robolectric.buildService(VocabularyNotificationService.class).create().get();
        // onStartCommand would create the helper and start a timer thread (first run after 1 s, and
        // only at 7, 11 or 22 o'clock): the helper is set here and the reminder called directly.
        Field helper = VocabularyNotificationService.class.getDeclaredField("myhelper");
        // The field is private, so reflection opens it before the helper is set.
        helper.setAccessible(true);
        helper.set(service, new CommonHelper(service));
        // Ion answers a service only while the system lists it as running, as it does once started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), VocabularyNotificationService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // The category has no words yet, so this run downloads them and posts no notification.
        service.openNotification();
        // Three join rows mean all of the category's words are stored.
        waitFor(() -> session().getPicVocCatVocDao().count() == 3);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The session's category entity, read empty before the download, now lists the words.
        assertEquals(3, animals.getVocs().size());

        // The next reminder hour's run names one of them.
        service.openNotification();
        // The reminder is posted with notification id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PicVocVocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(19L, open.getLongExtra("cat_id", 0));
        // The position extra indexes the category's word list, which picks the word the title
        // names.
        PicVocVoc voc = animals.getVocs().get(open.getIntExtra("position", -1));
        assertEquals("Remember '" + voc.getVoc() + "' mean?", notification.extras.getString(Notification.EXTRA_TITLE));

        // Its page, with no picture cached, shows and caches the picture; the card then flips to
        // the meaning and back.
        PicVocVocActivity activity = Robolectric.buildActivity(PicVocVocActivity.class, open).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        // The pager opens at the notified position, so the current page is that word's page.
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(pager.getCurrentItem()).getView();
        drawFrame(activity); // Ion loads a picture once it is drawn
        // A non-empty file under images/ named after the word's image means the picture was
        // fetched and cached.
        waitFor(() -> new File(app().getFilesDir(), "images/" + voc.getImage()).length() > 0);
        View meaning = page.findViewById(R.id.meaningRotate);
        View picture = page.findViewById(R.id.imgWrapper);
        // The first click shows the meaning and hides the picture; the second click restores the
        // picture.
        for (boolean meaningShown : new boolean[] {true, false}) {
            page.findViewById(R.id.rotate).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(meaningShown ? View.VISIBLE : View.GONE, meaning.getVisibility());
            assertEquals(meaningShown ? View.GONE : View.VISIBLE, picture.getVisibility());
        }
    }

    @Test
    public void offlineVotesAreRefused() {
        ListPicVocVocsActivity words = storeAnimals();
        ListView list = words.findViewById(R.id.listLessons);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        TextView count = list.getChildAt(0).findViewById(R.id.tvNumbLike);
        String before = count.getText().toString();
        // The refusal is immediate: the toast is read without waiting, and the count text is
        // unchanged.
        list.getChildAt(0).findViewById(R.id.imgGrmLike).performClick();
        assertEquals("Please connect to internet to vote this vocabulary!", ShadowToast.getTextOfLatestToast());
        assertEquals(before, count.getText().toString());

        // The reset ensures the next check reads the page's toast and not the list's.
        ShadowToast.reset();
        firstWordPage().findViewById(R.id.imgVocLike).performClick();
        assertEquals("Please connect to internet to vote this vocabulary!", ShadowToast.getTextOfLatestToast());
        session().clear();
        // The refused vote leaves the stored word unliked.
        assertFalse(session().getPicVocVocDao().load(1L).getLiked());
    }

    /** Stores category 19 and downloads its words through the words list, which it returns. */
    private static ListPicVocVocsActivity storeAnimals() {
        storeAnimalsCategory();
        ListPicVocVocsActivity words = Robolectric.buildActivity(ListPicVocVocsActivity.class,
                new Intent().putExtra("cat_id", 19L)).setup().get();
        ListView list = words.findViewById(R.id.listLessons);
        // Category 19 starts with no words, so three rows mean the download has stored them.
        waitFor(() -> list.getChildCount() == 3);
        return words;
    }

    private static PicVocCat storeAnimalsCategory() {
        PicVocCat animals = new PicVocCat();
        animals.setId(19L);
        animals.setTitle("Animals");
        animals.setPublished(1);
        session().getPicVocCatDao().insert(animals);
        return animals;
    }

    /** Opens category 19's word pages and returns the first page. */
    private static View firstWordPage() {
        PicVocVocActivity activity = Robolectric.buildActivity(PicVocVocActivity.class, new Intent()
                .putExtra("cat_id", 19L)).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView();
    }

    /** A word of category 19 as a download would have stored it. */
    private static void storeWord(long id, String voc, String image) {
        PicVocVoc word = new PicVocVoc();
        word.setId(id);
        word.setVoc(voc);
        word.setImage(image);
        word.setMean("a meaning");
        word.setExamples("");
        word.setPublished(1);
        session().getPicVocVocDao().insert(word);
        // The join row is what places the word in category 19.
        session().getPicVocCatVocDao().insert(new PicVocCatVoc(null, 19L, id));
    }

    /** Likes a row through its icon: the row then shows the server's new total, one more than before. */
    private static void likeRow(ListView list, int row) {
        TextView count = list.getChildAt(row).findViewById(R.id.tvNumbLike);
        // trim() removes spacing around the number before it is parsed.
        int before = Integer.parseInt(count.getText().toString().trim());
        list.getChildAt(row).findViewById(R.id.imgGrmLike).performClick();
        // count is the TextView captured before the click, so the wait watches the row's own
        // updated text.
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only laid-out child rows are read; callers first wait for the expected child count.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Draws one frame of the activity's window, which Robolectric does not do by itself. */
    private static void drawFrame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; createBitmap throws on a zero width or height,
        // so the window must already be laid out.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static List<String> tabTexts(SmartTabLayout tabs, int count) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // getTabAt returns the tab's view, which here is a TextView holding the page title.
            texts.add(((TextView) tabs.getTabAt(i)).getText().toString());
        }
        return texts;
    }
}
