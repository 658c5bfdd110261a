package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over the list the activity hands in. The activity refills that same list and calls
 * notifyDataSetChanged; each subclass makes the row view for an item.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
    protected Context context;
    private List<T> items;

    public ItemListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
