/*
 * Card showing where one recording was made. It reads the Record matching the "extra_file"
 * RecordFile by name, titles the card with the stored location name and, only when a record
 * exists, adds a lite-mode map as a child fragment. Both the map and the button open
 * SetLocationActivity with the current coordinates under request code 1010. A returned position
 * updates the title and marker, is saved to the Record and to the recording's metadata.json, and
 * then the host, cast to EditLocationListener in onAttach, is notified.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zensatia.dictaphone.SetLocationActivity;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.JSONUtils;
import com.zensatia.dictaphone.util.LocationUtils;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.FileUtils;

import io.realm.Realm;

import java.io.File;

import org.json.JSONObject;

public class CardLocationFragment extends CardFragment implements OnMapReadyCallback{

    private GoogleMap googleMap;

    ViewGroup containerView = null;
    RecordFile file = null;
    EditLocationListener editLocationListener = null;
    LayoutInflater inflater = null;
    /**
     * onMapReady treats a latitude of 0.0 as no location set and draws no marker for it.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    public static CardLocationFragment getInstance(RecordFile file) {
        CardLocationFragment fragment = new CardLocationFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_file", file);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        editLocationListener = (EditLocationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getButtonIcon() {
        return R.drawable.ic_action_locate;
    }

    @Override
    public View.OnClickListener getButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLocation();

            }
        };
    }

    @Override
    public String getTitle() {
        // Placeholder title until setupContent replaces it with the stored location name.
        return getString(R.string.str_unknown);
    }

    @Override
    public View getContent(LayoutInflater inflater, ViewGroup container) {
        this.inflater = inflater;
        containerView = (ViewGroup) inflater.inflate(R.layout.card_location_content, container, false);
        return containerView;
    }

    @Override
    public void setupContent() {
        file = (RecordFile) getArguments().getSerializable("extra_file");




        Realm realm = DBHelper.getRealm(getActivity());
        Record record = getRecord(realm);
        if(record != null) {
            latitude = record.getLatitude();
            longitude = record.getLongitude();

            String address = record.getLocationName();
            setTitle(address);

            // Lite mode shows a static map image, and the map toolbar is turned off.
            GoogleMapOptions options = new GoogleMapOptions()
                    .liteMode(true)
                    .mapToolbarEnabled(false);
            MapFragment mMapFragment = MapFragment.newInstance(options);
            // onMapReady runs later, after latitude and longitude below have already been loaded.
            mMapFragment.getMapAsync(this);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();

            // Put into content_holder from card_location_content through the child fragment
            // manager, so the map belongs to this card.
            fragmentTransaction.add(R.id.content_holder, mMapFragment);
            fragmentTransaction.commit();
        }
        realm.close();


    }

    private Record getRecord(Realm realm) {
        Record record = realm.where(Record.class).equalTo("name",
                file.getName()).findFirst();
        return record;
    }


    @Override
    public void onMapReady(final GoogleMap map) {
        this.googleMap = map;
        // A tap on the map opens the location editor just like the card button.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                editLocation();
            }
        });
        if(latitude != 0.0) {
            setMarker(map);
        }
    }

    private void editLocation() {
        Intent intent = new Intent(getActivity(), SetLocationActivity.class);
        intent.putExtra("extra_latitude", latitude);
        // The longitude key is spelled "extra_longtitude"; SetLocationActivity must read and
        // return it under that exact spelling.
        intent.putExtra("extra_longtitude", longitude);
        startActivityForResult(intent, 1010);
    }

    private void setMarker(GoogleMap map) {
        // Clears the old marker first, so only the current position is shown.
        map.clear();
        LatLng latLng = new LatLng(latitude, longitude);
        // Centers on the point at zoom level 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        map.addMarker(new MarkerOptions().position(latLng));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1010) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                // Double.MAX_VALUE is the default when an extra is absent.
                latitude = data.getDoubleExtra("extra_latitude", Double.MAX_VALUE);
                longitude = data.getDoubleExtra("extra_longtitude", Double.MAX_VALUE);
                String address = LocationUtils.getLocationName(getActivity(), latitude, longitude);
                setTitle(address);
                // No map is shown when the record was missing or the map isn't ready yet
                if(googleMap != null) {
                    setMarker(googleMap);
                }
                // Saves to Realm and to metadata.json inside one transaction, then tells the host
                // activity the location changed.
                Realm realm = DBHelper.getRealm(getActivity());
                Record record = getRecord(realm);
                if(record != null) {
                    realm.beginTransaction();
                    record.setLatitude(latitude);
                    record.setLongitude(longitude);
                    record.setLocationName(address);
                    File directory = new File(file.getParentFile(), FileUtils.stripExtension(file.getName()));
                    File metaData = new File(directory, "metadata.json");
                    JSONObject jsonObject = JSONUtils.readMetadataFromFile(metaData);
                    JSONUtils.addLocationToJSON(jsonObject, address, latitude, longitude);
                    JSONUtils.writeMetadataToFile(metaData, jsonObject);
                    realm.commitTransaction();
                    realm.close();
                    editLocationListener.onLocationChanged();
                }
            }
        } else {
            // Other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
