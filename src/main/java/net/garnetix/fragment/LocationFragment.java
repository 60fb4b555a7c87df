package net.garnetix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.LocationListener;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.PermissionUtils;

/**
 * Base fragment that receives location updates from the FusedLocationApi
 * through a GoogleApiClient.
 */
public abstract class LocationFragment extends ChildFragment implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final int LOCATION_PERMISSION = 1;
	protected Location myLastLocation;

	/**
	 * Registers this fragment for both connection callbacks and failures. It runs only from
	 * enableMyLocation, and only once the fine-location permission is granted.
	 */
	protected synchronized void buildGoogleApiClient() {
		googleApiClient = new GoogleApiClient.Builder(getContext())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	private GoogleApiClient googleApiClient;
	private boolean isGranted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enableMyLocation sets isGranted and builds and connects the client, so it must run
		// before the isGranted check below.
		enableMyLocation();

		if (isGranted) {
			googleApiClient.connect();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop drops the client, so a restarted screen builds and connects a new one.
		if (isGranted && googleApiClient == null) enableMyLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause removes the updates; a connected client asks for them again. A new client asks
		// in onConnected.
		if (isGranted && googleApiClient != null && googleApiClient.isConnected()) startLocationUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (isGranted) {
			if (googleApiClient == null) return;
			// removeLocationUpdates needs a connected client. Skip it when onStop has already
			// cleared the client or it never connected.
			if (!googleApiClient.isConnected()) return;
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (isGranted) {
			if (googleApiClient == null) return;

			if (googleApiClient.isConnected()) {
				// Listeners are unregistered before disconnecting so no callback reaches a stopped
				// fragment. Clearing the field makes later onPause and onStop calls return early.
				googleApiClient.unregisterConnectionFailedListener(this);
				googleApiClient.unregisterConnectionCallbacks(this);
				googleApiClient.disconnect();
				googleApiClient = null;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Only the request made by enableMyLocation is handled here.
		if (requestCode != LOCATION_PERMISSION) {
			return;
		}

		if (PermissionUtils.isPermissionGranted(permissions, grantResults,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			// The permission is now held, so this builds and connects the client.
			enableMyLocation();
		}
	}

	public abstract void onLocationChange(Location location);

	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	protected void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(
				googleApiClient, createLocationRequest(), this);
	}

	/**
	 * With location enabled, the subclass answers synchronously through getLastKnownLocation,
	 * which may return null. Otherwise name is geocoded off the main thread. Either way the result
	 * goes to onLastLocationDetected.
	 */
	protected void detectLastLocation(final String name) {
		if (Garnetix.isLocationEnabled()) {
			onLastLocationDetected(getLastKnownLocation());
		} else {
			detectLocationAsync(name);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void detectLocationAsync(final String name) {
		new AsyncTask<Void, Void, LatLng>() {

			@Override
			protected LatLng doInBackground(Void... params) {
				// A detached fragment yields null, which onPostExecute drops.
				if (getContext() == null) return null;
				Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
				List<Address> addresses = new ArrayList<>();
				try {
					// Asks for at most one match, with the checked country code appended to name.
					// On IOException the list stays empty and the stored last geo point is used.
					addresses = geocoder.getFromLocationName(name + ", " +
							Preferences.getInstance().getCheckedCountryCode(), 1);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (addresses == null) {
					return Preferences.getInstance().getLastGeoPoint();
				} else if (addresses.isEmpty()) {
					return Preferences.getInstance().getLastGeoPoint();
				}

				Address address = addresses.get(0);

				return new LatLng(address.getLatitude(), address.getLongitude());
			}

			@Override
			public void onPostExecute(LatLng coords) {
				// A null result never reaches onLastLocationDetected.
				if (coords == null) return;
				onLastLocationDetected(coords);
			}
		}.execute();
	}

	/**
	 * Sets up the location request: a 10 second update interval, a 5 second fastest
	 * interval and high accuracy priority.
	 */
	protected LocationRequest createLocationRequest() {
		LocationRequest mLocationRequest = new LocationRequest();

		// Sets the desired interval for active location updates. This interval is
		// inexact. You may not receive updates at all if no location sources are available, or
		// you may receive them slower than requested. You may also receive updates faster than
		// requested if other applications are requesting location at a faster interval.
		mLocationRequest.setInterval(10000);

		// Sets the fastest rate for active location updates. This interval is exact, and your
		// application will never receive updates faster than this value.
		mLocationRequest.setFastestInterval(5000);

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		return mLocationRequest;
	}

	private void enableMyLocation() {
		isGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;

		if (!isGranted) {
			// Permission to access the location is missing.
			PermissionUtils.requestPermission(getContext(), LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION,
					Garnetix.getStr(R.string.permission_rationale_location));

		} else {
			buildGoogleApiClient();
			googleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are requested first. The cached fix, if any, is delivered at once rather than
		// waiting for the first update.
		startLocationUpdates();

		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

		if (lastLocation != null) {
			myLastLocation = lastLocation;
			onLocationChange(lastLocation);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting reaches onConnected again, which re-requests updates.
		googleApiClient.connect();
	}

	@Override
	public void onLocationChanged(Location location) {
		myLastLocation = location;
		onLocationChange(location);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Failures are only logged; no retry is made.
		Log.e("Error: ", String.valueOf(connectionResult.getErrorCode()));
	}
}
