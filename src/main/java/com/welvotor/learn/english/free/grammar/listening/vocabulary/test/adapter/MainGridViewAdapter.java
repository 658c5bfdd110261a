/*
 * Fills the home grid with one centred, padded text label for each string, in list order.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The home grid: one centred label per section.
 */
public class MainGridViewAdapter extends ItemListAdapter<String> {

    public MainGridViewAdapter(Context context, List<String> labels) {
        super(context, labels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView instanceof TextView) {
            tv = (TextView) convertView;
        } else {
            // Gravity, padding and size are set only when a view is created; a recycled TextView
            // keeps them and gets just the new text.
            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            // This is 24 dp in pixels: at density 2.0 it is 48 px, truncated to an int.
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            tv.setPadding(padding, padding, padding, padding);
            tv.setTextSize(18);
        }
        tv.setText(getItem(position));
        return tv;
    }
}
