package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.ListeningDialogItemView;

import java.util.List;

/**
 * Rows of ListeningDialogItemView over the list the activity hands in. The activity refills that same list and
 * calls notifyDataSetChanged.
 */
public class ListeningDialogListViewAdapter extends BaseAdapter {
    private Context context;
    private List<ListeningDialog> dialogs;

    public ListeningDialogListViewAdapter(Context context, List<ListeningDialog> dialogs) {
        this.context = context;
        this.dialogs = dialogs;
    }

    @Override
    public int getCount() {
        return dialogs.size();
    }

    @Override
    public Object getItem(int position) {
        return dialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListeningDialogItemView view;
        if (convertView instanceof ListeningDialogItemView) {
            view = (ListeningDialogItemView) convertView;
        } else {
            view = new ListeningDialogItemView(context);
        }
        view.setLesson(dialogs.get(position));
        return view;
    }
}
