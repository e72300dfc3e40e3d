/*
 * Tests contests opened from the home list: accepting the policy, then the invoice, progress,
 * prizes and ranking pages held in the contest ViewPager. openContest marks policy 10 as accepted
 * and taps a home row. page and list find a fragment's view and wait for an exact row count.
 * dialogText gathers every TextView of the shown dialog for substring checks.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alvivo.android.toptopteam.fragments.FacturarFragment;
import com.alvivo.android.toptopteam.fragments.PremiosFragment;
import com.alvivo.android.toptopteam.fragments.ProgresoFragment;
import com.alvivo.android.toptopteam.fragments.RankingFragment;
import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    /** Opens the contest as its row in the home list does; 1 is "Ventas de Verano", 2 "Clientes Nuevos". */
    private ContestActivity openContest(String userId, int homeRow) {
        signedIn(userId);
        UserPreferences prefs = new UserPreferences(RuntimeEnvironment.getApplication());
        // Accepting policy 10 beforehand skips the policy dialog, so the tap starts
        // ContestActivity directly.
        prefs.setAccPolitica("10");
        // The home list has six rows for user 1 and five for user 2 or 3.
        ListView list = HomeTest.homeList(open(MainActivity.class), userId.equals("1") ? 6 : 5);
        row(list, homeRow).findViewById(R.id.contestButton).performClick();
        return follow(ContestActivity.class);
    }

    private static View page(ContestActivity contest, Class<? extends Fragment> type) {
        for (Fragment f : contest.getSupportFragmentManager().getFragments()) {
            // Takes the first fragment of the type that has a view; fragments without a view are
            // passed over.
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static ListView list(ContestActivity contest, Class<? extends Fragment> type, int id, int rows) {
        ListView list = page(contest, type).findViewById(id);
        // Waits for exactly rows entries, not for at least that many.
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static String dialogText() {
        StringBuilder all = new StringBuilder();
        // Each TextView's text ends with a newline, so a contains check is meant to match within
        // one view's text.
        for (android.widget.TextView v : all(dialog().getWindow().getDecorView(), android.widget.TextView.class)) {
            all.append(v.getText()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void policyIsAcceptedOnceThenTheContestOpensOnProgress() throws Exception {
        signedIn("2");
        ListView list = HomeTest.homeList(open(MainActivity.class), 5);
        row(list, 1).findViewById(R.id.contestButton).performClick();
        // With no accepted policy, the first tap opens the policy dialog and starts nothing.
        assertNull(started());
        assertTrue(dialogText().contains("Solo cuentan las facturas emitidas durante la vigencia de cada meta."));
        // Confirming stores acceptance for contest 10, and the second tap then starts the contest.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new UserPreferences(list.getContext()).isAccPolitica("10"));
        row(list, 1).findViewById(R.id.contestButton).performClick();
        Intent opened = started();
        ContestActivity contest = open(ContestActivity.class, opened);
        // The contest opens on page 1, progress, and that tab's button is disabled while its page
        // is shown.
        assertFalse(contest.findViewById(R.id.ButtonProgreso).isEnabled());
        assertEquals(1, ((ViewPager) contest.findViewById(R.id.contentPager)).getCurrentItem());
        assertEquals(View.VISIBLE, contest.findViewById(R.id.btnRankingLayout).getVisibility());

        // Setting RANKING and PREMIO to "0" in the contest data hides the ranking and prize tabs.
        JSONObject data = new JSONObject(opened.getStringExtra("data")).put("RANKING", "0").put("PREMIO", "0");
        contest = open(ContestActivity.class, new Intent(contest, ContestActivity.class).putExtra("data", data.toString()));
        assertEquals(View.GONE, contest.findViewById(R.id.btnRankingLayout).getVisibility());
        assertEquals(View.GONE, contest.findViewById(R.id.btnPremioLayout).getVisibility());
    }

    @Test
    public void progressShowsEachGoalWithTheUsersTotal() {
        ContestActivity contest = openContest("2", 1);
        ListView list = list(contest, ProgresoFragment.class, R.id.progressList, 3);
        View current = row(list, 0);
        // Falta 420,000 against a 500,000 total means 80,000 is done, which is 16%. That row is
        // fully opaque, while the next goal, at 30%, is drawn at 0.3 alpha.
        assertEquals("16%", text(current, R.id.percentLabel));
        assertEquals("Falta: 420,000 colones", text(current, R.id.faltaLabel));
        assertEquals("500,000", text(current, R.id.totalLabel));
        assertEquals(1f, current.findViewById(R.id.imageFondo).getAlpha(), 0.01);
        assertEquals("30%", text(row(list, 1), R.id.percentLabel));
        assertEquals(0.3f, row(list, 1).findViewById(R.id.imageFondo).getAlpha(), 0.01);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.layoutPts).getVisibility());
        assertEquals("80,000 pts", text(row(list, 2), R.id.percentLabelPts));

        tap(contest, "Detalles");
        WebView details = dialog().findViewById(R.id.termsWebView);
        // The details page is loaded for user 2 and contest 10.
        assertEquals("https://app-server.example/detalles?user=2&contest=10", shadowOf(details).getLastLoadedUrl());
        tap(contest, "Tips");
        assertTrue(dialogText().contains("Ofrezca el combo de temporada en cada visita."));

        // User 3's only goal in contest 2 is met: a success image replaces the percent, and the
        // details button is hidden.
        contest = openContest("3", 2);
        list = list(contest, ProgresoFragment.class, R.id.progressList, 1);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.exitoImg).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.percentLabel).getVisibility());
        assertEquals(View.INVISIBLE, page(contest, ProgresoFragment.class).findViewById(R.id.detailsButton).getVisibility());
    }

    @Test
    public void prizesShowTheirBannersAndTheLegalText() {
        ContestActivity contest = openContest("2", 1);
        tap(contest, "Premios");
        // The prizes tab button is disabled while its page is shown. The first prize is open and
        // opaque, the second open but faded, the third closed.
        assertFalse(contest.findViewById(R.id.ButtonPremios).isEnabled());
        ListView list = list(contest, PremiosFragment.class, R.id.contentList, 3);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.openLayout).getVisibility());
        assertEquals(1f, row(list, 0).findViewById(R.id.imgPremioOpen).getAlpha(), 0.01);
        assertEquals(0.3f, row(list, 1).findViewById(R.id.imgPremioOpen).getAlpha(), 0.01);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.openLayout).getVisibility());
        tap(page(contest, PremiosFragment.class), "Legal");
        assertTrue(dialogText().contains("Política del concurso"));
    }

    @Test
    public void rankingListsUsersInOrderAndSearchNarrowsIt() {
        ContestActivity contest = openContest("1", 1);
        tap(contest, "Ranking");
        View page = page(contest, RankingFragment.class);
        ListView list = page.findViewById(R.id.contentList);
        waitUntil("the ranking", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        // Amounts must not rise down the list. Starting previous at Long.MAX_VALUE lets the first
        // row pass.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            long monto = Long.parseLong(text(row(list, i), R.id.montoLabel));
            assertTrue(monto <= previous);
            previous = monto;
        }
        // Searching jim leaves one match, whose details button loads user 3's page.
        type(contest, R.id.searchField, "jim");
        page.findViewById(R.id.searchBtn).performClick();
        waitUntil("the search", () -> list.getAdapter().getCount() == 1);
        assertEquals("Carla Jiménez", text(row(list, 0), R.id.nombreLabel));
        row(list, 0).findViewById(R.id.button).performClick();
        WebView details = dialog().findViewById(R.id.termsWebView);
        assertEquals("https://app-server.example/detalles?user=3&contest=10", shadowOf(details).getLastLoadedUrl());

        contest = openContest("2", 1);
        tap(contest, "Ranking");
        ListView sellers = page(contest, RankingFragment.class).findViewById(R.id.contentList);
        waitUntil("the ranking", () -> sellers.getAdapter() != null && sellers.getAdapter().getCount() >= 3);
        // User 2 gets no details button on the first ranking row, unlike user 1.
        assertEquals(View.GONE, row(sellers, 0).findViewById(R.id.button).getVisibility());
    }

    /**
     * Returns the amount shown for name, or null when no row shows it.
     */
    private static String rankingOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(row(list, i), R.id.nombreLabel))) return text(row(list, i), R.id.montoLabel);
        }
        return null;
    }

    @Test
    public void anInvoiceCountsInRankingAtOnceAndInProgressOnceItsCacheAges() {
        ContestActivity contest = openContest("1", 1);
        ListView progress = list(contest, ProgresoFragment.class, R.id.progressList, 3);
        assertEquals("0%", text(row(progress, 0), R.id.percentLabel));
        ((ViewPager) contest.findViewById(R.id.contentPager)).setCurrentItem(0);
        idle();
        View form = page(contest, FacturarFragment.class);
        type(contest, R.id.facturaField, "F-900");
        form.findViewById(R.id.facturarButton).performClick();
        // With only the invoice number filled, the save is refused.
        assertEquals(contest.getString(R.string.debe_llenar_los_campos), awaitAlert());
        type(contest, R.id.montoField, "50000");
        form.findViewById(R.id.facturarButton).performClick();
        // The confirmation repeats the invoice number and amount. Confirming shows the meta_cerca
        // alert and clears both fields.
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith("Número de factura: F-900\n  - Monto vendido: 50000"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(contest.getString(R.string.meta_cerca), awaitAlert());
        assertEquals("", text(form, R.id.facturaField) + text(form, R.id.montoField));

        tap(contest, "Ranking");
        ListView ranking = page(contest, RankingFragment.class).findViewById(R.id.contentList);
        // The ranking shows the 50000 without waiting for any cache.
        waitUntil("the invoice in the ranking", () -> ranking.getAdapter() != null && "50000".equals(rankingOf(ranking, "Ana Rojas")));

        // A progress file touched just now is still reused after a 500 ms settle and shows 0%. One
        // dated 11 seconds back is fetched again and shows 10%. So the age limit lies between
        // those two.
        File progressCache = new File(contest.getFilesDir(), "progress10");
        progressCache.setLastModified(System.currentTimeMillis());
        tap(contest, "Progreso");
        ListView cached = page(contest, ProgresoFragment.class).findViewById(R.id.progressList);
        waitUntil("the cached progress", () -> cached.getAdapter() != null);
        // Leaves time for a fetch to land, so a 0% reading shows the cache was used.
        settle(500);
        assertEquals("0%", text(row(cached, 0), R.id.percentLabel));
        // Leaving the tab and coming back makes the progress page read its data again.
        tap(contest, "Ranking");
        progressCache.setLastModified(System.currentTimeMillis() - 11000);
        tap(contest, "Progreso");
        ListView fresh = page(contest, ProgresoFragment.class).findViewById(R.id.progressList);
        waitUntil("the new progress", () -> fresh.getAdapter() != null && "10%".equals(text(row(fresh, 0), R.id.percentLabel)));
    }

    @Test
    public void aTabRefreshesItsShownPageAfterTheScreenWasSaved() {
        ContestActivity contest = openContest("2", 1);
        ListView progress = list(contest, ProgresoFragment.class, R.id.progressList, 3);
        tap(contest, "Premios");
        // The user leaves for another app and comes back: Android saves the screen's state.
        android.app.Instrumentation device = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // Pause, save, stop, restart, start and resume, in the order Android calls them, with the
        // state saved midway.
        device.callActivityOnPause(contest);
        device.callActivityOnSaveInstanceState(contest, new android.os.Bundle());
        device.callActivityOnStop(contest);
        device.callActivityOnRestart(contest);
        device.callActivityOnStart(contest);
        device.callActivityOnResume(contest);
        // Keeps the adapter from before the tap; the tab must install a new one, showing that the
        // shown page reloads after the state was saved.
        Object shown = progress.getAdapter();
        tap(contest, "Progreso");
        waitUntil("the shown progress page refreshed", () -> progress.getAdapter() != shown);
    }
}
