/*
 * Lists the grammar lessons of one category, or the lessons the user has liked when the intent
 * carries cat_id 0. In category mode the lessons come from the category entity's related list, and
 * _synclessons may first download that category's lessons, store them and relink them, then reload
 * the list. Sync runs at most once per two days unless the sync menu item forces it. The lessons
 * list object is shared with the adapter, so onResume and the sync callback refill it in place and
 * then call notifyDataSetChanged. setVote toggles a lesson's liked flag through a server request
 * and updates the given row views.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.GrammarLessonListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCatLessonDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLessonDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGrammarLessonsActivity extends AppCompatActivity {

    private GrammarLessonListViewAdapter adapter = null;
    /**
     * Same list instance the adapter was built with; it is only cleared and refilled, never
     * reassigned after onCreate, so the adapter keeps seeing the current rows.
     */
    private List<GrammarLesson> lessons;
    private TrungstormsixHelper helper;
    DaoSession daoSession;
    GrammarLessonDao lessonDao;
    GrammarCatDao catDao;
    Long cat_id;
    ListView lv;
    /**
     * Stays null in favorites mode, which is how onResume tells the two modes apart.
     */
    GrammarCat cat;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_lesson);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        helper = new TrungstormsixHelper(this);
        // With no extra the category defaults to 1; only an explicit 0 selects the favorites list.
        cat_id = this.getIntent().getLongExtra("cat_id", 1L);
        daoSession = ((App) this.getApplication()).getDaoSession();

        lessonDao = daoSession.getGrammarLessonDao();
        catDao = daoSession.getGrammarCatDao();
        lv = (ListView) findViewById(R.id.listLessons);
        noData = (TextView) findViewById(R.id.noData);
        if (cat_id != 0) {
            cat = catDao.load(cat_id);
            // greenDAO caches this to-many list on the entity, so later refreshes call
            // resetLessons before getLessons to make it query again.
            lessons = cat.getLessons();
            // The download callback runs asynchronously, after onCreate has finished and the
            // adapter exists, so it can notify the adapter safely.
            _synclessons(false);
            setTitle("English Grammar - " + cat.getTitle());
            // The footer with the test button appears only for categories with more than 5
            // questions. It is added before setAdapter because ListView on older Android releases
            // rejects footers added after the adapter is set.
            if (cat.getQuestions() > 5) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.btn_grammar_test, null, false);
                footerView.findViewById(R.id.btnToTest).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListGrammarLessonsActivity.this, ListGrammarTestActivity.class);
                        intent.putExtra("cat_id", cat_id);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
                });
                lv.addFooterView(footerView);
            }
        } else {
            // Favorites mode shows every stored lesson whose Liked flag is true, across all
            // categories.
            lessons = lessonDao.queryBuilder().where(GrammarLessonDao.Properties.Liked.eq(true)).list();
            setTitle("English Grammar Favorite lessons");
        }
        noData.setVisibility(View.GONE);
        adapter = new GrammarLessonListViewAdapter(this, lessons);
        // Since && binds tighter than ||, the last term makes an empty list show the message
        // whatever the connection state. For example, size 0 gives true from lessons.size() == 0
        // alone.
        if ((lessons == null || lessons.size() <= 0) && !helper.isInternetConnected() || lessons.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            if (cat_id == 0)
                noData.setText(R.string.no_favorite_lesson);
        }

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is stored under a per-category key, e.g.
                // "scrollGrammarLessonPos3" for category 3, and the list returns to it at the next
                // onCreate.
                helper.setIntPref("scrollGrammarLessonPos" + cat_id, position);

                Intent intent = new Intent(ListGrammarLessonsActivity.this, GrammarLessonActivity.class);
                intent.putExtra("lesson_id", lessons.get(position).getId());
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        lv.setSelection(helper.getIntPref("scrollGrammarLessonPos" + cat_id));
        if (helper.isShowAd()) {
            App._loadBanner(ListGrammarLessonsActivity.this, helper);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refilling on resume shows changes made in the lesson screen, such as a lesson becoming
        // liked or unliked.
        if (cat != null) {
            cat.resetLessons();
            lessons.clear();
            lessons.addAll(cat.getLessons());
        } else {
            lessons.clear();
            // Clearing the session's identity scope makes the query read fresh rows from the
            // database instead of cached entity objects with outdated liked flags.
            daoSession.clear();
            lessons.addAll(lessonDao.queryBuilder().where(GrammarLessonDao.Properties.Liked.eq(true)).list());
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Downloads the lesson list of the current category and upserts each lesson. Offline it
     * returns without showing anything. force skips the two-day wait.
     */
    private void _synclessons(boolean force) {
        if (!helper.isInternetConnected()) {
            return;
        }
        if (System.currentTimeMillis() > helper.getLongPref("nextSyncGrammarLessons_" + cat_id) || force) {
            final ProgressDialog progress = new ProgressDialog(this);
            // The message distinguishes a first download (empty local list) from an update.
            if (lessons.size() == 0)
                progress.setMessage(getResources().getString(R.string.downloading_lessons));
            else
                progress.setMessage(getResources().getString(R.string.updating_lessons));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();
            Ion.with(this)
                    .load(AppConfig.SERVER_LINK + "/lessons/" + cat_id)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // On a null response or a non-200 code nothing is stored and the next
                            // sync time is left unchanged, so the next onCreate tries again. The
                            // dialog is closed in either case.
                            if (response != null && response.getHeaders().code() == 200) {
                                // next sync in two days
                                helper.setLongPref("nextSyncGrammarLessons_" + cat_id, System.currentTimeMillis() + 172800000L);
                                String result = response.getResult();
                                Log.v("result", result);
                                JSONArray ja;
                                GrammarLesson lesson;
                                GrammarCatLessonDao catLessonDao = daoSession.getGrammarCatLessonDao();
                                try {
                                    ja = new JSONArray(result);
                                    int count = ja.length();
                                    for (int i = 0; i < count; i++) {
                                        JSONObject obj = ja.getJSONObject(i);
                                        // An existing row is reused, so fields not present in the
                                        // JSON keep their stored values, such as the liked flag.
                                        lesson = lessonDao.loadByRowId(obj.getLong("id"));
                                        if (lessonDao.loadByRowId(obj.getLong("id")) == null)
                                            lesson = new GrammarLesson();
                                        lesson.setId(obj.getLong("id"));
                                        lesson.setTitle(obj.getString("title"));
                                        lesson.setThumbnail(obj.getString("intro_img"));
                                        lesson.setContent(obj.getString("content"));
                                        lesson.setNumb_liked(obj.getInt("vote"));
                                        lesson.setPublished(obj.getInt("published"));
                                        // A date that fails to parse leaves updated_at as it was;
                                        // the rest of the lesson is still saved.
                                        try {
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date date = format.parse(obj.getString("date_edit"));
                                            lesson.setUpdated_at(date);
                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                        }
                                        // insert is used for new ids and update for existing ones.
                                        // The lesson already carries the server id, so both paths
                                        // keep the server's key.
                                        if (lessonDao.loadByRowId(lesson.getId()) == null) {
                                            lessonDao.insert(lesson);
                                        } else {
                                            lessonDao.update(lesson);
                                        }
                                        // A link row is added only when no row with this catId and
                                        // lessonId pair exists, so repeated syncs do not duplicate
                                        // a lesson in the category.
                                        List<GrammarCatLesson> l = catLessonDao.queryBuilder().where(GrammarCatLessonDao.Properties.CatId.eq(cat.getId())).where(GrammarCatLessonDao.Properties.LessonId.eq(lesson.getId())).list();
                                        if (l.size() == 0) {
                                            GrammarCatLesson catLesson = new GrammarCatLesson();
                                            catLesson.setCatId(cat.getId());
                                            catLesson.setLessonId(lesson.getId());
                                            catLessonDao.insert(catLesson);
                                        }
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                // The list is rebuilt from the category's relation, so it contains
                                // every linked lesson, not only those in this response.
                                lessons.clear();
                                cat.resetLessons();
                                lessons.addAll(cat.getLessons());
                                adapter.notifyDataSetChanged();
                                if (lessons == null || lessons.size() <= 0) {
                                    noData.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                }
                            }
                            progress.dismiss();
                        }
                    });

        }
    }

    /**
     * Returns true when a vote request was sent and false when offline. The liked flag is toggled
     * before the request, but it is written to the database and shown in the views only after a
     * 200 response; otherwise it is toggled back.
     */
    public boolean setVote(final Long lessonId, final ImageView imgLike, final TextView numbVote) {
        if (helper.isInternetConnected()) {
            final GrammarLesson lesson = lessonDao.loadByRowId(lessonId);
            // The flag is flipped before the request so the vote sent matches the new state. For
            // example, not liked becomes liked and sends vote "1".
            lesson.setLiked(!lesson.getLiked());
            final String vote;
            if (lesson.getLiked()) {
                vote = "1";
            } else {
                vote = "0";
            }
            Log.v("link", AppConfig.SERVER_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote);
            Ion.with(this)
                    .load(AppConfig.SERVER_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            if (response != null && response.getHeaders().code() == 200) {

                                if (lesson.getLiked()) {
                                    imgLike.setImageResource(R.drawable.ic_action_favorite);
                                } else {
                                    imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
                                }
                                // The response body is treated as the lesson's new vote total.
                                // Integer.valueOf throws NumberFormatException if the body is not
                                // an integer.
                                numbVote.setText(response.getResult());
                                lesson.setNumb_liked(Integer.valueOf(response.getResult()));
                                lessonDao.update(lesson);
                                if(lesson.getLiked()){
                                    if(lesson.getNumb_liked() > 1){
                                        // The count includes the current user, so a total of 4
                                        // reads "You and 3 others".
                                        helper.toast("You and " + (lesson.getNumb_liked() - 1) + " others like this this lesson!");
                                    }else{
                                        helper.toast("You are the first one like this lesson!");
                                    }
                                }else{
                                    helper.toast("This lesson is removed from your favorites!");
                                }
                            } else {
                                // On failure only the in-memory entity is flipped back. Nothing
                                // was written to the database, so the stored flag is unchanged.
                                lesson.setLiked(!lesson.getLiked());
                            }
                        }
                    });
            return true;
        } else {
            helper.toast("Please connect to internet to vote this lesson!");
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // Sync is hidden in favorites mode because _synclessons reads and links through cat, which
        // is null there.
        if (cat_id == 0) {
            menu.findItem(R.id.sync).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.sync:
                // A forced sync ignores the stored next-sync time but still needs a connection.
                _synclessons(true);
                break;
            case R.id.share:
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
