/*
 * Shows a list of a hospital's facilities fetched from the server. onCreate reads the hospital id
 * from the launching intent, binds the views, styles the toolbar, attaches an empty
 * FacilityListAdapter and then starts the request. The asynchronous callback fills that adapter
 * and hides the progress bar. The steps share the activity's fields, so their order matters: the
 * id must be read before loading, and the adapter must exist before the callback writes to it.
 * Request failures are sent as analytics events and are not shown on screen.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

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

import app.repository.HospitalFacilityRepository;
import app.util.CustomTypefaceSpan;
import app.booking.FacilityListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class HospitalDetailFacilityActivity extends AppCompatActivity
{
    public ListView listView;
    public FacilityListAdapter adapter;
    public String hospitalId;
    public Toolbar toolbar;
    public ProgressBar progressBar;
    public int sdkVersion;

    /**
     * Builds a map with the failing call's tag under "Name" and the error text under "Message",
     * and tags it as one shared "Response Error" event, so failures from different requests are
     * told apart only by the Name entry.
     */
    public final void sendErrorEvent(String tag, String message) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("Name", tag);
        errorMap.put("Message", message);
        Localytics.tagEvent("Response Error", errorMap);
    }

    /**
     * Shows the progress bar, then fetches facilities for hospitalId. On success the adapter takes
     * the returned array and the bar is hidden. Errors go to a "Response Error" event named
     * "getFasilitasRs".
     */
    public final void loadFacilities(String hospitalId) {
        progressBar.setVisibility(View.VISIBLE);
        final DalvotixApplication app = (DalvotixApplication) getApplication();
        // A repository is created from the application's shared REST adapter on each load. The
        // request runs asynchronously, so this method returns before either callback fires.
        HospitalFacilityRepository hospitalFacilityRepository = app.getRestAdapter().createRepository(HospitalFacilityRepository.class);
        hospitalFacilityRepository.getHospitalFacilities(hospitalId, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable e) {
                sendErrorEvent("getFasilitasRs",  e.getMessage());
                // The bar is hidden on failure too, so the screen does not stay busy. The list
                // keeps whatever items it already had, which is the empty array from setupList on
                // first load.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                adapter.setItems(jsonArray);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public final void setupList() {
        // Starts with an empty array so the list is attached before any data arrives;
        // loadFacilities later swaps the items in through setItems.
        adapter = new FacilityListAdapter(this, new JSONArray());
        listView.setAdapter(adapter);
    }

    public final void setupToolbar() {
        SpannableString s = new SpannableString(getResources().getString(R.string.hospital_facility));
        // The resource title is spanned across its full length with the HelveticaNeue typeface
        // before it is set on the action bar.
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This must run before the getSupportActionBar calls below, which act on the bar installed
        // here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public final void bindViews() {
        listView = (ListView) findViewById(R.id.listFacility);
        toolbar = (Toolbar) findViewById(R.id.toolbarHospitalFacilityList);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        Window window = this.getWindow();
        // Clearing translucent status lets the colour below take effect. setStatusBarColor exists
        // only from Lollipop, hence the check on sdkVersion, which onCreate sets before calling
        // this method.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospitaldetailfacility);

        // Order matters: bindViews reads sdkVersion, setupToolbar uses the toolbar bound by
        // bindViews, and the load callback writes to the adapter created by setupList.
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        readIntentExtras();
        bindViews();
        setupToolbar();
        setupList();
        loadFacilities(hospitalId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation just closes this screen; every item, handled or not, reports true.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Hospital Detail Facility");
    }

    public final void readIntentExtras(){
        // hospitalId is set only when the intent carries extras; otherwise it stays null and is
        // passed to the load unchanged.
        if(!getIntent().getExtras().isEmpty()){
            hospitalId = getIntent().getStringExtra("id");
        }
    }
}
