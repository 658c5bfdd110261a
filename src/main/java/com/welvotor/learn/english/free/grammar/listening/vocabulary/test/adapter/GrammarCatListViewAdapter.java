package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.GrammarCatItemView;

import java.util.List;

/**
 * Rows of GrammarCatItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class GrammarCatListViewAdapter extends BaseAdapter {
    private Context context;
    private List<GrammarCat> cats;

    public GrammarCatListViewAdapter(Context context, List<GrammarCat> cats) {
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
        GrammarCatItemView view;
        if (convertView instanceof GrammarCatItemView) {
            view = (GrammarCatItemView) convertView;
        } else {
            view = new GrammarCatItemView(context);
        }
        view.setCat(cats.get(position));
        return view;
    }
}
