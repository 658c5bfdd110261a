/*
 * Keeps the app's process-wide state. When the process starts it opens the greenDAO database,
 * using the encrypted path when ENCRYPTED is true, and keeps one DaoSession that activities reach
 * through getInstance or by casting getApplication. Static helpers put a smart banner into an
 * activity's adView container, or load an interstitial that shows as soon as it arrives. A static
 * flag records whether an activity is in the foreground, but only if activities call
 * activityResumed and activityPaused from their own lifecycle.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoMaster;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.AdHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import org.greenrobot.greendao.database.Database;

public class App extends Application {
    public static final boolean ENCRYPTED = true;

    /**
     * Null until onCreate runs, so getInstance returns null for any code that runs before the
     * Application is created.
     */
    private static App mInstance;

    private DaoSession daoSession;
    /**
     * Static and shared by every activity, so its value is whichever of activityResumed or
     * activityPaused was called last.
     */
    private static boolean activityVisible;
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
                ENCRYPTED ? "learnEnglishFree.sqlite" : "learnEnglishFree.sqlite");
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes,
        // so local rows are lost on an upgrade.
        Database db = ENCRYPTED ? helper.getEncryptedWritableDb("<DATABASE_PASSWORD>") : helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public static App getInstance() {
        return mInstance;
    }

    /**
     * Needs the activity layout to contain a LinearLayout with id adView. When helper.isShowAd()
     * is false the container is hidden and no request is made. Each call adds another AdView to
     * the container.
     */
    public static void _loadBanner(final Activity activity, final TrungstormsixHelper helper) {
        final LinearLayout layoutAdmod=(LinearLayout)activity.findViewById(R.id.adView);

        if(!helper.isShowAd()){
            layoutAdmod.setVisibility(View.GONE);
            return;
        }

        // Both overrides only pass the event on to AdHelper's own handling.
        final AdHelper listener = new AdHelper(activity,true) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        };
        final AdView mAdView = new AdView(activity);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("ACC8856B7BC8CE4ACF0CFAAC37F1A3CF")
                .build();
        layoutAdmod.setVisibility(View.VISIBLE);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(AppConfig.KEY_ADMOD_BANNER);
        layoutAdmod.addView(mAdView);
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(listener);


    }

    /**
     * The listener calls show() from onAdLoaded, so the popup appears whenever loading finishes.
     * This method does not consult the activity-visibility flag.
     */
    public static void loadAdmobPopup(final Activity activity) {
        final InterstitialAd interstitial=new InterstitialAd(activity);
        final AdHelper listener = new AdHelper(activity,true) {
            @Override
            public void onAdLoaded() {
                interstitial.show();
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e("ad error: ", "Error code: "+i);
            }
        };
        interstitial.setAdUnitId(AppConfig.KEY_ADMOD_POPUP);
        interstitial.setAdListener(listener);
        AdRequest adRequest= new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("ACC8856B7BC8CE4ACF0CFAAC37F1A3CF")
                .build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);
    }

    /**
     * Only reflects the most recent activityResumed or activityPaused call; it stays false until
     * one of them is made.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

}
