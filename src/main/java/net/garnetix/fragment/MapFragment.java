/*
 * Shows a single marker on a MapView inside the location-aware base fragment, and lets a button
 * pan the camera to the last fix the base class records. onCreateView inflates the layout,
 * restores the MapView from a nested bundle and asks for the map asynchronously. onMapReady then
 * places the marker, wires the button and applies the my-location layer. Each lifecycle callback
 * below is passed on to the MapView after the base class has handled its location client, because
 * a MapView renders only when it gets these calls.
 */
package net.garnetix.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.util.PermissionUtils;

public class MapFragment extends LocationFragment implements OnMapReadyCallback {

	private GoogleMap googleMap;
	protected View fragmentView;
	private MapView mapView;
	private ImageButton findMeButton;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_map, container, false);

		Bundle mapViewSaveState = null;
		if (savedInstanceState != null) {
			// The MapView keeps its state in its own bundle under this key, which
			// onSaveInstanceState writes.
			mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
		}

		mapView = fragmentView.findViewById(R.id.mapBig);
		mapView.onCreate(mapViewSaveState);

		findMeButton = fragmentView.findViewById(R.id.find_me_button);

		mapView.getMapAsync(this);

		return fragmentView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map exists only from here on, and setupMap, the button listener and the location
		// layer all need it. Before this call the find-me button has no listener.
		this.googleMap = googleMap;

		setupMap();
		setupFindMe();
		setupLocationLayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// The nested bundle is stored under the same key that onCreateView reads back, and is then
		// handed to the MapView to fill.
		Bundle mapViewSaveState = new Bundle(outState);
		outState.putBundle("mapViewSaveState", mapViewSaveState);
		mapView.onSaveInstanceState(mapViewSaveState);
		super.onSaveInstanceState(outState);
	}

	private void setupLocationLayer() {
		PermissionUtils.applyMyLocationLayer(googleMap);
	}

	private void setupFindMe() {
		findMeButton.setOnClickListener(v -> {
			// myLastLocation stays null until the base class gets a first fix, so a press before
			// then does nothing.
			if (myLastLocation == null) return;
			LatLng latlng = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude());
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
		});
	}

	private void setupMap() {

		// The marker to show comes from the fragment arguments. Its position also becomes the
		// camera target at zoom 17.
		MarkerOptions markerOptions = getArguments().getParcelable("mapViewSaveState");

		googleMap.addMarker(markerOptions);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(markerOptions.getPosition())
				.zoom(17).build();

		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	@Override
	public LatLng getLastKnownLocation() {
		return null;
	}

	@Override
	public void onLocationChange(Location location) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION) {
			// Applies the location layer again for the answer, then lets the base class check the
			// grant and start location if access was given.
			setupLocationLayer();
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onLastLocationDetected(LatLng defaultLocation) {

	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

		if (getContext() instanceof GarnetixActivity) {
			((GarnetixActivity) getContext()).disableDrawer();
		}
		getContext().setCurrentTitle(Garnetix.getStr(R.string.map));
	}


	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
