/*
 * Fills one list row for a picture-vocabulary category from a PicVocCat entity. Either constructor
 * inflates the row layout into this view; the one-argument setCat then writes the title, shows the
 * bar and chooses the icon, while the numbered form writes only the title and shows the bar.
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
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocCat;

/**
 * The ItemView depicting a single category.
 */
public class PicVocCatItemView extends RelativeLayout {
    Context mContext;

    public PicVocCatItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes catTitle, firstBar and catImg children of this
        // view, which lets setCat find them by id.
        li.inflate(R.layout.picvoc_item_list_cat, this, true);
    }

    public PicVocCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.picvoc_item_list_cat, this, true);
    }

    public void setCat(PicVocCat cat) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        title.setText(Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);

        // set image for favorites
        ImageView imgCat = (ImageView) findViewById(R.id.catImg);

        // The category with id 0 gets the favorite heart icon; every other id gets the vocabulary
        // category icon.
        if(cat.getId()==0) {
            imgCat.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imgCat.setImageResource(R.drawable.ic_vocabulary_cat);
        }

    }

    public void setCat(PicVocCat cat, int catNumb) {
        TextView title = (TextView) findViewById(R.id.catTitle);
        // Concatenation keeps only the characters of the parsed HTML, so the numbered title is
        // plain text such as "2. " followed by the title, and the icon stays as it was.
        title.setText(catNumb + ". " + Html.fromHtml(cat.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);
    }



}
