/*
 * Lets the user pick a nearby place, an optional check-in type and a comment, attach camera
 * photos, and submit a check-in. Once location permission is granted, refresh gets a fix through
 * MyLocation. RetrieveData then fetches the places near it off the UI thread, and reload fills the
 * list with a PlacesAdapter whose selected position marks the chosen place. Each captured photo is
 * decoded by RetrieveImage, added to selectedPhotos with a local ID and uploaded at once, and the
 * upload handler stores the server's NAME on the matching entry. saveCheckin sends everything only
 * when a place is selected and no upload spinner is showing.
 */
package com.alvivo.android.toptopteam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.toptopteam.ui.PlacesAdapter;
import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.JsonContentScrollView;
import com.alvivo.android.toptopteam.utils.MyLocation;
import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends AppCompatActivity {

    private Activity context;
    private ProgressBar listProgress,photoProgress;
    private ListView placesList;
    private ImageButton attachbutton,photosButton;
    private EditText commentField;
    private Spinner typeSpinner;
    private TextView photosCount;
    /**
     * Last fix delivered by MyLocation; RetrieveData reads it, so it is only started after a
     * non-null fix has been stored here.
     */
    private Location _location;
    /**
     * Null until the first successful reload; saveCheckin treats null the same as no place
     * selected.
     */
    private PlacesAdapter adapter;
    /**
     * Set just before launching the camera so the following onResume skips one refresh; onResume
     * clears it every time it runs.
     */
    private boolean noRefresh;
    /**
     * Stops refresh from starting a second location and network round trip while one is running;
     * cleared when the fix is null or when RetrieveData finishes.
     */
    private boolean refreshing;
    /**
     * Badge count shown in photosCount; the upload handlers and resetImages recompute it from
     * selectedPhotos.size().
     */
    private int photos;

    /**
     * Placeholders are filled in order with the company ID, latitude and longitude.
     */
    private String dataUrl = "https://checkin-service.example/getPlaces?company=%s&lat=%s&lon=%s";
    /**
     * Parallel arrays: types feeds the spinner, and typeIds[i] is the ID sent when spinner
     * position i is chosen.
     */
    private String[] typeIds, types;

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int INITIAL_REQUEST = 1337,CAMERA_REQUEST=1338;
    private static final String[] INITIAL_PERMS={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_NETWORK_STATE};
    private static final String[] CAMERA_PERMS={Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Absolute path of the temporary file the camera writes into; grabImage reads it and then
     * deletes the file.
     */
    private String photoPath;
    private Uri mImageUri;
    static final int REQUEST_IMAGE_CAPTURE=1;
    /**
     * Latest decoded photo, written by grabImage on a worker thread and read later in
     * RetrieveImage.onPostExecute on the UI thread.
     */
    private Bitmap attachment;
    /**
     * Each entry holds ID and IMG, plus NAME once its upload succeeds; an entry without NAME
     * counts as still uploading.
     */
    private ArrayList<JSONObject> selectedPhotos;
    /**
     * Local photo ID, starting at 1001 and raised by one per photo; the upload response's ID is
     * compared against it to find the entry.
     */
    private int photoId=1001;
    private int sdkInt;

    @Override
    protected void onDestroy() {
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);

        ActionBar actionBar = getSupportActionBar();
        UiUtils.setBackActionBar(UiUtils.setActionBar(actionBar, getLayoutInflater(), true, this), this);

        context = this;

        placesList = (ListView) findViewById(R.id.placesList);
        commentField = (EditText) findViewById(R.id.commentField);
        listProgress = (ProgressBar) findViewById(R.id.listProgress);
        attachbutton = (ImageButton) findViewById(R.id.btn_attach);
        photosButton = (ImageButton) findViewById(R.id.red_cicle);
        photosCount = (TextView) findViewById(R.id.fotos_label);
        photoProgress = (ProgressBar) findViewById(R.id.photo_spinner);
        selectedPhotos = new ArrayList<JSONObject>();

        typeSpinner = (Spinner) findViewById(R.id.typeField);
        photosButton.setVisibility(View.INVISIBLE);
        photosCount.setVisibility(View.INVISIBLE);
        photoProgress.setVisibility(View.INVISIBLE);

        // Runtime permission prompts exist only from API 23; on older versions onResume's refresh
        // goes ahead without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        }

        // Touching the content area hides the keyboard; returning false leaves the touch
        // unconsumed for the views beneath.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return false;
            }
        });

        // The launching intent carries a JSON string; its CHECKIN_TYPES entries, each with ID and
        // NOMBRE, become the spinner options.
        String jsonStr = getIntent().getStringExtra("data");

        try {
            JSONObject obj = new JSONObject(jsonStr);
            if(obj.has("CHECKIN_TYPES")) {
                JSONArray typeArr = obj.getJSONArray("CHECKIN_TYPES");
                // One extra slot holds a blank option with ID "0" at position 0; for example, two
                // types give three entries: "0"/"" followed by the two real ones.
                typeIds = new String[typeArr.length()+1];
                types = new String[typeArr.length()+1];
                typeIds[0] = "0";
                types[0] = "";
                for(int i=0;i<typeArr.length();i++) {
                    JSONObject type = typeArr.getJSONObject(i);
                    typeIds[i+1] = type.getString("ID");
                    types[i+1] = type.getString("NOMBRE");
                }
            } else {
                // Without CHECKIN_TYPES the spinner offers one option, whose ID is "0".
                typeIds = new String[]{"0"};
                types = new String[]{"Toda la Compañia"};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, types);
        typeSpinner.setAdapter(adapter);

        getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location grant triggers the first list load, and a camera grant repeats the capture
        // that attachPhoto deferred.
        if(requestCode==INITIAL_REQUEST && canAccessLocation()) {
            refresh();
        }
        if(requestCode==CAMERA_REQUEST && canAccessCamera()) {
            attachPhoto(null);
        }
    }

    private boolean canAccessCamera() {
        // The capture needs both permissions that are requested together.
        return (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Only fine location is checked, although coarse location and network state are requested with
     * it.
     */
    private boolean canAccessLocation() {
        return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED== ContextCompat.checkSelfPermission(this,perm));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is the first load whenever permission
        // is already held.
        if(!noRefresh)
            refresh();
        noRefresh = false;
    }

    public void createPlace(View v) {
        Intent intent = new Intent(this, CreatePlaceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void verHistorial(View v) {
        Intent intent = new Intent(this, CheckInListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void refreshList(View v) {
        refresh();
    }


    public void saveCheckin(View v) {
        // A place must be selected first, then every photo upload must have finished, since the
        // spinner is visible while any entry still lacks NAME.
        if(adapter == null || adapter.selectedPosition == -1) {
            UiUtils.showErrorAlert(context, R.string.alerta, R.string.validate_checkin);
            return;
        }

        if(photoProgress.getVisibility() == View.VISIBLE) {
            UiUtils.showErrorAlert(context, R.string.alerta, R.string.wait_upload_err);
            return;
        }

        JSONObject place = adapter.data[adapter.selectedPosition];
        // Stays empty if the selected place has no ID field.
        String placeId = "";

        try {
            placeId = place.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored before the request starts so that both response callbacks can dismiss it.
        progress = UiUtils.showSendingDataDialog(this);

        // Spinner position indexes typeIds, so position 0 sends "0".
        String typeId = typeIds[typeSpinner.getSelectedItemPosition()];
        UserPreferences prefs = new UserPreferences(this);
        ServerClient.saveCheckIn(prefs.getUserId(), prefs.getCompanyId(), placeId, commentField.getText().toString(), typeId,
                selectedPhotos, saveCheckInResponse);
    }

    AsyncHttpResponseHandler saveCheckInResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progress.dismiss();
            // Only a valid response resets the form: place selection cleared, comment emptied,
            // type back to position 0, photos dropped and badge hidden.
            if(ServerClient.validateResponse(context, bytes)) {
                adapter.setSelectedPosition(-1);
                adapter.notifyDataSetChanged();

                commentField.setText("");
                typeSpinner.setSelection(0);
                selectedPhotos.clear();
                photos = 0;
                photosButton.setVisibility(View.INVISIBLE);
                photosCount.setVisibility(View.INVISIBLE);
                UiUtils.showInfoDialog(context, R.string.felicidades, R.string.checkin_success);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progress.dismiss();
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Shared dialog between saveCheckin and saveCheckInResponse; both callbacks dismiss it.
     */
    private static ProgressDialog progress;


    public void seePhotos(View v) {

        // Shows the photos attached so far by loading selectedPhotos into a JsonContentScrollView
        // inside a dialog.
        final View layout = getLayoutInflater().inflate(R.layout.alert_dialog_json, null);

        ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollView);

        JsonContentScrollView mainView = new JsonContentScrollView(this, scrollView, null);
        mainView.loadImages(selectedPhotos,this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.ok_label), null);
        builder.setView(layout);
        builder.create().show();

    }



    /**
     * The view may be null because the camera permission callback calls this directly.
     */
    public void attachPhoto(View view){

        // On API 23 and above, missing permissions are requested and the capture resumes from
        // onRequestPermissionsResult.
        if(!canAccessCamera() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            requestPermissions(CAMERA_PERMS,CAMERA_REQUEST);
            return;
        }

        File file;

        try{

            // If the temporary file cannot be created, the stack trace is printed and no capture
            // starts.
            file = createTemporaryFile("picture", ".jpg");
            photoPath=file.getAbsolutePath();

        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // EXTRA_OUTPUT makes the camera app write the full image to this file rather than return a
        // small thumbnail in the result intent.
        mImageUri= Uri.fromFile(file);

        Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        // The camera is launched only when some app can handle the intent; noRefresh keeps the
        // place list, and with it the selection, from reloading on return.
        if (intent.resolveActivity(getPackageManager()) != null) {
            noRefresh=true;
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }

     }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The badge and spinner update before decoding starts; RetrieveImage then decodes and
        // uploads in the background.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
            try{
                photos++;
                photosButton.setVisibility(View.VISIBLE);
                photosCount.setVisibility(View.VISIBLE);
                photoProgress.setVisibility(View.VISIBLE);
                photosCount.setText(""+photos);
                new RetrieveImage().execute("");
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }


    /**
     * Runs on RetrieveImage's worker thread: loads the bitmap from the capture URI, passes it with
     * the file path to UiUtils.prepareImage, then deletes the temporary file. On failure the
     * exception is only printed.
     */
    public void grabImage() {

        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();

        try {

            attachment = MediaStore.Images.Media.getBitmap(cr, mImageUri);
            attachment = UiUtils.prepareImage(this, attachment, photoPath);
            File imgFile = new  File(photoPath);
            imgFile.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Files go in a hidden .temp folder on external storage; createTempFile adds a unique part
     * between the prefix and the ".jpg" suffix.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        return File.createTempFile(part, ext, tempDir);
    }


    /**
     * Decodes the captured photo off the UI thread, then builds its entry and starts the upload on
     * the UI thread.
     */
    private class RetrieveImage extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {

            grabImage();

            return null;

        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{

                // New entries carry ID and IMG only; uploadImgResponse adds NAME when the server
                // accepts the image.
                JSONObject object= new JSONObject();
                object.put("ID",""+photoId);
                object.put("IMG",attachment);
                selectedPhotos.add(object);
                photoId++;

                UserPreferences prefs = new UserPreferences(context);
                // Sends the entry's local ID with the image so the response can be matched back to
                // it.
                ServerClient.UploadImg(attachment, prefs.getUserId(),object.getString("ID"), uploadImgResponse);

            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }


    public void loading(boolean isLoading) {
        listProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the photo list and recomputes the count and badge visibility; the upload spinner is
     * left as it is.
     */
    public void resetImages(ArrayList<JSONObject> images) {
        selectedPhotos = images;
        photos=selectedPhotos.size();
        photosButton.setVisibility(photos==0?View.INVISIBLE:View.VISIBLE);
        photosCount.setVisibility(photos==0?View.INVISIBLE:View.VISIBLE);
        photosCount.setText(""+photos);
    }


    public void refresh(){

        // A refresh already in progress makes further calls return at once.
        if(refreshing){
            return;
        }

        // Without fine location the list is not loaded; the permission callback calls refresh once
        // it is granted.
        if(!canAccessLocation()){
            return;
        }

        refreshing = true;
        listProgress.setVisibility(View.VISIBLE);

        // The error alert goes through runOnUiThread so it is shown on the UI thread whichever
        // thread delivers the fix.
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                _location = location;
                if(location == null) {
                    refreshing = false;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.showErrorAlert(context, "ERROR", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a intentar.");
                        }
                    });
                } else {
                    new RetrieveData().execute("");
                }
            }
        };

        MyLocation myLocation = new MyLocation(this);
        myLocation.getLocation(context, locationResult);
    }


    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {

            UserPreferences pref = new UserPreferences(context);
            // Locale.US forces a decimal point, e.g. 19.432608 rather than 19,432608, with six
            // decimals.
            String lat = String.format(Locale.US, "%.6f", _location.getLatitude());
            String lon = String.format(Locale.US, "%.6f", _location.getLongitude());

                String url = String.format(dataUrl, pref.getCompanyId(), lat, lon);

                JSONParser jsonParser = new JSONParser();
                return jsonParser.getJSONFromUrl(url);

        }

        @Override
        protected void onPostExecute(final JSONObject json) {

            // A null result hides the list spinner and shows an error; either way refreshing is
            // cleared so refresh can run again.
            if(json != null) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            reload(json);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A failed request hides the list spinner and tells the user.
                listProgress.setVisibility(View.GONE);
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
            refreshing = false;
        }

    }

    /**
     * Copies the RESULTS array into a JSONObject array; if RESULTS is missing the array stays
     * empty and the list shows nothing. Each call builds a new adapter, so any previous selection
     * is lost.
     */
    private void reload(JSONObject json){

        JSONObject data[] = new JSONObject[]{};

        try {
            JSONArray jsonArr = json.getJSONArray("RESULTS");
            data = new JSONObject[jsonArr.length()];
            if(jsonArr != null && jsonArr.length() > 0) {
                for(int i=0; i<jsonArr.length(); i++) {
                    data[i] = jsonArr.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listProgress.setVisibility(View.GONE);
        adapter = new PlacesAdapter(this, data);
        placesList.setAdapter(adapter);
        placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is kept only in the adapter; saveCheckin reads
                // adapter.selectedPosition.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    AsyncHttpResponseHandler uploadImgResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

            // A rejected upload removes the first entry that still has no NAME, recounts the
            // badge, and keeps the spinner only while another entry is pending.
            if(!ServerClient.validateResponse(context, bytes)) {

                int pos =0;
                for(JSONObject obj :selectedPhotos){
                    if(!obj.has("NAME")){
                        // Breaking right after the removal ends the for-each loop, which could not
                        // safely continue over the modified list.
                        selectedPhotos.remove(pos);
                        break;
                    }
                    pos++;
                }

                photos=selectedPhotos.size();
                photosButton.setVisibility(photos==0?View.INVISIBLE:View.VISIBLE);
                photosCount.setVisibility(photos==0?View.INVISIBLE:View.VISIBLE);
                photosCount.setText(""+photos);
                photoProgress.setVisibility(View.INVISIBLE);
                for(JSONObject obj :selectedPhotos){
                    // Another photo is still uploading, so the spinner stays.
                    if(!obj.has("NAME")) photoProgress.setVisibility(View.VISIBLE);
                }
                return;
            }

            try {

                // The body is read as a JSON map whose NAME and ID values are strings; ID is
                // compared with each entry's local ID, e.g. "1002".
                String json = new String(bytes,"UTF-8");
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                Map<String, Object> map = gson.fromJson(json, type);

                String name = (String)map.get("NAME");
                String id=(String)map.get("ID");

                // Stays true only while every other photo already has its uploaded name
                boolean allUploaded=true;
                for(JSONObject obj :selectedPhotos){
                    String locId=obj.getString("ID");
                    // The matched entry gets its NAME, and continue keeps it from counting as
                    // pending.
                    if(locId!=null && locId.equals(id)){
                        obj.put("NAME",name);
                       continue;
                    }

                    if(!obj.has("NAME")){
                        allUploaded=false;
                    }

                }

                photoProgress.setVisibility(allUploaded?View.INVISIBLE:View.VISIBLE);

            } catch(Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // On a failed upload, the first entry without a NAME is removed, and the spinner stays
            // only while another photo is still uploading.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);

            int pos =0;
            for(JSONObject obj :selectedPhotos){
                if(!obj.has("NAME")){
                    selectedPhotos.remove(pos);
                    break;
                }
                pos++;
            }

            photos=selectedPhotos.size();
            photosButton.setVisibility(photos==0?View.INVISIBLE:View.VISIBLE);
            photosCount.setVisibility(photos!=0?View.VISIBLE:View.INVISIBLE);
            photosCount.setText(""+photos);
            photoProgress.setVisibility(View.INVISIBLE);
            for(JSONObject obj :selectedPhotos){
                if(!obj.has("NAME")) photoProgress.setVisibility(View.VISIBLE);
            }

        }
    };


}
