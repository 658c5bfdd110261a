/*
 * Fetches one grammar test from the server as a JSON array of questions and turns it into a quiz.
 * onCreate builds the request URL from the extras, and _loadQuestions checks the connection and
 * fetches it with Ion behind a spinner. The callback hands a 200 body to showQuestions and
 * otherwise falls back to showNoData. showQuestions adds a bold question and a radio group for
 * each question, then a button that scores the test. The radio listeners and the button share two
 * arrays indexed by question number: whether it was answered and whether the choice was right.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.rey.material.widget.Button;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One grammar test: a page of a category's questions (extras cat_id and position, the 0-based
 * page) or a random test (extras number, category and level). A page's score is saved under
 * "grammarTest_<cat_id>_<position>", which GrammarTestListViewAdapter reads.
 */
public class GrammarTestByCatActivity extends BaseActivity {
    private TrungstormsixHelper helper;
    private LinearLayout QuestionContainer;
    private TextView noData;
    /**
     * Stays null for a random test, and that null is what keeps a random test's score from being
     * saved.
     */
    Long cat_id;
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_test_by_cat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        helper = new TrungstormsixHelper(this);

        QuestionContainer = (LinearLayout) findViewById(R.id.Question);
        noData = (TextView) findViewById(R.id.noData);

        String link;
        if (getIntent().hasExtra("cat_id")) {
            cat_id = getIntent().getLongExtra("cat_id", 0);
            position = getIntent().getIntExtra("position", 0);
            // For cat_id 5 and position 2 the URL ends in /questions/5/2 and the title reads
            // Grammar Test 3.
            link = AppConfig.SERVER_LINK + "/questions/" + cat_id + "/" + position;
            setTitle("Grammar Test " + (position + 1));
        } else {
            // Missing extras fall back to 25 questions, category 0 and level 0.
            link = AppConfig.SERVER_LINK + "/random-questions?number=" + getIntent().getIntExtra("number", 25)
                    + "&category=" + getIntent().getIntExtra("category", 0)
                    + "&level=" + getIntent().getIntExtra("level", 0);
            setTitle("Grammar Random Test");
        }

        _loadQuestions(link);

        if (helper.isShowAd()) App._loadBanner(this, helper);
    }

    private void _loadQuestions(String link) {
        // Without a connection no request is made and no spinner is shown; only the message
        // appears.
        if (!helper.isInternetConnected()) {
            showNoData();
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getResources().getString(R.string.downloading_lessons));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        Ion.with(this)
                .load(link)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // A failed request gives a null response, so it and any non-200 status
                        // both end in the noData message; the exception itself is not read. The
                        // spinner is dismissed on every path.
                        if (response != null && response.getHeaders().code() == 200) {
                            showQuestions(response.getResult());
                        } else {
                            showNoData();
                        }
                        progress.dismiss();
                    }
                });
    }

    private void showNoData() {
        noData.setText(R.string.connect_internet_to_load_lessons);
        noData.setVisibility(View.VISIBLE);
    }

    /**
     * Adds each question with its answers as a radio group, then a Check Answers button, as
     * ListeningActivity.getQuesions does. An empty or malformed list shows the noData message.
     */
    private void showQuestions(String result) {
        try {
            JSONArray questions = new JSONArray(result);
            final ArrayList<AppCompatRadioButton> rightAnswers = new ArrayList<>();
            final int totalQuestion = questions.length();
            if (totalQuestion == 0) {
                showNoData();
                return;
            }
            // Every slot is set to false in the loop, and the button is only added after the loop
            // ends, so the button's unboxing check never meets null.
            final Boolean[] questionsAnswered = new Boolean[totalQuestion];
            // Slots stay null until their group is checked. The button sums them only after every
            // question is answered, so no null is unboxed.
            final Integer[] correctAnsred = new Integer[totalQuestion];

            for (int i = 0; i < totalQuestion; i++) {
                questionsAnswered[i] = false; // not answered yet
                JSONObject question = questions.getJSONObject(i);

                StringBuffer questionText = new StringBuffer(question.getString("question"));
                // Numbers questions that don't already start with a digit: at index 0, "Choose the
                // verb" becomes "1. Choose the verb", while text starting with "3)" keeps its own
                // number. Empty text becomes "1. ".
                if (questionText.length() == 0 || !Character.isDigit(questionText.charAt(0))) {
                    questionText.insert(0, (i + 1) + ". ");
                }
                TextView qcontent = new TextView(this);
                qcontent.setText(Html.fromHtml(questionText.toString()));
                qcontent.setTypeface(null, Typeface.BOLD);
                qcontent.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                qcontent.setTextSize(17);
                QuestionContainer.addView(qcontent);

                RadioGroup rg = new RadioGroup(this);
                JSONArray answerhashs = question.getJSONArray("answers");
                for (int j = 0; j < answerhashs.length(); j++) {
                    AppCompatRadioButton btn = new AppCompatRadioButton(this);
                    btn.setText(Html.fromHtml(answerhashs.getString(j)));
                    // The right answer is found by exact equality of the raw string, before HTML
                    // rendering, with correct. If no answer matches, that question can never
                    // score; if several match, each counts as right.
                    if (answerhashs.getString(j).equals(question.getString("correct"))) {
                        rightAnswers.add(btn);
                    }
                    rg.addView(btn);
                }

                // The listener needs a final copy of the loop index.
                final int qid = i;
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        questionsAnswered[qid] = true;
                        // The checked button is looked up by id inside this group and compared
                        // with the collected right buttons. A changed choice overwrites the
                        // earlier 1 or 0.
                        correctAnsred[qid] = rightAnswers.contains(group.findViewById(checkedId)) ? 1 : 0;
                    }
                });
                QuestionContainer.addView(rg);
            }

            Button btnCheck = new Button(this);
            btnCheck.applyStyle(R.style.ButtonStyle);//To Apply Style
            btnCheck.setText("Check Answers");
            btnCheck.setBackgroundResource(R.drawable.rounded_corner);
            btnCheck.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, not scaled by density.
            lp.setMargins(30, 20, 30, 0);
            QuestionContainer.addView(btnCheck, lp);

            btnCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One unanswered question stops the check with a toast, before any
                    // highlighting or saving.
                    for (Boolean isAnsred : questionsAnswered) {
                        if (!isAnsred) {
                            helper.toast("Please answer all questions first!");
                            return;
                        }
                    }

                    // highlight the right answers
                    for (AppCompatRadioButton btn : rightAnswers) {
                        btn.setTypeface(null, Typeface.BOLD);
                        btn.setTextSize(17);
                        btn.setTextColor(getResources().getColor(R.color.player));
                    }

                    int sumA = 0;
                    for (Integer k : correctAnsred) {
                        sumA += k;
                    }
                    // Integer division truncates: 7 right out of 9 gives 700 / 9 = 77.
                    int percent = sumA * 100 / totalQuestion;
                    // Only a page of a category keeps its score, for the tests list's badge.
                    if (cat_id != null) {
                        // Each check overwrites the stored score, so retaking page 2 of category 5
                        // replaces grammarTest_5_2 even with a lower percent.
                        helper.setIntPref("grammarTest_" + cat_id + "_" + position, percent);
                    }
                    helper.toast("Your Score is: " + sumA + "/" + totalQuestion + "  (" + percent + "%)");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON, or a question missing question, answers or correct, ends here and
            // shows the noData message.
            showNoData();
        }
    }
}
