package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;

/**
 * The screens' helper: preferences (the file of CommonHelper), network state, toasts, sharing,
 * the rate-or-leave dialog, the files folder and whether ads are shown.
 */
public class TrungstormsixHelper extends CommonHelper {
    private Activity activity;

    public TrungstormsixHelper(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** 0 when unset. */
    public int getIntPref(String name) {
        return getIntPref(name, 0);
    }

    /** 0 when unset. */
    public long getLongPref(String name) {
        return getPrefs().getLong(name, 0);
    }

    public void setLongPref(String name, long value) {
        getPrefs().edit().putLong(name, value).commit();
    }

    public boolean isInternetConnected() {
        return isInternetConnected(activity);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void toast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void share(String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Asks whether to rate the app on its store page before leaving. "Leave" finishes the activity;
     * a back press or a tap outside only closes the dialog.
     */
    public void rateUsFinish(final String packageName) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please rate it. Thank you!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .setNegativeButton("Leave", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /** The app's files folder, without a trailing slash. */
    public static String getFileDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public boolean isShowAd() {
        return !AppConfig.IS_PRO;
    }

    /** The popup is an interstitial ad, so it follows the same rule as the banners. */
    public boolean isShowPopup() {
        return !AppConfig.IS_PRO;
    }
}
