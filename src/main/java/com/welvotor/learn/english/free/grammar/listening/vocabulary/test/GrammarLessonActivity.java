/*
 * Shows one grammar lesson in a web view. onCreate reads lesson_id from the intent and loads that
 * row from the local greenDAO table. If the row is missing, or its content is 50 characters or
 * fewer and has not been synced yet, the lesson is fetched from SERVER_LINK/lesson/{id}, saved,
 * and rendered again. Words the page selects reach translateWord through the JavaScript listener,
 * and the dictionary dialog opens on the UI thread. Voting flips the liked flag at once, sends it
 * to the server, and on a 200 response stores the count the server returns.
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
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.dictionarylibrary.DictionaryDialogGlobe;
import com.welvotor.dictionarylibrary.TextSelectionListener;
import com.welvotor.dictionarylibrary.WebViewBase;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLessonDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GrammarLessonActivity extends AppCompatActivity {
    /**
     * Falls back to 41 when the intent carries no lesson_id extra.
     */
    Long lesson_id;
    GrammarLessonDao lessonDao;
    GrammarLesson lesson;
    DaoSession daoSession;
    WebViewBase webView;
    ImageView imgLike;
    TextView tvNumbVote;
    TrungstormsixHelper helper;
    DictionaryDialogGlobe dicDialogGlobe;
    boolean is_voted = false;
    /**
     * Set once a download succeeds, so set_content then renders even short content instead of
     * starting another sync.
     */
    boolean is_synced = false;
    int numbVote = 0;

    private TextSelectionListener textSelectionListener = new TextSelectionListener() {
        @JavascriptInterface
        public void jsError(String message) {
            System.err.println("Javascript error: " + message);

        }

        @JavascriptInterface
        public void jsSelectWord(final String word) {
            // called from Javascript
            System.out.println("Activity translate "+word);
            translateWord(word);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        lesson_id = intent.getLongExtra("lesson_id", 41);
        daoSession = ((App) getApplication()).getDaoSession();
        lessonDao = daoSession.getGrammarLessonDao();
        // loadByRowId returns null when no local row exists, and that sends control to syncLesson
        // below.
        lesson = lessonDao.loadByRowId(lesson_id);

        webView = (WebViewBase) findViewById(R.id.lesson);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.putTextSelectionListener(textSelectionListener);

        imgLike = (ImageView) findViewById(R.id.imgGrmLike);
        tvNumbVote = (TextView) findViewById(R.id.tvNumbLike);
        helper = new TrungstormsixHelper(this);
        dicDialogGlobe=new DictionaryDialogGlobe(this);

        if (lesson != null) {
            set_content();
        } else {
            syncLesson();

        }

        // _loadBanner repeats the isShowAd check itself, so this guard only skips the call.
        if(helper.isShowAd()){
            App._loadBanner(this,helper);
        }


    }

    /**
     * Expects lesson to be non-null; every caller checks for that or assigns lesson first.
     */
    protected void set_content() {
        String content = lesson.getContent();
//        get the old vote info
        is_voted = lesson.getLiked();
        numbVote = lesson.getNumb_liked();
        if (is_voted)
            imgLike.setImageResource(R.drawable.ic_action_favorite);
        else
            imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
        tvNumbVote.setText(numbVote + " ");

        setTitle(lesson.getTitle() + " - English Grammar");
        // Example: stored content of 30 characters with is_synced false and a connection triggers
        // syncLesson. After the sync, is_synced is true, so whatever came back is shown even if it
        // is still short, and a short server reply cannot cause endless refetching.
        if (content.length() > 50 || is_synced) {
            webView.loadDataWithBaseURL(null, "<html><head> <link href='file:///android_asset/style.css' type='text/css' rel='stylesheet' /> <link href='file:///android_asset/grammar.css' type='text/css' rel='stylesheet' /><script src='file:///android_asset/android.js'></script>" +
                    "</head><body><div id=\"main_content\">" + content + "</div></body></html>", "text/html", "UTF-8", null);
        } else {
            if (helper.isInternetConnected()) {
                syncLesson();
            } else {
                webView.loadDataWithBaseURL(null, "<html><head> <link href='file:///android_asset/style.css' type='text/css' rel='stylesheet' /><link href='file:///android_asset/grammar.css' type='text/css' rel='stylesheet' /><script src='file:///android_asset/android.js'></script>" +
                        " </head><body><div id=\"main_content\">Please connect to internet and load this " +
                        "stories first. </div></body></html>", "text/html", "UTF-8", null);

            }
        }
    }

    /**
     * When offline it shows a toast and returns without showing the spinner. Otherwise the spinner
     * stays up until the Ion callback runs.
     */
    private void syncLesson() {
        if (!helper.isInternetConnected()) {
            helper.toast(R.string.connect_internet_to_load_lessons);
            return;
        }
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getResources().getString(R.string.updating_lesson));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        Ion.with(this)
                .load(AppConfig.SERVER_LINK + "/lesson/" + lesson_id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
//                        success
                        if (result != null && result.getHeaders().code() == 200) {
//                            get response content
                            String data_str = result.getResult();
                            try {
                                final JSONObject data = new JSONObject(data_str);
                                // Reuses the stored entity when the row exists, so the update
                                // below works on the same object; otherwise a new one is created.
                                lesson = lessonDao.loadByRowId(data.getLong("id"));
                                if (lessonDao.loadByRowId(data.getLong("id")) == null)
                                    lesson = new GrammarLesson();
                                // The id comes from the response, not from lesson_id.
                                lesson.setId(data.getLong("id"));
                                lesson.setTitle(data.getString("title"));
                                lesson.setThumbnail(data.getString("intro_img"));
                                lesson.setContent(data.getString("content"));
                                lesson.setNumb_liked(data.getInt("vote"));
                                lesson.setPublished(data.getInt("published"));
                                // A date that doesn't match "yyyy-MM-dd HH:mm:ss" only leaves
                                // updated_at unset; the other fields are still saved.
                                try {
                                    Date datetime = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss").parse(data.getString("date_edit"));
                                    lesson.setUpdated_at(datetime);
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                                // Inserts for a new id and updates an existing one, so repeated
                                // syncs don't create duplicate rows.
                                if (lessonDao.loadByRowId(lesson.getId()) == null) {
                                    lessonDao.insert(lesson);
                                } else {
                                    lessonDao.update(lesson);

                                }
                                // Must be set before set_content, or short content would send it
                                // straight back to syncLesson.
                                is_synced = true;
                                set_content();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Runs on every outcome, including errors, so the spinner never stays on
                        // screen after the callback.
                        progress.dismiss();

                    }
                });

    }

    /**
     * Toggles liked before the request and lets the callback use the toggled value to choose the
     * icon and message. A return of true only means the request was sent, not that it succeeded.
     */
    public boolean voteLesson(View view) {
        if (lesson == null)
            return false;
        if (helper.isInternetConnected()) {
            lesson.setLiked(!lesson.getLiked());
            // "1" means the lesson is now liked and "0" that it was unliked.
            final String vote = lesson.getLiked() ? "1" : "0";

            Log.v("link", AppConfig.SERVER_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote);

            Ion.with(this)
                    .load(AppConfig.SERVER_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
//                        success
                            if (result != null && result.getHeaders().code() == 200) {
//                            change liked icon
                                if (lesson.getLiked())
                                    imgLike.setImageResource(R.drawable.ic_action_favorite);
                                else
                                    imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
//                            show the new vote info on screen
                                tvNumbVote.setText(result.getResult());
                                // The response body is treated as the new total like count; it is
                                // shown as received and parsed to store it.
                                lesson.setNumb_liked(Integer.valueOf(result.getResult()));
                                lessonDao.update(lesson);
                                if (lesson.getLiked()) {
                                    // Example: a returned count of 5 after liking gives "You and 4
                                    // others…", while a count of 1 gives the "first one" message.
                                    if (lesson.getNumb_liked() > 1) {
                                        helper.toast("You and " + (lesson.getNumb_liked() - 1) + " others like this this lesson!");
                                    } else
                                        helper.toast("You are the first one like this lesson!");
                                } else {
                                    helper.toast("This lesson is removed from your favorites!");
                                }
                            } else
                                lesson.setLiked(!lesson.getLiked());

                        }
                    });
            return true;
        } else {
            helper.toast("Please connect to internet to vote this lesson!");
            return false;
        }
    }

    public void shareLesson(View v) {
        if (lesson == null)
            return;
        // Html.fromHtml turns the title, separator and HTML content into plain text, and the store
        // page address built from getPackageName() is appended after it.
        String text = Html.fromHtml(lesson.getTitle() + "<br>____o0o____<br>" + lesson.getContent()).toString();
        text += " https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)
                menu.findItem(R.id.search).getActionView();
        // Connects the search view to this activity's searchable configuration and enables its
        // submit button.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.sync:
                // Downloads the current lesson_id again and overwrites the stored copy on success.
                syncLesson();
                return true;
            case R.id.share:
                // Shares the app itself using string resources, not the current lesson;
                // shareLesson handles lesson text.
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the dictionary lookup on the UI thread because the JavaScript bridge calls this method
     * from a background thread.
     */
    public void translateWord(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dicDialogGlobe.translate(text);
            }
        });
    }

}
