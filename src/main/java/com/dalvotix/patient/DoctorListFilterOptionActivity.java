/*
 * Lets the user pick doctor-search filters (location, specialist, gender, consultation days and
 * times) and hands them back to the calling screen as result extras. onCreate binds views and
 * listeners, sets up the toolbar, then restores the incoming extras into the day and time flags
 * and the checkboxes. Because the listeners are attached first, each restored checkbox also runs
 * onCheckedChanged. Location and specialist come back from SearchLocationActivity through
 * onActivityResult, which also saves them in shared preferences as defaults. Checkbox changes keep
 * the boolean flags and the gender code current, and the Apply menu item turns the flags into
 * comma-joined lists and returns everything with RESULT_OK.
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.Logger;

import java.util.ArrayList;

public class DoctorListFilterOptionActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public CheckBox femaleCheck, maleCheck, sundayCheck, mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck, everydayCheck;
    public CheckBox morningCheck, noonCheck, nightCheck;
    public TextView locationText, doctorText, consultationDayText, consultationTimeText, genderText, locationTitleText, doctorTitleText;

    /**
     * gender is the code returned as the "gender" extra: 0 when both or neither gender box is
     * ticked, 1 for male only, 2 for female only, as onCheckedChanged computes it and
     * restoreViewState reads it.
     */
    public int sdkVersion, gender;
    public Typeface regularFont, boldFont;
    public SharedPreferences preferences;

    /**
     * Separate request codes let onActivityResult tell a location pick from a specialist pick;
     * onClick launches both.
     */
    public static int locationRequestCode = 7;
    public static int doctorRequestCode = 6;

    /**
     * days and times hold comma-joined token strings; the location and specialist fields mirror
     * the current picks and are returned as extras on Apply.
     */
    public String locationName, locationType, specialistName, specialistType, days, times;
    /**
     * One flag per day and time checkbox; collectSelectedFilters builds the returned lists only
     * from these flags, never from the boxes directly.
     */
    public boolean mondaySelected = false;
    public boolean tuesdaySelected = false;
    public boolean wednesdaySelected = false;
    public boolean thursdaySelected = false;
    public boolean fridaySelected = false;
    public boolean saturdaySelected = false;
    public boolean sundaySelected = false;
    public boolean morningSelected = false;
    public boolean noonSelected = false;
    public boolean nightSelected = false;
    /**
     * Token lists such as "senin" or "pagi"; they are parsed from the incoming extras and rebuilt
     * from the flags before returning.
     */
    public ArrayList<String> selectedDays = new ArrayList<String>();
    public ArrayList<String> selectedTimes = new ArrayList<String>();


    public Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctorlist_filteroption);

        // Same preference file that onActivityResult writes the default location and specialist
        // into.
        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;
        // Both fonts are loaded before bindViews because it applies both faces to the views.
        regularFont = FontCache.loadTypeface(this, "HelveticaNeue");
        boldFont = FontCache.loadTypeface(this, "HelveticaNeueBold");

        // Order matters: bindViews attaches the checkbox listeners and binds the toolbar that
        // setupToolbar needs, and readIntentExtras then ticks boxes whose listeners update the
        // flags and gender.
        bindViews();
        setupToolbar();
        readIntentExtras();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Receives the location or specialist chosen in SearchLocationActivity, shows it, keeps it for
     * the result intent and stores it as the default in preferences; a canceled result changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == locationRequestCode) {
            if (resultCode == RESULT_OK) {
                /*
                 *  Add the value of location name and location type
				 *  to a class-level string variable so each string
				 *  can be put into the result intent in onOptionsItemSelected
				 *  when the Apply button is clicked
				 */
                if (intent.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.practice_nearby))) {
                    // A pick matching the localized nearby label gets the fixed type "near", which
                    // restoreViewState checks so it can show that label again instead of a stored
                    // name.
                    this.locationName = intent.getStringExtra("nama");
                    this.locationType = "near";
                    this.locationText.setText(intent.getStringExtra("nama"));

                    SharedPreferences.Editor editor = preferences.edit();
                    // The localized label is saved rather than the returned text; since they
                    // matched ignoring case, they can differ only in letter case.
                    editor.putString("DefaultLokasiNamaDokter", getResources().getString(R.string.practice_nearby));
                    editor.putString("DefaultLokasiTipeDokter", this.locationType);
                    editor.apply();
                } else {
                    // Any other location keeps the type the picker returned.
                    this.locationName = intent.getStringExtra("nama");
                    this.locationType = intent.getStringExtra("tipe");
                    this.locationText.setText(this.locationName);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("DefaultLokasiNamaDokter", locationName);
                    editor.putString("DefaultLokasiTipeDokter", this.locationType);
                    editor.apply();
                }
            } else {
                return;
            }
        } else if (requestCode == doctorRequestCode) {
            if (resultCode == RESULT_OK) {
                // The all-doctors pick is given the fixed type "spesialis"; any other pick keeps
                // the type returned with it.
                if (intent.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.all_doctors))) {
                    this.specialistName = intent.getStringExtra("nama");
                    this.specialistType = "spesialis";
                    this.doctorText.setText(intent.getStringExtra("nama"));

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("DefaultLokasiNamaSpesialis", getResources().getString(R.string.all_doctors));
                    editor.putString("DefaultLokasiTipeSpesialis", this.specialistType);
                    editor.apply();
                } else {
                    this.specialistName = intent.getStringExtra("nama");
                    this.specialistType = intent.getStringExtra("tipe");
                    this.doctorText.setText(this.specialistName);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("DefaultLokasiNamaSpesialis", this.specialistName);
                    editor.putString("DefaultLokasiTipeSpesialis", this.specialistType);
                    editor.apply();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller to keep its current filters; nothing is written to the
        // result intent.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Keeps gender and the day and time flags in step with the checkboxes; it also runs when code
     * calls setChecked, as restoreViewState and the everyday box do.
     */
    @Override
    public void onCheckedChanged(CompoundButton compButton, boolean isChecked) {
        switch (compButton.getId()) {
            case R.id.checkFemale:

                // Gender is recomputed from both boxes: ticking female while male is ticked gives
                // 0, ticking it alone gives 2; unticking it leaves 1 if male stays ticked,
                // otherwise 0.
                boolean isMale = maleCheck.isChecked();
                if (isChecked) {
                    if (isMale)
                        gender = 0;
                    else
                        gender = 2;
                } else {
                    if (isMale)
                        gender = 1;
                    else
                        gender = 0;
                }
                break;
            case R.id.checkMale:
                // Mirror of the female case: both ticked or none gives 0, male alone gives 1,
                // female alone gives 2.
                boolean isFemale = femaleCheck.isChecked();
                if (isChecked) {
                    if (isFemale)
                        gender = 0;
                    else
                        gender = 1;
                } else {
                    if (isFemale)
                        gender = 2;
                    else
                        gender = 0;
                }
                break;

            // The day and time cases fall through, so every later flag is re-synced with its checkbox too
            case R.id.checkMonday:

                if (mondayCheck.isChecked()) {
                    if (!mondaySelected) {
                        mondaySelected = true;
                    }
                } else {
                    mondaySelected = false;
                }
            case R.id.checkTuesday:

                if (tuesdayCheck.isChecked()) {
                    if (!tuesdaySelected) {
                        tuesdaySelected = true;
                    }
                } else {
                    tuesdaySelected = false;
                }
            case R.id.checkWednesday:

                // Example: ticking Wednesday sets wednesdaySelected, then the following cases
                // re-read Thursday through Night and stop at the break after Night; the Monday and
                // Tuesday flags are left as they were.
                if (wednesdayCheck.isChecked()) {
                    if (!wednesdaySelected) {
                        wednesdaySelected = true;
                    }
                } else {
                    wednesdaySelected = false;
                }
            case R.id.checkThursday:

                if (thursdayCheck.isChecked()) {
                    if (!thursdaySelected) {
                        thursdaySelected = true;
                    }
                } else {
                    thursdaySelected = false;
                }
            case R.id.checkFriday:
                if (fridayCheck.isChecked()) {
                    if (!fridaySelected) {
                        fridaySelected = true;
                    }
                } else {
                    fridaySelected = false;
                }
            case R.id.checkSaturday:

                if (saturdayCheck.isChecked()) {
                    if (!saturdaySelected) {
                        saturdaySelected = true;
                    }
                } else {
                    saturdaySelected = false;
                }
            case R.id.checkSunday:

                if (sundayCheck.isChecked()) {
                    if (!sundaySelected) {
                        sundaySelected = true;
                    }
                } else {
                    sundaySelected = false;
                }

            // The time cases continue the same chain, so a change to Morning also re-reads Noon
            // and Night.
            case R.id.checkMorning:

                if (morningCheck.isChecked()) {
                    if (!morningSelected) {
                        morningSelected = true;
                    }
                } else {
                    morningSelected = false;
                }

            case R.id.checkNoon:

                if (noonCheck.isChecked()) {
                    if (!noonSelected) {
                        noonSelected = true;
                    }
                } else {
                    noonSelected = false;
                }

            case R.id.checkNight:

                if (nightCheck.isChecked()) {
                    if (!nightSelected) {
                        nightSelected = true;
                    }
                } else {
                    nightSelected = false;
                }
                break;
            // The everyday box ticks or clears all seven day boxes, whose own cases set the flags.
            case R.id.checkEveryday:
                // Unticking Everyday clears every day box, including days chosen one by one;
                // ticking all seven days by hand does not tick Everyday.
                mondayCheck.setChecked(isChecked);
                tuesdayCheck.setChecked(isChecked);
                wednesdayCheck.setChecked(isChecked);
                thursdayCheck.setChecked(isChecked);
                fridayCheck.setChecked(isChecked);
                saturdayCheck.setChecked(isChecked);
                sundayCheck.setChecked(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View touchView) {
        // Both labels open SearchLocationActivity, each with its own purpose extra and request
        // code, so onActivityResult can tell the two kinds of pick apart.
        Intent intent;
        switch (touchView.getId()) {
            case R.id.txtLocation:
                intent = new Intent(this, SearchLocationActivity.class);
                intent.putExtra("purpose", 2);
                startActivityForResult(intent, locationRequestCode);
                break;
            case R.id.txtDoctor:
                intent = new Intent(this, SearchLocationActivity.class);
                intent.putExtra("purpose", 4);
                startActivityForResult(intent, doctorRequestCode);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the action_apply item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Home cancels just like back, Apply returns the filters, and every item is reported as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.action_apply:
                prepareToFinish();
                return true;
            default:
                return true;
        }
    }

    public final void bindViews() {
        // API 21 is the first level with Window.setStatusBarColor, so older devices keep their
        // default status bar colour.
        int apiVersion = 21;

        toolbar = findViewById(R.id.toolbarFilterOption);
        maleCheck = findViewById(R.id.checkMale);
        femaleCheck = findViewById(R.id.checkFemale);

        morningCheck = findViewById(R.id.checkMorning);
        noonCheck = findViewById(R.id.checkNoon);
        nightCheck = findViewById(R.id.checkNight);

        mondayCheck = findViewById(R.id.checkMonday);
        tuesdayCheck = findViewById(R.id.checkTuesday);
        wednesdayCheck = findViewById(R.id.checkWednesday);
        thursdayCheck = findViewById(R.id.checkThursday);
        fridayCheck = findViewById(R.id.checkFriday);
        saturdayCheck = findViewById(R.id.checkSaturday);
        sundayCheck = findViewById(R.id.checkSunday);

        everydayCheck = findViewById(R.id.checkEveryday);

        doctorTitleText = findViewById(R.id.txtDoctorTitle);
        locationTitleText = findViewById(R.id.txtLocationTitle);
        doctorText = findViewById(R.id.txtDoctor);
        locationText = findViewById(R.id.txtLocation);
        genderText = findViewById(R.id.txtGender);
        consultationTimeText = findViewById(R.id.txtConsultationTime);
        consultationDayText = findViewById(R.id.txtConsultationDay);

        regularFont = FontCache.loadTypeface(this, "HelveticaNeue");

        maleCheck.setTypeface(regularFont);
        femaleCheck.setTypeface(regularFont);
        morningCheck.setTypeface(regularFont);
        noonCheck.setTypeface(regularFont);
        nightCheck.setTypeface(regularFont);
        mondayCheck.setTypeface(regularFont);
        tuesdayCheck.setTypeface(regularFont);
        wednesdayCheck.setTypeface(regularFont);
        thursdayCheck.setTypeface(regularFont);
        fridayCheck.setTypeface(regularFont);
        saturdayCheck.setTypeface(regularFont);
        sundayCheck.setTypeface(regularFont);
        everydayCheck.setTypeface(regularFont);
        doctorText.setTypeface(regularFont);
        locationText.setTypeface(regularFont);

        doctorTitleText.setTypeface(boldFont);
        locationTitleText.setTypeface(boldFont);
        genderText.setTypeface(boldFont);
        consultationTimeText.setTypeface(boldFont);
        consultationDayText.setTypeface(boldFont);

        // One shared listener serves every checkbox and tells them apart by view id in
        // onCheckedChanged.
        maleCheck.setOnCheckedChangeListener(this);
        femaleCheck.setOnCheckedChangeListener(this);
        morningCheck.setOnCheckedChangeListener(this);
        noonCheck.setOnCheckedChangeListener(this);
        nightCheck.setOnCheckedChangeListener(this);
        mondayCheck.setOnCheckedChangeListener(this);
        tuesdayCheck.setOnCheckedChangeListener(this);
        wednesdayCheck.setOnCheckedChangeListener(this);
        thursdayCheck.setOnCheckedChangeListener(this);
        fridayCheck.setOnCheckedChangeListener(this);
        saturdayCheck.setOnCheckedChangeListener(this);
        sundayCheck.setOnCheckedChangeListener(this);
        everydayCheck.setOnCheckedChangeListener(this);



        // Tapping the location or specialist text opens the picker through onClick.
        doctorText.setOnClickListener(this);
        locationText.setOnClickListener(this);

        Window window = this.getWindow();
        // Translucent status is cleared so the solid colour set below is drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (sdkVersion >= apiVersion) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }

    }

    public final void setupToolbar() {
        // The title is wrapped in a span so it uses the regular custom font; the toolbar must
        // already be bound by bindViews.
        SpannableString s = new SpannableString(getResources().getString(R.string.filter));
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    /**
     * Runs on Apply: rebuilds the day and time lists from the flags, joins them, writes every
     * filter onto the launching intent and returns that intent with RESULT_OK.
     */
    private void prepareToFinish() {

        // Collect all filter states before returning
        collectSelectedFilters();

        // Prepare data to be returned back
        this.days = AppUtils.joinWithComma(selectedDays);
        // With Morning and Night ticked, selectedTimes is [pagi, malam], which
        // AppUtils.joinWithComma turns into the "waktu" extra; days take the same path into
        // "hari".
        this.times = AppUtils.joinWithComma(selectedTimes);

        // The extras go onto the intent that launched this screen, so any extras the caller sent
        // that are not overwritten here travel back unchanged.
        getIntent().putExtra("hari", this.days);
        getIntent().putExtra("waktu", this.times);
        getIntent().putExtra("gender", this.gender);

        getIntent().putExtra("Location Name", this.locationName);
        getIntent().putExtra("Location Type", this.locationType);
        getIntent().putExtra("spesialis", this.specialistName);
        getIntent().putExtra("spesialis_tipe", this.specialistType);

        setResult(RESULT_OK, getIntent());
        finish();

    }


    /**
     * Restores the filters passed in by the caller: reads location, specialist, day and time
     * strings and gender, splits days and times on commas, sets the matching flags, then pushes
     * the values into the views.
     */
    public final void readIntentExtras() {

        if (!getIntent().getExtras().isEmpty()) {

            // Get filter values
            this.locationName = getIntent().getStringExtra("Location Name");
            this.locationType = getIntent().getStringExtra("Location Type");
            this.specialistName = getIntent().getStringExtra("spesialisasi");
            this.specialistType = getIntent().getStringExtra("spesialis_tipe");
            this.days = getIntent().getStringExtra("hari");
            this.times = getIntent().getStringExtra("waktu");
            // A missing gender extra defaults to 0, the both-or-neither case.
            this.gender = getIntent().getIntExtra("gender", 0);

            getIntent().getStringExtra("max");
            getIntent().getStringExtra("min");
            getIntent().getStringExtra("hargamax");
            getIntent().getStringExtra("hargamin");

            Logger.info("logdata2 " + this.locationName + " " + this.locationType);

            // Parse filters into internal collection
            this.selectedDays = AppUtils.splitToList(days, ",");
            // Each known token found sets its flag; other tokens are ignored and their flags stay
            // false.
            this.selectedTimes = AppUtils.splitToList(times, ",");

            // Restore filter value to internal state
            if (selectedDays.contains("senin"))
                this.mondaySelected = true;

            if (selectedDays.contains("selasa"))
                this.tuesdaySelected = true;

            if (selectedDays.contains("rabu"))
                this.wednesdaySelected = true;

            if (selectedDays.contains("kamis"))
                this.thursdaySelected = true;

            if (selectedDays.contains("jumat"))
                this.fridaySelected = true;

            if (selectedDays.contains("sabtu"))
                this.saturdaySelected = true;

            if (selectedDays.contains("minggu"))
                this.sundaySelected = true;

            if (selectedTimes.contains("pagi"))
                this.morningSelected = true;

            if (selectedTimes.contains("siang"))
                this.noonSelected = true;

            if (selectedTimes.contains("malam"))
                this.nightSelected = true;

            // Restore filter UI state
            restoreViewState();

        }

    }

    /**
     * Rebuilds both lists from scratch so a box unticked since the screen opened drops out; the
     * order is always Monday to Sunday, then morning, noon, night, whatever order the boxes were
     * ticked in.
     */
    public final void collectSelectedFilters() {
        this.selectedDays = new ArrayList<String>();
        this.selectedTimes = new ArrayList<String>();

        // Parse filters into internal collection
        if (this.mondaySelected)
            this.selectedDays.add("senin");

        if (this.tuesdaySelected)
            this.selectedDays.add("selasa");

        if (this.wednesdaySelected)
            this.selectedDays.add("rabu");

        if (this.thursdaySelected)
            this.selectedDays.add("kamis");

        if (this.fridaySelected)
            this.selectedDays.add("jumat");

        if (this.saturdaySelected)
            this.selectedDays.add("sabtu");

        if (this.sundaySelected)
            this.selectedDays.add("minggu");

        if (this.morningSelected)
            this.selectedTimes.add("pagi");

        if (this.noonSelected)
            this.selectedTimes.add("siang");

        if (this.nightSelected)
            this.selectedTimes.add("malam");

    }

    /*
     * Method to restore all filter states back to UI
     */
    public final void restoreViewState() {

        // Set Locations
        this.locationText.setText(
                (this.locationType.equalsIgnoreCase("near")
                        ? getResources().getString(R.string.practice_nearby)
                        : this.locationName));

        // Set Specialist
        this.doctorText.setText(this.specialistName);

        // Set Gender
        if (this.gender == 0) {
            // For gender 0, starting from unticked boxes, the listener first sets 1 when male is
            // ticked, then 0 again once female is ticked with male already ticked.
            maleCheck.setChecked(true);
            femaleCheck.setChecked(true);
        } else if (this.gender == 1)
            maleCheck.setChecked(true);
        else if (this.gender == 2)
            femaleCheck.setChecked(true);

        // Set Days
        if (selectedDays.contains("senin"))
            mondayCheck.setChecked(true);
        else
            mondayCheck.setChecked(false);

        // Each day box is set both ways; setChecked fires onCheckedChanged only when the state
        // actually changes, and the chained cases then re-read the later flags.
        if (selectedDays.contains("selasa"))
            tuesdayCheck.setChecked(true);
        else
            tuesdayCheck.setChecked(false);

        if (selectedDays.contains("rabu"))
            wednesdayCheck.setChecked(true);
        else
            wednesdayCheck.setChecked(false);

        if (selectedDays.contains("kamis"))
            thursdayCheck.setChecked(true);
        else
            thursdayCheck.setChecked(false);
        if (selectedDays.contains("jumat"))
            fridayCheck.setChecked(true);
        else
            fridayCheck.setChecked(false);

        if (selectedDays.toString().contains("sabtu"))
            saturdayCheck.setChecked(true);
        else
            saturdayCheck.setChecked(false);

        if (selectedDays.contains("minggu"))
            sundayCheck.setChecked(true);
        else
            sundayCheck.setChecked(false);

        // Set Times
        if (selectedTimes.contains("pagi"))
            morningCheck.setChecked(true);
        else
            morningCheck.setChecked(false);

        // Times are restored the same way, from selectedTimes.
        if (selectedTimes.contains("siang"))
            noonCheck.setChecked(true);
        else
            noonCheck.setChecked(false);

        if (selectedTimes.contains("malam"))
            nightCheck.setChecked(true);
        else
            nightCheck.setChecked(false);

    }

}
