/*
 * Shows the locally stored published grammar categories, sorted by title, under a favorites row,
 * and opens the lesson list for the tapped row. The tapped position is saved as scrollCatPos and
 * read back with setSelection on the next create, so the list reopens at that row. The options
 * menu wires the search view to the searchable setup of this component, hides sync and handles
 * share.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.GrammarCatListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import java.util.List;

/**
 * Lists the stored grammar categories (MainActivity downloads them) with a favorites entry, id 0,
 * at index 0. Its id 0 makes ListGrammarLessonsActivity show liked lessons.
 */
public class ListGrammarCatsActivity extends BaseActivity {
    ListView lv;
    private List<GrammarCat> cats;
    private TrungstormsixHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picvoc_cats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);
        GrammarCatDao catDao = ((App) getApplication()).getDaoSession().getGrammarCatDao();

        lv = (ListView) findViewById(R.id.listCats);
        // The noData view is hidden because the list always holds at least the favorites row.
        findViewById(R.id.noData).setVisibility(View.GONE);

        // Only rows with published equal to 1 are listed; any other rows stay in the database but
        // are left off this screen.
        cats = catDao.queryBuilder()
                .where(GrammarCatDao.Properties.Published.eq(1))
                .orderAsc(GrammarCatDao.Properties.Title)
                .list();

        // The favorites entry is never saved. It exists only in this list.
        GrammarCat favCat = new GrammarCat();
        favCat.setTitle("Favorite lessons");
        favCat.setId(0L);
        // Inserting at index 0 shifts every stored category down by one, so a tapped position
        // indexes cats directly: row 3 is the third category the query returned.
        cats.add(0, favCat);

        setTitle("Learn English Grammar");

        lv.setAdapter(new GrammarCatListViewAdapter(this, cats));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Remembers the tapped row so the list reopens at the same place.
                helper.setIntPref("scrollCatPos", position);

                Intent catview = new Intent(ListGrammarCatsActivity.this, ListGrammarLessonsActivity.class);
                catview.putExtra("cat_id", cats.get(position).getId());

                startActivity(catview);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // An unset preference gives 0, which is the favorites row at the top.
        lv.setSelection(helper.getIntPref("scrollCatPos"));

        if (helper.isShowAd()) App._loadBanner(this, helper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Search submissions go to the activity that the searchable configuration for this
        // component names.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        // Categories are downloaded by MainActivity, so there is nothing to sync here.
        menu.findItem(R.id.sync).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
            return true;
        }
        // Every other item, including the hidden sync, falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
