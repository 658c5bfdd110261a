/*
 * Binds each Idiom to an IdiomItemView through setLesson, over the list its activity hands in.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.Idiom;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.IdiomItemView;

import java.util.List;

public class IdiomListViewAdapter extends ItemListAdapter<Idiom> {

    public IdiomListViewAdapter(Context context, List<Idiom> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled IdiomItemView is rebound in place; a null or different view is replaced with
        // a new one.
        IdiomItemView view = convertView instanceof IdiomItemView ? (IdiomItemView) convertView : new IdiomItemView(context);
        view.setLesson(getItem(position));
        return view;
    }
}
