/*
 * Lets the user pick a location on a map and returns it as the activity result. Optional starting
 * coordinates arrive as extras. When they are set, the map is centered on them with a marker;
 * otherwise it is centered on the last GPS fix. A long press moves the single marker and sets
 * RESULT_OK with the new coordinates at once. The snackbar's undo restores the starting marker and
 * sets RESULT_CANCELED.
 */
package com.zensatia.dictaphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SetLocationActivity extends AppCompatActivity implements
        OnMapReadyCallback {
    private MapFragment mapFragment;
    private LatLng selectedLocation;
    /**
     * MAX_VALUE remains only when no intent or extras bundle arrives; a bundle lacking the keys
     * yields 0.0 from getDouble, which onMapReady treats as no start point.
     */
    private double initialLatitude = Double.MAX_VALUE;
    private double initialLongitude = Double.MAX_VALUE;

    private Marker addLocationMarker(GoogleMap googleMap, LatLng latLng) {
        return googleMap.addMarker(new MarkerOptions()
                .position(latLng));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_location);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                initialLatitude = bundle.getDouble("extra_latitude");
                // The key spelling extra_longtitude matches the one written into the result below
                // and must stay identical.
                initialLongitude = bundle.getDouble("extra_longtitude");
            }
        }

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Only an exact 0.0 latitude counts as no start point. The camera then moves to the last
        // GPS fix at zoom 13 without a marker, or stays put when there is no fix.
        if (initialLatitude == 0.0) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
            }
        }
        else {
            LatLng latLong = new LatLng(initialLatitude, initialLongitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, 13));
            addLocationMarker(googleMap, latLong);
        }

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {
                selectedLocation = latLng;

                // Clearing the map first keeps exactly one marker. The result is set right away,
                // so leaving now returns these coordinates.
                googleMap.clear();
                addLocationMarker(googleMap, latLng);

                Intent intent = new Intent();
                intent.putExtra("extra_latitude", selectedLocation.latitude);
                intent.putExtra("extra_longtitude", selectedLocation.longitude);
                setResult(Activity.RESULT_OK, intent);

                View container = mapFragment.getView();
                // getView can be null, in which case no snackbar and no undo are offered.
                if (container != null) {
                    Snackbar.make(container, R.string.str_change_location, Snackbar.LENGTH_LONG)
                            .setAction(R.string.str_undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Undo drops the selection, redraws the starting marker if a
                                    // start latitude was given, and cancels the result.
                                    selectedLocation = null;

                                    googleMap.clear();
                                    if (initialLatitude != 0.0f) {
                                        LatLng latLng = new LatLng(initialLatitude, initialLongitude);
                                        addLocationMarker(googleMap, latLng);
                                    }

                                    setResult(Activity.RESULT_CANCELED);
                                }
                            })
                            .show();
                }
            }
        });
    }
}
