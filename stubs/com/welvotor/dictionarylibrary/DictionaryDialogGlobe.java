/*
 * Stand-in for com.welvotor.dictionarylibrary, a library of the app's maker that can't be had;
 * written from this app's callers only.
 */
package com.welvotor.dictionarylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Looks a word up on the dictionary server and shows its meaning in a dialog titled with the word.
 */
public class DictionaryDialogGlobe {
    private static final String TRANSLATE_URL = "http://dictionary.example/translate?word=";

    private Context context;

    public DictionaryDialogGlobe(Context context) {
        this.context = context;
    }

    /**
     * 200: the answer is the meaning. Any other status: the server doesn't know the word.
     * Offline or a failed request: asks to connect.
     */
    public void translate(final String word) {
        if (!isInternetConnected()) {
            show(word, "Please connect to internet to translate!");
            return;
        }
        String url;
        try {
            url = TRANSLATE_URL + URLEncoder.encode(word, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Ion.with(context)
                .load(url)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null || result == null || result.getException() != null || result.getHeaders() == null) {
                            show(word, "Please connect to internet to translate!");
                        } else if (result.getHeaders().code() == 200) {
                            show(word, result.getResult());
                        } else {
                            show(word, "No meaning found for " + word);
                        }
                    }
                });
    }

    private void show(String word, String message) {
        // the answer can come after the screen has closed
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(word)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
