package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.GrammarLessonItemView;

import java.util.List;

/**
 * Rows of GrammarLessonItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class GrammarLessonListViewAdapter extends BaseAdapter {
    private Context context;
    private List<GrammarLesson> lessons;

    public GrammarLessonListViewAdapter(Context context, List<GrammarLesson> lessons) {
        this.context = context;
        this.lessons = lessons;
    }

    @Override
    public int getCount() {
        return lessons.size();
    }

    @Override
    public Object getItem(int position) {
        return lessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GrammarLessonItemView view;
        if (convertView instanceof GrammarLessonItemView) {
            view = (GrammarLessonItemView) convertView;
        } else {
            view = new GrammarLessonItemView(context);
        }
        view.setLesson(lessons.get(position));
        return view;
    }
}
