/*
 * Covers the launch router and the steps around sign-in. StartActivity finishes at once and starts
 * the welcome or the home screen depending on the saved user. A new install registers for push,
 * and the id is sent once the user logs in, while a signed-in user keeps the id already saved.
 * Log-out clears preferences and the cached company file, and a push message reaches the tray and,
 * when tapped, shows once on home.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Android launches the app. */
    private static Intent launch() {
        // Only create is run, because the router finishes during onCreate.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertTrue(start.isFinishing());
        return started();
    }

    /**
     * Collects the message of every AlertDialog shown since the last reset, skipping other dialog
     * types.
     */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return messages;
    }

    @Test
    public void aNewInstallGoesToWelcomeAndRegistersForPushThenLogInSendsTheId() {
        server();
        assertEquals(Intro2Activity.class.getName(), launch().getComponent().getClassName());
        UserPreferences prefs = new UserPreferences(RuntimeEnvironment.getApplication());
        // The registration id arrives later, and app version 1 is saved with it.
        waitUntil("the registration id", () -> !prefs.getRegId().isEmpty());
        assertEquals(1, prefs.getAppVersion());

        LogInActivity logIn = open(LogInActivity.class);
        type(logIn, R.id.campoEmail, "carla@sol.example");
        type(logIn, R.id.campoPin, "5555");
        tap(logIn, "Ingresar");
        // The id must reach saveToken for user 3, the account the server matches to this email and
        // PIN, with deviceId equal to the saved registration id.
        waitUntil("the id sent", () -> server().requests("saveToken").stream()
                .anyMatch(r -> "3".equals(r.get("user")) && prefs.getRegId().equals(r.get("deviceId"))));
    }

    @Test
    public void aSignedInUserGoesHomeWithoutRegisteringAgain() {
        // A saved id whose version matches the app's should not be replaced by a new registration.
        signedIn("2").saveRegistrationId("APA91-kept", 1);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // The pause gives a new registration time to happen if the app were going to start one.
        settle(300);
        assertEquals("APA91-kept", new UserPreferences(RuntimeEnvironment.getApplication()).getRegId());
    }

    @Test
    public void settingsShowTheUserAndLogOut() {
        signedIn("2");
        MainActivity home = open(MainActivity.class);
        HomeTest.homeList(home, 5);
        home.getSupportActionBar().getCustomView().findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = follow(SettingsActivity.class);
        assertEquals("Luis Mora", text(settings.getWindow().getDecorView(), R.id.nombreLabel));
        assertEquals("luis@sol.example", text(settings.getWindow().getDecorView(), R.id.emailLabel));
        assertEquals("SOL", text(settings.getWindow().getDecorView(), R.id.companyLabel));
        tap(settings, "Cerrar sesión");
        Intent intro = started();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the signed-in screens from the back stack.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(new UserPreferences(settings).isEmpty());
        assertFalse(settings.getFileStreamPath("company").exists());
        // With the preferences emptied, the next launch goes to the welcome screen.
        assertEquals(Intro2Activity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aPushMessageShowsInTheTrayAndItsTapShowsItOnceInHome() throws Exception {
        signedIn("2");
        Context app = RuntimeEnvironment.getApplication();
        // Sends a broadcast shaped like a push receive, with the app's package as category and
        // target; idle runs the queued work so the notification gets posted.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("message", "Nueva meta disponible"));
        idle();
        List<Notification> tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, tray.size());
        assertEquals("Nueva meta disponible", shadowOf(tray.get(0)).getContentText().toString());
        // The receiver leaves the stored notification message unset.
        assertNull(new UserPreferences(app).getNotifMsg());

        tray.get(0).contentIntent.send();
        idle();
        follow(MainActivity.class);
        assertTrue(shownMessages().contains("Nueva meta disponible"));
        // Resetting the recorded dialogs lets the second opening of home prove the message is
        // shown only once.
        ShadowDialog.reset();
        open(MainActivity.class);
        assertFalse(shownMessages().contains("Nueva meta disponible"));
    }
}
