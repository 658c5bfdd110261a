/*
 * Fills one shared list of idioms from the local database according to the incoming intent: the
 * search provider's matches for a query, the single idiom of a chosen suggestion, the published
 * idioms of a category, or the liked idioms when no category id is given. handleIntent runs from
 * onCreate and again from onNewIntent, so a new search on this screen replaces the rows in place
 * and refreshes the menu. In category mode the category's idioms may be downloaded, at most once
 * per two days per category unless forced, and the result reloads the list only if the screen
 * still shows that category. showNoData runs after every reload to set the empty message.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.idiom;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.BaseActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.IdiomListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.Idiom;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.provider.SearchIdiomContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the idioms of one category, the liked idioms when cat_id is 0, or, as the app's
 * searchable activity, the idioms matching a search (ACTION_SEARCH) or a chosen suggestion
 * (ACTION_VIEW). Rows vote by themselves through IdiomItemView.
 */
public class ListIdiomsActivity extends BaseActivity {
    IdiomDao idiomDao;
    ListView lv;
    DaoSession daoSession;
    /**
     * Created here and never replaced, because the adapter keeps a reference to this exact list.
     */
    private List<Idiom> idioms = new ArrayList<>();
    private IdiomListViewAdapter adapter = null;
    /**
     * 0 when the intent has no cat_id extra, which selects the favorites mode unless the intent is
     * a search or a suggestion.
     */
    Long cat_id;
    /**
     * True for a search or a suggestion: no category, no sync.
     */
    boolean searchMode;

    /**
     * Empty-state text, shown only when idioms has no entry.
     */
    private TextView noData;
    private TrungstormsixHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picvoc_vocs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);
        daoSession = ((App) getApplication()).getDaoSession();
        idiomDao = daoSession.getIdiomDao();

        lv = (ListView) findViewById(R.id.listLessons);
        noData = (TextView) findViewById(R.id.noData);

        // The adapter holds this same list, so every mode refills it in place.
        adapter = new IdiomListViewAdapter(this, idioms);
        lv.setAdapter(adapter);

        handleIntent(getIntent());

        if (helper.isShowAd()) App._loadBanner(this, helper);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // singleTop: a search started from this screen arrives here.
        setIntent(intent);
        handleIntent(intent);
        // Rebuilds the menu so the sync item's visibility follows the new mode.
        invalidateOptionsMenu();
    }

    private void handleIntent(Intent intent) {
        // Reset on every intent, so values from an earlier intent never carry over.
        cat_id = intent.getLongExtra("cat_id", 0);
        searchMode = Intent.ACTION_SEARCH.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction());
        // Cleared before any branch runs, so rows from different modes never mix.
        idioms.clear();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The first column of each row is the idiom's id.
            Cursor cursor = getContentResolver().query(SearchIdiomContentProvider.CONTENT_URI, null, null, new String[] {query}, null);
            // A null cursor leaves the list empty, which shows the no-idiom-found text.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Idiom idiom = idiomDao.load(cursor.getLong(0));
                        if (idiom != null) idioms.add(idiom);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            setTitle("Search: " + query);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A suggestion carries the idiom's id as the last segment of its data.
            Idiom idiom = idiomDao.load(Long.valueOf(intent.getData().getLastPathSegment()));
            if (idiom != null) idioms.add(idiom);
            setTitle("English Idioms");
        } else if (cat_id != 0) {
            idioms.addAll(queryCatIdioms());
            IdiomCat cat = daoSession.getIdiomCatDao().load(cat_id);
            // A category missing locally still opens, with an empty title suffix.
            setTitle("English Idioms - " + (cat != null ? cat.getTitle() : ""));
            // Runs after the local rows are in the list, so its dialog says updating rather than
            // downloading when rows already exist.
            _syncIdioms(false);
        } else {
            // Liked idioms from every category, most liked first: counts 12, 5 and 3 appear in
            // that order.
            idioms.addAll(idiomDao.queryBuilder()
                    .where(IdiomDao.Properties.Liked.eq(true))
                    .orderDesc(IdiomDao.Properties.Numb_liked)
                    .list());
            setTitle("English Favorite idioms");
        }

        // One refresh after whichever branch ran.
        adapter.notifyDataSetChanged();
        showNoData();
    }

    private List<Idiom> queryCatIdioms() {
        // Both conditions must hold, the category matches and Published is 1; no sort order is
        // set.
        return idiomDao.queryBuilder()
                .where(IdiomDao.Properties.CatId.eq(cat_id), IdiomDao.Properties.Published.eq(1))
                .list();
    }

    /**
     * Shows the empty message when the list has no idiom: "no idiom found" for a search, the
     * favorites message for cat_id 0, and the layout's own text for a category.
     */
    private void showNoData() {
        if (idioms.size() > 0) {
            noData.setVisibility(View.GONE);
            return;
        }
        if (searchMode)
            noData.setText(R.string.no_idiom_found);
        else if (cat_id == 0)
            noData.setText(R.string.no_favorite_lesson);
        noData.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads this category's idioms. It does nothing offline, and without force it waits until
     * the per-category deadline "nextSyncIdioms_<cat_id>" has passed.
     */
    private void _syncIdioms(boolean force) {
        if (!helper.isInternetConnected()) return;
        if (System.currentTimeMillis() <= helper.getLongPref("nextSyncIdioms_" + cat_id) && !force) return;

        // Fixed at the start, so the URL, the deadline key and the saved rows all use the category
        // the sync began with, even if a new intent changes cat_id before the answer; for category
        // 7 that is /idioms/7 and nextSyncIdioms_7.
        final Long syncCatId = cat_id;
        final ProgressDialog progress = new ProgressDialog(this);
        // The message depends on the rows already shown: none means a first download.
        if (idioms.size() == 0)
            progress.setMessage(getResources().getString(R.string.downloading_lessons));
        else
            progress.setMessage(getResources().getString(R.string.updating_lessons));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        Ion.with(this)
                .load(AppConfig.SERVER_IDIOM_LINK + "/idioms/" + syncCatId)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // A null response or any status other than 200 leaves the database, the
                        // list and the deadline unchanged, so the next visit to this category
                        // tries again.
                        if (response != null && response.getHeaders().code() == 200) {
                            // next sync allowed after two days
                            helper.setLongPref("nextSyncIdioms_" + syncCatId, System.currentTimeMillis() + 172800000L);

                            String result = response.getResult();
                            Log.v("result", result);

                            // A malformed item or a missing key stops the loop; earlier items stay
                            // saved and the reload below still runs.
                            try {
                                JSONArray data = new JSONArray(result);
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject item = data.getJSONObject(i);
                                    // An existing row is reused, so the user's liked flag survives.
                                    Idiom idiom = idiomDao.load(item.getLong("id"));
                                    if (idiom == null) idiom = new Idiom();

                                    idiom.setId(item.getLong("id"));
                                    idiom.setIdiom(item.getString("idiom"));
                                    // The server's "liked" is the total like count.
                                    idiom.setNumb_liked(item.getInt("liked"));
                                    idiom.setPublished(item.getInt("status"));
                                    // Stored under the category of this sync, so queryCatIdioms
                                    // finds it.
                                    idiom.setCatId(syncCatId);

                                    // Inserts a new id, or replaces the whole stored row with
                                    // these values.
                                    idiomDao.insertOrReplace(idiom);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            // A search started meanwhile keeps its own results.
                            if (!searchMode && syncCatId.equals(cat_id)) {
                                idioms.clear();
                                idioms.addAll(queryCatIdioms());
                                adapter.notifyDataSetChanged();
                                showNoData();
                            }
                        }
                        // Dismissed on every outcome, including a failed request.
                        progress.dismiss();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        // Only a category can be downloaded.
        if (searchMode || cat_id == 0) menu.findItem(R.id.sync).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sync:
                // A forced sync ignores this category's deadline; the item is visible only in
                // category mode.
                _syncIdioms(true);
                return true;
            case R.id.share:
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
