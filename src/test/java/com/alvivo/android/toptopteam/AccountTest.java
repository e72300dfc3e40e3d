/*
 * Tests log-in, PIN recovery and sign-up by driving the screens with the Ui helpers against the
 * server() fixture. They check what is stored in UserPreferences, which activity starts next, and
 * which alert text appears. They also check the requests the server recorded, such as saveToken
 * and recoverUser.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Calls server() before opening the screen, types both fields and taps the Ingresar button. An
     * empty string leaves a field blank.
     */
    private LogInActivity logIn(String email, String pin) {
        server();
        LogInActivity screen = open(LogInActivity.class);
        type(screen, R.id.campoEmail, email);
        type(screen, R.id.campoPin, pin);
        tap(screen, "Ingresar");
        return screen;
    }

    @Test
    public void logInSavesTheUserSendsTheDeviceIdAndOpensHome() {
        // A registration id stored beforehand lets the test check that log-in forwards it in a
        // saveToken request.
        new UserPreferences(org.robolectric.RuntimeEnvironment.getApplication()).saveRegistrationId("reg-luis", 1);
        LogInActivity screen = logIn("luis@sol.example", "4321");
        waitUntil("home", screen::isFinishing);
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masks the flags down to these two and requires both, so home starts a fresh task with
        // log-in cleared from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        UserPreferences prefs = new UserPreferences(screen);
        assertEquals("2", prefs.getUserId());
        assertEquals("Luis Mora", prefs.getNombre());
        assertEquals("SOL", prefs.getCompany());
        assertFalse(prefs.isEmpty());
        // Polled, since the request can arrive after the screen finishes. It must carry user 2 and
        // the stored id.
        waitUntil("the device id", () -> server().requests("saveToken").stream()
                .anyMatch(r -> "2".equals(r.get("user")) && "reg-luis".equals(r.get("deviceId"))));
        // The email and PIN go over HTTPS only.
        assertTrue(server().requests("recoverUser").stream().allMatch(r -> "true".equals(r.get("https"))));
    }

    @Test
    public void logInRulesAndRefusals() {
        // A blank PIN is refused on the device with the fill-all-fields alert. A wrong PIN reaches
        // the server, its refusal text is shown, the screen stays, and nothing is saved.
        LogInActivity screen = logIn("luis@sol.example", "");
        assertEquals(screen.getString(R.string.debe_llenar_los_campos), awaitAlert());
        screen = logIn("luis@sol.example", "9999");
        assertEquals("Correo o PIN incorrectos.", awaitAlert());
        assertFalse(screen.isFinishing());
        assertTrue(new UserPreferences(screen).isEmpty());
    }

    @Test
    public void forgottenPinShowsTheServersAnswer() {
        // Both fields are blank. The forgot-PIN tap is refused on the device until an email is
        // typed, then shows the server's answer for a known and an unknown address.
        LogInActivity screen = logIn("", "");
        tap(screen, "Olvidé mi PIN");
        assertEquals(screen.getString(R.string.debe_llenar_email), awaitAlert());
        type(screen, R.id.campoEmail, "carla@sol.example");
        tap(screen, "Olvidé mi PIN");
        assertEquals("Se envió su PIN al correo carla@sol.example.", awaitAlert());
        type(screen, R.id.campoEmail, "nadie@sol.example");
        tap(screen, "Olvidé mi PIN");
        assertEquals("No hay ningún usuario con el correo nadie@sol.example.", awaitAlert());
    }

    @Test
    public void signUpCreatesAUserWhoCanLogIn() {
        server();
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.campoNombre, "Pedro Soto");
        type(register, R.id.campoCedula, "404440444");
        type(register, R.id.campoEmail, "pedro@sol.example");
        type(register, R.id.campoCompany, "SOL");
        tap(register, "Siguiente");
        CreatePinActivity pin = follow(CreatePinActivity.class);
        type(pin, R.id.campoPin, "2468");
        type(pin, R.id.campoConfirm, "2468");
        pin.findViewById(R.id.termsCheck).performClick();
        pin.findViewById(R.id.privacyCheck).performClick();
        tap(pin, "Crear PIN");
        waitUntil("home", pin::isFinishing);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        String userId = new UserPreferences(pin).getUserId();
        assertFalse(userId.isEmpty());

        // Clearing the stored profile lets the log-in below show that the server kept the new
        // account under the same user id.
        new UserPreferences(pin).clear();
        LogInActivity screen = logIn("pedro@sol.example", "2468");
        waitUntil("home", screen::isFinishing);
        assertEquals(userId, new UserPreferences(screen).getUserId());

        // A second sign-up with an unknown company code fails only at the PIN step, with the
        // server's message as the alert.
        register = open(RegisterActivity.class);
        type(register, R.id.campoNombre, "Otro");
        type(register, R.id.campoCedula, "1");
        type(register, R.id.campoEmail, "otro@sol.example");
        type(register, R.id.campoCompany, "LUNA");
        tap(register, "Siguiente");
        pin = follow(CreatePinActivity.class);
        type(pin, R.id.campoPin, "2468");
        type(pin, R.id.campoConfirm, "2468");
        pin.findViewById(R.id.termsCheck).performClick();
        pin.findViewById(R.id.privacyCheck).performClick();
        tap(pin, "Crear PIN");
        assertEquals("El código de empresa LUNA no existe.", awaitAlert());
    }
}
