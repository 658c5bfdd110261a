/*
 * Fills one list row for an idiom category from an IdiomCat entity: its title, the bar, a category
 * icon and the number of idioms it holds. The two-argument setCat writes only a numbered title and
 * shows the bar, leaving the icon and count as they were.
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
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomCat;

public class IdiomCatItemView extends RelativeLayout {
    Context mContext;

    public IdiomCatItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes catTitle, firstBar, catImg and numbIdiom children
        // of this view so setCat can find them by id.
        li.inflate(R.layout.idiom_item_list_cat, this, true);
    }

    public IdiomCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.idiom_item_list_cat, this, true);
    }

    public void setCat(IdiomCat cat) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        title.setText(Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);

        // set image for favorites
        ImageView imgCat = (ImageView) findViewById(R.id.catImg);

        // The category with id 0 gets the favorite heart icon; every other id gets the idioms
        // icon.
        if(cat.getId()==0) {
            imgCat.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imgCat.setImageResource(R.drawable.ic_idioms);
        }

        // set number of idioms
        TextView numbIdiom = (TextView) findViewById(R.id.numbIdiom);
        // The count is preceded by a space, so a category with 8 idioms shows " 8".
        numbIdiom.setText(" " + cat.getNumIdiom());
    }

    public void setCat(IdiomCat cat, int catNumb) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        // Concatenation keeps only the characters of the parsed HTML, so the numbered title is
        // plain text without styling.
        title.setText(catNumb + ". " + Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);
    }

}
