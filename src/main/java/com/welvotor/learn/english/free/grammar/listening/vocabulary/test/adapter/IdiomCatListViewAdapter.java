/*
 * Binds each IdiomCat to an IdiomCatItemView for the idiom categories list, with the count and
 * lookup from ItemListAdapter.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.IdiomCatItemView;

import java.util.List;

public class IdiomCatListViewAdapter extends ItemListAdapter<IdiomCat> {

    public IdiomCatListViewAdapter(Context context, List<IdiomCat> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null or other recycled view is replaced by a new IdiomCatItemView; a matching one is
        // rebound.
        IdiomCatItemView view = convertView instanceof IdiomCatItemView ? (IdiomCatItemView) convertView : new IdiomCatItemView(context);
        view.setCat(getItem(position));
        return view;
    }
}
