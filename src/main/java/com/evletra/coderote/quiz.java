/*
 * Runs a timed 40-question quiz split into four steps of ten questions, with a photo, texts and a
 * sound for each question, a moving car animation, and banner and interstitial ads behind a
 * consent check. Each step opens with an intro dialog from Show_Step, and whenStart (question 1)
 * or next (every later question) loads the question. The per-question countdown is started only by
 * a second timer that lasts as long as the question's sound. Validating shows a feedback dialog,
 * while running out of time moves on directly; at questions 10, 20, 30 and 40 Show_Step_Result
 * reports the step's score before the next step or the final score. The shared fields cq, mark,
 * prev_marks, step_num and the answer flags tie all these callbacks together, and restart() resets
 * them for another run.
 */
package com.evletra.coderote;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Moving the activity into the background ends the whole process (see onPause) unless an
 * interstitial is on screen, so none of the fields below are saved or restored.
 */
public class quiz extends AppCompatActivity {
    /**
     * Holds whichever step, step-result or feedback dialog was built last; the sound-length timers
     * check whether it is showing, so the countdown does not start while one of these dialogs is
     * open.
     */
    private Dialog alert;
    /**
     * Final score dialog, kept apart from alert so the Retry handler cancels exactly this one.
     */
    private Dialog result_dialog;
    private Button btn1, btn2, btn3, btn4;
    private TextView current_question, current_grade, time_elapsed, question, answer1, answer2, answer3, answer4;
    private ImageView photo, car;
    private MediaPlayer player;
    /**
     * Single countdown instance reused for every question; it is cancelled before each new
     * question and started again only from the sound-length timer's onFinish.
     */
    private CountDownTimer timer;
    /**
     * Rebuilt for every question with the duration of that question's sound. It is the only code
     * path that calls timer.start(), so it has to be cancelled whenever the question changes, or a
     * stale instance would start the countdown partway through a later question.
     */
    private CountDownTimer after;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Number of the question on screen, 1 to 40. next() raises it to 41 only to reach the
     * final-score branch. It is also built into resource and asset names such as photo<cq>, q<cq>,
     * q<cq>r1, fv<cq>, ff<cq> and sound<cq>.mp3.
     */
    private int cq = 1;
    /**
     * Running total of answers the validate button accepted, across all four steps; it is reset
     * only by restart().
     */
    private int mark = 0;
    /**
     * Current step, 1 to 4. It selects the step<n>, step_msg<n>, step_result<n> and
     * step_result_msg<n> strings and is increased after each step result at questions 10, 20 and
     * 30.
     */
    private int step_num = 1;
    /**
     * Value of mark when the previous step result was dismissed, so mark - prev_marks is the score
     * of the current step alone.
     */
    private int prev_marks = 0;
    /**
     * Pressed state of each answer button, flipped on every click and used only to choose between
     * the normal and the pressed drawable; these flags follow the button, not the answer slot.
     */
    private Boolean btn1_boolean = false;
    private Boolean btn2_boolean = false;
    private Boolean btn3_boolean = false;
    private Boolean btn4_boolean = false;
    /**
     * Logical answer slots written by the buttons. Which button writes which slot changes from
     * question to question. The validate button accepts an answer only when answer1_selected is
     * the only slot set, so the button wired to answer1_selected is the one counted as right.
     */
    private Boolean answer1_selected = false;
    private Boolean answer2_selected = false;
    private Boolean answer3_selected = false;
    private Boolean answer4_selected = false;

    // GDPR Stuff
    private static final String TAG = "ConsentInfo";
    /**
     * Shared by the banner and interstitial loads; requestNewInterstitial sends whatever it holds
     * while IsPERSONALIZED is still null.
     */
    AdRequest adRequest;
    /**
     * Null until a consent status is resolved; afterwards, true or false picks a plain request or
     * an npa request each time the interstitial is reloaded.
     */
    Boolean IsPERSONALIZED = null;
    /**
     * Consent form built in BuildAndShowConsentForm; ShowForm does nothing while this is null.
     */
    ConsentForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz);

        mAdView = findViewById(R.id.adView);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_id));

        // GDPR stuff
        CollectConsent();

        // Hide The Notification Bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Initialize
        car = findViewById(R.id.car);
        photo = findViewById(R.id.photo);
        current_question = findViewById(R.id.current_question);
        current_grade = findViewById(R.id.current_grade);
        time_elapsed = findViewById(R.id.time_elapsed);
        question = findViewById(R.id.question);
        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);
        answer4 = findViewById(R.id.answer4);
        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        btn4 = findViewById(R.id.btn4);
        Button validate = findViewById(R.id.validate);

        // Text
        current_question.setText(String.valueOf(cq));

        // Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                isInterstitialAdShowing = false;
            }
        });

        // The banner is made visible only once an ad has loaded, so if no ad loads, its visibility
        // stays as set in the layout.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // Answers Buttons Click Listeners
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wiring for question 1: btn1 toggles answer4_selected, so any selection that
                // includes btn1 is judged wrong. next() gives the same mapping to the questions in
                // its second case list.
                btn1_boolean = !btn1_boolean;
                if (!btn1_boolean){
                    answer4_selected = false;
                    btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
                }
                if (btn1_boolean){
                    answer4_selected = true;
                    btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1_pressed));
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn2 writes slot 2 here and in two of next()'s mappings; only next()'s default
                // case rewires it to answer1_selected.
                btn2_boolean = !btn2_boolean;
                if (!btn2_boolean){
                    answer2_selected = false;
                    btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
                }
                if (btn2_boolean){
                    answer2_selected = true;
                    btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2_pressed));
                }
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn3 writes answer3_selected in this wiring and in all three of next()'s
                // mappings, so pressing it always makes the answer count as wrong.
                btn3_boolean = !btn3_boolean;
                if (!btn3_boolean){
                    answer3_selected = false;
                    btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3));
                }
                if (btn3_boolean){
                    answer3_selected = true;
                    btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3_pressed));
                }
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For question 1, btn4 sets answer1_selected, so btn4 pressed on its own is the
                // only selection the validate button accepts here.
                btn4_boolean = !btn4_boolean;
                if (!btn4_boolean){
                    answer1_selected = false;
                    btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4));
                }
                if (btn4_boolean){
                    answer1_selected = true;
                    btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4_pressed));
                }
            }
        });

        // Validate Button Click Listener
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The car and the countdown are stopped before judging, so the countdown's
                // onFinish cannot also advance the question while the feedback dialog is open.
                car.clearAnimation();
                timer.cancel();
                // The answer counts as right only if answer1_selected is set and the other three
                // slots are clear. Pressing nothing, or the right button plus any other, counts as
                // wrong: at question 1, pressing btn4 and btn2 sets answer1 and answer2, which
                // leads to answer_false.
                if (answer1_selected && !answer4_selected && !answer2_selected && !answer3_selected) {
                    answer_true();
                }
                else {
                    answer_false();
                }
            }
        });

        // Timer
        timer = new CountDownTimer(getResources().getInteger(R.integer.question_duration) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            // On expiry there is no feedback dialog and no mark. At 10, 20, 30 and 40 it goes to
            // the step result, and at any other number to next(). The length is question_duration
            // seconds, converted to milliseconds, and the ticks are ignored.
            public void onFinish() {
                switch(cq) {
                    case 10:
                        Show_Step_Result();
                        break;
                    case 20:
                        Show_Step_Result();
                        break;
                    case 30:
                        Show_Step_Result();
                        break;
                    case 40:
                        Show_Step_Result();
                        break;
                    default:
                        next();
                }
            }

        };

        // Start The Quiz
        Show_Step();
    }

    /**
     * Loads question cq without rewiring the answer buttons; it is called only from the step
     * intro's OK button when cq is 1. It therefore relies on onCreate's listeners, or on those
     * left by question 40, which use the same mapping as question 1 after restart().
     */
    private void whenStart(){
        // Timer
        timer.cancel();

        // Photo
        Glide.with(this)
                .load("file:///android_asset/images/photo" + cq +"." + getResources().getString(R.string.images_extension))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(photo);
        current_question.setText(String.valueOf(cq));

        // QA
        question.setText(getResources().getString(getResources().getIdentifier("q" + cq,"string" ,getPackageName())));
        // Answer texts are looked up by built names: for cq = 1 these are q1r1 to q1r4, so every
        // question from 1 to 40 needs all four strings plus q<cq>.
        answer1.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r1","string" ,getPackageName())));
        answer2.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r2","string" ,getPackageName())));
        answer3.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r3","string" ,getPackageName())));
        answer4.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r4","string" ,getPackageName())));

        // Animation
        move_car();

        // Sounds
        playSound("sounds/sound1.mp3");

        // Waits for the intro sound to end before starting the countdown. player.getDuration() is
        // usable here because playSound prepares the player synchronously before it returns.
        after = new CountDownTimer(player.getDuration(), 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // alert is null only when no dialog has been built yet; otherwise the countdown
                // starts only if the last dialog has already been dismissed.
                if (alert != null){
                    if (!alert.isShowing()) {
                        timer.start();
                    }
                }
                else {
                    timer.start();
                }
            }

        };
        after.start();
    }

    /**
     * Shows the intro dialog for step_num. Its OK button either loads the first question or moves
     * from the last question of the previous step into the new step.
     */
    private void Show_Step(){
        // Nothing is shown once the activity is finishing; any exception while building the dialog
        // is printed and swallowed.
        if(!isFinishing()) {
            try{
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.alert);
                // The dialog is not cancelable, so the back key cannot dismiss it and only its OK
                // button continues the quiz.
                alert.setCancelable(false);
                TextView title = alert.findViewById(R.id.title);
                TextView msg = alert.findViewById(R.id.msg);
                Button ok_button = alert.findViewById(R.id.btn);

                // Title
                title.setText(getResources().getString(getResources().getIdentifier("step" + step_num,"string" ,getPackageName())));

                // Msg
                msg.setText(getResources().getString(getResources().getIdentifier("step_msg" + step_num,"string" ,getPackageName())));

                // Ok Button
                ok_button.setText(getResources().getString(R.string.ok));
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();
                        // Exactly one of these checks matches, because this dialog is shown only
                        // at cq 1, 10, 20 or 30. At cq 1 the first question loads in place; at the
                        // others next() moves on to 11, 21 or 31.
                        if (cq == 1) whenStart();
                        if (cq == 10) next();
                        if (cq == 20) next();
                        if (cq == 30) next();
                    }
                });

                // Show alert
                alert.show();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the step that just ended as mark - prev_marks out of 10. For example, with mark 15
     * after question 20 and prev_marks 7, it shows 8/10. It is reached from the countdown,
     * answer_true and answer_false, and only at cq 10, 20, 30 or 40.
     */
    private void Show_Step_Result(){
        if(!isFinishing()) {
            try{
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.alert);
                alert.setCancelable(false);
                TextView title = alert.findViewById(R.id.title);
                TextView msg = alert.findViewById(R.id.msg);
                Button ok_button = alert.findViewById(R.id.btn);

                // Title
                title.setText(getResources().getString(getResources().getIdentifier("step_result" + step_num,"string" ,getPackageName())));

                // Msg
                msg.setText(
                        getResources().getString(getResources().getIdentifier("step_result_msg" + step_num,"string" ,getPackageName()))
                        + (mark - prev_marks) + "/10"
                );

                // Ok Button
                ok_button.setText(getResources().getString(R.string.ok));
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get Marks
                        prev_marks = mark;

                        // prev_marks was updated just before this, so the next step's result
                        // counts only that step's own marks.
                        alert.cancel();
                        // At 10, 20 and 30 the next step's intro follows and step_num moves to its
                        // strings; at 40, next() raises cq to 41 and shows the final score.
                        if (cq == 10) {
                            step_num ++;
                            Show_Step();
                        }
                        if (cq == 20) {
                            step_num ++;
                            Show_Step();
                        }
                        if (cq == 30) {
                            step_num ++;
                            Show_Step();
                        }
                        if (cq == 40) next();
                        // The interstitial opens on top of whichever dialog was just shown. The
                        // flag is set first so that the onPause which follows as the ad covers the
                        // activity does not kill the process.
                        if (mInterstitialAd.isLoaded()) {
                            isInterstitialAdShowing = true;
                            mInterstitialAd.show();
                        }
                    }
                });

                // Show alert
                alert.show();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a mark, updates the score text, stops the question sound and shows the fv<cq>
     * explanation. Its Next button then routes exactly as the countdown's expiry does.
     */
    private void answer_true(){
        player.stop();

        // Mark Measurement
        mark ++;

        // Mark Show
        current_grade.setText(String.valueOf(mark));

        if(!isFinishing()) {
            try{
                // Stored in alert so that a sound-length timer still pending sees a dialog showing
                // and does not start the countdown behind it.
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.alert);
                alert.setCancelable(false);
                TextView title = alert.findViewById(R.id.title);
                TextView msg = alert.findViewById(R.id.msg);
                Button ok_button = alert.findViewById(R.id.btn);

                // Title
                title.setText(getResources().getString(R.string.q)+ " " + String.valueOf(cq));

                // Msg
                msg.setText(getResources().getString(getResources().getIdentifier("fv" + cq,"string" ,getPackageName())));

                // Ok Button
                ok_button.setText(getResources().getString(R.string.next));
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();
                        // At 10, 20, 30 and 40 the step result comes first, so a step boundary is
                        // never skipped by answering.
                        switch(cq) {
                            case 10:
                                Show_Step_Result();
                                break;
                            case 20:
                                Show_Step_Result();
                                break;
                            case 30:
                                Show_Step_Result();
                                break;
                            case 40:
                                Show_Step_Result();
                                break;
                            default:
                                next();
                        }
                    }
                });

                // Show alert
                alert.show();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as answer_true, but with no change to mark and with the ff<cq> explanation text.
     */
    private void answer_false(){
        player.stop();

        if(!isFinishing()) {
            try{
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.alert);
                alert.setCancelable(false);
                TextView title = alert.findViewById(R.id.title);
                TextView msg = alert.findViewById(R.id.msg);
                Button ok_button = alert.findViewById(R.id.btn);

                // Title
                title.setText(getResources().getString(R.string.q)+ " " + String.valueOf(cq));

                // Msg
                msg.setText(getResources().getString(getResources().getIdentifier("ff" + cq,"string" ,getPackageName())));

                // Ok Button
                ok_button.setText(getResources().getString(R.string.next));
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();
                        switch(cq) {
                            case 10:
                                Show_Step_Result();
                                break;
                            case 20:
                                Show_Step_Result();
                                break;
                            case 30:
                                Show_Step_Result();
                                break;
                            case 40:
                                Show_Step_Result();
                                break;
                            default:
                                next();
                        }
                    }
                });

                // Show alert
                alert.show();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves to question cq + 1. It resets all selections, restarts the car and rewires which
     * button sets answer1_selected for the new number. It then loads the photo, texts and sound,
     * and builds a new sound-length timer; past question 40 it shows the final score dialog
     * instead.
     */
    private void next(){
        // Variables
        cq ++;
        // Flags and drawables are reset before the new listeners are attached, so no selection
        // from the previous question carries into the next validation.
        clear();

        // Move Car
        move_car();

        // If This Is Not The Last Question
        if (cq <= 40) {
            timer.cancel();
            clear();

            // Answers
            switch (cq){
                // Questions 2, 5, 10, 12, 15, 20, 22, 25, 30, 31, 33 and 36: each button writes
                // the slot with its own number, so btn1 is the button that sets answer1_selected.
                case 2:
                case 5:
                case 10:
                case 12:
                case 15:
                case 20:
                case 22:
                case 25:
                case 30:
                case 31:
                case 33:
                case 36:
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn1_boolean = !btn1_boolean;
                            if (!btn1_boolean){
                                answer1_selected = false;
                                btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
                            }
                            if (btn1_boolean){
                                answer1_selected = true;
                                btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1_pressed));
                            }
                        }
                    });
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn2_boolean = !btn2_boolean;
                            if (!btn2_boolean){
                                answer2_selected = false;
                                btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
                            }
                            if (btn2_boolean){
                                answer2_selected = true;
                                btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2_pressed));
                            }
                        }
                    });
                    btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn3_boolean = !btn3_boolean;
                            if (!btn3_boolean){
                                answer3_selected = false;
                                btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3));
                            }
                            if (btn3_boolean){
                                answer3_selected = true;
                                btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3_pressed));
                            }
                        }
                    });
                    btn4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn4_boolean = !btn4_boolean;
                            if (!btn4_boolean){
                                answer4_selected = false;
                                btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4));
                            }
                            if (btn4_boolean){
                                answer4_selected = true;
                                btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4_pressed));
                            }
                        }
                    });
                    break;
                // Questions 4, 6, 8, 9, 11, 14, 16, 18, 19, 21, 24, 26, 28, 29, 32, 35, 37, 39 and
                // 40 use the same wiring as question 1 in onCreate: btn4 sets answer1_selected and
                // btn1 sets answer4_selected.
                case 4:
                case 6:
                case 8:
                case 9:
                case 11:
                case 14:
                case 16:
                case 18:
                case 19:
                case 21:
                case 24:
                case 26:
                case 28:
                case 29:
                case 32:
                case 35:
                case 37:
                case 39:
                case 40:
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn1_boolean = !btn1_boolean;
                            if (!btn1_boolean){
                                answer4_selected = false;
                                btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
                            }
                            if (btn1_boolean){
                                answer4_selected = true;
                                btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1_pressed));
                            }
                        }
                    });
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn2_boolean = !btn2_boolean;
                            if (!btn2_boolean){
                                answer2_selected = false;
                                btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
                            }
                            if (btn2_boolean){
                                answer2_selected = true;
                                btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2_pressed));
                            }
                        }
                    });
                    btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn3_boolean = !btn3_boolean;
                            if (!btn3_boolean){
                                answer3_selected = false;
                                btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3));
                            }
                            if (btn3_boolean){
                                answer3_selected = true;
                                btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3_pressed));
                            }
                        }
                    });
                    btn4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn4_boolean = !btn4_boolean;
                            if (!btn4_boolean){
                                answer1_selected = false;
                                btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4));
                            }
                            if (btn4_boolean){
                                answer1_selected = true;
                                btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4_pressed));
                            }
                        }
                    });
                    break;
                // The remaining numbers up to 40 reached here are 3, 7, 13, 17, 23, 27, 34 and 38.
                // btn1 and btn2 swap slots, so btn2 sets answer1_selected, while btn3 and btn4
                // keep their own.
                default:
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn1_boolean = !btn1_boolean;
                            if (!btn1_boolean){
                                answer2_selected = false;
                                btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
                            }
                            if (btn1_boolean){
                                answer2_selected = true;
                                btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1_pressed));
                            }
                        }
                    });
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn2_boolean = !btn2_boolean;
                            if (!btn2_boolean){
                                answer1_selected = false;
                                btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
                            }
                            if (btn2_boolean){
                                answer1_selected = true;
                                btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2_pressed));
                            }
                        }
                    });
                    btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn3_boolean = !btn3_boolean;
                            if (!btn3_boolean){
                                answer3_selected = false;
                                btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3));
                            }
                            if (btn3_boolean){
                                answer3_selected = true;
                                btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3_pressed));
                            }
                        }
                    });
                    btn4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn4_boolean = !btn4_boolean;
                            if (!btn4_boolean){
                                answer4_selected = false;
                                btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4));
                            }
                            if (btn4_boolean){
                                answer4_selected = true;
                                btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4_pressed));
                            }
                        }
                    });
                    break;
            }

            // Text
            current_question.setText(String.valueOf(cq));

            // Timer
            timer.cancel();
            // Cancelling the previous question's sound-length timer keeps it from starting this
            // question's countdown before this question's sound has ended.
            after.cancel();

            // Photo
            Glide.with(this)
                    .load("file:///android_asset/images/photo" + cq +"." + getResources().getString(R.string.images_extension))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(photo);
            current_question.setText(String.valueOf(cq));

            // QA
            question.setText(getResources().getString(getResources().getIdentifier("q" + cq,"string" ,getPackageName())));
            // Same built names as in whenStart: for cq = 7 the texts come from q7 and q7r1 to
            // q7r4.
            answer1.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r1","string" ,getPackageName())));
            answer2.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r2","string" ,getPackageName())));
            answer3.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r3","string" ,getPackageName())));
            answer4.setText(getResources().getString(getResources().getIdentifier("q" + cq + "r4","string" ,getPackageName())));

            // Sounds
            playSound("sounds/sound" + cq + ".mp3");

            // Built after playSound, so getDuration refers to sounds/sound<cq>.mp3; for cq = 7,
            // the countdown waits for sound7.mp3 to finish.
            after = new CountDownTimer(player.getDuration(), 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (alert != null){
                        if (!alert.isShowing()) {
                            timer.start();
                        }
                    }
                    else {
                        timer.start();
                    }
                }

            };
            after.start();
        }
        // If This Is The Last Question
        else{
            // Reached with cq = 41, after question 40's step result was dismissed.
            timer.cancel();
            // Stops the last question's sound timer from starting the countdown after the result.
            after.cancel();
            if(!isFinishing()) {
                try{
                    result_dialog = new Dialog(this);
                    result_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    result_dialog.setContentView(R.layout.result);
                    result_dialog.setCancelable(false);
                    TextView title = result_dialog.findViewById(R.id.title);
                    TextView msg = result_dialog.findViewById(R.id.msg);
                    Button btn = result_dialog.findViewById(R.id.btn);

                    // Title
                    title.setText(getResources().getString(R.string.mark));

                    // Msg
                    msg.setText(getResources().getString(R.string.g)+ " " + String.valueOf(mark));

                    // Retry Button
                    btn.setText(getResources().getString(R.string.retry));
                    // Retry closes the score dialog, cancels the countdown once more and starts
                    // again from question 1 through the step 1 intro.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result_dialog.cancel();
                            timer.cancel();
                            restart();
                        }
                    });

                    // Show alert
                    result_dialog.show();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the asset before touching the current player, so if openFd throws, the previous player
     * is kept. Otherwise the old player is released and a new one is prepared synchronously and
     * started, which makes getDuration valid as soon as this returns. Any failure is only printed.
     */
    private void playSound(String data_source){
        try {
            AssetFileDescriptor afd = getAssets().openFd(data_source);
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.start();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears all eight selection flags and restores the four normal drawables; it runs on every
     * question change so each question starts with nothing pressed.
     */
    private void clear(){
        answer1_selected = false;
        answer2_selected = false;
        answer3_selected = false;
        answer4_selected = false;
        btn1_boolean = false;
        btn2_boolean = false;
        btn3_boolean = false;
        btn4_boolean = false;
        btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
        btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
        btn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn3));
        btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn4));
    }

    /**
     * Resets the question, score, step counters and score text, and cancels any pending
     * sound-length timer. It then re-enters through Show_Step, whose OK button at cq 1 calls
     * whenStart. The button listeners are left as question 40 set them.
     */
    private void restart(){
        cq = 1;
        mark = 0;
        current_grade.setText(String.valueOf(mark));
        prev_marks = 0;
        step_num = 1;
        after.cancel();
        current_question.setText(String.valueOf(cq));
        Show_Step();
    }

    /**
     * Set to true just before the interstitial is shown and cleared in onAdClosed; onPause reads
     * it to decide whether to end the process.
     */
    private boolean isInterstitialAdShowing = false;
    /**
     * Once consent is known, it builds a plain request or an npa request. While IsPERSONALIZED is
     * still null it sends adRequest unchanged; the consent callbacks call it before assigning that
     * flag, so the first interstitial uses the request built just before the call.
     */
    private void requestNewInterstitial() {
        if(IsPERSONALIZED != null) {
            if (IsPERSONALIZED) {
                // Request a personalized ad from AdMob.
                adRequest = new AdRequest.Builder().build();
            } else if (!IsPERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        // Admob will deliver none personalized ads.
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        }

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Slides the car to the right by answers_layout_width plus car_additional_distance, each read
     * in pixels and truncated to int, over question_duration seconds. It starts as soon as the
     * question loads, not when the countdown starts. fillAfter keeps the car at the end point
     * until clearAnimation or the next start.
     */
    private void move_car(){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0,
                (int) getResources().getDimension(R.dimen.answers_layout_width) + (int) getResources().getDimension(R.dimen.car_additional_distance),
                0,
                0
        );
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(getResources().getInteger(R.integer.question_duration) * 1000);
        car.startAnimation(translateAnimation);
    }

    /**
     * 100 ms after every pause, the process is killed unless isInterstitialAdShowing is true, so
     * leaving the screen ends the quiz and discards its progress.
     */
    @Override
    protected void onPause() {
        super.onPause();

        CountDownTimer countDownTimer = new CountDownTimer(100, 100) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (!isInterstitialAdShowing) android.os.Process.killProcess(android.os.Process.myPid());
            }

        };
        countDownTimer.start();
    }

    /**
     * Asks the consent SDK for the stored status under publisher_id. Depending on the status, it
     * loads the banner and the first interstitial with a plain or an npa request. UNKNOWN opens
     * the consent form inside the EEA or at an unknown location, and is treated as personalized
     * elsewhere. A failed update only writes logs, and no ad is requested.
     */
    private void CollectConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {getResources().getString(R.string.publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d(TAG, "onConsentInfoUpdated");
                // User's consent status successfully updated.
                switch (consentStatus) {
                    case PERSONALIZED:
                        Log.d(TAG, "PERSONALIZED");

                        // Request a personalized ad from AdMob.
                        adRequest = new AdRequest.Builder().build();

                        // Admob define
                        mAdView.loadAd(adRequest);

                        //Keep wants to show ad ready
                        requestNewInterstitial();
                        Log.d(TAG, "Showing PERSONALIZED Ads");
                        IsPERSONALIZED = true;

                        break;
                    case NON_PERSONALIZED:
                        Log.d(TAG, "NON_PERSONALIZED");

                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");

                        adRequest = new AdRequest.Builder()
                                // Admob will deliver none personalized ads.
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();

                        mAdView.loadAd(adRequest);
                        requestNewInterstitial();
                        Log.d(TAG, "Showing NON PERSONALIZED Ads");
                        IsPERSONALIZED = false;
                        break;
                    case UNKNOWN:
                        Log.d(TAG, "UNKNOWN");

                        if (ConsentInformation.getInstance(quiz.this).isRequestLocationInEeaOrUnknown()) {
                            Log.d(TAG, "Request Location Is In Eea");
                            BuildAndShowConsentForm();
                        }
                        else {
                            Log.d(TAG, "Request Location Is Not In Eea");
                            // Request a personalized ads from AdMob.
                            adRequest = new AdRequest.Builder().build();

                            // Admob define
                            mAdView.loadAd(adRequest);

                            //Keep wants to show ad ready
                            requestNewInterstitial();
                            Log.d(TAG, "Showing PERSONALIZED Ads");
                            IsPERSONALIZED = true;
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.

                Log.d(TAG, "onFailedToUpdateConsentInfo");
                Log.d(TAG, errorDescription);
            }

        });
    }

    /**
     * Builds a consent form offering both personalized and non-personalized ads and starts loading
     * it; it is shown only from onConsentFormLoaded. If privacy_policy_URL is malformed, the error
     * is printed and the builder receives null.
     */
    private void BuildAndShowConsentForm () {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getResources().getString(R.string.privacy_policy_URL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d(TAG, "onConsentFormLoaded");
                        // Consent form loaded successfully.
                        ShowForm();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d(TAG, "onConsentFormOpened");
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d(TAG, "onConsentFormClosed");
                        // Consent form was closed.
                        Log.d(TAG, consentStatus.toString());
                        // Only these two statuses load ads and set IsPERSONALIZED; any other
                        // status on close leaves both unchanged.
                        switch (consentStatus) {
                            case PERSONALIZED:
                                adRequest = new AdRequest.Builder().build();

                                // Admob define
                                mAdView.loadAd(adRequest);

                                //Keep wants to show ad ready
                                requestNewInterstitial();
                                Log.d(TAG, "Showing PERSONALIZED Ads");
                                IsPERSONALIZED = true;

                                break;
                            case NON_PERSONALIZED:
                                Bundle extras = new Bundle();
                                extras.putString("npa", "1");

                                adRequest = new AdRequest.Builder()
                                        // Admob will deliever none personalized ads.
                                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                        .build();

                                // Admob define
                                mAdView.loadAd(adRequest);

                                //Keep wants to show ad ready
                                requestNewInterstitial();
                                Log.d(TAG, "Showing NON PERSONALIZED Ads");
                                IsPERSONALIZED = false;
                                break;
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d(TAG, "onConsentFormError");
                        Log.d(TAG, errorDescription);
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    /**
     * Shows the form only after it has been built; the null check covers calls made before
     * BuildAndShowConsentForm ever ran.
     */
    private void ShowForm () {
        if (form != null) {
            form.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The settings item reopens the consent form only for EEA or unknown locations, and reports
     * the item as handled in both cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
                BuildAndShowConsentForm();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
