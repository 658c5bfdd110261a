/*
 * Binds each GrammarLesson to a GrammarLessonItemView over the list its activity passed in, with
 * the count and lookup from ItemListAdapter.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.GrammarLessonItemView;

import java.util.List;

public class GrammarLessonListViewAdapter extends ItemListAdapter<GrammarLesson> {

    public GrammarLessonListViewAdapter(Context context, List<GrammarLesson> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row only if it is a GrammarLessonItemView; null or any other view
        // gets a fresh one.
        GrammarLessonItemView view = convertView instanceof GrammarLessonItemView ? (GrammarLessonItemView) convertView : new GrammarLessonItemView(context);
        view.setLesson(getItem(position));
        return view;
    }
}
