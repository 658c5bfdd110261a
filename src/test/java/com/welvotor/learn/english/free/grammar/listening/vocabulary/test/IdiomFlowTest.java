/*
 * Drives the idiom screens through Robolectric against the local server: the category list, the
 * idiom list of a category, a vote from a row, search by query, suggestions from the content
 * provider and the offline refusal of a vote. storeIdioms downloads a category's idioms through
 * ListIdiomsActivity so that the search, suggestion and offline tests have stored rows to work on.
 * search builds the same screen from an ACTION_SEARCH intent and idles the main looper so its
 * results are listed before they are read. rowTexts reads one TextView from each row laid out in a
 * ListView, which is how the tests compare titles.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.idiom.IdiomCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.idiom.ListIdiomsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.provider.SearchIdiomContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IdiomFlowTest extends AppTestBase {

    @Test
    public void categoriesAndIdiomsAreDownloadedAndLiked() {
        IdiomCatsActivity cats = Robolectric.buildActivity(IdiomCatsActivity.class).setup().get();
        ListView catList = cats.findViewById(R.id.listCats);
        // Three laid-out rows: the Favorite idioms entry, then the two downloaded categories.
        waitFor(() -> catList.getChildCount() == 3);
        assertEquals(Arrays.asList("Favorite idioms", "Everyday Idioms", "Work Idioms"), rowTexts(catList, R.id.catTitle));

        // Row 1, Everyday Idioms, must open its idioms with cat_id 1.
        catList.performItemClick(catList.getChildAt(1), 1, 1);
        Intent next = shadowOf(cats).getNextStartedActivity();
        assertEquals(ListIdiomsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("cat_id", -1));

        ListIdiomsActivity idioms = Robolectric.buildActivity(ListIdiomsActivity.class, next).setup().get();
        ListView list = idioms.findViewById(R.id.listLessons);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("a piece of cake", "break the ice", "under the weather"), rowTexts(list, R.id.lessonTitle));

        // The row's own icon votes: the row shows the server's new total, one more than the
        // total downloaded just before.
        TextView count = list.getChildAt(1).findViewById(R.id.tvNumbLike);
        // trim() allows padding around the number in the count view.
        int before = Integer.parseInt(count.getText().toString().trim());
        list.getChildAt(1).findViewById(R.id.imgGrmLike).performClick();
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        // Row 1, break the ice, is idiom 2, which must now be stored as liked.
        assertTrue(session().getIdiomDao().load(2L).getLiked());
    }

    @Test
    public void searchListsMatchesOrTheEmptyMessage() {
        storeIdioms(1L);
        ListIdiomsActivity found = search("ice");
        ListView list = found.findViewById(R.id.listLessons);
        // Among category 1's stored idioms only break the ice contains ice, and the empty text
        // stays hidden.
        assertEquals(Arrays.asList("break the ice"), rowTexts(list, R.id.lessonTitle));
        assertEquals(View.GONE, found.findViewById(R.id.noData).getVisibility());

        ListIdiomsActivity none = search("elephant");
        TextView noData = none.findViewById(R.id.noData);
        // elephant matches nothing: an empty adapter and the no_idiom_found text.
        assertEquals(0, ((ListView) none.findViewById(R.id.listLessons)).getAdapter().getCount());
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(none.getString(R.string.no_idiom_found), noData.getText().toString());
    }

    @Test
    public void suggestionsComeFromTheProviderAndOpenTheirIdiom() throws Exception {
        storeIdioms(1L);
        // The provider's authority plus SearchManager's suggest path; the typed word is passed as
        // the selection argument.
        Uri suggest = Uri.parse("content://" + SearchIdiomContentProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        String dataId;
        try (Cursor cursor = app().getContentResolver().query(suggest, null, null, new String[] {"cake"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("a piece of cake", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            dataId = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        }
        // The intent data id is the idiom id, 1 for a piece of cake.
        assertEquals("1", dataId);

        // A picked suggestion, as the search box builds it from searchable.xml: its intent action,
        // and its intent data with "/" and the row's intent data id appended.
        XmlResourceParser searchable = app().getResources().getXml(R.xml.searchable);
        // Skips parser events up to the first start tag, the searchable root, whose attributes
        // hold the suggestion intent settings.
        while (searchable.next() != XmlPullParser.START_TAG) { }
        String ns = "http://schemas.android.com/apk/res/android";
        String data = searchable.getAttributeValue(ns, "searchSuggestIntentData");
        Intent picked = new Intent(searchable.getAttributeValue(ns, "searchSuggestIntentAction"),
                data == null ? null : Uri.parse(data + "/" + dataId));
        // The rebuilt intent must make the idiom list show only the picked idiom.
        ListIdiomsActivity view = Robolectric.buildActivity(ListIdiomsActivity.class, picked).setup().get();
        assertEquals(Arrays.asList("a piece of cake"), rowTexts(view.findViewById(R.id.listLessons), R.id.lessonTitle));
    }

    @Test
    public void offlineVoteIsRefused() {
        ListIdiomsActivity idioms = storeIdioms(2L);
        ListView list = idioms.findViewById(R.id.listLessons);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Category 2's idioms are downloaded first, while online, and the network is cut only
        // afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);

        TextView count = list.getChildAt(0).findViewById(R.id.tvNumbLike);
        String before = count.getText().toString();
        list.getChildAt(0).findViewById(R.id.imgGrmLike).performClick();
        assertEquals("Please connect to internet to vote this idiom!", ShadowToast.getTextOfLatestToast());
        // The count text is unchanged, and idiom 4, row 0 of category 2, is still not liked.
        assertEquals(before, count.getText().toString());
        assertFalse(session().getIdiomDao().load(4L).getLiked());
    }

    /** Downloads a category's idioms through its list, which it returns. */
    private static ListIdiomsActivity storeIdioms(long catId) {
        ListIdiomsActivity idioms = Robolectric.buildActivity(ListIdiomsActivity.class,
                new Intent().putExtra("cat_id", catId)).setup().get();
        ListView list = idioms.findViewById(R.id.listLessons);
        // The first laid-out row means the download has been listed.
        waitFor(() -> list.getChildCount() > 0);
        return idioms;
    }

    private static ListIdiomsActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        ListIdiomsActivity activity = Robolectric.buildActivity(ListIdiomsActivity.class, intent).setup().get();
        // Running the main looper's pending work lets the search results reach the list before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only the rows laid out as children are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
