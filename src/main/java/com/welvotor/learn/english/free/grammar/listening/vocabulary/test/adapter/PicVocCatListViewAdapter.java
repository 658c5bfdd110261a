/*
 * Binds each PicVocCat to a PicVocCatItemView for the categories list, with the count and lookup
 * from ItemListAdapter.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.PicVocCatItemView;

import java.util.List;

public class PicVocCatListViewAdapter extends ItemListAdapter<PicVocCat> {

    public PicVocCatListViewAdapter(Context context, List<PicVocCat> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled PicVocCatItemView is rebound; null or any other view is replaced with a new
        // one.
        PicVocCatItemView view = convertView instanceof PicVocCatItemView ? (PicVocCatItemView) convertView : new PicVocCatItemView(context);
        view.setCat(getItem(position));
        return view;
    }
}
