/*
 * Binds each ListeningDialog to a ListeningDialogItemView through setLesson. Rows follow the order
 * of the list passed in, with the count and lookup from ItemListAdapter.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.ListeningDialogItemView;

import java.util.List;

public class ListeningDialogListViewAdapter extends ItemListAdapter<ListeningDialog> {

    public ListeningDialogListViewAdapter(Context context, List<ListeningDialog> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null or non-matching recycled view is swapped for a new row; a matching one is
        // rebound.
        ListeningDialogItemView view = convertView instanceof ListeningDialogItemView ? (ListeningDialogItemView) convertView : new ListeningDialogItemView(context);
        view.setLesson(getItem(position));
        return view;
    }
}
