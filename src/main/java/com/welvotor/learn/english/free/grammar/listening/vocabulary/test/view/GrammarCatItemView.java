/*
 * Fills one list row for a grammar category from a GrammarCat entity. Either constructor inflates
 * the row layout into this view, and after that one of the setCat overloads writes the title,
 * shows the firstBar bar and, in the one-argument form only, chooses the category icon.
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
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarCat;

public class GrammarCatItemView extends RelativeLayout {
    Context mContext;

    public GrammarCatItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root with attachToRoot true makes the layout's views children of this
        // RelativeLayout, which is what lets setCat find catTitle, firstBar and catImg by id.
        li.inflate(R.layout.item_list_grammar_cat, this, true);
    }

    public GrammarCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_cat, this, true);
    }

    public void setCat(GrammarCat cat) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        title.setText(Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);

        // set image for favorites
        ImageView imgCat = (ImageView) findViewById(R.id.catImg);

        // The category with id 0 gets the favorite heart icon; every other id gets the grammar
        // category icon.
        if(cat.getId()==0) {
            imgCat.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imgCat.setImageResource(R.drawable.ic_grammar_cat);
        }
    }

    public void setCat(GrammarCat cat, int catNumb) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        // Concatenation keeps only the characters of the parsed HTML, so the numbered title is
        // plain text such as "3. " followed by the title; this overload leaves the icon as it was.
        title.setText(catNumb + ". " + Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);
    }
}
