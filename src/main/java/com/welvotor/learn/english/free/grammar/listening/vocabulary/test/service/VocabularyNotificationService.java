/*
 * Shows a vocabulary reminder notification at set hours while no activity of the app is visible,
 * and fetches a category's words from the server when it has none stored. A Timer checks every 20
 * minutes, and the "noted" int preference works as a once-per-hour latch. openNotification picks a
 * random word from the category's cached list and builds a notification that opens
 * PicVocVocActivity at that word's position. syncLessons upserts the words and category–word link
 * rows, deletes unpublished ones, and resets the cached list.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCatVocDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVocDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.CommonHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.PicVocVocActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabularyNotificationService extends Service {

    NotificationManager mNotificationManager;
    CommonHelper myhelper;
    Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The helper is rebuilt on each start and read by the timer task for the "noted" latch.
        myhelper = new CommonHelper(this);
        // A new start replaces the running Timer; onDestroy cancels it.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask hourlyTask = new TimerTask() {
            @Override
            public void run() {
                // While an activity is visible the tick is skipped without touching the latch.
                if(App.isActivityVisible())
                    return;
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if(hour==7||hour==11||hour==22)
                {
                    if(myhelper.getIntPref("noted",0)==0)
                    {
                        openNotification();
                        myhelper.setIntPref("noted",1);
                    }
                }
                else
                    myhelper.setIntPref("noted",0);
            }
        };
        // First run after 1000 ms, then every 1200 * 1000 ms = 20 minutes.
        timer.schedule(hourlyTask, 1000, 1200 * 1000);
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


    public void openNotification()
    {
        DaoSession daoSession = ((App)getApplication()).getDaoSession();

        PicVocVocDao mVocDao = daoSession.getPicVocVocDao();

        PicVocCatDao mCatDao = daoSession.getPicVocCatDao();

        // An unset preference reads as 0, which falls back to category 19.
        long learning_cat_id = getLongPref("picvoc_cat_id");
        if(learning_cat_id==0)
            learning_cat_id = 19;

        // loadByRowId returns null for an unknown id, and getVocs below would then throw
        // NullPointerException, so the category row must exist.
        PicVocCat mCat = mCatDao.loadByRowId(learning_cat_id);

        List<PicVocVoc> vocs = mCat.getVocs();

        Random random = new Random();
        if(vocs.size()>0)
        {
            // nextInt(size) gives 0 to size-1. The activity gets this index with the category id,
            // so it must list the words in the same order.
            int pos = random.nextInt(vocs.size());

            PicVocVoc voc = vocs.get(pos);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);
            mBuilder.setTicker("Time to learn - " + voc.getVoc() + "!!!");
            mBuilder.setContentTitle("Remember '" + voc.getVoc() + "' mean?");
            mBuilder.setContentText("Click here to learn!");
            Intent notifyIntent = new Intent(this, PicVocVocActivity.class);

            notifyIntent.putExtra("position", pos);
            notifyIntent.putExtra("cat_id", learning_cat_id);
            notifyIntent.putExtra("title", "Vocabulary");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            stackBuilder.addNextIntent(notifyIntent);

            // With request code 0 and FLAG_UPDATE_CURRENT, each new reminder replaces the extras
            // of the existing pending intent.
            mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            mBuilder.setAutoCancel(true);

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Before Lollipop the launcher icon is the small icon. From Lollipop on, a separate
            // notification icon is used, with the launcher icon as the large icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_notification);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                mBuilder.setColor(0x0DAAAA);

            }

            // mId allows you to update the notification later on.
            mNotificationManager.notify(1, mBuilder.build());
            myhelper.setIntPref("noted", 1);
        }
        else
            syncLessons();
    }

    private void syncLessons() {

        // When offline nothing is fetched, and the category stays empty until a later reminder
        // hour.
        if (TrungstormsixHelper.isInternetConnected(this) == false) {
            return;
        }
        DaoSession daoSession = ((App) getApplication()).getDaoSession();
        PicVocVocDao mVocDao = daoSession.getPicVocVocDao();

        PicVocCatDao mCatDao = daoSession.getPicVocCatDao();
        long cat_id = getLongPref("picvoc_cat_id");
        if(cat_id==0)
            cat_id = 19;

        PicVocCat mCat = mCatDao.loadByRowId(cat_id);

        // No date filter is sent, so the server returns the category's full word list each time.
        String server_link = AppConfig.SERVER_PICVOC_LINK + "/vocs" + "/" + cat_id;
        Ion.with(this)
                .load(server_link)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A failed request, a null result or any non-200 status changes nothing.
                        if (result != null && result.getHeaders().code() == 200) {
                            // JSON response
                            String voc_str = result.getResult();

                            Log.v("result", voc_str);

                            // Save category
                            PicVocCatVocDao cat_voc_dao = daoSession.getPicVocCatVocDao();
                            try {
                                JSONArray voc_arr = new JSONArray(voc_str);

                                for (int j = 0; j < voc_arr.length(); j++) {

                                    JSONObject vocObj = voc_arr.getJSONObject(j);
                                    PicVocVoc voc = mVocDao.loadByRowId(vocObj.getLong("id"));
                                    if(voc==null)
                                    {
                                        voc = new PicVocVoc();
                                    }
                                    voc.setId(vocObj.getLong("id"));
                                    voc.setVoc(vocObj.getString("en_us"));
                                    // The US audio is preferred. The UK audio is used only when
                                    // the US string is empty.
                                    if (!vocObj.getString("en_us_audio").isEmpty()) {
                                        voc.setAudio(vocObj.getString("en_us_audio"));
                                    } else {
                                        voc.setAudio(vocObj.getString("en_uk_audio"));
                                    }
                                    voc.setImage(vocObj.getString("image"));
                                    voc.setType(vocObj.getString("en_us_type"));
                                    voc.setPronunciation(vocObj.getString("en_us_pr"));
                                    voc.setMean(vocObj.getString("en_us_mean"));
                                    voc.setExamples(vocObj.getString("en_us_ex"));
                                    voc.setNumb_liked(vocObj.getInt("liked"));
                                    voc.setPublished(vocObj.getInt("status"));
                                    try {
                                        voc.setUpdated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(vocObj.getString("updated")));
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }

                                    // A new id is always inserted, whatever its status. An
                                    // existing word is updated when its status is 1 and deleted
                                    // otherwise.
                                    if(mVocDao.loadByRowId(vocObj.getLong("id"))==null)
                                        mVocDao.insert(voc);
                                    else
                                    {
                                        if(voc.getPublished()==1)
                                            mVocDao.update(voc);
                                        else
                                            mVocDao.delete(voc);
                                    }


                                    // Link rules: with no link, a published word (status 1) gets
                                    // one. With a link, status 0 deletes the first matching row.
                                    // Any other status value leaves the links unchanged.
                                    List<PicVocCatVoc> cat_vocs = cat_voc_dao.queryBuilder().where(PicVocCatVocDao.Properties.CatId.eq(mCat.getId())).where(PicVocCatVocDao.Properties.VocId.eq(voc.getId())).list();
                                    if(cat_vocs.size()==0)
                                    {
                                        if(voc.getPublished()==1) {
                                            PicVocCatVoc cat_voc = new PicVocCatVoc();
                                            cat_voc.setCatId(mCat.getId());
                                            cat_voc.setVocId(voc.getId());
                                            cat_voc_dao.insert(cat_voc);
                                        }
                                    }
                                    else
                                    {
                                        if(voc.getPublished()==0)
                                            cat_voc_dao.delete(cat_vocs.get(0));
                                    }


                                }
                            } catch (JSONException e1) {
                                // A malformed item ends the loop, but the words already written
                                // stay, and the cache is still reset below.
                                e1.printStackTrace();
                            }
                            // drop the cached (empty) words, so the next reminder reads those stored
                            mCat.resetVocs();

                        }
                    }
                });
    }


    /**
     * Same private preferences file as getLongPref. commit writes synchronously.
     */
    public void setLongPref(String name, Long value) {
        SharedPreferences appSharedPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putLong(name, value);
        prefsEditor.commit();
    }

    /**
     * Returns 0 for a missing key, which callers treat as "use category 19".
     */
    public Long getLongPref(String name)
    {
        SharedPreferences appSharedPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        return appSharedPrefs.getLong(name, 0);
    }
}
