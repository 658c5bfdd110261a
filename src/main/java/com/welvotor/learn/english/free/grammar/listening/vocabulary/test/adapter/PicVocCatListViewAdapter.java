package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.PicVocCatItemView;

import java.util.List;

/**
 * Rows of PicVocCatItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class PicVocCatListViewAdapter extends BaseAdapter {
    private Context context;
    private List<PicVocCat> cats;

    public PicVocCatListViewAdapter(Context context, List<PicVocCat> cats) {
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
        PicVocCatItemView view;
        if (convertView instanceof PicVocCatItemView) {
            view = (PicVocCatItemView) convertView;
        } else {
            view = new PicVocCatItemView(context);
        }
        view.setCat(cats.get(position));
        return view;
    }
}
