package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.Idiom;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.IdiomItemView;

import java.util.List;

/**
 * Rows of IdiomItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class IdiomListViewAdapter extends BaseAdapter {
    private Context context;
    private List<Idiom> idioms;

    public IdiomListViewAdapter(Context context, List<Idiom> idioms) {
        this.context = context;
        this.idioms = idioms;
    }

    @Override
    public int getCount() {
        return idioms.size();
    }

    @Override
    public Object getItem(int position) {
        return idioms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IdiomItemView view;
        if (convertView instanceof IdiomItemView) {
            view = (IdiomItemView) convertView;
        } else {
            view = new IdiomItemView(context);
        }
        view.setLesson(idioms.get(position));
        return view;
    }
}
