/*
 * Shows the published idiom categories from the local database, sorted by title, below a favorites
 * row at index 0, and opens ListIdiomsActivity with the tapped row's id. Once the list is built
 * and attached, the category list may be downloaded from the idiom server, at most once per two
 * days unless the sync menu item forces it. Downloaded categories are written into the database,
 * and the same cats list the adapter holds is refilled, so the screen updates without a new
 * adapter. The last tapped position is stored in a preference and restored when the screen is
 * created.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.idiom;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.BaseActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.IdiomCatListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists published idiom categories with a favorites entry, id 0, at index 0. Its id 0 makes
 * ListIdiomsActivity show liked idioms.
 */
public class IdiomCatsActivity extends BaseActivity {
    /**
     * Category table access, taken from the application's shared DAO session in onCreate.
     */
    IdiomCatDao catDao;
    ListView lv;
    DaoSession daoSession;
    /**
     * Shared with the adapter: index 0 is always the favorites entry and the published categories
     * follow; it is only changed in place.
     */
    private List<IdiomCat> cats;
    private IdiomCatListViewAdapter adapter = null;
    private TrungstormsixHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picvoc_cats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);
        daoSession = ((App) getApplication()).getDaoSession();
        catDao = daoSession.getIdiomCatDao();

        lv = (ListView) findViewById(R.id.listCats);
        findViewById(R.id.noData).setVisibility(View.GONE);

        // Only rows with Published 1 are shown, sorted by title from A to Z; for example Animals
        // and Body give the rows Favorite idioms, Animals, Body.
        cats = catDao.queryBuilder()
                .where(IdiomCatDao.Properties.Published.eq(1))
                .orderAsc(IdiomCatDao.Properties.Title)
                .list();
        // Inserted after the query, so the title sort cannot move it off index 0.
        cats.add(0, favoriteCat());

        setTitle("Learn English Idioms");

        adapter = new IdiomCatListViewAdapter(this, cats);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Remembers the tapped row so the list reopens at the same place.
                helper.setIntPref("scrollIdiomCatPos", position);

                Intent catview = new Intent(IdiomCatsActivity.this, ListIdiomsActivity.class);
                // Row 0 passes the id 0, which the next screen reads as its favorites mode.
                catview.putExtra("cat_id", cats.get(position).getId());

                startActivity(catview);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // Scrolls back to the row tapped last time.
        lv.setSelection(helper.getIntPref("scrollIdiomCatPos"));

        // Sync runs after the adapter is attached so its refresh reaches the visible list.
        _syncCats(false);

        if (helper.isShowAd()) App._loadBanner(this, helper);
    }

    /**
     * The favorites entry is never saved. It exists only in this list.
     */
    private IdiomCat favoriteCat() {
        IdiomCat favCat = new IdiomCat();
        favCat.setTitle("Favorite idioms");
        favCat.setId(0L);
        return favCat;
    }

    /**
     * Downloads all categories. It does nothing offline, and without forceSync it waits until the
     * "nextSyncIdiomCats" deadline has passed.
     */
    private void _syncCats(boolean forceSync) {
        // Offline, no dialog is shown and the stored deadline stays unchanged.
        if (!helper.isInternetConnected()) return;
        if (System.currentTimeMillis() <= helper.getLongPref("nextSyncIdiomCats") && !forceSync) return;

        // The dialog stays up until the callback dismisses it, which happens on every outcome.
        final ProgressDialog progress = new ProgressDialog(this);
        // cats always holds the favorites entry, so only a list with no category downloads.
        if (cats.size() <= 1)
            progress.setMessage(getResources().getString(R.string.downloading_cat));
        else
            progress.setMessage(getResources().getString(R.string.updating_cat));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        // Ion loads the list in the background and calls back on the main thread, so the callback
        // can change the list and the adapter directly.
        Ion.with(this)
                .load(AppConfig.SERVER_IDIOM_LINK + "/cats")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // A failed request gives a null response; that, or any status other than
                        // 200, leaves the database, the list and the deadline as they were, so a
                        // later opening tries again.
                        if (response != null && response.getHeaders().code() == 200) {
                            // next sync allowed after two days
                            helper.setLongPref("nextSyncIdiomCats", System.currentTimeMillis() + 172800000L);

                            String result = response.getResult();
                            Log.v("result", result);

                            // A malformed item ends the loop: items before it stay saved, the rest
                            // are skipped, and the list is still rebuilt below.
                            try {
                                JSONArray data = new JSONArray(result);
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject item = data.getJSONObject(i);
                                    IdiomCat cat = new IdiomCat();
                                    // Each server item must carry id, title, num_idiom and status;
                                    // a missing key throws JSONException.
                                    cat.setId(item.getLong("id"));
                                    cat.setTitle(item.getString("title"));
                                    cat.setNumIdiom(item.getInt("num_idiom"));
                                    cat.setPublished(item.getInt("status"));

                                    // The server id is used as the row id: an unknown id is
                                    // inserted, and a known one is overwritten with the downloaded
                                    // values.
                                    if (catDao.loadByRowId(cat.getId()) == null)
                                        catDao.insert(cat);
                                    else
                                        catDao.update(cat);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            // cats is refilled in place because the adapter holds this same list.
                            daoSession.clear();
                            cats.clear();
                            // The favorites entry goes back first, since clear removed it.
                            cats.add(favoriteCat());
                            cats.addAll(catDao.queryBuilder()
                                    .where(IdiomCatDao.Properties.Published.eq(1))
                                    .orderAsc(IdiomCatDao.Properties.Title).list());
                            adapter.notifyDataSetChanged();
                        }
                        progress.dismiss();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Binds the toolbar search view to the searchable setup registered for this activity and
        // shows a submit button.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sync:
                // Forced, so the two-day deadline is skipped, but offline still nothing happens.
                _syncCats(true);
                return true;
            case R.id.share:
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
