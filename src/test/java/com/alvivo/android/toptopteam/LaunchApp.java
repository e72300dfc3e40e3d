package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;

import android.app.Activity;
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
        for (TextView v : all(screen.getWindow().getDecorView(), TextView.class)) {
            if (v.isShown() && v.getText().length() > 0) shown.append("  ").append(v.getText()).append('\n');
        }
        System.out.println(shown);
    }
}
