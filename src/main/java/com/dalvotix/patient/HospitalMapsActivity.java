package com.dalvotix.patient;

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

import e.b.k.c;

import f.f.a.b.j.e_2;
import f.f.a.b.j.i.d_2;
import app.util.CustomTypefaceSpan;

/**
 * Shows one hospital as a marker on a map. Its title and position come from the "nama", "latitude"
 * and "longitude" extras.
 */
public class HospitalMapsActivity extends c implements e_2, f.f.a.b.j.c.b
{
    public f.f.a.b.j.c googleMap;
    public Double latitude, longitude;
    public LatLng position;
    public String title;
    public Toolbar toolbar;
    public int sdkVersion;

    /**
     * Builds the marker from latitude and longitude, so readIntentExtras must have run first. The
     * marker uses the same title as the toolbar.
     */
    @Override
    public void a(f.f.a.b.j.c googlemap) {
        googleMap = googlemap;
        position = new LatLng(latitude, longitude);

        d_2 markerOptions = new d_2();
        markerOptions.a(position);
        markerOptions.a(title);
        markerOptions.a(f.f.a.b.j.i.b.a(R.drawable.ic_marker_blue2_24dp));
        googleMap.a(markerOptions).a();
        googleMap.a(f.f.a.b.j.b.a(position));
        googleMap.a(this);
        googleMap.a().d(false);
        googleMap.a().c(true);
        googleMap.a().b(true);
        googleMap.a().a(true);
    }

    @Override
    public boolean a(f.f.a.b.j.i.c marker) {
        return false;
    }

    public final void setupToolbar() {
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        a(toolbar);
        j().d(true);
        j().f(false);
        j().e(true);
        j().a(s);
    }

    public final void setupMap() {
        // The toolbar is bound here, so setupMap must run before setupToolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbarHospitalList);
        SupportMapFragment mapFragment = (SupportMapFragment) e().a(R.id.map);
        mapFragment.a(this);
        Window window = this.getWindow();
        // The translucent flag is cleared so the status bar color below shows; that call exists
        // only from API 21.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= 21)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    public final void readIntentExtras() {
        if (!getIntent().getExtras().isEmpty()) {
            title = getIntent().getStringExtra("nama");
            // Missing coordinates default to 0.
            latitude = getIntent().getDoubleExtra("latitude", 0);
            longitude = getIntent().getDoubleExtra("longitude", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitaldetail_maps);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Must come before setupToolbar, which builds its title span from title.
        readIntentExtras();
        setupMap();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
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
