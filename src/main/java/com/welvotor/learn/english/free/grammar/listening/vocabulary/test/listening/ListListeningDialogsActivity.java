/*
 * Shows a list of listening dialogs, either those linked to one category or, when the category id
 * is 0, the ones the user has liked, all read from the greenDAO session kept by App. For a
 * category it may first sync with the server: it finds the newest stored update time, asks the
 * server for dialogs after it, upserts dialogs, questions and category links, then refills the
 * shown list. The field dialogs is the list the adapter shows; onCreate, onResume and the sync
 * callback all refill it in place and then notify the adapter. Tapping a row saves the scroll
 * position and opens ListeningActivity, and setVote toggles a like through the server and stores
 * the result only on success.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.ListeningDialogListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCatDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCatDialogDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialogDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningQuestion;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningQuestionDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.service.DownloadListeningService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListListeningDialogsActivity extends AppCompatActivity {
    ListView lv;
    /**
     * Handed to the adapter in onCreate; later refreshes clear and refill this same instance, so
     * reassigning it would leave the adapter showing a stale list.
     */
    private List<ListeningDialog> dialogs;
    private ListeningDialogListViewAdapter adapter = null;
    /**
     * A value of 0 selects favorites mode; any other value is a ListeningCat primary key.
     */
    Long cat_id;
    private TrungstormsixHelper helper;
    DaoSession daoSession;
    ListeningDialogDao dialogDao;
    ListeningCatDao catDao;
    /**
     * Stays null in favorites mode, which is how onResume tells the two modes apart.
     */
    ListeningCat cat;
    private TextView noData;
    ListeningQuestionDao questionDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listening_dialogs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);
        // A missing extra falls back to 1, so the screen opens category 1 rather than favorites.
        cat_id = getIntent().getLongExtra("cat_id", 1);
        daoSession = ((App) getApplication()).getDaoSession();
        dialogDao = daoSession.getListeningDialogDao();
        catDao = daoSession.getListeningCatDao();
        questionDao = daoSession.getListeningQuestionDao();

        lv = (ListView) findViewById(R.id.listLessons);
        noData = (TextView) findViewById(R.id.noData);
        // cat is only loaded here. The sync callback dereferences cat, so _synclessons must only
        // run when cat_id is non-zero (onCreateOptionsMenu hides the sync item otherwise).
        if (cat_id != 0) {
            cat = catDao.load(cat_id);
            dialogs = getDilaogs();
            // Runs the scheduled sync without forcing it, so it does nothing until the stored
            // next-sync time for this category has passed.
            _synclessons(false);
            setTitle(cat.getTitle() + " - English Listening");
        } else {
            dialogs = getDilaogs();
            setTitle("English Listening - Favorite lessons");
        }
        noData.setVisibility(View.GONE);
        adapter = new ListeningDialogListViewAdapter(this, dialogs);
        // Because && binds tighter than ||, this reads (empty and offline) or empty, so the
        // message appears whenever the loaded list is empty; favorites mode then swaps in its own
        // text.
        if ((dialogs == null || dialogs.size() <= 0) && !helper.isInternetConnected() || dialogs.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            if (cat_id == 0) {
                noData.setText(R.string.no_favorite_lesson);
            }
        }
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The key is per category, e.g. "scrollListeningDialogs5" for category 5 and
                // "scrollListeningDialogs0" for favorites, and is read back below so the list
                // reopens at the last tapped row.
                helper.setIntPref("scrollListeningDialogs" + cat_id, i);
                Intent itent = new Intent(ListListeningDialogsActivity.this, ListeningActivity.class);
                // The position indexes dialogs directly, so this relies on the adapter showing
                // that list in the same order.
                itent.putExtra("dialog_id", dialogs.get(i).getId());
                startActivity(itent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        // Restores the row saved by the click handler; each category and favorites keep separate
        // positions.
        lv.setSelection(helper.getIntPref("scrollListeningDialogs" + cat_id));
        if (helper.isShowAd())
            App._loadBanner(this, helper);
        // Saves the category being studied (0 in favorites mode) before DownloadListeningService
        // is started on every create.
        helper.setLongPref("listeningLearningCatId",cat_id);
        Intent intent = new Intent(getBaseContext(), DownloadListeningService.class);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a category, resetDialogs drops cat's cached to-many list and the list is read
        // again. In favorites mode, daoSession.clear() empties the identity scope so liked
        // flags changed elsewhere are read from the database rather than from cached entities. The
        // same list instance is refilled so the adapter keeps pointing at it.
        if (cat != null) {
            this.cat.resetDialogs();
            this.dialogs.clear();
            this.dialogs.addAll(getDilaogs());
        } else {
            this.dialogs.clear();
            daoSession.clear();
            this.dialogs.addAll(dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(true)).list());
        }
        // Needed after each refill because the adapter's list was changed in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * The force flag skips the two-day schedule check but not the connectivity check; offline, the
     * call returns without any feedback.
     */
    private void _synclessons(boolean force) {
        if (!helper.isInternetConnected()) {
            return;
        }
        // The stored value is an absolute time in milliseconds per category, written after a
        // successful sync.
        if (System.currentTimeMillis() <= helper.getLongPref("nextSyncListeningDialogs_" + cat_id) && !force) {
            return;
        }
        final ProgressDialog progress = new ProgressDialog(this);
        // Fallback sent as max_date when this category has no stored dialog yet.
        String max_date = "2015-11-30 10:15:00";
        QueryBuilder<ListeningDialog> lastUpdatedQuery = dialogDao.queryBuilder();
        // Joining ListeningCatDialog on DialogId limits the query to dialogs linked to this
        // category.
        lastUpdatedQuery.join(ListeningCatDialog.class, ListeningCatDialogDao.Properties.DialogId).where(ListeningCatDialogDao.Properties.CatId.eq(cat_id));
        // T is greenDAO's alias for the main table, so this sorts by the dialog's UPDATED_AT
        // column, newest first; with limit 1 the result is the most recently updated dialog.
        lastUpdatedQuery.orderRaw("T.'UPDATED_AT' DESC");
        lastUpdatedQuery.limit(1);
        if (lastUpdatedQuery.list().size() == 0) {
            progress.setMessage(getResources().getString(R.string.downloading_dialogs));
        } else {
            progress.setMessage(getResources().getString(R.string.updating_dialogs));
            // This uses the same pattern that parses "updated" in the callback below, so a
            // timestamp round-trips unchanged between server and database.
            max_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastUpdatedQuery.list().get(0).getUpdated_at());
        }
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        // For category 5 this gives SERVER_LISTENING_LINK + "/dialogs/5"; the builder then appends
        // max_date with its value URL-encoded, so spaces and colons become escapes.
        String link = AppConfig.SERVER_LISTENING_LINK + "/dialogs/" + cat_id;
        Uri baseUri = Uri.parse(link);
        Uri.Builder builder = baseUri.buildUpon();
        builder.appendQueryParameter("max_date", max_date);
        link = builder.build().toString();
        Log.v("link", link);
        // load the url
        Ion.with(this)
                .load(link)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A null result (request failed) writes nothing and leaves the next-sync
                        // time unchanged, so the next onCreate tries again; the spinner is
                        // dismissed at the end in every case.
                        if (result != null) {
                            if (result.getHeaders().code() == 200) {
                                // 48 * 60 * 60 * 1000 = 172,800,000 ms, so an unforced sync is
                                // skipped for two days after each 200 response.
                                helper.setLongPref("nextSyncListeningDialogs_" + cat_id, System.currentTimeMillis() + 48 * 60 * 60 * 1000);
                                String res = result.getResult();
                                Log.v("result", res);
                                JSONArray arr;
                                ListeningCatDialogDao catDialogDao = daoSession.getListeningCatDialogDao();
                                try {
                                    arr = new JSONArray(res);
                                    int len = arr.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject dialogObj = arr.getJSONObject(i);
                                        // Reuses the stored entity when the id exists, so fields
                                        // the loop does not set, such as the liked flag, keep
                                        // their stored values.
                                        ListeningDialog mDialog = dialogDao.loadByRowId(dialogObj.getLong("id"));
                                        if (mDialog == null)
                                            mDialog = new ListeningDialog();
                                        mDialog.setId(dialogObj.getLong("id"));
                                        mDialog.setTitle(dialogObj.getString("title"));
                                        mDialog.setAudio(dialogObj.getString("audio"));
                                        mDialog.setDialog(dialogObj.getString("dialog").replace("/\"/g", "\\\""));
                                        mDialog.setGrammars(dialogObj.getString("grammars"));
                                        String vocabulary = dialogObj.getString("vocabulary");
                                        // Only values longer than 20 characters replace the stored
                                        // vocabulary; shorter ones leave the old value.
                                        if (vocabulary != null && vocabulary.length() > 20) {
                                            mDialog.setVocabularies(vocabulary);
                                        }
                                        String question = dialogObj.getString("questions");
                                        // The raw questions value must be longer than 2
                                        // characters, so an empty array "[]" (length 2) skips
                                        // question handling.
                                        if (question != null && dialogObj.getString("questions").length() > 2) {
                                            mDialog.setQuestions(dialogObj.getString("question"));
                                            JSONArray questions = dialogObj.getJSONArray("questions");
                                            for (int x = 0; x < questions.length(); x++) {
                                                JSONObject getQuestion = questions.getJSONObject(x);
                                                // Each question is matched by its id; the
                                                // new_question flag records which case applied so
                                                // the right DAO call is made below.
                                                ListeningQuestion mQuestion = questionDao.loadByRowId(getQuestion.getLong("id"));
                                                boolean new_question = false;
                                                if (mQuestion == null) {
                                                    new_question = true;
                                                    mQuestion = new ListeningQuestion();
                                                }
                                                mQuestion.setId(getQuestion.getLong("id"));
                                                mQuestion.setQuestion(getQuestion.getString("question"));
                                                mQuestion.setAnswers(getQuestion.getString("answers"));
                                                mQuestion.setCorrect(getQuestion.getString("correct"));
                                                if (new_question)
                                                    questionDao.insert(mQuestion);
                                                else
                                                    questionDao.update(mQuestion);
                                            }
                                        }
                                        mDialog.setNumb_liked(dialogObj.getInt("liked"));
                                        mDialog.setPublished(dialogObj.getInt("status"));
                                        try {
                                            // A bad timestamp is only logged; the entity keeps its
                                            // previous updated_at, or none for a new dialog.
                                            mDialog.setUpdated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dialogObj.getString("updated")));
                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                        }
                                        // Insert or update is chosen by checking the database
                                        // again for this id.
                                        if (dialogDao.loadByRowId(dialogObj.getLong("id")) == null) {
                                            dialogDao.insert(mDialog);
                                        } else {
                                            dialogDao.update(mDialog);
                                        }
                                        // insert cat dialogs
                                        QueryBuilder<ListeningCatDialog> qb = catDialogDao.queryBuilder();
                                        // A link row is added only when this category and dialog
                                        // pair is absent, so repeated syncs do not create
                                        // duplicates; this step needs cat loaded, which only
                                        // happens when cat_id is non-zero.
                                        qb.where(ListeningCatDialogDao.Properties.CatId.eq(cat.getId())).where(ListeningCatDialogDao.Properties.DialogId.eq(mDialog.getId()));
                                        List<ListeningCatDialog> cat_dialog = qb.list();
                                        if (cat_dialog.size() == 0) {
                                            ListeningCatDialog catDialog = new ListeningCatDialog();
                                            catDialog.setCatId(cat.getId());
                                            catDialog.setDialogId(mDialog.getId());
                                            catDialogDao.insert(catDialog);
                                        }
                                    }
                                } catch (JSONException e2) {
                                    // A JSON error abandons the rest of the array; rows already
                                    // written stay, and the list below is still refreshed.
                                    e2.printStackTrace();
                                }
                                // Drops cat's cached to-many list; both branches below then refill
                                // the same list instance from a fresh query.
                                cat.resetDialogs();
                                if (dialogs.size() == 0) {
                                    dialogs.clear();
                                    dialogs.addAll(getDilaogs());
                                } else {
                                    cat.resetDialogs();
                                    dialogs.clear();
                                    dialogs.addAll(getDilaogs());
                                }
                                adapter.notifyDataSetChanged();
                                // After sync the empty message and the list view are set to match
                                // the refreshed data.
                                if (dialogs == null || dialogs.size() <= 0) {
                                    noData.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        progress.dismiss();
                    }
                });
    }

    /**
     * Toggles the like on a dialog and reports it to the server. Returns true when a request was
     * sent, false when offline. The toggled state is only written to the database after a 200
     * response, and is toggled back after a failure. The vote parameter is "1" when the dialog is
     * now liked and "0" otherwise.
     */
    public boolean setVote(Long id, final ImageView imgLike, final TextView numbVote) {
        if (helper.isInternetConnected()) {
            // The id must exist in the database; the like is toggled in memory first so the vote
            // parameter reflects the new state.
            final ListeningDialog lesson = dialogDao.loadByRowId(id);
            lesson.setLiked(!lesson.getLiked());
            String vote;
            // For example, a dialog not yet liked becomes liked, so vote is "1"; unliking sends
            // "0".
            if (lesson.getLiked()) {
                vote = "1";
            } else {
                vote = "0";
            }
            String link = AppConfig.SERVER_LISTENING_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote;
            Log.v("link", link);
            Ion.with(this)
                    .load(AppConfig.SERVER_LISTENING_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // On failure or any non-200 code the in-memory flag is toggled back,
                            // and nothing is saved or shown.
                            if (result == null || result.getHeaders().code() != 200)
                                lesson.setLiked(!lesson.getLiked());
                            if (result != null) {
                                if (result.getHeaders().code() == 200) {
                                    if (lesson.getLiked()) {
                                        imgLike.setImageResource(R.drawable.ic_action_favorite);
                                    } else {
                                        imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
                                    }
                                    // The response body is taken as the new like count: it is
                                    // shown as text, parsed with Integer.valueOf and saved with
                                    // the new liked flag.
                                    numbVote.setText(result.getResult());
                                    lesson.setNumb_liked(Integer.valueOf(result.getResult()));
                                    dialogDao.update(lesson);
                                    if (lesson.getLiked()) {
                                        // With a count of 5 after liking, the toast reads "You and
                                        // 4 others like this this lesson!"; a count of 1 gets the
                                        // first-liker message.
                                        if (lesson.getNumb_liked() > 1) {
                                            helper.toast("You and " + (lesson.getNumb_liked() - 1) + " others like this this lesson!");
                                        } else {
                                            helper.toast("You are the first one like this lesson!");
                                        }
                                    } else {
                                        helper.toast("This lesson is removed from your favorites!");
                                    }
                                }
                            }
                        }
                    });
            // Returns as soon as the request is queued, before its result is known.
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

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Binds the search box to this activity's searchable configuration so submitted queries go
        // through the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // In favorites mode the sync item is hidden, which keeps the sync path and its use of cat
        // out of reach.
        if (cat_id == 0) {
            menu.findItem(R.id.sync).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                return true;
            case R.id.sync:
                // A manual sync passes force, so it runs even before the two-day wait has passed.
                _synclessons(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both modes return a new list from a fresh query; callers copy it into the shared dialogs
     * list or, in onCreate, use it as that list.
     */
    private List<ListeningDialog> getDilaogs() {
        List<ListeningDialog> dialogs;
        if (cat_id != 0) {
            QueryBuilder<ListeningDialog> listDialogs = dialogDao.queryBuilder();
            // Only dialogs with Published equal to 1 that are linked to this category through
            // ListeningCatDialog are returned.
            listDialogs.where(ListeningDialogDao.Properties.Published.eq(1)).join(ListeningCatDialog.class, ListeningCatDialogDao.Properties.DialogId).where(ListeningCatDialogDao.Properties.CatId.eq(cat_id));
            listDialogs.orderRaw("T.'UPDATED_AT' DESC");
            dialogs = listDialogs.list();
        } else {
            // Favorites mode ignores categories and the published flag, and sets no explicit
            // order.
            dialogs = dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(true)).list();
        }
        return dialogs;
    }
}
