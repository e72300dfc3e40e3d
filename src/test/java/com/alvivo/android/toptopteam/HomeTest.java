/*
 * Exercises the home screen under Robolectric, where the signed-in user id decides what the home
 * list holds. An admin gets six rows and a seller five, and a user id the server does not know is
 * logged out and sent to the intro with preferences cleared. Other tests cover a cached company
 * file being drawn first, a page banner opening in a dialog, the banner showing only once across
 * pause and resume, and the image cache keeping recent entries across a new instance. homeList is
 * shared with MessagesTest and StartTest as the way to wait for a filled home list.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Waits until the adapter exists and reports exactly rows items, so asking for 5 on an admin's
     * six-row list times out instead of passing early; returns the list for row lookups.
     */
    static ListView homeList(MainActivity home, int rows) {
        ListView list = home.findViewById(R.id.contestList);
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; a row without a view of that
     * id throws a NullPointerException here.
     */
    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void adminSeesContestsLinksCheckInAndAdminRowsAndTheBannerOnce() {
        signedIn("1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The admin layout is a check-in row, the updated label, three contest rows (the second
        // with an image button) and the notifications row at index 5.
        ListView list = homeList(controller.get(), 6);
        assertTrue(shows(row(list, 0), R.id.checkInButton));
        assertEquals("Updated: 2026-12-01", text(row(list, 1), R.id.updatedLabel));
        assertTrue(shows(row(list, 2), R.id.contestButton));
        assertEquals("https://app-server.example/img/catalogo.png",
                ((com.alvivo.android.toptopteam.ui.UrlImageButton) row(list, 3).findViewById(R.id.contestButton)).getUrl());
        assertTrue(shows(row(list, 4), R.id.contestButton));
        assertTrue(shows(row(list, 5), R.id.notifButton));
        assertTrue(new UserPreferences(controller.get()).isAdmin());

        waitUntil("the banner", () -> dialog() != null && dialog().findViewById(R.id.bannerImage) != null);
        dialog().dismiss();
        // Keeps the current adapter so the redraw after resume can be detected by identity rather
        // than by content.
        Object drawn = list.getAdapter();
        controller.pause().resume();
        waitUntil("the list drawn again", () -> list.getAdapter() != drawn);
        // After the redraw no dialog is showing, so the dismissed banner is not offered a second
        // time.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void sellerHasNoAdminRow() {
        signedIn("2");
        ListView list = homeList(open(MainActivity.class), 5);
        assertTrue(shows(row(list, 4), R.id.contestButton));
        assertFalse(new UserPreferences(list.getContext()).isAdmin());
    }

    @Test
    public void aUserTheServerNoLongerKnowsIsLoggedOut() {
        // Replaces the signed-in id with one the server does not know, which is what must trigger
        // the log-out.
        signedIn("2").saveUserId("999");
        MainActivity home = open(MainActivity.class);
        waitUntil("log-out", home::isFinishing);
        assertEquals(IntroActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(new UserPreferences(home).isEmpty());
    }

    @Test
    public void cachedCompanyDataIsDrawnFirstAndAPageBannerOpensAsAPage() throws Exception {
        signedIn("2");
        // Builds the cache from a real company answer, then empties HOMELINKS and sets a banner
        // whose IS_URL is "1", which makes the banner open its URL as a page.
        JSONObject company = new JSONParser().getJSONFromUrl("https://app-server.example/getCompany?company=SOL&user=2&deviceId=d");
        company.put("HOMELINKS", new JSONArray()).put("BANNER", new JSONObject().put("ID", "B2")
                .put("URL", "https://app-server.example/catalogo").put("IS_URL", "1"));
        Context app = RuntimeEnvironment.getApplication();
        // The private file named company is what the home screen reads before the server answers,
        // and what log-out deletes in StartTest.
        try (FileOutputStream cache = app.openFileOutput("company", Context.MODE_PRIVATE)) {
            cache.write(company.toString().getBytes("UTF-8"));
        }
        // Three rows, against five for the same user from the server, shows the cached copy with
        // no home links was drawn.
        homeList(open(MainActivity.class), 3);
        WebView page = dialog().findViewById(R.id.termsWebView);
        assertEquals("https://app-server.example/catalogo", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theImageCacheKeepsTheRecentlyUsedImagesAcrossARestart() {
        Context app = RuntimeEnvironment.getApplication();
        ImageCache cache = new ImageCache(app);
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
        // Fifty different URLs share one bitmap, since only the keys matter for the cache.
        for (int i = 0; i < 50; i++) cache.addImage(image, "https://app-server.example/img/" + i + ".png");

        // A second instance on the same context must read back what the first one stored.
        ImageCache restarted = new ImageCache(app);
        restarted.addImage(image, "https://app-server.example/img/50.png");
        // Adding a 51st image keeps image 49 and drops image 0, so the oldest entry is the one
        // evicted.
        assertTrue(restarted.hasImage("https://app-server.example/img/49.png"));
        assertFalse(restarted.hasImage("https://app-server.example/img/0.png"));
    }
}
