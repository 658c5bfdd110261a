/*
 * Fills one list row for a grammar lesson: its title, the bar, a heart showing whether the lesson
 * is liked, and its like count. Tapping the heart hands the lesson id and the heart and count
 * views to the hosting ListGrammarLessonsActivity, which does the voting and can redraw those
 * views; the row sends nothing itself. The two-argument setLesson only writes a numbered title and
 * shows the bar.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.ListGrammarLessonsActivity;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.GrammarLesson;

public class GrammarLessonItemView extends RelativeLayout {
    /**
     * Kept so the click handler can reach the activity that built the row.
     */
    Context mContext;

    public GrammarLessonItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_lessons, this, true);
    }

    public GrammarLessonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_lessons, this, true);
    }

    public void setLesson(final GrammarLesson lesson) {
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        title.setText(Html.fromHtml(lesson.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);

        // set image for favorites
        final ImageView imgLike = (ImageView) findViewById(R.id.imgGrmLike);
        // The heart starts from the stored liked flag: filled when true, outline when false.
        setLike(imgLike, lesson.getLiked());
        final TextView numbLike = (TextView) findViewById(R.id.tvNumbLike);
        // The count is followed by a space, so 12 likes shows as "12 ".
        numbLike.setText(lesson.getNumb_liked() + " ");

        // Precondition: the row must have been created with a ListGrammarLessonsActivity as its
        // context, otherwise the cast in the handler throws ClassCastException on the first tap.
        imgLike.setOnClickListener(new OnClickListener() {
                                               public void onClick(View v) {
                                                   ((ListGrammarLessonsActivity) mContext).setVote(lesson.getId(), imgLike, numbLike);
                                               }
                                           }
        );
    }

    private void setLike(ImageView imgLike, boolean isLiked) {
        if (isLiked) {
            imgLike.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
        }
    }

    public void setLesson(GrammarLesson lesson, int lessonNum) {
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        // Concatenation keeps only the characters of the parsed HTML, so this numbered title loses
        // any styling; the heart and count are not touched by this overload.
        title.setText(lessonNum + ". " + Html.fromHtml(lesson.getTitle()));

        ProgressBar pb = (ProgressBar) findViewById(R.id.firstBar);
        pb.setVisibility(VISIBLE);
        pb.setMax(0);
        pb.setProgress(1);
    }

}
