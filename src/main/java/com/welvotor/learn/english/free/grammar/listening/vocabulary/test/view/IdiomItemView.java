/*
 * Shows one idiom row and, unlike the lesson rows, handles voting itself. setLesson fills the
 * title, bar, heart and like count, and wires the heart to setVote. setVote flips the idiom's
 * liked flag, sends the vote with Ion, and on a 200 reply redraws the heart, writes the server's
 * count into the row and into the local database through IdiomDao, and shows a toast. The view's
 * context must be an Activity whose application is App, because setVote casts it both ways.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.AppConfig;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.Idiom;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

/**
 * The ItemView depicting a single idiom.
 */
public class IdiomItemView extends RelativeLayout {
    /**
     * The hosting Activity; setVote casts it to build the helper and to reach the DAO session.
     */
    Context mContext;

    public IdiomItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.idiom_item_list_idiom, this, true);
    }

    public IdiomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.idiom_item_list_idiom, this, true);
    }

    public void setLesson(final Idiom lesson) {
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        title.setText(Html.fromHtml(lesson.getIdiom()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);

        // set image for favorites
        final ImageView imgLike = (ImageView) findViewById(R.id.imgGrmLike);
        // The heart starts from the stored liked flag: filled when true, outline when false.
        setLike(imgLike, lesson.getLiked());
        final TextView numbLike = (TextView) findViewById(R.id.tvNumbLike);
        numbLike.setText(lesson.getNumb_liked() + " ");

        imgLike.setOnClickListener(new OnClickListener() {
                                               public void onClick(View v) {
                                                   // The same heart and count views are passed on so
                                                   // the async reply can redraw them.
                                                   setVote(lesson.getId(), imgLike, numbLike);
                                               }
                                           }
        );
    }

    /**
     * Returns true as soon as the request has been queued, not when the vote succeeds; it returns
     * false only when there is no connection, after showing a toast.
     */
    public boolean setVote(Long id, final ImageView imgLike, final TextView numbVote) {
        final TrungstormsixHelper helper = new TrungstormsixHelper((Activity)mContext);
        final IdiomDao idiomDao = ((App) ((Activity)mContext).getApplication()).getDaoSession().getIdiomDao();

        if (helper.isInternetConnected()) {
            // The idiom is reloaded by row id and its flag flipped before the request, so the vote
            // sent is the new state: a liked idiom sends vote=0 and an unliked one sends vote=1.
            final Idiom lesson = idiomDao.loadByRowId(id);
            lesson.setLiked(!lesson.getLiked());
            String vote = "0";
            if (lesson.getLiked()) {
                vote = "1";
            }

            Log.v("link", AppConfig.SERVER_IDIOM_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote);
            // The request runs asynchronously, so setVote returns before onCompleted is called and
            // the row keeps its old heart until the reply arrives.
            Ion.with(mContext)
                    .load(AppConfig.SERVER_IDIOM_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // A failed request gives a null result and leaves the row and database
                            // untouched. Any status other than 200 is ignored the same way. Both
                            // flip the flag back.
                            if (result == null || result.getHeaders().code() != 200)
                                lesson.setLiked(!lesson.getLiked());
                            if (result != null) {
                                if (result.getHeaders().code() == 200) {
                                    if (lesson.getLiked()) {
                                        imgLike.setImageResource(R.drawable.ic_action_favorite);
                                    } else {
                                        imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
                                    }
                                    // update number vote
                                    numbVote.setText(result.getResult());

                                    // save in database
                                    lesson.setNumb_liked(Integer.valueOf(result.getResult()));
                                    // The flipped liked flag and the new count reach the database
                                    // only on this 200 path.
                                    idiomDao.update(lesson);

                                    if (lesson.getLiked()) {
                                        // With 5 likes after liking, the toast reads "You and 4
                                        // others ..."; with 1, the user is told they are the
                                        // first.
                                        if (lesson.getNumb_liked() > 1) {
                                            helper.toast("You and " + (lesson.getNumb_liked() - 1) + " others like this this idiom!");
                                        } else {
                                            helper.toast("You are the first one like this idiom!");
                                        }

                                    } else {
                                        helper.toast("This idiom is removed from your favorites!");
                                    }
                                }
                            }
                        }
                    });
            return true;
        } else {
            // Without a connection no request is made, and neither the row nor the database
            // changes.
            helper.toast("Please connect to internet to vote this idiom!");
            return false;
        }

    }

    private void setLike(ImageView imgLike, boolean isLiked) {
        if (isLiked) {
            imgLike.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
        }
    }

    public void setLesson(Idiom idiom, int lessonNum) {
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        // Concatenation keeps only the characters of the parsed HTML, so the numbered idiom is
        // plain text; the heart and count are left as they were.
        title.setText(lessonNum + ". " + Html.fromHtml(idiom.getIdiom()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
