/*
 * Checks the quiz end to end by feeding it QuizRun's tap strings and comparing what QuizRun reads
 * back from the screen. Each test first drops Glide's singleton, then launches a fresh activity
 * and may answer the first-run consent form. Expected texts are built from string resources looked
 * up by name, so they follow the app's resources. Time moves only through wait: taps, so sounds,
 * countdowns and delayed process kills are stepped explicitly. timeouts lets whole questions
 * lapse, and the scoring tests count marks and step results from there.
 */
package com.evletra.coderote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    private ActivityController<quiz> controller;
    private quiz activity;

    /**
     * Each test starts the app as a new process would: Glide's singleton from an earlier test is
     * dropped, with the loads still running there, whose answers went to that test's looper.
     */
    @Before
    public void dropGlide() throws Exception {
        // tearDown is a private static method, so it is reached by reflection and invoked with a
        // null receiver; if Glide drops or renames it, every test fails here.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /** Launches the quiz as its launcher does and answers a first start's consent form. */
    private void start(String consent) {
        controller = QuizRun.launch();
        activity = controller.get();
        // Passing null leaves the form open, for tests that inspect it, or goes straight on when a
        // consent choice is already stored.
        if (consent != null) tap(consent);
    }

    private void tap(String... taps) {
        for (String tap : taps) QuizRun.tap(activity, tap);
    }

    /** Lets n questions run out of time, each 1 s of sound then the 20 s countdown. */
    private void timeouts(int n) {
        for (int i = 0; i < n; i++) {
            String current = question();
            // Waits one second at a time until the question changes, a dialog appears, or 22
            // seconds pass, which is one 1 s sound plus the 20 s countdown plus a spare second;
            // with no answer, question 1 turns into question 2 at the 21st second.
            for (int s = 0; s < 22 && current.equals(question()) && QuizRun.topDialog() == null; s++) tap("wait:1");
        }
    }

    private String dialog() {
        Dialog dialog = QuizRun.topDialog();
        // An empty string for no dialog lets tests assert "nothing shows" with a plain equality.
        return dialog == null ? "" : QuizRun.describe(dialog);
    }

    private String question() {
        return QuizRun.text(activity, R.id.current_question);
    }

    private String mark() {
        return QuizRun.text(activity, R.id.current_grade);
    }

    private String string(String name) {
        // An unknown name gives identifier 0, and getString then throws, so a misspelt resource
        // fails the test loudly.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private boolean killed() {
        // Robolectric only records killProcess for the pid, so the test JVM keeps running and the
        // kill can be checked.
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    @Test
    public void startShowsStepOneIntro() {
        start("Personalized ads");
        // The format comes from QuizRun.describe: each visible text after " | ", then each button
        // in brackets.
        assertEquals(" | Step 1 | " + string("step_msg1") + " [OK]", dialog());
    }

    @Test
    public void okLoadsQuestionOneWithPhotoCarAndSound() throws Exception {
        start("Personalized ads");
        tap("OK");
        assertEquals("", dialog());
        assertEquals("1", question());
        assertEquals(string("q1"), QuizRun.text(activity, R.id.question));
        assertEquals(string("q1r3"), QuizRun.text(activity, R.id.answer3));
        // The car's 20000 ms animation runs for the same span as the countdown.
        assertEquals(20000, activity.findViewById(R.id.car).getAnimation().getDuration());
        // player is a private field of quiz, so it is read through reflection.
        Field player = quiz.class.getDeclaredField("player");
        player.setAccessible(true);
        MediaPlayer sound1 = (MediaPlayer) player.get(activity);
        assertTrue(sound1.isPlaying());
        ImageView photo = activity.findViewById(R.id.photo);
        // Glide decodes on its own threads in real time, so the test sleeps 10 ms and idles the
        // main looper up to 500 times, about five seconds, before giving up.
        for (int i = 0; i < 500 && photo.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(photo.getDrawable());
        // The next question's sound releases this one's player.
        tap("Validate", "Next");
        // END is the shadow's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound1).getState());
    }

    @Test
    public void answerButtonsToggleTheirPressedState() {
        start("Personalized ads");
        tap("OK", "1");
        assertTrue(QuizRun.pressed(activity, 1));
        tap("1");
        assertFalse(QuizRun.pressed(activity, 1));
        // A button pressed twice counts as not pressed: the right one alone still wins.
        tap("4", "Validate");
        assertEquals("1", mark());
    }

    @Test
    public void validateCountsOnlyTheRightButtonAlone() {
        start("Personalized ads");
        tap("OK", "4", "Validate");
        assertEquals("1", mark());
        assertEquals(" | Question 1 | " + string("fv1") + " [Next]", dialog());
        tap("Next");
        assertEquals("2", question());
        assertFalse(QuizRun.pressed(activity, 4));
        tap("4", "Validate");
        assertEquals(" | Question 2 | " + string("ff2") + " [Next]", dialog());
        assertEquals("1", mark());
        // next()'s groups: btn1 (question 5), btn2 (question 3), btn4 (question 4).
        tap("Next", "2", "Validate", "Next", "4", "Validate", "Next", "1", "Validate");
        assertEquals("4", mark());
        // Two buttons pressed together score nothing: the mark stays 4 and question 6's
        // wrong-answer feedback ff6 shows.
        tap("Next", "4", "1", "Validate");
        assertEquals("4", mark());
        assertTrue(dialog().contains(string("ff6")));
    }

    @Test
    public void countdownWaitsForTheSoundThenMovesOn() {
        start("Personalized ads");
        // Twenty seconds after OK it is still question 1, because the 1 s sound plays before the
        // 20 s countdown starts; the next second moves it on.
        tap("OK", "wait:20");
        assertEquals("1", question());
        tap("wait:1");
        assertEquals("2", question());
        assertEquals("", dialog());
    }

    @Test
    public void countdownDoesNotStartWhileAnAnswerDialogShows() {
        start("Personalized ads");
        // Sixty seconds with the feedback dialog open do not advance the question, so the
        // countdown only starts once Next closes the dialog.
        tap("OK", "Validate", "wait:60");
        assertEquals("1", question());
        assertTrue(dialog().contains(string("ff1")));
        tap("Next");
        assertEquals("2", question());
    }

    @Test
    public void stepResultScoresTheStepAndOpensTheNextOneBehindTheInterstitial() {
        start("Personalized ads");
        tap("OK", "4", "Validate", "Next", "1", "Validate", "Next");
        // Questions 1 and 2 are answered right and questions 3 to 10 time out, which gives the
        // 2/10 below.
        timeouts(8);
        assertEquals(" | Step 1 result | " + string("step_result_msg1") + "2/10 [OK]", dialog());
        tap("OK");
        assertTrue(dialog().contains("[Close]"));
        // The interstitial pauses the quiz without ending it.
        controller.pause();
        tap("wait:1");
        assertFalse(killed());
        tap("Close");
        assertEquals(" | Step 2 | " + string("step_msg2") + " [OK]", dialog());
        tap("OK");
        // Step 2 carries on the numbering, starting at question 11.
        assertEquals("11", question());
        tap("4", "Validate", "Next");
        timeouts(8);
        // Question 11 (answer 4) and question 20 (answer 1) are right and questions 12 to 19 time
        // out: 2/10 for the step and a total mark of 4.
        tap("1", "Validate", "Next");
        assertEquals(" | Step 2 result | " + string("step_result_msg2") + "2/10 [OK]", dialog());
        assertEquals("4", mark());
    }

    @Test
    public void finalResultShowsTheMarkAndRetryStartsAgain() {
        start("Personalized ads");
        tap("OK", "4", "Validate", "Next");
        for (int step = 1; step <= 3; step++) {
            // In step 1, question 1 was already answered, so 9 questions remain; each later step
            // lets all 10 lapse, then closes the result, the interstitial and the next step's
            // intro.
            timeouts(step == 1 ? 9 : 10);
            tap("OK", "Close", "OK");
        }
        timeouts(10);
        assertTrue(dialog().contains("Step 4 result"));
        tap("OK", "Close");
        // Only question 1 out of 40 was right, so the final mark is 1; Retry resets it to 0 and
        // shows step 1 again.
        assertEquals(" | Mark | " + string("g") + " 1 [Retry]", dialog());
        tap("Retry");
        assertEquals("0", mark());
        assertTrue(dialog().contains("Step 1"));
        tap("OK", "4", "Validate");
        assertEquals("1", mark());
    }

    @Test
    public void lastAnswerGivenBeforeItsSoundEndsShowsOneFinalResult() {
        start("Personalized ads");
        tap("OK");
        for (int q = 1; q < 40; q++) {
            tap("Validate", "Next");
            // After every tenth question, the step result, the interstitial and the next intro are
            // closed so that the next step starts.
            if (q % 10 == 0) tap("OK", "Close", "OK");
        }
        // The 22 extra seconds let question 40's sound and countdown run out after its answer;
        // exactly one open dialog, the final mark, proves the countdown did not add a second
        // result.
        tap("Validate", "Next", "OK", "Close", "wait:22");
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertTrue(dialog().contains("Mark"));
    }

    @Test
    public void consentChoiceLoadsAdsAndIsKeptForTheNextStart() {
        start(null);
        assertTrue(dialog().contains("[Personalized ads] [Non-personalized ads]"));
        assertNull(activity.IsPERSONALIZED);
        tap("Non-personalized ads");
        assertEquals(Boolean.FALSE, activity.IsPERSONALIZED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The second start shares the app's stored preferences with the first, so the saved choice
        // skips the form and goes straight to step 1.
        start(null);
        assertTrue(dialog().contains("Step 1"));
        assertEquals(Boolean.FALSE, activity.IsPERSONALIZED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void failedConsentUpdateRequestsNoAds() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the consent update reports a failure instead of a status.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(null);
        assertTrue(dialog().contains("Step 1"));
        assertNull(activity.adRequest);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void menuItemReopensTheConsentForm() {
        start("Personalized ads");
        assertEquals(Boolean.TRUE, activity.IsPERSONALIZED);
        // The menu item's title is the app's "consent" string, so the match follows the resources.
        tap("menu:" + string("consent"));
        tap("Non-personalized ads");
        assertEquals(Boolean.FALSE, activity.IsPERSONALIZED);
    }

    @Test
    public void pauseEndsTheProcessAfter100Ms() {
        start("Personalized ads");
        controller.pause();
        assertFalse(killed());
        // One second is well past the 100 ms delay the pause schedules before the kill.
        tap("wait:1");
        assertTrue(killed());
    }
}
