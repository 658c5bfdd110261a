/*
 * Periodically pulls the listening dialogs of one category, with their questions, from the server
 * and upserts them into the greenDAO database. onStartCommand schedules syncLessons on a Timer
 * thread. syncLessons resolves the category from a preference and sends the update time of its
 * first stored dialog as max_date. The Ion callback then parses the JSON array, inserts or updates
 * ListeningDialog and ListeningQuestion rows, adds category–dialog link rows and refreshes the
 * dialog list. daoSession, the DAOs, cat and dialogs are fields set by syncLessons and read later
 * by the callback.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadListeningService extends Service {

    DaoSession daoSession;

    NotificationManager mNotificationManager;

    ListeningQuestionDao questionDao;
    ListeningDialogDao dialogDao;
    ListeningCatDao catDao;
    Long cat_id;
    private List<ListeningDialog> dialogs;
    boolean isNoted = false;
    /**
     * Kept across runs. If the preferred id loads nothing, the first category replaces it.
     */
    ListeningCat cat;
    Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the Timer with a new one, and onDestroy cancels it. The first
        // run is 20 s later (20 * 1000 ms), then every 20 minutes (1200 * 1000 ms). START_STICKY
        // asks the system to recreate the service after it is killed.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // run executes on the Timer's own background thread, so all sync work stays off the main
        // thread.
        TimerTask hourlyTask = new TimerTask() {
            @Override
            public void run() {
                syncLessons();
            }
        };
        timer.schedule(hourlyTask, 20 * 1000, 1200 * 1000);
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();

        // Clear the notification
        if (mNotificationManager != null) {
            mNotificationManager.cancel(1);
        }
    }

    private void syncLessons() {
        // The session and DAOs are refreshed on every run, before the connectivity check.
        daoSession = ((App) getApplication()).getDaoSession();
        dialogDao = daoSession.getListeningDialogDao();
        catDao = daoSession.getListeningCatDao();
        questionDao = daoSession.getListeningQuestionDao();

        // When offline the run is skipped, and the next attempt comes one period (20 minutes)
        // later.
        if (TrungstormsixHelper.isInternetConnected(this) == false) {
            return;
        }
        // getLongPref returns 0 when the key is unset, boxed to a non-null Long, so load is always
        // called. If no row has that id, load returns null and the first stored category is used.
        // That fallback needs at least one category, or get(0) throws IndexOutOfBoundsException.
        cat_id =  getLongPref("listeningLearningCatId");
        if(cat_id!=null)
            cat = catDao.load(cat_id);
        if(cat==null)
            cat = catDao.loadAll().get(0);
        // greenDAO caches this to-many list on the entity after the first call, until resetDialogs
        // is called.
        dialogs = cat.getDialogs();

        // With no stored dialogs, max_date stays "" and is sent as an empty parameter.
        String max_date = "";
        if(dialogs.size()>0)
        {
            // Only the first dialog of the list is read, so the value depends on the list's order.
            max_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dialogs.get(0).getUpdated_at());
        }

        final String url_listening =  AppConfig.SERVER_LISTENING_LINK + "/dialogs/" + cat.getId();
        // appendQueryParameter percent-encodes the space and colons of the formatted date.
        String link = Uri.parse(url_listening).buildUpon().appendQueryParameter("max_date", max_date).build().toString();

        Ion
                .with(this)
                .load(link)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A failed request, a null result or any non-200 status saves nothing.
                        if (result != null && result.getHeaders().code() == 200) {
                            // JSON response
                            String dialog_str = result.getResult();

                            Log.v("result", dialog_str);

                            // Save category
                            ListeningCatDialogDao cat_dialog_dao = daoSession.getListeningCatDialogDao();
                            try {
                                JSONArray dialog_arr = new JSONArray(dialog_str);

                                for (int j = 0; j < dialog_arr.length(); j++) {

                                    JSONObject dialogObj = dialog_arr.getJSONObject(j);
                                    // An existing row is reused, so entity fields the JSON does
                                    // not set keep their stored values.
                                    ListeningDialog dialog  = dialogDao.loadByRowId(dialogObj.getLong("id"));
                                    if(dialog==null)
                                    {
                                        dialog = new ListeningDialog();
                                    }
                                    dialog.setId(dialogObj.getLong("id"));
                                    dialog.setTitle(dialogObj.getString("title"));

                                    dialog.setAudio(dialogObj.getString("audio"));
                                    dialog.setDialog(dialogObj.getString("dialog").replace("/\"/g", "\\\""));

                                    dialog.setGrammars(dialogObj.getString("grammars"));

                                    // getString returns the JSON text of the array, and the length
                                    // check above 2 skips "[]". A missing key throws
                                    // JSONException, caught at the end: it stops the remaining
                                    // items, and those already written stay saved.
                                    if(dialogObj.getString("questions")!=null&&dialogObj.getString("questions").length()>2) {

                                        dialog.setQuestions(dialogObj.getString("question"));

                                        JSONArray questionArray = dialogObj.getJSONArray("questions");

                                        for (int m = 0; m < questionArray.length(); m++) {
                                            JSONObject questionObject = questionArray.getJSONObject(m);
                                            ListeningQuestion question  = questionDao.loadByRowId(questionObject.getLong("id"));
                                            // Records whether the id was found, so the question is
                                            // inserted when new and updated otherwise.
                                            boolean insert_question = false;
                                            if(question==null)
                                            {
                                                question = new ListeningQuestion();
                                                insert_question = true;
                                            }

                                            question.setId(questionObject.getLong("id"));

                                            question.setQuestion(questionObject.getString("question"));
                                            question.setAnswers(questionObject.getString("answers"));
                                            question.setCorrect(questionObject.getString("correct"));

                                            if(insert_question)
                                                questionDao.insert(question);
                                            else
                                                questionDao.update(question);
                                        }
                                    }

                                    // Server like count and publish status overwrite the local
                                    // values.
                                    dialog.setNumb_liked(dialogObj.getInt("liked"));
                                    dialog.setPublished(dialogObj.getInt("status"));
                                    try {
                                        // On a ParseException only a stack trace is printed, so
                                        // updated_at keeps its earlier value, or stays unset for a
                                        // new dialog.
                                        dialog.setUpdated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dialogObj.getString("updated")));
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }


                                    // The dialog object is never null here, so a fresh lookup by
                                    // id decides between insert and update.
                                    if(dialogDao.loadByRowId(dialogObj.getLong("id"))==null)
                                        dialogDao.insert(dialog);
                                    else
                                        dialogDao.update(dialog);

                                    // A link row is added only when no row with this category id
                                    // and dialog id exists, so repeated syncs do not duplicate
                                    // links.
                                    if(cat_dialog_dao.queryBuilder().where(ListeningCatDialogDao.Properties.CatId.eq(cat.getId())).where(ListeningCatDialogDao.Properties.DialogId.eq(dialog.getId())).list().size()==0)
                                    {
                                        ListeningCatDialog cat_dialog = new ListeningCatDialog();
                                        cat_dialog.setCatId(cat.getId());
                                        cat_dialog.setDialogId(dialog.getId());
                                        cat_dialog_dao.insert(cat_dialog);
                                    }

                                }
                            } catch (JSONException e1) {
                                // Any malformed item ends the parse loop here, but the list
                                // refresh below still runs.
                                e1.printStackTrace();
                            }

                            // resetDialogs drops the cached to-many list, so the next getDialogs
                            // re-queries the link table. Both branches then refill the object the
                            // dialogs field holds, in place, with the fresh query.
                            cat.resetDialogs();
                            // Update old dialogs of category
                            if(dialogs.size()==0)
                            {
                                dialogs.clear();
                                dialogs.addAll(cat.getDialogs());
                            }
                            else
                            {
                                cat.resetDialogs();
                                dialogs.clear();
                                dialogs.addAll(cat.getDialogs());
                            }
                        }
                    }
                });
    }

    /**
     * Writes to the private preferences file named after the package. commit writes synchronously.
     */
    public void setLongPref(String name, Long value) {
        SharedPreferences appSharedPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putLong(name, value);
        prefsEditor.commit();
    }

    /**
     * Returns 0, never null, when the key is missing.
     */
    public Long getLongPref(String name)
    {
        SharedPreferences appSharedPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        return appSharedPrefs.getLong(name, 0);
    }
}
