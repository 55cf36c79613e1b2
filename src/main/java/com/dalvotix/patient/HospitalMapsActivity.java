/*
 * Shows a single hospital marker on a Google map. onCreate reads the name and coordinates from the
 * intent, binds the toolbar, requests the map and then titles the toolbar with the name. The map
 * arrives later through onMapReady, which adds the marker with its info window open, centres the
 * camera on it and sets the map's UI options. Because the coordinates and title are shared fields,
 * they must be read before the map callback can run.
 */
package com.dalvotix.patient;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import app.util.CustomTypefaceSpan;

public class HospitalMapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
{
    public GoogleMap googleMap;
    /**
     * Boxed values filled from getDoubleExtra with a default of 0, so a missing key gives
     * coordinate 0.
     */
    public Double latitude, longitude;
    public LatLng position;
    public String title;
    public Toolbar toolbar;
    public int sdkVersion;

    @Override
    public void onMapReady(GoogleMap googlemap) {
        googleMap = googlemap;
        position = new LatLng(latitude, longitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.title(title);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_blue2_24dp));
        // showInfoWindow opens the title bubble straight away instead of waiting for a tap.
        googleMap.addMarker(markerOptions).showInfoWindow();
        // moveCamera centres on the marker without animation and keeps the current zoom level.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        googleMap.setOnMarkerClickListener(this);
        // The map toolbar for a selected marker is hidden, while the compass, indoor level picker
        // and all gestures are turned on.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default marker behaviour, which centres the camera
        // and shows the info window.
        return false;
    }

    public final void setupToolbar() {
        // The toolbar title is the hospital name from the intent, so readIntentExtras must run
        // before this.
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public final void setupMap() {
        // The toolbar is bound here, so setupToolbar must run after this method.
        toolbar = (Toolbar) findViewById(R.id.toolbarHospitalList);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback is asynchronous; onMapReady fires only once the fragment's map is ready.
        mapFragment.getMapAsync(this);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    public final void readIntentExtras() {
        if (!getIntent().getExtras().isEmpty()) {
            title = getIntent().getStringExtra("nama");
            // The coordinates are read only when extras exist, together with the title used by
            // both the marker and the toolbar.
            latitude = getIntent().getDoubleExtra("latitude", 0);
            longitude = getIntent().getDoubleExtra("longitude", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitaldetail_maps);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        readIntentExtras();
        setupMap();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow closes the map; every item returns true.
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Map");
    }
}
