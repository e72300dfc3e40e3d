package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a run: starts the stand-in server, launches the app as Android does, and
 * prints the screen it reaches. Not one of the tests: the README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        server();
        Robolectric.buildActivity(StartActivity.class).create();
        android.content.Intent first = started();
        Class<?> reached = Class.forName(first.getComponent().getClassName());
        Activity screen = open(reached.asSubclass(Activity.class), first);
        StringBuilder shown = new StringBuilder("Screen reached: " + reached.getSimpleName() + "\n");
        print(screen.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    private static void print(View v, StringBuilder shown) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) shown.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), shown);
        }
    }
}
