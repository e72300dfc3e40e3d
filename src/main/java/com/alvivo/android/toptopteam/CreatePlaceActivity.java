/*
 * Lets the user name a place, optionally give a contact, and pin it on a map, then posts it with
 * the company id from UserPreferences. The map and the device location arrive through two separate
 * async callbacks, and pendingFix bridges them so the marker is placed whichever finishes first.
 * The marker starts at the reported location and can be dragged; its final position is what
 * savePlace sends. A success dialog closes the screen when it is dismissed.
 */
package com.alvivo.android.toptopteam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvivo.android.toptopteam.utils.MyLocation;
import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class CreatePlaceActivity extends AppCompatActivity implements GoogleMap.OnMarkerDragListener{

	private GoogleMap map;
	private Marker marker;
	/**
	 * Holds the marker-placing Runnable when a location arrives before the map; onMapReady runs it
	 * once map is set.
	 */
	private Runnable pendingFix;
	private CreatePlaceActivity context;

	private EditText nombreField;
	private EditText contactoField;

	/**
	 * Static, so it is shared by every instance of this activity; each save replaces it and the
	 * callbacks dismiss the current one.
	 */
	private static ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_place);
		context = this;

		// Set general actionbar config and back button
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

		// Get layout elements
		nombreField = (EditText) findViewById(R.id.field_nombre);
		contactoField = (EditText) findViewById(R.id.field_contacto);

		// Instantiate and configure map
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				map.getUiSettings().setZoomGesturesEnabled(true);
				// Drag events come to this activity; only the end of a drag is acted on.
				map.setOnMarkerDragListener(context);
				// A fix that came before the map is placed now.
				if(pendingFix != null)
					pendingFix.run();
			}
		});

		// Get current position
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
			@Override
			public void gotLocation(final Location location){
				// Without a fix no marker is placed, and savePlace asks the user to wait.
				if(location == null)
					return;
				final LatLng point = new LatLng(location.getLatitude(), location.getLongitude());

				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Kept for onMapReady while the map is still loading.
						if(map == null) {
							// Here this is the anonymous Runnable itself, so the later call
							// repeats the same placement with the same point.
							pendingFix = this;
							return;
						}
						marker = map.addMarker(new MarkerOptions()
								.position(point)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_mapa))
								.draggable(true));
						// Zoom 16 is used here and after each drag, keeping the view close on the
						// pin.
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
										location.getLatitude(),
										location.getLongitude()),
								16));
					}
				});
			}
		};
		MyLocation myLocation = new MyLocation(this);
		myLocation.getLocation(this, locationResult);

		// Control layouts
		// Set touch event to scape layouts
		findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Hide keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

				return false;
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Keeps the field pointing at the dragged marker so savePlace reads its new position.
		this.marker = marker;
		LatLng point = marker.getPosition();
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
	}

	/**
	 * Requires a name and a placed marker; the contact field may be empty and is sent as typed.
	 */
	public void savePlace(View view) {
		String name = nombreField.getText().toString();
		if(name.isEmpty()) {
			UiUtils.showErrorAlert(this, R.string.error_label, R.string.debe_llenar_nombre);
			return;
		}
		// The marker is placed only once a location fix has come.
		if(marker == null) {
			UiUtils.showErrorAlert(this, R.string.error_label, R.string.sin_ubicacion);
			return;
		}

		progress = UiUtils.showSendingDataDialog(this);

		LatLng point = marker.getPosition();
		// Coordinates are sent as decimal strings from String.valueOf, so a latitude of 10.5
		// becomes "10.5".
		String lat =  String.valueOf(point.latitude);
		String lng =  String.valueOf(point.longitude);

		UserPreferences shared = new UserPreferences(this);

		ServerClient.savePlace(null, name, lat, lng, contactoField.getText().toString(),
				shared.getCompanyId(),
				saveResponse);
	}

	AsyncHttpResponseHandler saveResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			progress.dismiss();

			if(!ServerClient.validateResponse(context, response))
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.felicidades);
			// setCancelable(true) lets back or an outside tap dismiss the dialog as well, and
			// every dismissal finishes the activity, not only the OK button.
			builder.setMessage(R.string.save_lugar_success)
					.setCancelable(true)
					.setNeutralButton(R.string.ok_label, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Finish activity
							context.finish();
						}
					});
			builder.show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable exception) {
			// The fields keep their values, so the user can press save again.
			progress.dismiss();
			UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
		}
	};
}
