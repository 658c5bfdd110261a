/*
 * Feeds one category's tests list: a fixed number of rows, one for each test page, each showing
 * its title and saved percent. The row count comes from the constructor or setCount, and the
 * category comes from setCat. Neither call refreshes the list on its own. setCat must come before
 * any row is drawn, because getView reads cat.getId().
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.CommonHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view.GrammarTestItemView;

/**
 * One row per test page of a category. Row i shows "Test " + (i + 1) and the percent that
 * GrammarTestByCatActivity saved under "grammarTest_" + catId + "_" + i (0: not taken yet).
 */
public class GrammarTestListViewAdapter extends BaseAdapter {
    private Context context;
    private int count;
    private GrammarCat cat;

    public GrammarTestListViewAdapter(Context context, int count) {
        this.context = context;
        this.count = count;
    }

    public void setCat(GrammarCat cat) {
        this.cat = cat;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Items are just their positions; row i is test page i.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GrammarTestItemView view;
        if (convertView instanceof GrammarTestItemView) {
            view = (GrammarTestItemView) convertView;
        } else {
            view = new GrammarTestItemView(context);
        }
        // For category 5, row 2 reads grammarTest_5_2 and is titled Test 3. A new CommonHelper is
        // made for each row.
        int score = new CommonHelper(context).getIntPref("grammarTest_" + cat.getId() + "_" + position, 0);
        view.setTest(score, "Test " + (position + 1));
        return view;
    }
}
