/*
 * Binds each GrammarCat to a GrammarCatItemView for the categories list; the count and item lookup
 * come from ItemListAdapter.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.GrammarCatItemView;

import java.util.List;

public class GrammarCatListViewAdapter extends ItemListAdapter<GrammarCat> {

    public GrammarCatListViewAdapter(Context context, List<GrammarCat> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null or foreign recycled view fails the instanceof test and is replaced with a new
        // row; a matching one is rebound.
        GrammarCatItemView view = convertView instanceof GrammarCatItemView ? (GrammarCatItemView) convertView : new GrammarCatItemView(context);
        view.setCat(getItem(position));
        return view;
    }
}
