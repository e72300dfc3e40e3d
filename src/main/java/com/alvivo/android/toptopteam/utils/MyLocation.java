package com.alvivo.android.toptopteam.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks for one location fix, from GPS when it is enabled, else from the network.
 */
public class MyLocation {

	/** How long a fix is waited for before the last known location is given instead. */
	private static final long TIMEOUT_MS = 20000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean done;

	public MyLocation(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns false when neither GPS nor network location is enabled; otherwise result gets exactly
	 * one call, with the fix, else the last known location, else null.
	 */
	public boolean getLocation(Context context, final LocationResult result) {
		boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gps && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return false;
		final String provider = gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliver(this, result, location);
			}
		};
		manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deliver(listener, result, manager.getLastKnownLocation(provider));
			}
		}, TIMEOUT_MS);
		return true;
	}

	private void deliver(LocationListener listener, LocationResult result, Location location) {
		if (done) return;
		done = true;
		manager.removeUpdates(listener);
		handler.removeCallbacksAndMessages(null);
		result.gotLocation(location);
	}
}
