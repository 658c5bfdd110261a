/*
 * Binds each PicVocVoc to a PicVocVocItemView through setLesson, over the list the activity hands
 * in.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.PicVocVocItemView;

import java.util.List;

public class PicVocVocListViewAdapter extends ItemListAdapter<PicVocVoc> {

    public PicVocVocListViewAdapter(Context context, List<PicVocVoc> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null or non-matching recycled view gets a new PicVocVocItemView before the item is
        // bound.
        PicVocVocItemView view = convertView instanceof PicVocVocItemView ? (PicVocVocItemView) convertView : new PicVocVocItemView(context);
        view.setLesson(getItem(position));
        return view;
    }
}
