/*
 * Drives the quiz activity under Robolectric and reports its state as text. launch creates and
 * resumes the activity. tap turns one tap string into a clock advance, an options-menu selection
 * or a click on the first button with exactly that text. print reads back the top dialog, the
 * question and mark counters, the banner, the question with its four answers and which answer
 * buttons look pressed. The main looper is the only clock, so every tap ends by idling it, and
 * work scheduled for later waits for a wait: tap. QuizTest reuses launch, tap, topDialog,
 * describe, text and pressed, so their output formats are what its assertions compare.
 */
package com.evletra.coderote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the quiz as Android does, under Robolectric, then performs the taps of the
 * system property taps (comma-separated: a button's text, menu:&lt;title&gt; or wait:&lt;seconds&gt;)
 * and prints what the screen shows after each. Run: mvn -q test -Dtest=QuizRun -Dtaps="OK,4,Validate"
 */
@RunWith(RobolectricTestRunner.class)
public class QuizRun {

    /**
     * The host's part: MediaPlayer learns its media (1 s each), and view animations are left to
     * the views' own drawing (Robolectric's runner would play the car's 20 s at once, moving the
     * clock with it); then the launcher starts quiz.
     */
    static ActivityController<quiz> launch() {
        // Both settings are made before setup() so that the views and players created while the
        // activity starts already use them.
        ShadowView.setUseRealViewAnimations(true);
        // Every data source gets a 1000 ms duration and no preparation delay, so a sound ends
        // after one second of looper time; QuizTest's timeouts relies on that second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(quiz.class).setup();
    }

    /** The dialog on top, or null when none shows. */
    static Dialog topDialog() {
        // getShownDialogs keeps every dialog ever shown, dismissed ones included, in the order
        // shown, so scanning from the end for isShowing finds the newest one still open: a
        // dismissed step dialog followed by an open answer dialog gives the answer dialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Performs one tap and lets what it posts run. */
    static void tap(quiz activity, String tap) {
        if (tap.startsWith("wait:")) {
            // Moves the looper clock by whole seconds and runs whatever falls due in that span, so
            // "wait:20" plays 20 seconds of countdown at once.
            ShadowLooper.idleMainLooper(Long.parseLong(tap.substring(5)), TimeUnit.SECONDS);
            return;
        }
        if (tap.startsWith("menu:")) {
            // A fresh menu is filled by the activity's own onCreateOptionsMenu because nothing on
            // screen can be clicked to open one; if two items share a title, the last one wins.
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            MenuItem item = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(tap.substring(5))) item = menu.getItem(i);
            }
            if (item == null) throw new IllegalArgumentException("No menu item " + tap);
            activity.onOptionsItemSelected(item);
        } else {
            Dialog dialog = topDialog();
            // Only the top dialog is searched while one shows, so a button behind a dialog cannot
            // be tapped, as with a modal window.
            View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            Button button = findButton(root, tap);
            if (button == null) throw new IllegalArgumentException("No button " + tap);
            button.performClick();
        }
        // idle() runs every task due now without moving the clock; tasks posted with a delay still
        // need a wait: tap.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Depth-first from the root, returning the first Button whose text equals the tap exactly,
     * case included.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What a dialog shows: its texts, buttons in brackets. */
    static String describe(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with its children, so hidden
        // buttons never show up in the description.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button extends TextView, so it has to be tested first; otherwise a button would print as
        // " | OK" instead of " [OK]".
        if (view instanceof Button) out.append(" [").append(((Button) view).getText()).append(']');
        else if (view instanceof TextView) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static String text(quiz activity, int id) {
        // Throws if the id is missing or the view is not a TextView, which stops a run at once.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether answer button n (1 to 4) shows its pressed background. */
    static boolean pressed(quiz activity, int n) {
        // The ids and drawables are looked up by name, so n = 3 needs resources named btn3 and
        // btn3_pressed; the check compares the resource id the background drawable was created
        // from.
        View button = activity.findViewById(activity.getResources().getIdentifier("btn" + n, "id", activity.getPackageName()));
        int pressed = activity.getResources().getIdentifier("btn" + n + "_pressed", "drawable", activity.getPackageName());
        return shadowOf(button.getBackground()).getCreatedFromResId() == pressed;
    }

    static void print(quiz activity) {
        Dialog dialog = topDialog();
        if (dialog != null) System.out.println("dialog:" + describe(dialog));
        StringBuilder pressed = new StringBuilder();
        // Collects the pressed button numbers, for example " 1 4", or leaves the builder empty so
        // the line prints " none".
        for (int n = 1; n <= 4; n++) if (pressed(activity, n)) pressed.append(' ').append(n);
        System.out.println("screen: question " + text(activity, R.id.current_question)
                + ", mark " + text(activity, R.id.current_grade)
                + ", banner " + (activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("  " + text(activity, R.id.question));
        for (int n = 1; n <= 4; n++) {
            int id = activity.getResources().getIdentifier("answer" + n, "id", activity.getPackageName());
            System.out.println("  " + n + ". " + text(activity, id));
        }
        System.out.println("  pressed:" + (pressed.length() == 0 ? " none" : pressed));
    }

    @Test
    public void run() {
        quiz activity = launch().get();
        print(activity);
        // With no property the split yields one empty string, which is skipped below, so only the
        // opening screen prints.
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            // Blank entries, as from "OK,,4" or a trailing comma, are ignored rather than failing
            // as an unknown button.
            if (tap.trim().isEmpty()) continue;
            System.out.println("> " + tap.trim());
            tap(activity, tap.trim());
            print(activity);
        }
    }
}
