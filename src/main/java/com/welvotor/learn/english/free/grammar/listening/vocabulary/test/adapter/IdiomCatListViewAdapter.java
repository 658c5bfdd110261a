package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.IdiomCatItemView;

import java.util.List;

/**
 * Rows of IdiomCatItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class IdiomCatListViewAdapter extends BaseAdapter {
    private Context context;
    private List<IdiomCat> cats;

    public IdiomCatListViewAdapter(Context context, List<IdiomCat> cats) {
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
        IdiomCatItemView view;
        if (convertView instanceof IdiomCatItemView) {
            view = (IdiomCatItemView) convertView;
        } else {
            view = new IdiomCatItemView(context);
        }
        view.setCat(cats.get(position));
        return view;
    }
}
