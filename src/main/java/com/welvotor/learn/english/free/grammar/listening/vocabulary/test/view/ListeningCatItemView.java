/*
 * Fills one list row for a listening category from a ListeningCat entity. It reuses the grammar
 * category row layout, so that layout must contain catTitle, firstBar and catImg. The one-argument
 * setCat also chooses the icon; the numbered form only writes the title and shows the bar.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCat;

public class ListeningCatItemView extends RelativeLayout {
    Context mContext;

    public ListeningCatItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same layout as the grammar category rows; attachToRoot true puts its views under this
        // view so setCat can find them by id.
        li.inflate(R.layout.item_list_grammar_cat, this, true);
    }

    public ListeningCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_cat, this, true);
    }

    public void setCat(ListeningCat cat) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        title.setText(Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);

        // set image for favorites
        ImageView imgCat = (ImageView) findViewById(R.id.catImg);

        // The category with id 0 gets the favorite heart icon; every other id gets the listening
        // category icon.
        if(cat.getId()==0) {
            imgCat.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imgCat.setImageResource(R.drawable.ic_listening_cat);
        }
    }

    public void setCat(ListeningCat cat, int catNumb) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        // Concatenation keeps only the characters of the parsed HTML, so the numbered title is
        // plain text and the icon is not changed.
        title.setText(catNumb + ". " + Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);
    }
}
