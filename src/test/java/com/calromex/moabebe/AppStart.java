/*
 * Walks the app from SplashActivity through up to five screens, printing the visible text of each
 * screen and of any dialog showing over it. After each screen it waits for either a started
 * activity or a shown dialog. It then builds the next activity from the started intent.
 */
package com.calromex.moabebe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calromex.moabebe.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches SplashActivity against the backend stand-in, follows each
 * screen it opens, and prints what each shows. Not part of the test suite.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The walk ends after five screens, or earlier when a screen starts no other activity.
        for (int i = 0; i < 5 && screen != null; i++) {
            final Activity current = screen;
            final Intent[] next = new Intent[1];
            // The one-element array lets the lambda hand back the intent it took. A showing dialog
            // also ends the wait; with no intent taken, the walk then stops after printing.
            waitFor(() -> (next[0] = nextStarted(current)) != null || latestDialog() != null && latestDialog().isShowing());
            print(current);
            // The intent is passed to the build so the new screen sees the extras it was started
            // with.
            screen = next[0] == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + texts);
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder dialogTexts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("dialog:" + dialogTexts);
        }
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone views, and everything under them, are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing, so only labels with text appear in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
