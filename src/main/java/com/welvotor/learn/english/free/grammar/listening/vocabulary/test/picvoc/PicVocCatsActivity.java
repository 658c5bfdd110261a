/*
 * Lists the published picture-vocabulary categories by title, with a made-up Favorite Vocabularies
 * entry of id 0 placed first, and opens ListPicVocVocsActivity with the tapped entry's id, where 0
 * means the liked-words list. onCreate shows the local categories at once and then calls
 * _syncCats. At most once per two days, or when forced from the sync menu item, _syncCats
 * downloads the category list and inserts or updates every category by id. It then rebuilds the
 * same list instance that the adapter holds.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc;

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
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.BaseActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.PicVocCatListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicVocCatsActivity extends BaseActivity {
    PicVocCatDao catDao;
    ListView lv;
    DaoSession daoSession;
    /**
     * Shared with the adapter and rebuilt in place by _syncCats; index 0 holds the favorites entry
     * after both onCreate and a sync.
     */
    private List<PicVocCat> cats;
    private PicVocCatListViewAdapter adapter = null;

    private TextView noData;
    private TrungstormsixHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picvoc_cats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);
        daoSession = ((App) getApplication()).getDaoSession();
        catDao = daoSession.getPicVocCatDao();

        lv = (ListView)this.findViewById(R.id.listCats);
        noData = (TextView)this.findViewById(R.id.noData);

        cats = catDao.queryBuilder()
                .where(PicVocCatDao.Properties.Published.eq(1))
                .orderAsc(PicVocCatDao.Properties.Title)
                .list();

        // The favorites entry is not saved here; its id 0 is what switches ListPicVocVocsActivity
        // into favorites mode.
        PicVocCat favCat = new PicVocCat();
        favCat.setTitle("Favorite Vocabularies");
        favCat.setId(0L);

        cats.add(0, favCat);

        setTitle("Learn English Vocabulary");
        noData.setVisibility(View.GONE);

        // With the favorites entry just added, the list has at least one item, so this condition
        // is false here and the empty message stays hidden.
        if ((cats == null || cats.size() <= 0) && !helper.isInternetConnected()
                || cats.size()==0) {
            noData.setVisibility(View.VISIBLE);
        }

        adapter = new PicVocCatListViewAdapter(PicVocCatsActivity.this, cats);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // One shared key stores the tapped row, and setSelection below restores it.
                helper.setIntPref("scrollPicVocPos", position);

                Intent catview = new Intent(PicVocCatsActivity.this, ListPicVocVocsActivity.class);
                // Passes the entry's id, so a tap on position 0 sends 0.
                catview.putExtra("cat_id", cats.get(position).getId());

                startActivity(catview);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        lv.setSelection(helper.getIntPref("scrollPicVocPos"));

        // The sync starts last; its callback relies on cats, adapter and noData already being set.
        _syncCats(false);

        if (helper.isShowAd()) App._loadBanner(this, helper);
    }

    /**
     * Returns when offline and, unless forceSync is set, until the time in nextSynPicVocCats has
     * passed; a 200 response pushes that time 172800000 ms (two days) ahead, and any other outcome
     * leaves it so the next call retries.
     */
    private void _syncCats(boolean forceSync){
        if (!helper.isInternetConnected()) return;
        if (System.currentTimeMillis() <= helper.getLongPref("nextSynPicVocCats") && forceSync == false) return;

        final ProgressDialog progress;
        progress = new ProgressDialog(this);

        if (cats.size() == 0)
            progress.setMessage(getResources().getString(R.string.downloading_cat));
        else
            progress.setMessage(getResources().getString(R.string.updating_cat));

        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        Ion.with(this)
                .load(AppConfig.SERVER_PICVOC_LINK + "/cats")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (response != null) {
                            if (response.getHeaders().code() == 200) {
                                // next sync allowed after two days
                                helper.setLongPref("nextSynPicVocCats", System.currentTimeMillis() + 172800000L);

                                String result = response.getResult();
                                Log.v("result", result);

                                try {
                                    JSONArray data = new JSONArray(result);
                                    int catsNum = data.length();
                                    for (int i =0; i< catsNum; i++) {
                                        JSONObject item = data.getJSONObject(i);
                                        // Each item becomes a new entity keyed by the server id,
                                        // and loadByRowId picks insert or update, so a stored row
                                        // has all these fields replaced. Categories that are not
                                        // published are stored too; only the query below leaves
                                        // them out.
                                        PicVocCat cat = new PicVocCat();
                                        cat.setId(item.getLong("id"));
                                        cat.setThumbnail(item.getString("img"));
                                        cat.setTitle(item.getString("title"));
                                        cat.setNumVoc(item.getInt("num_voc"));

                                        cat.setPublished(item.getInt("status"));

                                        if (catDao.loadByRowId(cat.getId()) == null)
                                            catDao.insert(cat);
                                        else
                                            catDao.update(cat);
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                // Clears the session's cached entities so the query below builds
                                // categories from the rows just written rather than from instances
                                // already in memory.
                                daoSession.clear();
                                // Rebuilt in the same order as in onCreate: the favorites entry
                                // first, then the published categories by title.
                                cats.clear();

                                PicVocCat favCat = new PicVocCat();
                                favCat.setTitle("Favorite Vocabularies");
                                favCat.setId(0L);
                                cats.add(0, favCat);

                                cats.addAll(catDao.queryBuilder()
                                        .where(PicVocCatDao.Properties.Published.eq(1))
                                        .orderAsc(PicVocCatDao.Properties.Title).list());

                                adapter.notifyDataSetChanged();

                                if (cats != null && cats.size() > 0) {
                                    noData.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The dialog closes on every completion, including a null response or a
                        // status other than 200.
                        progress.dismiss();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case R.id.sync:
                // Forces a download past the two-day wait; the internet check still applies.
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
