/*
 * Checks that screens open and lead where they should. Every activity in the manifest except the
 * router must reach RESUMED with a custom action bar holding a back button, given one intent whose
 * extras cover what any screen reads. The welcome, intro and info buttons must start the screens
 * their labels name. Sign-up and PIN creation must show a specific alert for each broken rule
 * before letting the user go on.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.arch.lifecycle.Lifecycle;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenInTheManifestOpensWithItsActionBar() throws Exception {
        signedIn("1");
        JSONObject company = new JSONParser().getJSONFromUrl("https://app-server.example/getCompany?company=SOL&user=1&deviceId=d");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_ACTIVITIES fills the activities array; without that flag it would be null.
        ActivityInfo[] activities = pm.getPackageInfo("com.alvivo.android.toptopteam", PackageManager.GET_ACTIVITIES).activities;
        // The count is pinned, so adding or removing an activity in the manifest means updating
        // it.
        assertEquals(16, activities.length);
        for (ActivityInfo info : activities) {
            if (info.name.equals(StartActivity.class.getName())) continue; // it only routes: see StartTest
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // ContestActivity gets the first contest as data and every other screen gets the whole
            // company, so a single intent serves all screens without a branch per screen.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                    .putExtra("data", (type == ContestActivity.class ? company.getJSONArray("CONTESTS").getJSONObject(0) : company).toString())
                    .putExtra("url", "https://app-server.example/catalogo").putExtra("zoom", "1").putExtra("gps", "0");
            AppCompatActivity screen = (AppCompatActivity) open(type, intent);
            // Passing info.name as the message names the failing screen.
            assertEquals(info.name, Lifecycle.State.RESUMED, screen.getLifecycle().getCurrentState());
            assertNotNull(info.name, screen.getSupportActionBar().getCustomView().findViewById(R.id.backButton));
        }
    }

    @Test
    public void welcomeIntroAndInfoOpenWhatTheirButtonsName() {
        Intro2Activity welcome = open(Intro2Activity.class);
        tap(welcome, "Ingresar");
        follow(LogInActivity.class);
        // The welcome screen stays in front, so each tap on it is followed by checking the screen
        // it started.
        tap(welcome, "Registrarse");
        follow(RegisterActivity.class);
        tap(welcome, "Más información");
        InfoActivity info = follow(InfoActivity.class);
        tap(welcome, "Salir");
        assertTrue(welcome.isFinishing());

        tap(info, "Enviar correo");
        // The mail goes out through a chooser that wraps an ACTION_SENDTO intent, with the address
        // in the scheme-specific part of its data URI.
        Intent chooser = started();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());
        tap(info, "Atrás");
        assertTrue(info.isFinishing());

        tap(open(IntroActivity.class), "Siguiente");
        follow(LogInActivity.class);
    }

    @Test
    public void signUpRulesEachShowTheirAlert() {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.campoNombre, "Pedro Soto");
        type(register, R.id.campoCedula, "404440444");
        type(register, R.id.campoEmail, "pedro@sol.example");
        // Leaving the company field empty is enough to get the alert for empty fields.
        tap(register, "Siguiente");
        assertEquals(register.getString(R.string.debe_llenar_los_campos), awaitAlert());
        type(register, R.id.campoCompany, "SOL");
        tap(register, "Siguiente");
        CreatePinActivity pin = follow(CreatePinActivity.class);
        // The national id is saved before the PIN screen opens.
        assertEquals("404440444", new UserPreferences(pin).getCedula());

        // Each row holds a PIN, its confirmation and the name of the expected alert string: empty,
        // mismatched, three digits, then valid but with the terms not yet accepted.
        String[][] rules = {{"", "", "debe_llenar_los_campos"}, {"1234", "1235", "alert_confirm_match"},
                {"123", "123", "alert_pin_minimum"}, {"1234", "1234", "terms_accept_msg"}};
        for (String[] rule : rules) {
            type(pin, R.id.campoPin, rule[0]);
            type(pin, R.id.campoConfirm, rule[1]);
            tap(pin, "Crear PIN");
            // getIdentifier returns 0 for an unknown name, which would make getString throw
            // instead of comparing.
            int message = pin.getResources().getIdentifier(rule[2], "string", pin.getPackageName());
            assertEquals(pin.getString(message), awaitAlert());
        }
        // Ticking the terms swaps in the checked art; the privacy policy still needs accepting, so
        // the next tap shows its alert.
        ImageButton terms = pin.findViewById(R.id.termsCheck);
        terms.performClick();
        assertEquals(R.drawable.checkbox_on2, shadowOf(terms.getDrawable()).getCreatedFromResId());
        tap(pin, "Crear PIN");
        assertEquals(pin.getString(R.string.privacy_accept_msg), awaitAlert());

        // Each policy link opens a dialog whose WebView loads the URL held in string resources.
        tap(pin, "Política de privacidad");
        WebView page = dialog().findViewById(R.id.termsWebView);
        assertEquals(pin.getString(R.string.PRIVACY_POLICY_URL), shadowOf(page).getLastLoadedUrl());
        tap(pin, "Términos y condiciones");
        page = dialog().findViewById(R.id.termsWebView);
        assertEquals(pin.getString(R.string.TERMS_AND_CONDS_URL), shadowOf(page).getLastLoadedUrl());
    }
}
