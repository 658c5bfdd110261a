/*
 * Shows the words of one picture-vocabulary category, or every liked word when the cat_id extra is
 * 0, in a ListView backed by one List that each refresh clears and refills in place. In category
 * mode onCreate loads the category's words from the local database. Then _synclessons fetches that
 * category from the server at most once per two days, or at once from the sync menu item, writes
 * each word and its category link, and refills the list. onResume reloads the list from the
 * database each time the screen comes back. setVote sends a like toggle and saves the new like
 * count only after a 200 response.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.BaseActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter.PicVocVocListViewAdapter;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatVocDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVocDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.service.VocabularyNotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPicVocVocsActivity extends BaseActivity {
    PicVocVocDao vocDao;
    ListView lv;
    DaoSession daoSession;
    /**
     * Assigned once in onCreate and handed to the adapter; it holds either the category's words or
     * the liked words, depending on cat_id.
     */
    private List<PicVocVoc> vocs;
    private PicVocVocListViewAdapter adapter = null;
    /**
     * Category id from the intent, where 0 selects favorites mode; it is also part of the
     * preference keys for the saved scroll position and the next sync time.
     */
    Long cat_id;
    PicVocCatDao catDao;
    /**
     * Loaded only in category mode and left null in favorites mode, which is how onResume tells
     * the two modes apart.
     */
    PicVocCat cat;

    private TextView noData;
    private TrungstormsixHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picvoc_vocs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);

        // A missing extra falls back to category 109.
        cat_id = getIntent().getLongExtra("cat_id", 109);
        daoSession = ((App) getApplication()).getDaoSession();
        vocDao = daoSession.getPicVocVocDao();
        catDao = daoSession.getPicVocCatDao();

        lv = (ListView)this.findViewById(R.id.listLessons);
        noData = (TextView)this.findViewById(R.id.noData);

        if (cat_id != 0){
            cat = catDao.load(cat_id);
            // greenDAO's to-many getter reads the category's words through the link table and
            // caches that list until resetVocs is called.
            vocs = cat.getVocs();

            // This must run after vocs is assigned, because _synclessons reads vocs.size()
            // to pick its message.
            _synclessons(false);

            setTitle("English Vocabulary - "+cat.getTitle());
            // Remembers the last opened category under picvoc_cat_id; the notification service is
            // started only from category mode, and only when isMyServiceRunning returns false.
            helper.setLongPref("picvoc_cat_id", cat_id);
            if (!isMyServiceRunning(VocabularyNotificationService.class)){
                Intent intentService = new Intent(getBaseContext(), VocabularyNotificationService.class);
                startService(intentService);
            }
        }else{
            // Favorites mode takes every liked word across all categories, most liked first by
            // Numb_liked.
            vocs = vocDao.queryBuilder()
                    .where(PicVocVocDao.Properties.Liked.eq(true))
                    .orderDesc(PicVocVocDao.Properties.Numb_liked)
                    .list();

            setTitle("English Favorite vocabularies");
        }

        noData.setVisibility(View.GONE);
        adapter = new PicVocVocListViewAdapter(this, vocs);

        // Because && binds tighter than ||, for a non-null list this reduces to vocs.size()==0, so
        // the empty message shows whenever the list is empty, online or not; in category mode a
        // later successful sync can hide it again.
        if ((vocs == null || vocs.size() <= 0) && !helper.isInternetConnected()
                || vocs.size()==0) {
            noData.setVisibility(View.VISIBLE);

            // Only favorites mode replaces the text; category mode keeps the layout's own text.
            if (cat_id == 0)
                noData.setText(R.string.no_favorite_lesson);
        }

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Saves the tapped position per list, e.g. under key scrollPicVocVoc12 for
                // category 12 or scrollPicVocVoc0 for favorites, so setSelection can scroll back
                // to it.
                helper.setIntPref("scrollPicVocVoc"+cat_id, position);

                // The word screen receives the category id and the list position rather than a
                // word id.
                Intent lesson = new Intent(ListPicVocVocsActivity.this, PicVocVocActivity.class);
                lesson.putExtra("cat_id", cat_id);
                lesson.putExtra("position", position);

                startActivity(lesson);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        lv.setSelection(helper.getIntPref("scrollPicVocVoc"+cat_id));

        if (helper.isShowAd()) App._loadBanner(this, helper);
    }

    @Override
    protected void onResume(){
        // This also runs right after onCreate, so on the first start the list is read from the
        // database twice.
        super.onResume();

        // Category mode drops the cached relation and reads it again. Both modes refill the list in
        // place because the adapter holds this same list instance.
        if (cat != null) {
            cat.resetVocs();
            vocs.clear();
            vocs.addAll(cat.getVocs());
        } else{
            vocs.clear();
            // Clearing the session's cached entities makes the query build words from the current
            // rows rather than return instances already held in memory.
            daoSession.clear();
            vocs.addAll(vocDao.queryBuilder()
                    .where(PicVocVocDao.Properties.Liked.eq(true))
                    .orderDesc(PicVocVocDao.Properties.Numb_liked)
                    .list()
            );
        }

        adapter.notifyDataSetChanged();
        // Restores the position saved by the last tap on this list.
        lv.setSelection(helper.getIntPref("scrollPicVocVoc"+cat_id));
    }

    /**
     * Does nothing offline, and without force it also returns until the time stored under
     * nextSyncPicVocVocs_<cat_id> has passed; force skips only the time check. The callback reads
     * cat, so this is called only in category mode.
     */
    private void _synclessons(boolean force) {
        if (!helper.isInternetConnected()) return;
        if (System.currentTimeMillis() <= helper.getLongPref("nextSyncPicVocVocs_"+cat_id) && !force) return;

        final ProgressDialog progress;
        progress = new ProgressDialog(this);

        // The dialog text tells a first download, with an empty list, from an update.
        if (vocs.size() == 0)
            progress.setMessage(getResources().getString(R.string.downloading_vocs));
        else
            progress.setMessage(getResources().getString(R.string.updating_vocs));

        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        // Requests SERVER_PICVOC_LINK/vocs/<cat_id>; the dialog shown above is dismissed at the
        // end of the callback whatever the outcome.
        Ion.with(this)
                .load(AppConfig.SERVER_PICVOC_LINK+"/vocs/"+cat_id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (response != null) {
                            // Only a 200 moves the next-sync time forward (172800000 ms = 2 × 24 ×
                            // 60 × 60 × 1000) and touches the database; a null response or another
                            // status leaves it, so the next call tries again.
                            if (response.getHeaders().code() == 200) {
                                // next sync allowed after two days
                                helper.setLongPref("nextSyncPicVocVocs_"+cat_id, System.currentTimeMillis() + 172800000L);

                                String result = response.getResult();
                                Log.v("result", result);

                                PicVocCatVocDao picVocCatVocDao = daoSession.getPicVocCatVocDao();

                                try {
                                    // Expects a JSON array of word objects; a JSONException ends
                                    // the loop at the bad item, and the items written before it
                                    // stay written.
                                    JSONArray data = new JSONArray(result);
                                    int vocsNum = data.length();
                                    for (int i =0; i< vocsNum; i++) {
                                        JSONObject item = data.getJSONObject(i);
                                        // Reusing the stored entity keeps fields the loop does not
                                        // set, such as the local Liked flag.
                                        PicVocVoc voc = vocDao.loadByRowId(item.getLong("id"));//check update or insert
                                        if (voc == null) {
                                            voc = new PicVocVoc();
                                        }

                                        voc.setId(item.getLong("id"));
                                        voc.setVoc(item.getString("en_us"));
                                        // Prefers the US audio and falls back to the UK one only
                                        // when the US value is an empty string.
                                        if (!"".equals(item.getString("en_us_audio"))) {
                                            voc.setAudio(item.getString("en_us_audio"));
                                        } else {
                                            voc.setAudio(item.getString("en_uk_audio"));
                                        }
                                        voc.setImage(item.getString("image"));
                                        voc.setType(item.getString("en_us_type"));
                                        voc.setPronunciation(item.getString("en_us_pr"));
                                        voc.setMean(item.getString("en_us_mean"));
                                        voc.setExamples(item.getString("en_us_ex"));
                                        voc.setNumb_liked(item.getInt("liked"));
                                        voc.setPublished(item.getInt("status"));

                                        try {
                                            // A value that does not match yyyy-MM-dd HH:mm:ss is
                                            // only logged, and updated_at stays as it was, or
                                            // unset for a new word.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            voc.setUpdated_at(dateFormat.parse(item.getString("updated")));
                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                        }

                                        // The id is looked up again here: a new id is inserted
                                        // whatever its status, while a stored one is updated when
                                        // status is 1 and deleted otherwise.
                                        if (vocDao.loadByRowId(item.getLong("id")) == null)
                                            vocDao.insert(voc);
                                        else {
                                            if (voc.getPublished() == 1)
                                                vocDao.update(voc);
                                            else
                                                vocDao.delete(voc);
                                        }

                                        // The link row ties this word to the current category; a
                                        // published word without a link gets one, and a word with
                                        // status 0 loses the first matching link.
                                        List<PicVocCatVoc> pcat = picVocCatVocDao.queryBuilder()
                                            .where(PicVocCatVocDao.Properties.CatId.eq(cat.getId()))
                                            .where(PicVocCatVocDao.Properties.VocId.eq(voc.getId()))
                                            .list();
                                        if (pcat.size() == 0) {
                                            if (voc.getPublished() == 1){
                                                PicVocCatVoc fcat = new PicVocCatVoc();
                                                fcat.setCatId(cat.getId());
                                                fcat.setVocId(voc.getId());

                                                picVocCatVocDao.insert(fcat);
                                            }
                                        }else{
                                            if (voc.getPublished() == 0)
                                                picVocCatVocDao.delete(pcat.get(0));
                                        }
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                // The list is refilled in place from the category's words, on a
                                // first download and on an update alike.
                                cat.resetVocs();
                                if (vocs.size() == 0) {
                                    vocs.clear();

                                    cat.resetVocs();
                                    vocs.addAll(cat.getVocs());
                                } else {
                                    vocs.clear();
                                    vocs.addAll(cat.getVocs());
                                }

                                adapter.notifyDataSetChanged();

                                // Visibility follows the refilled list, which can undo the empty
                                // message shown in onCreate.
                                if (vocs != null && vocs.size() > 0) {
                                    noData.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        progress.dismiss();
                    }
                });
    }

    /**
     * Toggles the like on the server. It returns true when the request is sent and false when
     * offline. The flag is flipped on the loaded entity before the request but is written to the
     * database only after a 200 response, and is flipped back after a failure.
     */
    public boolean setVote(Long lessonId, final ImageView imgLike, final TextView numbVote){
        if (helper.isInternetConnected()) {
            final PicVocVoc lesson = vocDao.loadByRowId(lessonId);

            // Flipping first makes vote the new state: liking sends 1 and unliking sends 0.
            lesson.setLiked(!lesson.getLiked());
            String vote = "0";
            if (lesson.getLiked()) vote = "1";

            Log.v("link", AppConfig.SERVER_PICVOC_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote);

            Ion.with(this).
                    load(AppConfig.SERVER_PICVOC_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote).
                    asString().
                    withResponse().
                    setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // On failure the flag is flipped back only in memory; nothing was
                            // written, so the database keeps the old value.
                            if (response == null || response.getHeaders().code() != 200)
                                lesson.setLiked(!lesson.getLiked());
                            if (response != null) {
                                if (response.getHeaders().code() == 200) {
                                    if (lesson.getLiked()) imgLike.setImageResource(R.drawable.ic_action_favorite);
                                    else imgLike.setImageResource(R.drawable.ic_action_favorite_outline);

                                    // The response body is taken as the new total like count; it
                                    // is shown as text and parsed with Integer.valueOf before the
                                    // entity, liked flag included, is saved.
                                    numbVote.setText(response.getResult());
                                    lesson.setNumb_liked(Integer.valueOf(response.getResult()));

                                    vocDao.update(lesson);

                                    if (lesson.getLiked()) {
                                        // The count includes this user, so a body of 5 gives "You
                                        // and 4 others".
                                        if (lesson.getNumb_liked() > 1)
                                            helper.toast("You and " + (lesson.getNumb_liked() - 1) + " others like this this vocabulary!");
                                        else
                                            helper.toast("You are the first one like this vocabulary!");
                                    } else {
                                        helper.toast("This vocabulary is removed from your favorites!");
                                    }
                                }
                            }
                        }
                    });

            return true;
        }else{
            helper.toast("Please connect to internet to vote this vocabulary!");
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
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        // Sync is hidden in favorites mode because _synclessons needs a loaded category.
        if (cat_id == 0) menu.findItem(R.id.sync).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.sync:
                // force=true skips the two-day wait but not the internet check.
                _synclessons(true);
                return true;
            case R.id.share:
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
