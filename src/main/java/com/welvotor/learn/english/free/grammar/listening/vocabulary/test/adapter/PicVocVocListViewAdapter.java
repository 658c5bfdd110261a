package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.PicVocVocItemView;

import java.util.List;

/**
 * Rows of PicVocVocItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class PicVocVocListViewAdapter extends BaseAdapter {
    private Context context;
    private List<PicVocVoc> vocs;

    public PicVocVocListViewAdapter(Context context, List<PicVocVoc> vocs) {
        this.context = context;
        this.vocs = vocs;
    }

    @Override
    public int getCount() {
        return vocs.size();
    }

    @Override
    public Object getItem(int position) {
        return vocs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicVocVocItemView view;
        if (convertView instanceof PicVocVocItemView) {
            view = (PicVocVocItemView) convertView;
        } else {
            view = new PicVocVocItemView(context);
        }
        view.setLesson(vocs.get(position));
        return view;
    }
}
