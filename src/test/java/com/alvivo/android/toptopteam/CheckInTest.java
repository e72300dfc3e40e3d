/*
 * Tests the check-in flow: listing places around a location fix, registering and editing them, the
 * camera permission, photo upload, saving a check-in, the history, and creating a new place.
 * Before each test, device() grants permissions, registers a camera activity, and installs a media
 * provider. checkIn() reaches the screen through the home list. The static helpers find rows by
 * the name they show, tap them, and read back their background or registered label.
 */
package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvivo.android.toptopteam.ui.UrlImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /** The device: location allowed and enabled, and a camera app that answers ACTION_IMAGE_CAPTURE. */
    @Before
    public void device() {
        Context app = RuntimeEnvironment.getApplication();
        allowLocation(true);
        // Granted for every test; the permission test denies CAMERA again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Gives ACTION_IMAGE_CAPTURE a resolvable target; no real app exists under this package
        // and class name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Installs MediaScanner under the MediaStore authority, so calls to that authority get an
        // answer during the test.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The device's media store, which Android asks to scan the file a camera is to write for an app targeting 23. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * The remaining operations return empty answers: true for onCreate, null, or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The check-in screen from the home list's check-in row, with the places near the fix. */
    private CheckInActivity checkIn() {
        // User 2's home list has five rows, and its first row holds the check-in button.
        signedIn("2");
        ListView home = HomeTest.homeList(open(MainActivity.class), 5);
        row(home, 0).findViewById(R.id.checkInButton).performClick();
        CheckInActivity screen = follow(CheckInActivity.class);
        // The fix is given only after the screen opens. Waiting for a known place shows that the
        // list was built from it.
        fix();
        places(screen, "Supermercado La Esquina");
        return screen;
    }

    private static ListView places(CheckInActivity screen, String name) {
        ListView list = screen.findViewById(R.id.placesList);
        waitUntil(name + " listed", () -> position(list, name) >= 0);
        return list;
    }

    private static int position(ListView list, String name) {
        // A null adapter counts as no rows, so the search gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // A row shows either its short name or its full name. Whichever label is visible is
            // the one compared.
            String shown = row.findViewById(R.id.name_label).getVisibility() == View.VISIBLE
                    ? text(row, R.id.name_label) : text(row, R.id.full_name_label);
            if (name.equals(shown)) return i;
        }
        return -1;
    }

    private static View tapPlace(ListView list, String name) {
        int at = position(list, name);
        // Clicks the item as the list would, then lets queued work run before the row is read
        // back.
        list.performItemClick(row(list, at), at, at);
        idle();
        return row(list, at);
    }

    private static boolean registered(ListView list, String name) {
        int at = position(list, name);
        // A place counts as registered when its row shows the registrado label; a name that is not
        // listed counts as not registered.
        return at >= 0 && row(list, at).findViewById(R.id.registrado_label).getVisibility() == View.VISIBLE;
    }

    private static int background(View row) {
        // Gives the drawable resource the row's background was built from, which the tests compare
        // with place_selected and place_registred.
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    private static EditText field(View root, int index) {
        // index counts the EditTexts under root in the order all() returns them.
        return all(root, EditText.class).get(index);
    }

    /** The camera app writes a real photo to the file it was given and answers OK. */
    private static void takePhoto(CheckInActivity screen) throws Exception {
        // The attach tap must start a request for a result whose EXTRA_OUTPUT names the file to
        // write.
        screen.findViewById(R.id.btn_attach).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A solid 64x48 bitmap saved as a JPEG at quality 90 gives the screen a real photo file to
        // read.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, because the photo was written to the output file rather than
        // returned in the result.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void placesNearTheUserAreSelectedRegisteredAndEdited() {
        CheckInActivity screen = checkIn();
        ListView list = places(screen, "Farmacia Central");
        assertTrue(registered(list, "Farmacia Central"));
        assertFalse(registered(list, "Supermercado La Esquina"));
        // Places away from the fix are not listed at all.
        assertEquals(-1, position(list, "Abastecedor Liberia"));
        assertEquals(-1, position(list, "Tienda Puntarenas"));

        // A first tap on a registered place selects it; a second tap turns it back to the
        // registered background.
        assertEquals(R.drawable.place_selected, background(tapPlace(list, "Farmacia Central")));
        assertEquals(R.drawable.place_registred, background(tapPlace(list, "Farmacia Central")));

        // An unregistered place opens the register dialog. Its first field takes a contact name,
        // and the positive button submits it.
        tapPlace(list, "Supermercado La Esquina");
        assertEquals(screen.getString(R.string.titulo_registrar), shadowOf(dialog()).getTitle().toString());
        field(dialog().getWindow().getDecorView(), 0).setText("Don Carlos");
        press(DialogInterface.BUTTON_POSITIVE);
        // Both conditions are polled together, so the row is checked only once fixed() holds.
        waitUntil("the candidate registered", () -> fixed() && registered(list, "Supermercado La Esquina"));

        // The edit button opens the update dialog with the place's current name in its first
        // field.
        row(list, position(list, "Ferretería El Clavo")).findViewById(R.id.btn_editar).performClick();
        assertEquals(screen.getString(R.string.titulo_actualizar), shadowOf(dialog()).getTitle().toString());
        EditText name = field(dialog().getWindow().getDecorView(), 0);
        assertEquals("Ferretería El Clavo", name.getText().toString());
        name.setText("Ferretería El Clavo Dorado");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the new name listed", () -> fixed() && position(list, "Ferretería El Clavo Dorado") >= 0);

        // A place registered without a contact is edited as itself.
        row(list, position(list, "Kiosko Las Palmas")).findViewById(R.id.btn_editar).performClick();
        assertEquals("Kiosko Las Palmas", field(dialog().getWindow().getDecorView(), 0).getText().toString());
        dialog().dismiss();

        // Index 0 is the blank entry that the save test later expects the spinner to return to.
        Spinner types = screen.findViewById(R.id.typeField);
        assertEquals(3, types.getAdapter().getCount());
        assertEquals("", types.getAdapter().getItem(0));
        assertEquals("Entrega", types.getAdapter().getItem(2));
    }

    @Test
    public void withoutTheCameraPermissionThePhotoAsksForItFirst() {
        // Denying CAMERA after device() granted it means the attach tap must ask for the
        // permission and start no capture.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CheckInActivity screen = checkIn();
        screen.findViewById(R.id.btn_attach).performClick();
        // Drains every started-for-result intent and fails if any of them is the capture action.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.intent.getAction());
        }
        assertTrue(java.util.Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    @Test
    public void withoutALocationTheAlertShows() {
        signedIn("2");
        // Opened directly with empty data and no fix. Idling 21 seconds goes one second past
        // MyLocation's 20000 ms TIMEOUT_MS, so a wait of that length has run out.
        CheckInActivity screen = open(CheckInActivity.class, new Intent().putExtra("data", "{}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(awaitAlert().startsWith("No se pudo obtener tu ubicación."));
        // With no location, no places are listed.
        assertEquals(0, ((ListView) screen.findViewById(R.id.placesList)).getCount());
    }

    @Test
    public void photosAreUploadedAndACheckInIsSavedAndListed() throws Exception {
        CheckInActivity screen = checkIn();
        // Saving with no place selected is refused first.
        tap(screen, "Guardar check-in");
        assertEquals(screen.getString(R.string.validate_checkin), awaitAlert());
        ListView list = places(screen, "Farmacia Central");
        tapPlace(list, "Farmacia Central");

        takePhoto(screen);
        tap(screen, "Guardar check-in");
        // Saving while the photo is still uploading is refused with the wait alert.
        assertEquals(screen.getString(R.string.wait_upload_err), awaitAlert());
        View pending = screen.findViewById(R.id.photo_spinner);
        // The upload counts as done once the photo spinner is no longer VISIBLE.
        waitUntil("the upload", () -> pending.getVisibility() != View.VISIBLE);
        assertEquals("1", text(screen.getWindow().getDecorView(), R.id.fotos_label));
        // The red circle opens the photo dialog. Tapping its first image button removes the only
        // photo, after which the circle is INVISIBLE.
        screen.findViewById(R.id.red_cicle).performClick();
        all(dialog().findViewById(R.id.scrollView), ImageButton.class).get(0).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.red_cicle).getVisibility());
        dialog().dismiss();

        takePhoto(screen);
        waitUntil("the upload", () -> pending.getVisibility() != View.VISIBLE);
        ((Spinner) screen.findViewById(R.id.typeField)).setSelection(1);
        type(screen, R.id.commentField, "Pedido de fin de año");
        tap(screen, "Guardar check-in");
        // After a successful save the form is reset: empty comment, blank type, hidden photo
        // count. The place keeps its registered background.
        assertEquals(screen.getString(R.string.checkin_success), awaitAlert());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.commentField));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.typeField)).getSelectedItemPosition());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.fotos_label).getVisibility());
        assertEquals(R.drawable.place_registred, background(row(list, position(list, "Farmacia Central"))));

        tap(screen, "Historial");
        CheckInListActivity history = follow(CheckInListActivity.class);
        ListView checks = history.findViewById(R.id.checksList);
        // Each period button, once tapped, is disabled while its period is shown and lists only
        // the new check-in.
        for (int button : new int[]{R.id.btn_hoy, R.id.btn_semana, R.id.btn_mes}) {
            history.findViewById(button).performClick();
            waitUntil("this period's check-in", () -> !history.findViewById(button).isEnabled()
                    && checks.getAdapter() != null && checks.getAdapter().getCount() == 1);
            assertEquals("Pedido de fin de año", text(row(checks, 0), R.id.comentario_label));
            assertEquals("Visita", text(row(checks, 0), R.id.tipo_label));
        }
        history.findViewById(R.id.btn_todo).performClick();
        waitUntil("all check-ins", () -> checks.getAdapter().getCount() == 2);
        assertEquals("Visita de seguimiento", text(row(checks, 1), R.id.comentario_label));
        assertEquals(View.GONE, row(checks, 1).findViewById(R.id.btn_attachment).getVisibility());
        row(checks, 0).findViewById(R.id.btn_attachment).performClick();
        UrlImageView attached = all(dialog().findViewById(R.id.scrollView), UrlImageView.class).get(0);
        // The first check-in's attachment dialog shows the uploaded photo by its server URL.
        assertTrue(attached.getUrl().startsWith("https://app-server.example/img/foto"));
    }

    @Test
    public void aNewPlaceIsSavedWhereTheUserIsAndThenListed() {
        CheckInActivity screen = checkIn();
        tap(screen, "Nuevo lugar");
        CreatePlaceActivity create = follow(CreatePlaceActivity.class);
        // Saving is refused first for a missing name, then, with the fields filled but no fix yet,
        // for the missing location.
        tap(create, "Guardar lugar");
        assertEquals(create.getString(R.string.debe_llenar_nombre), awaitAlert());
        type(create, R.id.field_nombre, "Librería Azul");
        type(create, R.id.field_contacto, "Sofía Arias");
        tap(create, "Guardar lugar");
        assertEquals(create.getString(R.string.sin_ubicacion), awaitAlert());

        fix();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) create.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map must be centred on the position fix() gives, to within 1e-9 degrees.
        assertEquals(9.9350, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(-84.0900, map[0].getCameraPosition().target.longitude, 1e-9);
        tap(create, "Guardar lugar");
        assertEquals(create.getString(R.string.save_lugar_success), awaitAlert());
        // The success alert's neutral button closes the create screen.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(create.isFinishing());

        // Back on check-in, Actualizar and a new fix must list the new place as registered.
        tap(screen, "Actualizar");
        fix();
        ListView list = places(screen, "Librería Azul");
        assertTrue(registered(list, "Librería Azul"));
    }
}
