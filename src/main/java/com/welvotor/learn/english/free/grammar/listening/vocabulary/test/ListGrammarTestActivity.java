/*
 * Lists the test pages of one grammar category. _getTests asks the server how many questions the
 * category has and splits them into pages of 15, and the adapter shows that many rows. Tapping a
 * row opens GrammarTestByCatActivity with the category id and the row position. When the server
 * reports zero questions, RandomTest starts a test built from the stored number, category and
 * level preferences instead.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.GrammarTestListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLessonDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

@SuppressLint("HandlerLeak")
public class ListGrammarTestActivity extends AppCompatActivity {
    private GrammarTestListViewAdapter adapter = null;
    TrungstormsixHelper helper;
    DaoSession daoSession;
    GrammarLessonDao lessonDao;
    GrammarCatDao catDao;
    Long cat_id;
    ListView lv;
    GrammarCat cat;
    int page = 0;

    MenuItem searchMenuItem;
    SearchView searchView;

    /**
     * Returning true without inflating anything leaves this screen with an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Runs the same request as onCreate again and does not use the view argument.
     */
    public void loadTests(View v) {
        _getTests();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_tests);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        helper = new TrungstormsixHelper(this);
        // With no cat_id extra the category defaults to 1, and its title is shown in the toolbar.
        cat_id = this.getIntent().getLongExtra("cat_id", 1L);
        daoSession = ((App) this.getApplication()).getDaoSession();
        lessonDao = daoSession.getGrammarLessonDao();
        catDao = daoSession.getGrammarCatDao();
        cat = catDao.loadByRowId(cat_id);
        setTitle("Grammar Test - " + cat.getTitle());

        lv = (ListView) findViewById(R.id.listTests);

        // The adapter starts with page 0, before the server count is known. setCount in the
        // callback supplies the real number of rows.
        adapter = new GrammarTestListViewAdapter(this, page);
        adapter.setCat(cat);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListGrammarTestActivity.this, GrammarTestByCatActivity.class);
                intent.putExtra("cat_id", cat_id);
                // The row position serves as the test page index for the next screen.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
        _getTests();
        if (helper.isShowAd()) {
            App._loadBanner(ListGrammarTestActivity.this, helper);
        }
    }

    /**
     * The list and the no-data message are hidden first. Offline, nothing is requested, so both
     * stay hidden.
     */
    private void _getTests() {
        lv.setVisibility(View.GONE);
        findViewById(R.id.noData).setVisibility(View.GONE);
        if (helper.isInternetConnected()) {
            Ion.with(this)
                    .load("http://lessons-api.example/apiv1/api/grammar/numb-cat-questions/" + cat_id)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            if (response != null && response.getHeaders().code() == 200) {
                                lv.setVisibility(View.VISIBLE);
                                int result = Integer.valueOf(response.getResult());
                                // With zero questions the list becomes visible but has no rows,
                                // and a random test is started instead.
                                if (result == 0) { // no question on category
                                    RandomTest();
                                    return;
                                }
                                // 15 questions per test page
                                page = (int) Math.ceil(result / 15.0);
                                adapter.setCount(page);
                                adapter.notifyDataSetChanged();
                            } else {
                                // A null response or a non-200 code shows the no-data message, and
                                // the list stays hidden.
                                findViewById(R.id.noData).setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        // The adapter is refreshed only after a page count has arrived. Before that it still holds
        // its initial zero count.
        if (page > 0) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Starts a test in a new task. The number, category and level preferences default to 25, 0 and
     * 0 when they have not been stored.
     */
    public  void RandomTest() {
        Intent intent = new Intent(ListGrammarTestActivity.this, GrammarTestByCatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int number = helper.getIntPref("testnumber", 25);
        int category = helper.getIntPref("category", 0);
        int level =  helper.getIntPref("level", 0);
        intent.putExtra("number", number);
        intent.putExtra("category", category);
        intent.putExtra("level", level);
        startActivity(intent);
    }
}
