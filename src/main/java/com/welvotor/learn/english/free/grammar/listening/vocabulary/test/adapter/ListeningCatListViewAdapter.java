package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.ListeningCatItemView;

import java.util.List;

/**
 * Rows of ListeningCatItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class ListeningCatListViewAdapter extends BaseAdapter {
    private Context context;
    private List<ListeningCat> cats;

    public ListeningCatListViewAdapter(Context context, List<ListeningCat> cats) {
        this.context = context;
        this.cats = cats;
    }

    @Override
    public int getCount() {
        return cats.size();
    }

    @Override
    public Object getItem(int position) {
        return cats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListeningCatItemView view;
        if (convertView instanceof ListeningCatItemView) {
            view = (ListeningCatItemView) convertView;
        } else {
            view = new ListeningCatItemView(context);
        }
        view.setCat(cats.get(position));
        return view;
    }
}
