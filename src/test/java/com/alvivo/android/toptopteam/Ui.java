package com.alvivo.android.toptopteam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the tests do as a user does: start screens, tap, wait for the stand-in server's answers. */
final class Ui {

    static StandInServer server() {
        try {
            return StandInServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The seeded users of company SOL: 1 is its admin, 2 and 3 are sellers. */
    static UserPreferences signedIn(String userId) {
        server();
        UserPreferences prefs = new UserPreferences(RuntimeEnvironment.getApplication());
        String[][] users = {{"1", "Ana Rojas", "ana@sol.example", "1234"}, {"2", "Luis Mora", "luis@sol.example", "4321"},
                {"3", "Carla Jiménez", "carla@sol.example", "5555"}};
        String[] u = users[Integer.parseInt(userId) - 1];
        prefs.saveUserInfo(u[1], u[2], "SOL", u[3], u[0]);
        prefs.saveCompanyId("1");
        // As after a log-out: no other user's company data is cached.
        com.alvivo.android.toptopteam.utils.DataUtils.deleteData(RuntimeEnvironment.getApplication(), "company");
        return prefs;
    }

    /** Location allowed for the app, and the device's GPS switched on or off. */
    static void allowLocation(boolean gpsOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    /** A GPS fix near the seeded places, as the device gives it. */
    static void fix() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(9.9350);
        here.setLongitude(-84.0900);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /** The GPS keeps giving fixes while the user waits. */
    static boolean fixed() {
        fix();
        return true;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the screen that the last tap started, as Android would. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent next = started();
        assertNotNull("no screen was started", next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
        }
        return open(type, next);
    }

    static Intent started() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's background work answers. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets background work and the main looper run for a while. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the newest dialog, once one that is not the sending-data dialog shows. */
    static String awaitAlert() {
        waitUntil("an alert", () -> dialog() != null && dialog().isShowing()
                && !(dialog() instanceof android.app.ProgressDialog));
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the newest dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static void tap(View root, String text) {
        View v = withText(root, text);
        assertNotNull("no button " + text, v);
        v.performClick();
        idle();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    static View withText(View root, String text) {
        for (TextView v : all(root, TextView.class)) {
            if (text.contentEquals(v.getText())) return v;
        }
        return null;
    }

    /** Every view of the given type in the tree, in the order it is drawn. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    /** Types into the field, which takes the focus as a user's tap gives it. */
    static void type(Activity a, int id, String text) {
        TextView field = a.findViewById(id);
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    /** The list's rows as the screen lays them out. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Ui() {
    }
}
