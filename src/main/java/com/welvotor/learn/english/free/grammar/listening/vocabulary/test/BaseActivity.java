package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells App when one of the app's screens is shown, which VocabularyNotificationService reads to
 * stay quiet meanwhile, and tells whether a service of the app is running.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.activityPaused();
    }

    protected boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
