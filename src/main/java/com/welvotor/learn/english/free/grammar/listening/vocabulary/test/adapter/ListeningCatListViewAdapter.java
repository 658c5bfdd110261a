/*
 * Binds each ListeningCat to a ListeningCatItemView; ItemListAdapter supplies the count and item
 * lookup over the caller's list.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.ListeningCatItemView;

import java.util.List;

public class ListeningCatListViewAdapter extends ItemListAdapter<ListeningCat> {

    public ListeningCatListViewAdapter(Context context, List<ListeningCat> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled ListeningCatItemView is reused; null or any other view yields a fresh
        // row before binding.
        ListeningCatItemView view = convertView instanceof ListeningCatItemView ? (ListeningCatItemView) convertView : new ListeningCatItemView(context);
        view.setCat(getItem(position));
        return view;
    }
}
