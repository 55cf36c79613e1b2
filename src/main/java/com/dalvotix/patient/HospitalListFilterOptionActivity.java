/*
 * Lets the user pick hospital-list filters, four class checkboxes and a location, and returns them
 * to the caller as a result. onCreate binds views, then readIntentExtras seeds the filter string,
 * ticks the matching boxes and shows the current location. Each class-box toggle edits the
 * comma-separated instansiType string through updateFilter. Tapping the location opens
 * SearchLocationActivity, whose result updates the location and the saved default. Apply returns
 * the location name, type and filter string with RESULT_OK; up or back return RESULT_CANCELED.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.util.CustomTypefaceSpan;
import app.util.FontCache;

public class HospitalListFilterOptionActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * Only the four class boxes change the filter string; the six clinic boxes are bound, styled
     * and given the listener, but onCheckedChanged has no case for them.
     */
    public CheckBox checkA, checkB, checkC, checkD;
    public CheckBox checkGeneralClinic, checkBeautyClinic, checkPuskesmas, checkDentalClinic, checkVeterinaryClinic, checkPrivatePractice;
    public TextView hospitalTypeText, hospitalOwnerText;
    public TextView locationTitleText, locationText;
    public Toolbar toolbar;
    public Typeface regularFont, boldFont;
    /**
     * Comma-separated filter string returned on apply. instansiTypes is its split form, used only
     * while seeding the boxes.
     */
    public String instansiType;
    public String[] instansiTypes;
    /**
     * Request code for the location search; onActivityResult acts only on results carrying it.
     */
    public static int REQUEST_CODE_LOCATION = 1;
    public String locationName = "";
    public String locationType = "";
    public SharedPreferences preferences;
    public int sdkVersion;
    /**
     * True while readIntentExtras ticks boxes, so the listener calls triggered by those setChecked
     * calls leave instansiType unchanged.
     */
    public boolean suppressListener;

    /**
     * Adds or removes one class value v in instansiType to match its box. Checking appends a comma
     * and v, so "X" becomes "X,v". On unchecking, when the first index of v equals the last
     * character position, every v is removed without a comma; otherwise every "v," is removed, so
     * "v,X" becomes "X". All branches are skipped while suppressListener is set.
     */
    public final void updateFilter(String text) {
        if (text.equalsIgnoreCase(getResources().getString(R.string.a)) && !suppressListener) {
            if (checkA.isChecked())
                instansiType = instansiType + "," + getResources().getString(R.string.a);
            else if (instansiType.indexOf(getResources().getString(R.string.a)) == (instansiType.length() - 1))
                instansiType = instansiType.replace(getResources().getString(R.string.a), "");
            else
                instansiType = instansiType.replace(getResources().getString(R.string.a) + ",", "");
        } else if (text.equalsIgnoreCase(getResources().getString(R.string.b)) && !suppressListener) {
            if (checkB.isChecked())
                instansiType = instansiType + "," + getResources().getString(R.string.b);
            else if (instansiType.indexOf(getResources().getString(R.string.b)) == (instansiType.length() - 1))
                instansiType = instansiType.replace(getResources().getString(R.string.b), "");
            else
                instansiType = instansiType.replace(getResources().getString(R.string.b) + ",", "");
        } else if (text.equalsIgnoreCase(getResources().getString(R.string.c)) && !suppressListener) {
            if (checkC.isChecked())
                instansiType = instansiType + "," + getResources().getString(R.string.c);
            else if (instansiType.indexOf(getResources().getString(R.string.c)) == (instansiType.length() - 1))
                instansiType = instansiType.replace(getResources().getString(R.string.c), "");
            else
                instansiType = instansiType.replace(getResources().getString(R.string.c) + ",", "");
        } else if (text.equalsIgnoreCase(getResources().getString(R.string.d)) && !suppressListener) {
            if (checkD.isChecked())
                instansiType = instansiType + "," + getResources().getString(R.string.d);
            else if (instansiType.indexOf(getResources().getString(R.string.d)) == (instansiType.length() - 1))
                instansiType = instansiType.replace(getResources().getString(R.string.d), "");
            else
                instansiType = instansiType.replace(getResources().getString(R.string.d) + ",", "");
        }
    }

    public final void setupToolbar() {
        SpannableString s = new SpannableString(getResources().getString(R.string.filter));
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public final void bindViews() {
        // Every view is bound here because readIntentExtras, which runs after this, ticks the
        // checkboxes and sets the location text.
        toolbar = (Toolbar) findViewById(R.id.toolbarFilterOption);
        checkA = (CheckBox) findViewById(R.id.checkA);
        checkB = (CheckBox) findViewById(R.id.checkB);
        checkC = (CheckBox) findViewById(R.id.checkC);
        checkD = (CheckBox) findViewById(R.id.checkD);
        checkGeneralClinic = (CheckBox) findViewById(R.id.checkGeneralClinic);
        checkBeautyClinic = (CheckBox) findViewById(R.id.checkBeautyClinic);
        checkPuskesmas = (CheckBox) findViewById(R.id.checkPuskesmas);
        checkDentalClinic = (CheckBox) findViewById(R.id.checkDentalClinic);
        checkVeterinaryClinic = (CheckBox) findViewById(R.id.checkVeterinaryClinic);
        checkPrivatePractice = (CheckBox) findViewById(R.id.checkPrivatePractice);
        hospitalTypeText = (TextView) findViewById(R.id.txtHospitalType);
        locationText = (TextView) findViewById(R.id.txtLocation);
        locationTitleText = (TextView) findViewById(R.id.txtLocationTitle);
        hospitalOwnerText = (TextView) findViewById(R.id.txtHospitalOwner);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        regularFont = FontCache.loadTypeface(this, "HelveticaNeue");
        boldFont = FontCache.loadTypeface(this, "HelveticaNeueBold");

        checkA.setTypeface(regularFont);
        checkB.setTypeface(regularFont);
        checkC.setTypeface(regularFont);
        checkD.setTypeface(regularFont);
        checkGeneralClinic.setTypeface(regularFont);
        checkBeautyClinic.setTypeface(regularFont);
        checkPuskesmas.setTypeface(regularFont);
        checkDentalClinic.setTypeface(regularFont);
        checkVeterinaryClinic.setTypeface(regularFont);
        checkPrivatePractice.setTypeface(regularFont);

        hospitalTypeText.setTypeface(boldFont);
        hospitalOwnerText.setTypeface(boldFont);
        locationText.setTypeface(regularFont);
        locationTitleText.setTypeface(boldFont);

        // Only the location text is clickable; onClick opens the location search from it.
        locationText.setOnClickListener(this);

        // All ten boxes share this activity as listener; onCheckedChanged picks the case by view
        // id.
        checkA.setOnCheckedChangeListener(this);
        checkB.setOnCheckedChangeListener(this);
        checkC.setOnCheckedChangeListener(this);
        checkD.setOnCheckedChangeListener(this);
        checkGeneralClinic.setOnCheckedChangeListener(this);
        checkBeautyClinic.setOnCheckedChangeListener(this);
        checkPuskesmas.setOnCheckedChangeListener(this);
        checkDentalClinic.setOnCheckedChangeListener(this);
        checkVeterinaryClinic.setOnCheckedChangeListener(this);
        checkPrivatePractice.setOnCheckedChangeListener(this);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    public final void readIntentExtras() {
        suppressListener = true;

        // The caller must supply "tipe_instansi". It is kept whole as the working filter and split
        // on commas to tick the boxes.
        instansiType = getIntent().getStringExtra("tipe_instansi");
        instansiTypes = getIntent().getStringExtra("tipe_instansi").split(",");
        locationName = getIntent().getStringExtra("Location Name");
        locationType = getIntent().getStringExtra("Location Type");

        for (int i = 0; i < instansiTypes.length; i++) {
            String instansi = instansiTypes[i];
            // Each value is compared case-insensitively with the literal letters A to D; any other
            // value ticks no box.
            if (instansi.equalsIgnoreCase("A"))
                checkA.setChecked(true);
            else if (instansi.equalsIgnoreCase("B"))
                checkB.setChecked(true);
            else if (instansi.equalsIgnoreCase("C"))
                checkC.setChecked(true);
            else if (instansi.equalsIgnoreCase("D"))
                checkD.setChecked(true);
        }

        // Listener updates resume only after all the seeding setChecked calls are done.
        suppressListener = false;

        // locationType must be non-null here, since updateLocationText calls equalsIgnoreCase on
        // it.
        updateLocationText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOCATION && resultCode == RESULT_OK) {
            // The nearby choice is recognised by comparing the returned name with the localised
            // nearby string, and it is stored with the fixed type "near" that updateLocationText
            // checks for.
            if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.hospital_nearby))) {
                locationName = data.getStringExtra("nama");
                locationType = "near";

                locationText.setText(data.getStringExtra("nama"));
                // Saves the choice under the default-location keys in DalvotixPreference.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("DefaultLokasiNama", getResources().getString(R.string.hospital_nearby));
                editor.putString("DefaultLokasiTipe", locationType);
                editor.apply();
            } else {
                // Any other place keeps the type sent back by the search screen, and it is also
                // saved as the new default.
                locationName = data.getStringExtra("nama");
                locationType = data.getStringExtra("tipe");

                locationText.setText(locationName);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("DefaultLokasiNama", locationName);
                editor.putString("DefaultLokasiTipe", locationType);
                editor.apply();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends with RESULT_CANCELED and no data intent, the same as up navigation.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case passes the box's own resource string, which updateFilter matches against the
        // same resources.
        switch (buttonView.getId()) {
            case R.id.checkA:
                updateFilter(getResources().getString(R.string.a));
                break;
            case R.id.checkB:
                updateFilter(getResources().getString(R.string.b));
                break;
            case R.id.checkC:
                updateFilter(getResources().getString(R.string.c));
                break;
            case R.id.checkD:
                updateFilter(getResources().getString(R.string.d));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtLocation) {
            Intent intent = new Intent(this, SearchLocationActivity.class);
            // The result comes back through onActivityResult under REQUEST_CODE_LOCATION.
            intent.putExtra("purpose", 1);
            startActivityForResult(intent, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitallist_filteroption);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        regularFont = FontCache.loadTypeface(this, "HelveticaNeue");
        // Private preferences file where onActivityResult stores the chosen default location.
        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        // bindViews must come before readIntentExtras, which uses the checkboxes and location text
        // bound there.
        bindViews();
        setupToolbar();
        readIntentExtras();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.action_apply) {
            // The result reuses the launching intent, so its other extras go back along with the
            // three values written here.
            getIntent().putExtra("nama", locationName);
            getIntent().putExtra("tipe", locationType);
            getIntent().putExtra("tipe_instansi", instansiType);

            setResult(RESULT_OK, getIntent());
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Hospital Filter");
    }

    /**
     * The "near" type shows the localised nearby label instead of the stored name; any other type
     * shows locationName.
     */
    public final void updateLocationText()
    {
        if (locationType.equalsIgnoreCase("near"))
            locationText.setText(getResources().getString(R.string.hospital_nearby));
        else
            locationText.setText(locationName);
    }
}
