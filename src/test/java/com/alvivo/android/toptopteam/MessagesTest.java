/*
 * Drives the admin messaging flow from the home screen: an admin opens the notifications screen,
 * types a message and confirms it, and the app sends it once per page, "0" then "1", tagged with a
 * contest when one is selected. The sendNotif requests the server recorded are the evidence of
 * what went out, read through pagesOf. The tests also cover the action bar icon switching between
 * the dot art and the plain art as the history is checked, cancelling after the first page so no
 * second page is sent, and a refused send showing the server error alert.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.toptopteam.ui.UrlImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** The notifications icon's art once the home screen, back in front, has checked the history. */
    private static int notifsIcon(ActivityController<MainActivity> home) {
        // The background is captured before pausing so its replacement after resume can be
        // spotted; the result is the resource id the new drawable was built from.
        View button = home.get().getSupportActionBar().getCustomView().findViewById(R.id.notifsButton);
        Drawable before = button.getBackground();
        home.pause().resume();
        // The wait ends on a new Drawable object, so the same art loaded again still ends it.
        waitUntil("the history checked", () -> button.getBackground() != before);
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static NotifsActivity adminMessages(ActivityController<MainActivity> home) {
        // Needs the admin's six-row home, whose row 5 holds the messages button.
        ListView list = HomeTest.homeList(home.get(), 6);
        row(list, 5).findViewById(R.id.notifButton).performClick();
        return follow(NotifsActivity.class);
    }

    /**
     * Turns each sendNotif request carrying this text into "page" or "page/contest", kept in
     * request order; page 1 sent to contest 10 gives "1/10".
     */
    private static List<String> pagesOf(String msg) {
        return server().requests("sendNotif").stream().filter(r -> msg.equals(r.get("msg")))
                .map(r -> r.get("iosPage") + (r.containsKey("contest") ? "/" + r.get("contest") : "")).collect(Collectors.toList());
    }

    /**
     * The confirmation dialog's message ends with a colon, a newline and the text itself, and
     * pressing its positive button starts the sending.
     */
    private static void send(NotifsActivity screen, String msg) {
        type(screen, R.id.msgField, msg);
        screen.findViewById(R.id.notifButton).performClick();
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith(":\n" + msg));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anAdminsMessagesGoOutInTwoPagesAndLeadTheHistoryWithTheDot() {
        signedIn("1");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View icon = home.get().getSupportActionBar().getCustomView().findViewById(R.id.notifsButton);
        // The newest notification is still unseen, so the icon first shows the dot art; the next
        // check on resume brings back the plain art.
        waitUntil("the dot for the newest notification", () -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.icono_notifs2);
        assertEquals(R.drawable.icono_notifs, notifsIcon(home));

        NotifsActivity screen = adminMessages(home);
        TextView count = screen.findViewById(R.id.countLabel);
        // At 121 characters the counter reads 121 in red.
        type(screen, R.id.msgField, "x".repeat(121));
        assertEquals("121", count.getText().toString());
        assertEquals(Color.RED, count.getCurrentTextColor());
        String toAll = "Cierre de mes: registren sus facturas hoy.";
        send(screen, toAll);
        // Confirming turns the counter black again; the field is cleared only once both pages have
        // gone.
        assertEquals(Color.BLACK, count.getCurrentTextColor());
        waitUntil("both pages sent", () -> pagesOf(toAll).size() == 2 && text(screen.getWindow().getDecorView(), R.id.msgField).isEmpty());
        assertEquals(List.of("0", "1"), pagesOf(toAll));
        assertEquals("0", count.getText().toString());

        ((Spinner) screen.findViewById(R.id.contestSpinner)).setSelection(1);
        String toContest = "Ventas de Verano: quedan dos semanas.";
        send(screen, toContest);
        waitUntil("both pages sent", () -> text(screen.getWindow().getDecorView(), R.id.msgField).isEmpty());
        assertEquals(List.of("0/10", "1/10"), pagesOf(toContest));

        // The two new messages bring the dot back, and the next check clears it, so the dot marks
        // unseen items only once.
        assertEquals(R.drawable.icono_notifs2, notifsIcon(home));
        assertEquals(R.drawable.icono_notifs, notifsIcon(home));
        home.get().getSupportActionBar().getCustomView().findViewById(R.id.notifsButton).performClick();
        NotifsHistoryActivity history = follow(NotifsHistoryActivity.class);
        ListView list = history.findViewById(R.id.notifsList);
        // The newest messages lead the history, and its last row is an image-only banner whose
        // text view is GONE.
        waitUntil("the history", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
        assertEquals(toContest, text(row(list, 0), R.id.texto_label));
        assertEquals(toAll, text(row(list, 1), R.id.texto_label));
        View banner = row(list, list.getAdapter().getCount() - 1);
        assertEquals(View.GONE, banner.findViewById(R.id.texto_label).getVisibility());
        assertEquals("https://app-server.example/img/promo.png", ((UrlImageView) banner.findViewById(R.id.notif_image)).getUrl());
    }

    @Test
    public void cancelAfterTheFirstPageSendsNoSecond() {
        signedIn("1");
        NotifsActivity screen = adminMessages(Robolectric.buildActivity(MainActivity.class).setup());
        String msg = "Mensaje que se cancela.";
        send(screen, msg);
        // A second confirmation follows the first page, and declining it ends the cycle.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitUntil("the cycle ended", () -> text(screen.getWindow().getDecorView(), R.id.msgField).isEmpty());
        // Extra time lets a late second request arrive before the check, so a lone "0" really
        // means the second page was never sent.
        settle(500);
        assertEquals(List.of("0"), pagesOf(msg));
    }

    @Test
    public void aRefusedMessageShowsTheErrorAlert() throws Exception {
        // User 2 is a seller, and the company data goes straight into the data extra so the screen
        // opens without the home screen; the server refuses the send.
        signedIn("2");
        String company = new com.alvivo.android.toptopteam.utils.JSONParser()
                .getJSONFromUrl("https://app-server.example/getCompany?company=SOL&user=2&deviceId=d").toString();
        NotifsActivity screen = open(NotifsActivity.class, new Intent().putExtra("data", company));
        send(screen, "Sin permiso");
        String error = screen.getString(R.string.server_error_msg);
        waitUntil("the error alert", () -> error.equals(String.valueOf(shadowOf(dialog()).getMessage())));
    }
}
