/*
 * Shows one grammar test row: the test name and, depending on the score passed to setTest, either
 * a colored percentage badge or the default test image. The score decides both which view is
 * visible and, above 0, which background the badge gets.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;

public class GrammarTestItemView extends RelativeLayout {
    Context mContext;

    public GrammarTestItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_test, this, true);
    }

    public GrammarTestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_test, this, true);
    }

    /**
     * result is read as a percentage; only values above 0 count as a score, so 0 or a negative
     * value shows the image instead of a badge.
     */
    public void setTest(int result, String testName) {
        TextView title = (TextView) findViewById(R.id.testTitle);
        title.setText(testName);

        ImageView testImg = (ImageView) findViewById(R.id.testImg);

        // Each branch sets the visibility of both testResult and testImg, so calling setTest again
        // on the same row fully replaces what the previous call showed.
        if (result > 0) {
            TextView testResult = (TextView) findViewById(R.id.testResult);
            // Bands: below 50 bad, 50 to 64 passed, 65 to 84 good, 85 and above wonderful; for
            // example 64 gets circle_passed and 65 gets circle_good.
            testResult.setVisibility(VISIBLE);

            // set background by score
            if (result < 50) {
                testResult.setBackgroundResource(R.drawable.circle_bad);
            } else if (result < 65) {
                testResult.setBackgroundResource(R.drawable.circle_passed);
            } else if (result < 85) {
                testResult.setBackgroundResource(R.drawable.circle_good);
            } else {
                testResult.setBackgroundResource(R.drawable.circle_wonderful);
            }

            // A score of 72 is shown as "72%", and the image is hidden so only the badge remains.
            testResult.setText(result + "%");
            testImg.setVisibility(GONE);
        } else {
            TextView testResult = (TextView) findViewById(R.id.testResult);
            testResult.setVisibility(GONE);
            testImg.setVisibility(VISIBLE);
        }
    }


}
