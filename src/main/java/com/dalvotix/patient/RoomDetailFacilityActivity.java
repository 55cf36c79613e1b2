/*
 * Lists every facility of a room from the JSON array string that RoomDetailActivity passes under
 * "fasilitaskamar". onCreate parses that string first, then binds views and sets the toolbar
 * title. It then hands the array to FacilityListAdapter to fill the list view. No network request
 * is made here, so the progress bar is hidden straight away.
 */
package com.dalvotix.patient;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.FacilityListAdapter;
import app.util.CustomTypefaceSpan;

import org.json.JSONArray;
import org.json.JSONException;

public class RoomDetailFacilityActivity extends AppCompatActivity {
    
    /**
     * Set in onCreate before bindViews runs, since bindViews compares it with Lollipop.
     */
    private int sdkVersion;
    
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private ListView facilityList;
    
    private FacilityListAdapter adapter;
    /**
     * Stays null if the extra cannot be parsed, in which case the adapter receives null.
     */
    private JSONArray facilities;

    private void setupToolbar() {
        // The title comes from a string resource and uses the same custom font span as the room
        // detail screen.
        SpannableString toolbarTitle = new SpannableString(getResources().getString(R.string.room_facility));
        toolbarTitle.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, toolbarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(toolbarTitle);
    }

    private void bindViews() {
        facilityList = (ListView) findViewById(R.id.listFacility);
        toolbar = (Toolbar) findViewById(R.id.toolbarHospitalFacilityList);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        progressBar.setVisibility(View.GONE); // Hide progress bar

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The status bar tint applies only on Lollipop and later.
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    private void setupAdapter() {
        adapter = new FacilityListAdapter(this, facilities);
        facilityList.setAdapter(adapter);
    }

    /**
     * Parses the extra only when the intent carries extras; a JSONException is printed and leaves
     * facilities null.
     */
    private void readFacilities() {
        if(!getIntent().getExtras().isEmpty()) {
            try {
                facilities = new JSONArray(getIntent().getStringExtra("fasilitaskamar"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitaldetailfacility);

        sdkVersion = Build.VERSION.SDK_INT;

        // Read Facilities
        readFacilities();

        // Bind Layout
        bindViews();

        // Setup toolbar
        setupToolbar();

        // Setup adapter
        setupAdapter();
    }

    /**
     * Returns true for every item; Home/Up finishes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags the screen view again on each resume.
        Localytics.tagScreen("Room Detail Facility");
    }

}
