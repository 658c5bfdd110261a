/*
 * Plays a listening exercise's audio and shows its transcript and a multiple-choice quiz, all
 * loaded from the DAO session using the dialog id passed in the intent. onCreate loads the dialog,
 * sets up the MediaPlayer, then either downloads the audio into the app's file directory with Ion
 * or plays a copy already stored there, and builds the quiz views. Playback progress is tracked in
 * isPrepaired (0 idle, 1 preparing, 2 prepared), which the play button, seek bar and completion
 * handler check before touching the player. A Runnable that reposts itself on mHandler keeps the
 * seek bar and time labels in step with the player until it is removed. The transcript and
 * question text views are passed to CustomSpanWordUtils with this activity as the
 * TranslateWordListenner, whose translateWord opens a dictionary dialog.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.listening;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.welvotor.dictionarylibrary.CustomSpanWordUtils;
import com.welvotor.dictionarylibrary.DictionaryDialogGlobe;
import com.welvotor.dictionarylibrary.TranslateWordListenner;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningCatDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialog;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningDialogDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningQuestion;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.ListeningQuestionDao;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.Utilities;
import com.rey.material.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListeningActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, TranslateWordListenner {
    private ImageView btnPlay;
    private SeekBar songProgressBar;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    private LinearLayout QuestionContainer;
    private LinearLayout grammarContainer;
    private LinearLayout showDialog;
    private LinearLayout showQuestion;
    private TextView tvDialog;
    private Utilities utils;

    /**
     * Controls the one-time replay after an early stop. It starts at 0, meaning no replay has been
     * tried yet. onCompletion sets it to the resume position. onPrepared then seeks there and sets
     * it to 1, so any later early stop ends playback normally.
     */
    private long error_pos = 0;
    /**
     * Text views whose words are registered with CustomSpanWordUtils. The dialog text is added in
     * onCreate and each question text in getQuesions, before the registration loop runs.
     */
    List<TextView> tvs = new ArrayList<TextView>();


    protected ProgressBar downloadProgressBar;
    /**
     * Seek bar scale: progress runs from 0 to 1000, so each step is a thousandth of the track.
     */
    protected int maxProgress = 1000;
    /**
     * Milliseconds between progress updates.
     */
    protected int delayHandler = 10;
    private Handler mHandler = new Handler();

    /**
     * 0 means no prepare has started, 1 means prepareAsync is pending, 2 means onPrepared has run
     * and the player can be started, paused or seeked.
     */
    private int isPrepaired = 0;
    private TrungstormsixHelper helper;
    private MediaPlayer mp;
    private TextView noData;
    private int isLoading = 0;
    private String filename;
    public String base_filename;

    DictionaryDialogGlobe dicDialog;

    String link;

    ListeningDialogDao dialogDao;
    ListeningCatDao catDao;
    ListeningQuestionDao questionDao;
    DaoSession daoSession;
    ListeningDialog dialog;

    Long dialog_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening);
        helper = new TrungstormsixHelper(this);

        //get dialog id
        this.dialog_id = getIntent().getLongExtra("dialog_id", 1);

        // The dialog must be loaded before initMP3, because initMP3 builds the local file name
        // from dialog.getAudio().
        this.daoSession = ((App) this.getApplication()).getDaoSession();
        dialogDao = daoSession.getListeningDialogDao();
        catDao = daoSession.getListeningCatDao();
        questionDao = daoSession.getListeningQuestionDao();
        dialog = dialogDao.loadByRowId(dialog_id);

        QuestionContainer = (LinearLayout) findViewById(R.id.Question);
        grammarContainer = (LinearLayout) findViewById(R.id.Grammars);

        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        btnPlay = (ImageView) findViewById(R.id.play);
        showDialog = (LinearLayout) findViewById(R.id.showDialog);
        showQuestion = (LinearLayout) findViewById(R.id.showQuestion);
        tvDialog = (TextView) findViewById(R.id.dialogText);

        tvs.add(tvDialog);
        // initMP3 runs before _downloadAudio and the play button can be used, because it creates
        // mp and sets link and filename, which both of those rely on.
        this.initMP3();
        this.initOnClick();

        // set content
        tvDialog.setText(Html.fromHtml(dialog.getDialog()));
        setTitle(dialog.getTitle() + " - English Listening");

        // get file
        if(helper.isInternetConnected()) {
            _downloadAudio();
        }

        // set question
        getQuesions(dialog.getQuestions());

        // This runs after getQuesions so that the question text views it added to tvs are
        // registered as well.
        for (TextView tv : tvs) {
            CustomSpanWordUtils.init(tv, this);
        }
    }

    @Override
    public void translateWord(String word) {
        // A new dictionary dialog is created for every word that is looked up.
        dicDialog = new DictionaryDialogGlobe(this);
        dicDialog.translate(word);
    }

    private void initOnClick() {
        btnPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch toggles playback. Playing audio is paused; paused, prepared audio
                // resumes; if nothing has been prepared yet (state 0), the first playSong is
                // started. While a prepare is pending (state 1), a touch does nothing.
                if(mp.isPlaying()) {
                    if(mp != null){
                        mp.pause();
                        btnPlay.setImageResource(R.drawable.ic_play);
                    }
                }else{
                    // Resume song
                    if(mp != null && isPrepaired == 2){
                        mp.start();
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        btnPlay.setImageResource(R.drawable.ic_pause);
                        // Updating progress bar
                        updateProgressBar();
                    } else {
                        if(isPrepaired == 0){
                            // playSong 0
                            if(helper.isInternetConnected()) {
                                playSong(0);
                            } else {
                                File MP3File = new File(filename);
                                if(MP3File.exists()) {
                                    playSong(0);
                                } else {
                                    helper.toast("Please connect to internet to get audio!");
                                }

                            }
                        }
                    }
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        // show question action
        this.showQuestion.setBackgroundResource(R.drawable.bg_green);

        this.showDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog.setBackgroundResource(R.drawable.bg_green);
                showQuestion.setBackgroundResource(R.color.colorPrimaryDark);

                tvDialog.setVisibility(View.VISIBLE);
                QuestionContainer.setVisibility(View.GONE);
            }
        });
        this.showQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestion.setBackgroundResource(R.drawable.bg_green);
                showDialog.setBackgroundResource(R.color.colorPrimaryDark);

                tvDialog.setVisibility(View.GONE);
                QuestionContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * questionshash is a JSON array of question row ids. Each question is loaded, rendered as a
     * bold text view followed by a RadioGroup of its answers, and one Check Answers button is
     * appended. The arrays and list declared here are captured by the listeners and hold the quiz
     * state for the life of the views.
     */
    public void getQuesions(String questionshash){
        // Null or very short strings, such as "[]", produce no quiz at all, not even the check
        // button.
        if(questionshash == null || questionshash.length() < 5) {
            return;
        }

        try {
            JSONArray questions = new JSONArray(questionshash);
            final ArrayList<AppCompatRadioButton> rightAnswers = new ArrayList<>();
            final int totalQuestion = questions.length();
            // questionsAnswered[i] becomes true once any answer of question i is picked.
            // correctAnsred[i] is 1 if that pick is a right answer and 0 if not. correctAnsred
            // entries stay null until a pick is made.
            final Boolean[] questionsAnswered = new Boolean[totalQuestion];
            final Integer[] correctAnsred = new Integer[totalQuestion];

            for (int i = 0; i < totalQuestion; i++) {
                questionsAnswered[i] = false; // not answered yet
                Long question_id = questions.getLong(i);
                ListeningQuestion question = questionDao.loadByRowId(question_id);

                StringBuffer questionText = new StringBuffer(question.getQuestion());
                // Questions whose text does not already start with a digit are numbered by
                // position. For example, "Where is Tom?" at i = 0 becomes "1. Where is Tom?".
                if(!Character.isDigit(questionText.charAt(0))) {
                    questionText.insert(0, (i + 1) + ". ");
                }
                TextView qcontent = new TextView(this);
                qcontent.setText(Html.fromHtml(questionText.toString()));
                qcontent.setTypeface(null, Typeface.BOLD);
                qcontent.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                qcontent.setTextSize(17);
                tvs.add(qcontent);

                QuestionContainer.addView(qcontent);

                // init answer
                RadioGroup rg = new RadioGroup(this);
                JSONArray answerhashs = new JSONArray(question.getAnswers());
                for (int j = 0; j < answerhashs.length(); j++) {
                    AppCompatRadioButton btn = new AppCompatRadioButton(this);
                    btn.setText(Html.fromHtml(answerhashs.getString(j)));
                    // The raw answer string, before HTML parsing, is compared with the stored
                    // correct answer. Any answer that matches exactly is counted as right, so two
                    // identical matching answers would both be right.
                    if(answerhashs.getString(j).equals(question.getCorrect())) {
                        rightAnswers.add(btn);
                    }
                    rg.addView(btn);
                }

                // The loop index is copied into a final local so each listener records its own
                // question's slot.
                final int qid = i;
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        questionsAnswered[qid] = true;
                        AppCompatRadioButton btn = (AppCompatRadioButton) group.findViewById(checkedId);

                        // check this btn is right
                        correctAnsred[qid] = 0;
                        for (AppCompatRadioButton rans : rightAnswers) {
                            // Identity comparison against the buttons collected above. Answer text
                            // is not compared again.
                            if(rans == btn) {
                                correctAnsred[qid] = 1; // mark is ok
                                break;
                            }
                        }
                    }
                });
                QuestionContainer.addView(rg);
            }

            // set check button
            Button btnCheck = new Button(this);
            btnCheck.applyStyle(R.style.ButtonStyle);//To Apply Style
            btnCheck.setText("Check Answers");
            btnCheck.setBackgroundResource(R.drawable.rounded_corner);
            btnCheck.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(30, 20, 30, 0);
            QuestionContainer.addView(btnCheck, lp);

            btnCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scoring is refused until every slot is true. This also guarantees that every
                    // correctAnsred entry is non-null before the sum below unboxes it.
                    for (Boolean isAnsred : questionsAnswered) {
                        if(!isAnsred) {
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

                    // count score
                    int sumA = 0;
                    for (Integer k : correctAnsred) {
                        sumA += k;
                    }
                    // Integer percentage, truncated. For example, 2 right out of 3 gives 200 / 3 =
                    // 66%.
                    helper.toast("Your Score is: " + sumA + "/" + totalQuestion + "  (" + (sumA * 100 / totalQuestion) + "%)");

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initMP3() {
        // Base URL used for both streaming and downloading. The dialog's audio name is appended to
        // it.
        this.link = "http://api.audio-host.example/audio/";
        base_filename = helper.getFileDir(ListeningActivity.this);
        // Local copy path: app file directory, a slash, then the audio name. _downloadAudio writes
        // to this same path.
        filename = base_filename + "/" + dialog.getAudio();

        // mediaplayer
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        utils = new Utilities();

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this);
        mp.setOnCompletionListener(this);
    }


    /**
     * Update timer on seekbar
     * */
    public void updateProgressBar() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, delayHandler);
    }

    /**
     * Background Runnable thread
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Runs on the thread that created mHandler, the activity's main thread, so it can
            // update views directly.
            long totalDuration = mp.getDuration();
            long currentDuration = mp.getCurrentPosition();

            // Displaying Total Duration time
            songTotalDurationLabel.setText("" + utils.milliSecondsToTimer(totalDuration));
            // Displaying time completed playing
            songCurrentDurationLabel.setText("" + utils.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            double pro = Double.valueOf(currentDuration) / Double.valueOf(totalDuration);
            pro = pro * maxProgress;
            int progress = (int)(pro);
            songProgressBar.setProgress(progress);

            // The task reposts itself every 10 ms until it is removed on pause by seeking,
            // completion, finish or destroy.
            mHandler.postDelayed(this, delayHandler);
        }
    };

    /**
     * When user starts moving the progress handler
     * */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Updates stop while the thumb is being dragged, so the timer does not move it back under
        // the user's finger.
        if(this.isPrepaired == 2)
            mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     * */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        int currentPosition = 0;
        // Converts the thumb position back to milliseconds. For example, 250 × 120000 / 1000 =
        // 30000 ms. The multiplication comes before the division so that integer math keeps the
        // precision.
        currentPosition = seekBar.getProgress() * totalDuration / maxProgress;
        // Before prepare has finished the seek is ignored, and the update task removed above is
        // not restarted.
        if(this.isPrepaired == 2) {
            mp.seekTo(currentPosition);
            updateProgressBar();
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromTouch){}

    public void onCompletion(MediaPlayer player) {
        long pos = mp.getCurrentPosition();
        // A completion more than 201 ms before the reported end counts as an early stop. A
        // completion within that margin ends playback normally.
        if((pos + 201) < mp.getDuration()) {
            // stopped early: force replay once from near the stop position
            if(error_pos == 0) {
                // The failed player is released and replaced, and the new one gets this activity
                // as its completion listener again. isPrepaired still holds its old value until
                // playSong sets it to 1.
                mp.release();
                mp = new MediaPlayer();
                // Listeners
                try {
                    mp.setOnCompletionListener(this);
                    this.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
                } catch (Exception e){

                }
                mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                // init stream
                AudioManager AudioStreamManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                AudioStreamManager.setStreamVolume(6, 1, 0);

                // error_pos is assigned after this call but before onPrepared can read it, because
                // prepareAsync reports back later on this same thread.
                playSong(0);
                error_pos = pos - 600;
                return;
            }
        }

        // Normal end: the screen may turn off again, the button shows play, and progress updates
        // stop.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.btnPlay.setImageResource(R.drawable.ic_play);
        mHandler.removeCallbacks(mUpdateTimeTask);
    }


    /**
     * Function to play a song
     * @param songIndex - index of song
     * */
    public void playSong(int songIndex){
        // The player is reset on every call, so it can move from any earlier state back to idle
        // before a new data source is set.
        try {
            mp.reset();
            File MP3File = new File(filename);
            // A stored local file is preferred. Otherwise the audio is streamed from link.
            // isLoading is only ever 0 in this class.
            if(MP3File.exists() && this.isLoading == 0) {
                mp.setDataSource(filename);
            }
            else {
                mp.setDataSource(link + dialog.getAudio());
            }
            mp.prepareAsync();
            // State 1 blocks the play button from starting a second prepare while this one is
            // pending.
            isPrepaired = 1;
            // Listeners
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // start play

                    isPrepaired = 2;
                    mp.start();
                    // Only a pending replay position greater than 1 is applied. Setting it to 1
                    // afterwards makes the replay one-shot.
                    if(error_pos > 1) {
                        mp.seekTo((int) error_pos);
                        error_pos = 1;
                    }

                    btnPlay.setImageResource(R.drawable.ic_pause);
                    // set Progress bar values
                    songProgressBar.setProgress(0);
                    // The seek bar range is set here, so progress values from the update task are
                    // read against the 0 to 1000 scale.
                    songProgressBar.setMax(maxProgress);

                    // Updating progress bar
                    updateProgressBar();
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            btnPlay.setImageResource(R.drawable.ic_play);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            btnPlay.setImageResource(R.drawable.ic_play);
        } catch (IOException e) {
            e.printStackTrace();
            btnPlay.setImageResource(R.drawable.ic_play);
        }
    }

    private void _downloadAudio() {
        this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);

        // download file again
        filename = helper.getFileDir(ListeningActivity.this) +"/"+dialog.getAudio();
        final File filemp3 = new File(filename);
        if(!filemp3.exists()) {
            // check online!
            if(!helper.isInternetConnected()) {
                helper.toast("Please connect to internet to listen to this audio!");
                return;
            }

            this.downloadProgressBar.setVisibility(View.VISIBLE);
            // Ion downloads the audio straight into filemp3 and drives downloadProgressBar while
            // it runs. The progress callback is empty.
            Ion.with(this)
                    .load(link + dialog.getAudio())
                    .progressBar(this.downloadProgressBar)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {

                        }
                    })
                    // write to a file
                    .write(filemp3)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // The completion Exception is not checked. Any error in this callback,
                            // including a null file, is caught and logged instead of being thrown.
                            try {
                                ListeningActivity.this.downloadProgressBar.setVisibility(View.GONE);
                                if (file.exists()) {
                                    // Playback starts automatically after the download, unless the
                                    // player is already playing.
                                    if (!mp.isPlaying()) {
                                        playSong(0);
                                    }
                                }
                            } catch (Exception er) {
                                Log.e("error", er.toString());
                            }
                        }
                    });
        } else {
            // An existing local copy starts playing right away when the screen opens.
            if(filemp3.exists()) {
                playSong(0);
            }
        }
    }

    @Override
    public void finish() {
        // Unregister since the activity is about to be closed.
        if(mp != null) {
            // Stopping and removing the update task before release keeps the Runnable from calling
            // a released player.
            if (mp.isPlaying()) mp.stop();
            this.mHandler.removeCallbacks(this.mUpdateTimeTask);
            mp.release();
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A destroy without finish(), as on a rotation, releases the player too.
        this.mHandler.removeCallbacks(this.mUpdateTimeTask);
        if(mp != null) mp.release();
        super.onDestroy();
    }
}
