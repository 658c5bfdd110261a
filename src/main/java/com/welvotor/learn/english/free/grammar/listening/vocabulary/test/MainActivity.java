/*
 * Home screen showing a full-screen grid of four sections: grammar, listening, vocabulary and
 * idiom. Each grid position starts the matching section activity with a slide transition. On
 * creation, _syncCats downloads the grammar category list and stores each entry with
 * insertOrReplace, at most once per two days. Back is handled by helper.rateUsFinish instead of
 * the default behavior.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.MainGridViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.idiom.IdiomCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening.ListListeningCatsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.PicVocCatsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    TrungstormsixHelper helper;
    DaoSession daoSession;
    GrammarCatDao catDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // exception, so these window calls come first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        helper = new TrungstormsixHelper(MainActivity.this);
        daoSession = ((App) this.getApplication()).getDaoSession();
        catDao = daoSession.getGrammarCatDao();
        List<String> data = new ArrayList<>();
        GridView gv = (GridView) findViewById(R.id.gridView);
        // The order of these labels must match the positions 0 to 3 in the click switch below.
        data.add("English \n Grammar");
        data.add("English \n Listening");
        data.add("English \n Vocabulary");
        data.add("English \n Idiom");
        gv.setAdapter(new MainGridViewAdapter(this, data));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        openGrammar(parent);
                        break;
                    case 1:
                        openListening(parent);
                        break;
                    case 2:
                        openPicVoc(parent);
                        break;
                    case 3:
                        openIdiom(parent);
                        break;
                    default:
                        break;
                }
            }
        });
        // Scrolls to the grid position stored under "scrollCatPos".
        gv.smoothScrollToPosition(helper.getIntPref("scrollCatPos"));
        _syncCats(false);
    }

    /**
     * The View parameter is not used. The grid click handler passes the grid itself.
     */
    public void openGrammar(View v) {
        startActivity(new Intent(MainActivity.this, ListGrammarCatsActivity.class));
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void openListening(View v) {
        startActivity(new Intent(MainActivity.this, ListListeningCatsActivity.class));
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void openPicVoc(View v) {
        startActivity(new Intent(MainActivity.this, PicVocCatsActivity.class));
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void openIdiom(View v) {
        startActivity(new Intent(MainActivity.this, IdiomCatsActivity.class));
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so whether the activity closes depends on
        // rateUsFinish.
        helper.rateUsFinish(getPackageName());
    }


    /**
     * Fetches all grammar categories when online and when the two-day interval has passed or force
     * is true. onCreate passes false.
     */
    private void _syncCats(boolean force) {
        if (!helper.isInternetConnected()) {
            return;
        }
        if (System.currentTimeMillis() > helper.getLongPref("nextSyncCats") || force) {
            // Only existence is checked here, to pick between the first-download and the update
            // message, so at most 2 rows are read.
            List<GrammarCat> categories = catDao.queryBuilder().limit(2).build().list();
            final ProgressDialog progress = new ProgressDialog(this);
            if (categories.size() == 0)
                progress.setMessage(getResources().getString(R.string.downloading_cat));
            else
                progress.setMessage(getResources().getString(R.string.updating_cat));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();
            Ion.with(this)
                    .load(AppConfig.SERVER_LINK + "/cats")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // On a null response or a non-200 code the stored next-sync time is
                            // unchanged, so the next onCreate tries again. The dialog is dismissed
                            // in every case.
                            if (response != null && response.getHeaders().code() == 200) {
                                // next sync in two days
                                helper.setLongPref("nextSyncCats", System.currentTimeMillis() + 172800000L);
                                String result = response.getResult();
                                Log.v("result", result);
                                JSONArray ja;
                                GrammarCat category;
                                try {
                                    ja = new JSONArray(result);
                                    int count = ja.length();
                                    for (int i = 0; i < count; i++) {
                                        JSONObject obj = ja.getJSONObject(i);
                                        // A fresh object is built with the server id, and
                                        // insertOrReplace overwrites any stored row with that id.
                                        // An id seen for the first time adds a row.
                                        category = new GrammarCat();
                                        category.setId(obj.getLong("id"));
                                        category.setTitle(obj.getString("name"));
                                        category.setPublished(obj.getInt("published"));
                                        category.setQuestions(obj.getInt("questions"));
                                        catDao.insertOrReplace(category);
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            }
                            progress.dismiss();
                        }
                    });

        }
    }
}
