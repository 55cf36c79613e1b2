/*
 * Collects a patient's personal details in a form, checks the required entries, and then updates
 * an existing patient record or creates a new one through a REST repository. The saved values go
 * back to the caller as activity result extras. onCreate reads preferences and intent extras,
 * binds and styles the views, builds the date picker and sets up the toolbar. If the intent
 * carries a non-empty id, it also starts a lookup by the stored user id that fills the form when
 * it answers. Choices are kept twice, in the widgets and in the mirrored fields such as gender,
 * bloodType and birthDate, which onClick, onDateSet and the lookup callback keep in step. Saving
 * copies widget text into the fields and builds the JSON payload and result extras from those
 * fields, not from the widgets.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.PasienRepository;
import app.core.ui.ColorSpinnerAdapter;
import app.core.ui.FontContextWrapper;
import app.core.ui.TextHolder;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.MainThreadPoster;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the date-set listener for the picker and the click listener for the date field,
 * the toggles and the domicile field, so onDateSet and onClick receive those events directly. Its
 * public fields hold both the bound views and the form values. Any new input therefore needs a
 * view and a matching field copied in onOptionsItemSelected before it reaches the payload or the
 * result.
 */
public class BookingDataPasienActivity extends AppCompatActivity
        implements com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener,
        View.OnClickListener {

    /**
     * These labels are bound in bindViews, where the required markers get the bold face.
     * religionLabel also serves as the stored religion: the spinner writes the chosen name into
     * it, and validation and saving read it back.
     */
    public TextView requiredNameLabel, requiredBirthDateLabel, requiredBirthPlaceLabel, requiredReligionLabel, requiredAddressLabel, requiredDomicileLabel, requiredKtpLabel, requiredOccupationLabel, requiredBloodTypeLabel, religionLabel, birthDateField,
            maleLabel, orLabel, femaleLabel, bloodALabel, bloodBLabel, bloodABLabel, bloodOLabel, requiredDistrictLabel, requiredCityLabel, requiredRegionLabel, requiredPostcodeLabel;
    /**
     * On save, the text of these inputs is copied into the string fields below. religionField gets
     * a typeface, but saving never reads it; the religion comes from religionLabel instead.
     */
    public EditText nameField, birthPlaceField, religionField, mrField, addressField, domicileField, ktpField, occupationField, districtField, cityField, regionField, postcodeField;
    public ProgressBar progressBar;
    public ImageView maleImage, femaleImage;
    public Toolbar toolbar;
    /**
     * Tappable toggles. The selected one gets the blue rounded background and a white label; the
     * others in its group get the white background and a black2 label.
     */
    public RelativeLayout maleLayout, femaleLayout, bloodALayout, bloodBLayout, bloodABLayout, bloodOLayout;
    public Spinner religionSpinner;
    public Typeface regularTypeface, boldTypeface;
    /**
     * sdkVersion is set in onCreate from Build.VERSION.SDK_INT. gender is 1 for the male toggle
     * and 2 for the female toggle, and it starts at 1, so bindViews highlights male by default.
     */
    public int sdkVersion, gender = 1;
    public SharedPreferences prefs;
    /**
     * Form values mirrored from the widgets. birthDate holds the service form yyyy-MM-dd (e.g.
     * 1990-01-05), and birthDateView holds the display text. bloodType is A, B, AB or O and starts
     * as A. hospitalId comes from the id_rs extra and userId from the uid preference. errorMessage
     * is rebuilt on each failed save.
     */
    public String name = "", birthDateView = "", birthDate = "", bloodType = "A", mrCode = "", religion = "", birthPlace = "", address = "", addressDomicile = "", job = "", ktpNo = "", errorMessage = "", hospitalId = "", userId, district = "", city = "", region = "", postcode = "";
    /**
     * Built once in initDatePicker from birthDate as it is at that moment, and shown by tapping
     * the date field. A birth date set later by the lookup does not move its starting date.
     */
    public com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker;
    /**
     * An empty value routes saving to createPatientData; a non-empty value routes it to
     * updatePatientData. It is set from the id extra, the lookup callback or the create response.
     */
    public String patientId = "";
    /**
     * Read from the hpPemesan preference in onCreate and sent under the phone key in both
     * payloads.
     */
    public String phoneNumber;

    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // Two formats for the same date. displayFormat uses the default locale's month name for
        // the visible text. serviceFormat gives the zero-padded form that the payloads and
        // initDatePicker expect.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMMM yyyy");
        SimpleDateFormat serviceFormat = new SimpleDateFormat("yyyy-MM-dd");

        // monthOfYear is zero-based like Calendar's month, so it goes in unchanged. For example,
        // year 1990, month 0, day 5 gives birthDate 1990-01-05 and, in an English locale,
        // birthDateView 05 January 1990.
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        birthDate = serviceFormat.format(cal.getTime());
        birthDateView = displayFormat.format(cal.getTime());
        // Filling the date field here is also what lets it pass the non-empty check in
        // onOptionsItemSelected.
        birthDateField.setText(birthDateView);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped before the superclass stores it, so the activity works with
        // the FontContextWrapper result from before onCreate runs.
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    public final void initDatePicker() {
        // calendar is both the fallback start date and, once setMaxDate receives it, the upper
        // bound, so no future birth date can be picked.
        Calendar calendar = Calendar.getInstance();
        int year, month, day;
        // With no birth date yet, the picker opens on today.
        if (birthDate.equalsIgnoreCase("")) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Otherwise birthDate must begin with yyyy-MM-dd. For example, 1990-01-05 splits into
            // 1990, 01 and 05, and the month drops by one to 0 because the picker takes zero-based
            // months. A shorter or non-numeric string throws here.
            String yearValue = birthDate.substring(0, 4);
            String monthValue = birthDate.substring(5, 7);
            String dayValue = birthDate.substring(8, 10);

            year = Integer.valueOf(yearValue);
            month = Integer.valueOf(monthValue) - 1;
            day = Integer.valueOf(dayValue);
        }
        // Passing this activity makes onDateSet the callback for the chosen date.
        datePicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this, year, month, day);
        datePicker.setAccentColor(getResources().getColor(R.color.blue1));

        // today is the latest selectable date
        datePicker.setMaxDate(calendar);
    }

    public final void setupToolbar() {
        // The span covers the whole title, from 0 to its length, so the entire toolbar title uses
        // the custom typeface span.
        SpannableString string = new SpannableString(getResources().getString(R.string.patient_data));
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(this, "HelveticaNeue");
        string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // toolbar is only assigned in bindViews, so this method must run after it, as onCreate
        // arranges.
        setSupportActionBar(toolbar);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which cancels and
        // closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(string);
    }

    public final void bindViews() {
        // These lookups need the layout that onCreate sets before calling bindViews.
        birthDateField = (TextView) findViewById(R.id.txtTanggal);
        maleLabel = (TextView) findViewById(R.id.txtLaki);
        orLabel = (TextView) findViewById(R.id.txtOr);
        femaleLabel = (TextView) findViewById(R.id.txtPerempuan);
        bloodALabel = (TextView) findViewById(R.id.txtBloodA);
        bloodBLabel = (TextView) findViewById(R.id.txtBloodB);
        bloodABLabel = (TextView) findViewById(R.id.txtBloodAB);
        bloodOLabel = (TextView) findViewById(R.id.txtBloodO);
        requiredBloodTypeLabel = (TextView) findViewById(R.id.txtRequiredBloodType);
        requiredOccupationLabel = (TextView) findViewById(R.id.txtRequiredOccupation);
        requiredKtpLabel = (TextView) findViewById(R.id.txtRequiredKtp);
        requiredDomicileLabel = (TextView) findViewById(R.id.txtRequiredDomicile);
        requiredAddressLabel = (TextView) findViewById(R.id.txtRequiredAddress);
        requiredDistrictLabel = (TextView) findViewById(R.id.txtRequiredAddressDistrict);
        requiredCityLabel = (TextView) findViewById(R.id.txtRequiredAddressCity);
        requiredRegionLabel = (TextView) findViewById(R.id.txtRequiredAddressRegion);
        requiredPostcodeLabel = (TextView) findViewById(R.id.txtRequiredAddressPos);
        requiredReligionLabel = (TextView) findViewById(R.id.txtRequiredReligion);
        requiredBirthPlaceLabel = (TextView) findViewById(R.id.txtRequiredBirthPlace);
        requiredBirthDateLabel = (TextView) findViewById(R.id.txtRequiredTanggal);
        requiredNameLabel = (TextView) findViewById(R.id.txtRequiredName);
        religionLabel = (TextView) findViewById(R.id.txtReligion);
        nameField = (EditText) findViewById(R.id.edtNama);
        mrField = (EditText) findViewById(R.id.edtMr);
        birthPlaceField = (EditText) findViewById(R.id.edtBirthPlace);
        religionField = (EditText) findViewById(R.id.edtReligion);
        addressField = (EditText) findViewById(R.id.edtAddress);
        districtField = (EditText) findViewById(R.id.edtAddressDistrict);
        cityField = (EditText) findViewById(R.id.edtAddressCity);
        regionField = (EditText) findViewById(R.id.edtAddressRegion);
        postcodeField = (EditText) findViewById(R.id.edtAddressPos);
        domicileField = (EditText) findViewById(R.id.edtDomicile);
        ktpField = (EditText) findViewById(R.id.edtKtp);
        occupationField = (EditText) findViewById(R.id.edtOccupation);
        maleImage = (ImageView) findViewById(R.id.imgLaki);
        femaleImage = (ImageView) findViewById(R.id.imgPerempuan);
        maleLayout = (RelativeLayout) findViewById(R.id.relLaki);
        femaleLayout = (RelativeLayout) findViewById(R.id.relPerempuan);
        bloodALayout = (RelativeLayout) findViewById(R.id.relBloodA);
        bloodBLayout = (RelativeLayout) findViewById(R.id.relBloodB);
        bloodABLayout = (RelativeLayout) findViewById(R.id.relBloodAB);
        bloodOLayout = (RelativeLayout) findViewById(R.id.relBloodO);
        religionSpinner = (Spinner) findViewById(R.id.spinReligion);
        toolbar = (Toolbar) findViewById(R.id.toolbarBookingDataPasien);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linDataPasien);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        // Two faces loaded through FontCache: the regular one for inputs and ordinary labels, the
        // bold one for the required markers.
        regularTypeface = FontCache.loadTypeface(this, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(this, "HelveticaNeueBold");

        birthDateField.setTypeface(regularTypeface);
        maleLabel.setTypeface(regularTypeface);
        orLabel.setTypeface(regularTypeface);
        femaleLabel.setTypeface(regularTypeface);
        bloodALabel.setTypeface(regularTypeface);
        bloodBLabel.setTypeface(regularTypeface);
        bloodABLabel.setTypeface(regularTypeface);
        bloodOLabel.setTypeface(regularTypeface);
        requiredBloodTypeLabel.setTypeface(boldTypeface);
        requiredOccupationLabel.setTypeface(boldTypeface);
        requiredKtpLabel.setTypeface(boldTypeface);
        requiredDomicileLabel.setTypeface(boldTypeface);
        requiredAddressLabel.setTypeface(boldTypeface);
        requiredReligionLabel.setTypeface(boldTypeface);
        requiredBirthPlaceLabel.setTypeface(boldTypeface);
        requiredBirthDateLabel.setTypeface(boldTypeface);
        requiredNameLabel.setTypeface(boldTypeface);
        religionLabel.setTypeface(regularTypeface);
        requiredDistrictLabel.setTypeface(boldTypeface);
        requiredCityLabel.setTypeface(boldTypeface);
        requiredRegionLabel.setTypeface(boldTypeface);
        requiredPostcodeLabel.setTypeface(boldTypeface);
        nameField.setTypeface(regularTypeface);
        mrField.setTypeface(regularTypeface);
        birthPlaceField.setTypeface(regularTypeface);
        religionField.setTypeface(regularTypeface);
        addressField.setTypeface(regularTypeface);
        districtField.setTypeface(regularTypeface);
        cityField.setTypeface(regularTypeface);
        regionField.setTypeface(regularTypeface);
        postcodeField.setTypeface(regularTypeface);
        domicileField.setTypeface(regularTypeface);
        ktpField.setTypeface(regularTypeface);
        occupationField.setTypeface(regularTypeface);

        // All of these route to onClick, which tells them apart by view id.
        birthDateField.setOnClickListener(this);
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        bloodALayout.setOnClickListener(this);
        bloodBLayout.setOnClickListener(this);
        bloodABLayout.setOnClickListener(this);
        bloodOLayout.setOnClickListener(this);
        // The domicile field asks the same copy-address question on click and on focus. A click
        // shows the dialog every time, while focus shows it only when the field is still empty.
        domicileField.setOnClickListener(this);
        domicileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // When the domicile field gains focus while empty, this offers to copy the
                // address. The first listener passed only dismisses. The second copies the address
                // field's current text, not the saved address value, into the domicile field.
                if (focused && getDomicileField(BookingDataPasienActivity.this).getText().toString().equalsIgnoreCase("")) AppUtils.showTwoButtonDialog(BookingDataPasienActivity.this, getResources().getString(R.string.is_domicile_same_address), BookingDataPasienActivity.this.getResources().getString(R.string.no), BookingDataPasienActivity.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDomicileField(BookingDataPasienActivity.this).setText(getAddressField(BookingDataPasienActivity.this).getText().toString());
                        dialog.dismiss();
                    }
                });
            }
        });

        // Must run after religionSpinner and religionLabel are bound, because it attaches the
        // adapter and writes selections into the label.
        setupReligionSpinner();

        // Appends a space and the required string to the existing hints of the name and date
        // fields.
        nameField.setHint(nameField.getHint() + " " + getResources().getString(R.string.required));
        birthDateField.setHint(birthDateField.getHint() + " " + getResources().getString(R.string.required));

        // Pushes the current field values into the widgets. On a first open these are the empty
        // defaults; the lookup started in readIntentExtras fills the widgets itself when it
        // answers.
        nameField.setText(name);
        birthDateField.setText(birthDateView);
        birthPlaceField.setText(birthPlace);
        // performClick goes through onClick, so the toggle styling and the gender field stay in
        // step. A gender other than 1 or 2 leaves both toggles as the layout draws them.
        if (gender == 1) maleLayout.performClick();
        else if (gender == 2) femaleLayout.performClick();
        mrField.setText(mrCode);
        religionLabel.setText(religion);
        addressField.setText(address);
        domicileField.setText(addressDomicile);
        ktpField.setText(ktpNo);
        occupationField.setText(job);

        // Blood type works the same way, with case ignored in the match. The default A highlights
        // the A toggle, and a value outside A, B, AB and O highlights none.
        if (bloodType.equalsIgnoreCase("A")) bloodALayout.performClick();
        else if (bloodType.equalsIgnoreCase("B")) bloodBLayout.performClick();
        else if (bloodType.equalsIgnoreCase("AB")) bloodABLayout.performClick();
        else if (bloodType.equalsIgnoreCase("O")) bloodOLayout.performClick();

        Window window = this.getWindow();
        // The translucent status flag is cleared so the colour set below shows. setStatusBarColor
        // exists only from API 21 (Lollipop), hence the check, which relies on onCreate setting
        // sdkVersion before bindViews.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(this.getResources().getColor(R.color.blue2));
    }

    @Override
    public void onClick(View view) {
        // Each toggle case restyles every option in its group and records the choice, so after a
        // tap exactly one option per group looks selected.
        switch (view.getId()) {
            case R.id.txtTanggal:
                // datePicker is built by initDatePicker during onCreate and is shown through the
                // platform fragment manager.
                datePicker.show(getFragmentManager(), "Datepickerdialog");
                break;
            case R.id.relLaki:
                maleLayout.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                maleLabel.setTextColor(getResources().getColor(R.color.white));
                maleImage.setVisibility(View.VISIBLE);
                femaleLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                femaleLabel.setTextColor(getResources().getColor(R.color.black2));
                femaleImage.setVisibility(View.GONE);
                // 1 marks male. This value goes out under the gender payload key and the
                // genderPasien result extra.
                gender = 1;
                break;
            case R.id.relPerempuan:
                femaleLayout.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                femaleLabel.setTextColor(getResources().getColor(R.color.white));
                femaleImage.setVisibility(View.VISIBLE);
                maleLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                maleLabel.setTextColor(getResources().getColor(R.color.black2));
                maleImage.setVisibility(View.GONE);
                // 2 marks female, with the same payload key and result extra as above.
                gender = 2;
                break;
            case R.id.relBloodA:
                bloodALayout.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                bloodALabel.setTextColor(getResources().getColor(R.color.white));
                bloodBLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodBLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodABLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodABLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodOLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodOLabel.setTextColor(getResources().getColor(R.color.black2));
                // The stored letter is what the blood_type payload key and result extra carry.
                bloodType = "A";
                break;
            case R.id.relBloodB:
                bloodALayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodALabel.setTextColor(getResources().getColor(R.color.black2));
                bloodBLayout.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                bloodBLabel.setTextColor(getResources().getColor(R.color.white));
                bloodABLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodABLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodOLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodOLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodType = "B";
                break;
            case R.id.relBloodAB:
                bloodALayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodALabel.setTextColor(getResources().getColor(R.color.black2));
                bloodBLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodBLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodABLayout.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                bloodABLabel.setTextColor(getResources().getColor(R.color.white));
                bloodOLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodOLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodType = "AB";
                break;
            case R.id.relBloodO:
                bloodALayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodALabel.setTextColor(getResources().getColor(R.color.black2));
                bloodBLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodBLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodABLayout.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bloodABLabel.setTextColor(getResources().getColor(R.color.black2));
                bloodOLayout.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                bloodOLabel.setTextColor(getResources().getColor(R.color.white));
                bloodType = "O";
                break;
            case R.id.edtDomicile:
                // A click shows the copy-address question even when the field already holds text.
                // Yes replaces that text with the address field's text.
                AppUtils.showTwoButtonDialog(BookingDataPasienActivity.this, getResources().getString(R.string.is_domicile_same_address), getResources().getString(R.string.no), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDomicileField(BookingDataPasienActivity.this).setText(getAddressField(BookingDataPasienActivity.this).getText().toString());
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.activity_booking_datapasien);

        // Preferences are opened before readIntentExtras because loadPatientData, which it may
        // start, reads the uid from them.
        prefs = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;
        // Empty when no uid is stored. It is sent as id_users on update and as uid on create.
        userId = prefs.getString("uid", "");
        phoneNumber = prefs.getString("hpPemesan", "");

        // The order matters. readIntentExtras sets patientId, which later decides between update
        // and create. bindViews needs sdkVersion for the status bar check and must come before
        // setupToolbar, which uses the bound toolbar.
        readIntentExtras();
        bindViews();
        initDatePicker();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the hospital filter menu; its action_apply item acts as the save button on this
        // screen.
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_apply) {
            // The message is cleared on each attempt so labels from an earlier failed save are not
            // repeated.
            errorMessage = "";
            // Ten entries are required: name, birth date text, religion label, birth place,
            // street, district, city, region, postcode and occupation. The MR code, domicile and
            // KTP number may be empty. The checks compare against the empty string, so text made
            // only of spaces passes.
            if (!nameField.getText().toString().equalsIgnoreCase("") && !birthDateField.getText().toString().equalsIgnoreCase("") && !religionLabel.getText().toString().equalsIgnoreCase("") && !birthPlaceField.getText().toString().equalsIgnoreCase("") && !addressField.getText().toString().equalsIgnoreCase("") && !districtField.getText().toString().equalsIgnoreCase("") && !cityField.getText().toString().equalsIgnoreCase("") && !regionField.getText().toString().equalsIgnoreCase("") && !postcodeField.getText().toString().equalsIgnoreCase("") && !occupationField.getText().toString().equalsIgnoreCase("")) {
                name = nameField.getText().toString();
                mrCode = mrField.getText().toString();
                religion = religionLabel.getText().toString();
                birthPlace = birthPlaceField.getText().toString();
                // The street, district, city and region go through AppUtils.toTitleCase before
                // being stored. Every other entry is kept as typed.
                address = AppUtils.toTitleCase(addressField.getText().toString());
                district = AppUtils.toTitleCase(districtField.getText().toString());
                city = AppUtils.toTitleCase(cityField.getText().toString());
                region = AppUtils.toTitleCase(regionField.getText().toString());
                postcode = postcodeField.getText().toString();
                addressDomicile = domicileField.getText().toString();
                job = occupationField.getText().toString();
                ktpNo = ktpField.getText().toString();
                // Rebuilds the display date from birthDate, which onDateSet or the lookup keep in
                // yyyy-MM-dd whenever the date field shows text. For example, 1990-01-05 passes
                // 1990, 0 and 5 to AppUtils.formatDate.
                int y = Integer.valueOf(birthDate.substring(0, 4));
                int m = Integer.valueOf(birthDate.substring(5, 7)) - 1;
                int d = Integer.valueOf(birthDate.substring(8, 10));
                birthDateView = AppUtils.formatDate(y, m, d);

                // A known patientId means a server record exists, so it is updated; otherwise a
                // new record is created.
                if (!patientId.equalsIgnoreCase("")) updatePatientData();
                else createPatientData();
            } else {
                // Each empty entry appends its label, with a separator added only when something
                // is already listed. For example, an empty name and birth place give the two
                // labels joined by a comma and a space, in form order.
                if (nameField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ", ";
                    errorMessage += getResources().getString(R.string.full_name_without_punctuation);
                }
                if (birthDateField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ", ";
                    errorMessage += getResources().getString(R.string.date_of_birth);
                }
                if (birthPlaceField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ", ";
                    errorMessage += getResources().getString(R.string.place_of_birth);
                }
                if (religionLabel.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ", ";
                    errorMessage += getResources().getString(R.string.religion);
                }
                if (addressField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ",";
                    errorMessage += getResources().getString(R.string.address);
                }
                if (districtField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ",";
                    errorMessage += getResources().getString(R.string.patient_district);
                }
                if (cityField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ",";
                    errorMessage += getResources().getString(R.string.patient_city);
                }
                if (regionField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ",";
                    errorMessage += getResources().getString(R.string.patient_region);
                }
                if (postcodeField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ",";
                    errorMessage += getResources().getString(R.string.patient_postcode);
                }
                if (occupationField.getText().toString().equalsIgnoreCase("")) {
                    if (!errorMessage.equalsIgnoreCase("")) errorMessage += ",";
                    errorMessage += getResources().getString(R.string.occupation);
                }
                // The shown message is the please_fill text, a space, and then the list built
                // above.
                AppUtils.showNeutralDialog(BookingDataPasienActivity.this, getResources().getString(R.string.please_fill) + " " + errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        } else if (id == android.R.id.home) {
            // The up arrow leaves with RESULT_CANCELED and no result data.
            setResult(RESULT_CANCELED);
            finish();
        }
        // Returns true for every item, including unhandled ones, so none falls through to the
        // superclass.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration with MainThreadPoster happens only in onResume and is undone here, so the
        // activity is registered only while in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags the screen each time it resumes, then registers with MainThreadPoster.
        Localytics.tagScreen("Booking Detail Doctor");
        MainThreadPoster.getInstance().register(this);
    }

    public final void setupReligionSpinner() {
        // The fixed list shown in the spinner. The adapter and the listener both index this same
        // array, so a position always maps to the name shown.
        final String[] religions = {
                "Islam",
                "Khatolik",
                "Protestan",
                "Budha",
                "Hindu",
                "Konghucu"
        };
        Resources res = getResources();
        ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(
                BookingDataPasienActivity.this, R.layout.dialog_categoryspinner, religions, null, res,
                2, "black2");
        religionSpinner.setAdapter(adapter);
        religionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the chosen name into religionLabel, which is what validation and saving
                // read. The array is final so this listener can use it.
                getReligionLabel(BookingDataPasienActivity.this).setText(religions[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void readIntentExtras() {
        // Without extras, hospitalId and patientId both stay empty, so a save creates a new
        // patient.
        if (getIntent().getExtras() != null) {
            // Null when extras exist but id_rs is not among them.
            hospitalId = getIntent().getStringExtra("id_rs");
            // Only a present, non-empty id marks an existing patient and starts the lookup.
            if (getIntent().hasExtra("id")) {
                if (!getIntent().getStringExtra("id").equalsIgnoreCase("")) {
                    patientId = getIntent().getStringExtra("id");
                    loadPatientData();
                }
            }
        }
    }

    public final void updatePatientData() {
        // Shows the progress bar only if it is hidden; both callbacks hide it again.
        if (progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);

        // A repository is created from the application's REST adapter on each call.
        PasienRepository patientRepository = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PasienRepository.class);

        //ph to json array
        JSONArray phArray = new JSONArray();
        // The ph array holds one entry that links the patient to the hospital from id_rs. The code
        // key is added only when an MR code was entered, so an empty mrCode sends no code.
        JSONObject hospitalEntry = new JSONObject();
        try {
            if (!mrCode.equalsIgnoreCase("")) hospitalEntry.put("code", mrCode);
            hospitalEntry.put("id_rs", hospitalId);
        } catch (JSONException e) {
            e.getMessage();
        }
        phArray.put(hospitalEntry);

        // The update payload is built from the fields copied in onOptionsItemSelected. The address
        // is nested under jalan, district, city, region and postcode, gender is 1 or 2,
        // tanggalLahir is yyyy-MM-dd, and the user id goes under id_users.
        JSONObject json = new JSONObject();
        try {
            json.put("ph", phArray);
            json.put("religion", religion);
            json.put("birth_place", birthPlace);
            json.put("address_domicile", addressDomicile);
            json.put("nama", name);
            json.put("gender", gender);
            json.put("tanggalLahir", birthDate);
            json.put("address", new JSONObject().put("jalan", address).put("district", district).put("city", city).put("region", region).put("postcode", postcode));
            json.put("job", job);
            json.put("ktp_no", ktpNo);
            json.put("blood_type", bloodType);
            json.put("phone", phoneNumber);
            json.put("id_users", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the payload for patientId. On success the result carries the saved values; on
        // failure the form stays open for another try.
        patientRepository.putPasienDetail(patientId, json, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                getProgressBar(BookingDataPasienActivity.this).setVisibility(View.GONE);

                // The extras are written onto the incoming intent, so the caller gets these plus
                // whatever it sent, such as id_rs. tanggallahir is yyyy-MM-dd and tanggallahirview
                // is the display text. address holds only the street, not the district or city.
                getIntent().putExtra("id", getPatientId(BookingDataPasienActivity.this));
                getIntent().putExtra("nama", getName(BookingDataPasienActivity.this));
                getIntent().putExtra("tanggallahir", getBirthDate(BookingDataPasienActivity.this));
                getIntent().putExtra("tanggallahirview", getBirthDateView(BookingDataPasienActivity.this));
                getIntent().putExtra("blood_type", getBloodType(BookingDataPasienActivity.this));
                getIntent().putExtra("noMr", getMrCode(BookingDataPasienActivity.this));
                getIntent().putExtra("religion", getReligion(BookingDataPasienActivity.this));
                getIntent().putExtra("birth_place", getBirthPlace(BookingDataPasienActivity.this));
                getIntent().putExtra("address", getAddress(BookingDataPasienActivity.this));
                getIntent().putExtra("address_domicile", getAddressDomicile(BookingDataPasienActivity.this));
                getIntent().putExtra("job", getJob(BookingDataPasienActivity.this));
                getIntent().putExtra("ktp_no", getKtpNo(BookingDataPasienActivity.this));
                getIntent().putExtra("genderPasien", getGender(BookingDataPasienActivity.this));

                // Returns RESULT_OK with that intent and closes. The values come from the fields,
                // so they match what was sent.
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onError(Throwable e) {
                getProgressBar(BookingDataPasienActivity.this).setVisibility(View.GONE);
                // The dialog is skipped once the activity is finishing, since it would need a live
                // window.
                if (!isFinishing())
                    AppUtils.showNeutralDialog(BookingDataPasienActivity.this, getResources().getString(R.string.update_failed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            }
        });
    }

    public final void createPatientData() {
        if (progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);

        PasienRepository patientRepository = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PasienRepository.class);
        // The nested address object uses the same keys as the update.
        JSONObject addressJson = new JSONObject();
        try {
            addressJson.put("jalan", address);
            addressJson.put("district", district);
            addressJson.put("city", city);
            addressJson.put("region", region);
            addressJson.put("postcode", postcode);
        } catch (JSONException e) {
            e.getMessage();
        }

        // Unlike the update, the create payload has no ph array, so the MR code and hospital are
        // not sent. It also sets isVerified to false and sends the user id under uid rather than
        // id_users.
        JSONObject json = new JSONObject();
        try {
            json.put("nama", name);
            json.put("gender", gender);
            json.put("tanggalLahir", birthDate);
            json.put("religion", religion);
            json.put("birth_place", birthPlace);
            json.put("address_domicile", addressDomicile);
            json.put("address", addressJson);
            json.put("isVerified", false);
            json.put("job", job);
            json.put("ktp_no", ktpNo);
            json.put("blood_type", bloodType);
            json.put("phone", phoneNumber);
            json.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // postDetail takes no id; the response supplies it.
        patientRepository.postDetail(json, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                getProgressBar(BookingDataPasienActivity.this).setVisibility(View.GONE);
                // The id from the response is stored before it goes to preferences and the result.
                // optString yields an empty string if the response has none.
                setPatientId(BookingDataPasienActivity.this, response.optString("id"));

                // Records that this account now has a patient, with its id under pasienTocId.
                // apply writes the change in the background.
                SharedPreferences.Editor editor = getPreferences(BookingDataPasienActivity.this).edit();
                editor.putBoolean("patientConnected", true);
                editor.putString("pasienTocId", getPatientId(BookingDataPasienActivity.this));
                editor.apply();

                // The same result extras as after an update, now carrying the new id.
                getIntent().putExtra("id", getPatientId(BookingDataPasienActivity.this));
                getIntent().putExtra("nama", getName(BookingDataPasienActivity.this));
                getIntent().putExtra("tanggallahir", getBirthDate(BookingDataPasienActivity.this));
                getIntent().putExtra("tanggallahirview", getBirthDateView(BookingDataPasienActivity.this));
                getIntent().putExtra("blood_type", getBloodType(BookingDataPasienActivity.this));
                getIntent().putExtra("noMr", getMrCode(BookingDataPasienActivity.this));
                getIntent().putExtra("religion", getReligion(BookingDataPasienActivity.this));
                getIntent().putExtra("birth_place", getBirthPlace(BookingDataPasienActivity.this));
                getIntent().putExtra("address", getAddress(BookingDataPasienActivity.this));
                getIntent().putExtra("address_domicile", getAddressDomicile(BookingDataPasienActivity.this));
                getIntent().putExtra("job", getJob(BookingDataPasienActivity.this));
                getIntent().putExtra("ktp_no", getKtpNo(BookingDataPasienActivity.this));
                getIntent().putExtra("genderPasien", getGender(BookingDataPasienActivity.this));

                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onError(Throwable e) {
                getProgressBar(BookingDataPasienActivity.this).setVisibility(View.GONE);
                AppUtils.showNeutralDialog(BookingDataPasienActivity.this, getResources().getString(R.string.update_failed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public final void loadPatientData() {
        PasienRepository patientRepository = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PasienRepository.class);
        // The lookup uses the uid stored in preferences, not the id extra; the extra only decides
        // whether the lookup runs.
        patientRepository.fetchPasienByAccount(prefs.getString("uid", ""), new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Posted through MainThreadPoster before the id check, so an empty string goes out
                // when the response has no id.
                MainThreadPoster.getInstance().post(new TextHolder(response.optString("id")));
                // Without an id, nothing below runs and the form keeps its defaults.
                if (response.has("id")) {
                    setPatientId(BookingDataPasienActivity.this, response.optString("id"));

                    // Sets the same preference flags as after a create.
                    SharedPreferences.Editor editor = getPreferences(BookingDataPasienActivity.this).edit();
                    editor.putBoolean("patientConnected", true);
                    editor.putString("pasienTocId", getPatientId(BookingDataPasienActivity.this));
                    editor.apply();

                    // optInt gives 0 when gender is missing, and the styling below treats anything
                    // but 1 as female.
                    setGender(BookingDataPasienActivity.this, response.optInt("gender"));
                    // tanggalLahir must start with yyyy-MM-dd. For example, 1985-07-21 gives 1985,
                    // 6 and 21, and anything after the tenth character, such as a time part, is
                    // ignored.
                    int y = Integer.valueOf(response.optString("tanggalLahir").substring(0, 4));
                    int m = Integer.valueOf(response.optString("tanggalLahir").substring(5, 7)) - 1;
                    int d = Integer.valueOf(response.optString("tanggalLahir").substring(8, 10));
                    setBirthDateView(BookingDataPasienActivity.this, AppUtils.formatDate(y, m, d));
                    // birthDate keeps the server string as received; initDatePicker and
                    // onOptionsItemSelected later take their substrings from it.
                    setBirthDate(BookingDataPasienActivity.this, response.optString("tanggalLahir"));
                    setBirthPlace(BookingDataPasienActivity.this, response.optString("birth_place"));
                    String addressValue = response.optJSONObject("address").optString("jalan") + ", " + response.optJSONObject("address").optString("district") + ", " + response.optJSONObject("address").optString("city") + ", " + response.optJSONObject("address").optString("region") + ", " + response.optJSONObject("address").optString("postcode");

                    // The name and address widgets are filled directly and not mirrored into
                    // fields. Saving reads them back from the widgets, so the fields are filled
                    // then.
                    getNameField(BookingDataPasienActivity.this).setText(response.optString("nama"));
                    getBirthDateField(BookingDataPasienActivity.this).setText(getBirthDateView(BookingDataPasienActivity.this));
                    getBirthPlaceField(BookingDataPasienActivity.this).setText(getBirthPlace(BookingDataPasienActivity.this));
                    // The gender toggles are styled by hand rather than through performClick,
                    // since the gender field was already set above.
                    if (response.optInt("gender") == 1) {
                        getMaleLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.background_corner_radius4_blue);
                        getMaleLabel(BookingDataPasienActivity.this).setTextColor(BookingDataPasienActivity.this.getResources().getColor(R.color.white));
                        getMaleImage(BookingDataPasienActivity.this).setVisibility(View.VISIBLE);
                        getFemaleLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getFemaleLabel(BookingDataPasienActivity.this).setTextColor(BookingDataPasienActivity.this.getResources().getColor(R.color.black2));
                        getFemaleImage(BookingDataPasienActivity.this).setVisibility(View.GONE);
                    } else {
                        getFemaleLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.background_corner_radius4_blue);
                        getFemaleLabel(BookingDataPasienActivity.this).setTextColor(BookingDataPasienActivity.this.getResources().getColor(R.color.white));
                        getFemaleImage(BookingDataPasienActivity.this).setVisibility(View.VISIBLE);
                        getMaleLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getMaleLabel(BookingDataPasienActivity.this).setTextColor(BookingDataPasienActivity.this.getResources().getColor(R.color.black2));
                        getMaleImage(BookingDataPasienActivity.this).setVisibility(View.GONE);
                    }

                    // The religion goes into the label that saving reads, after passing through
                    // AppUtils.toTitleCase.
                    getReligionLabel(BookingDataPasienActivity.this).setText(AppUtils.toTitleCase(response.optString("religion")));
                    // Each address widget gets its own key from the nested address object.
                    getAddressField(BookingDataPasienActivity.this).setText(response.optJSONObject("address").optString("jalan"));
                    getCityField(BookingDataPasienActivity.this).setText(response.optJSONObject("address").optString("city"));
                    getDistrictField(BookingDataPasienActivity.this).setText(response.optJSONObject("address").optString("district"));
                    getPostcodeField(BookingDataPasienActivity.this).setText(response.optJSONObject("address").optString("postcode"));
                    getRegionField(BookingDataPasienActivity.this).setText(response.optJSONObject("address").optString("region"));
                    getDomicileField(BookingDataPasienActivity.this).setText(response.optString("address_domicile"));
                    getKtpField(BookingDataPasienActivity.this).setText(response.optString("ktp_no"));
                    getOccupationField(BookingDataPasienActivity.this).setText(response.optString("job"));
                    // The raw server value is stored first so the branches below can test it. Each
                    // branch then overwrites it with the plain letter.
                    setBloodType(BookingDataPasienActivity.this, response.optString("blood_type"));
                    // rhesus variants map onto the plain blood group; anything unknown falls back to O
                    if (getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("a") || getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("a-") || getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("a+")) {
                        getBloodALayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.background_corner_radius4_blue);
                        getBloodALabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.white));
                        getBloodBLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodBLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodABLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodABLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodOLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodOLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        setBloodType(BookingDataPasienActivity.this, "A");
                    } else if (getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("b") || getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("b-") || getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("b+")) {
                        getBloodALayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodALabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodBLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.background_corner_radius4_blue);
                        getBloodBLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.white));
                        getBloodABLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodABLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodOLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodOLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        setBloodType(BookingDataPasienActivity.this, "B");
                    } else if (getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("ab") || getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("ab-") || getBloodType(BookingDataPasienActivity.this).equalsIgnoreCase("ab+")) {
                        getBloodALayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodALabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodBLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodBLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodABLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.background_corner_radius4_blue);
                        getBloodABLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.white));
                        getBloodOLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodOLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        setBloodType(BookingDataPasienActivity.this, "AB");
                    } else {
                        getBloodALayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodALabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodBLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodBLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodABLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.bacground_corner_radius_white);
                        getBloodABLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.black2));
                        getBloodOLayout(BookingDataPasienActivity.this).setBackgroundResource(R.drawable.background_corner_radius4_blue);
                        getBloodOLabel(BookingDataPasienActivity.this).setTextColor(getResources().getColor(R.color.white));
                        // This branch catches O and its rhesus forms, an empty value and anything
                        // unrecognised. For example, a missing blood_type becomes O.
                        setBloodType(BookingDataPasienActivity.this, "O");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Static accessors that take the activity explicitly. The anonymous listeners and callbacks
     * above use them to reach the views and form fields; each one only reads or writes the named
     * member.
     */
    public static EditText getNameField(BookingDataPasienActivity activity) {
        return activity.nameField;
    }

    public static TextView getBirthDateField(BookingDataPasienActivity activity) {
        return activity.birthDateField;
    }

    public static EditText getBirthPlaceField(BookingDataPasienActivity activity) {
        return activity.birthPlaceField;
    }

    public static RelativeLayout getMaleLayout(BookingDataPasienActivity activity) {
        return activity.maleLayout;
    }

    public static TextView getMaleLabel(BookingDataPasienActivity activity) {
        return activity.maleLabel;
    }

    public static ImageView getMaleImage(BookingDataPasienActivity activity) {
        return activity.maleImage;
    }

    public static RelativeLayout getFemaleLayout(BookingDataPasienActivity activity) {
        return activity.femaleLayout;
    }

    public static TextView getFemaleLabel(BookingDataPasienActivity activity) {
        return activity.femaleLabel;
    }

    public static ImageView getFemaleImage(BookingDataPasienActivity activity) {
        return activity.femaleImage;
    }

    /**
     * The label that serves as the saved religion, written by the spinner listener and by the
     * lookup.
     */
    public static TextView getReligionLabel(BookingDataPasienActivity activity) {
        return activity.religionLabel;
    }

    public static EditText getAddressField(BookingDataPasienActivity activity) {
        return activity.addressField;
    }

    /**
     * Used by both copy-address dialogs, together with getAddressField, to copy the street text
     * across.
     */
    public static EditText getDomicileField(BookingDataPasienActivity activity) {
        return activity.domicileField;
    }

    public static EditText getCityField(BookingDataPasienActivity activity) {
        return activity.cityField;
    }

    public static EditText getDistrictField(BookingDataPasienActivity activity) {
        return activity.districtField;
    }

    public static EditText getPostcodeField(BookingDataPasienActivity activity) {
        return activity.postcodeField;
    }

    public static EditText getRegionField(BookingDataPasienActivity activity) {
        return activity.regionField;
    }

    public static EditText getKtpField(BookingDataPasienActivity activity) {
        return activity.ktpField;
    }

    public static EditText getOccupationField(BookingDataPasienActivity activity) {
        return activity.occupationField;
    }

    /**
     * Returns the stored letter, or, inside loadPatientData's branch tests, the raw server value
     * before it is normalised.
     */
    public static String getBloodType(BookingDataPasienActivity activity) {
        return activity.bloodType;
    }

    public static RelativeLayout getBloodALayout(BookingDataPasienActivity activity) {
        return activity.bloodALayout;
    }

    public static TextView getBloodALabel(BookingDataPasienActivity activity) {
        return activity.bloodALabel;
    }

    public static RelativeLayout getBloodBLayout(BookingDataPasienActivity activity) {
        return activity.bloodBLayout;
    }

    public static TextView getBloodBLabel(BookingDataPasienActivity activity) {
        return activity.bloodBLabel;
    }

    public static RelativeLayout getBloodABLayout(BookingDataPasienActivity activity) {
        return activity.bloodABLayout;
    }

    public static TextView getBloodABLabel(BookingDataPasienActivity activity) {
        return activity.bloodABLabel;
    }

    public static RelativeLayout getBloodOLayout(BookingDataPasienActivity activity) {
        return activity.bloodOLayout;
    }

    public static TextView getBloodOLabel(BookingDataPasienActivity activity) {
        return activity.bloodOLabel;
    }

    /**
     * Getters for the values put into the result intent. They return what onOptionsItemSelected
     * last copied or what the lookup set.
     */
    public static String getName(BookingDataPasienActivity activity) {
        return activity.name;
    }

    /**
     * yyyy-MM-dd form, sent under the tanggallahir extra.
     */
    public static String getBirthDate(BookingDataPasienActivity activity) {
        return activity.birthDate;
    }

    public static String getBirthDateView(BookingDataPasienActivity activity) {
        return activity.birthDateView;
    }

    public static String getMrCode(BookingDataPasienActivity activity) {
        return activity.mrCode;
    }

    public static String getReligion(BookingDataPasienActivity activity) {
        return activity.religion;
    }

    public static String getBirthPlace(BookingDataPasienActivity activity) {
        return activity.birthPlace;
    }

    public static String getAddress(BookingDataPasienActivity activity) {
        return activity.address;
    }

    public static String getAddressDomicile(BookingDataPasienActivity activity) {
        return activity.addressDomicile;
    }

    public static String getJob(BookingDataPasienActivity activity) {
        return activity.job;
    }

    public static String getKtpNo(BookingDataPasienActivity activity) {
        return activity.ktpNo;
    }

    /**
     * 1 or 2 from the toggles, or whatever number the lookup returned.
     */
    public static int getGender(BookingDataPasienActivity activity) {
        return activity.gender;
    }

    /**
     * Each setter returns the value it just assigned, because a Java assignment is an expression;
     * the callers here ignore it.
     */
    public static int setGender(BookingDataPasienActivity activity, int gender) {
        return activity.gender = gender;
    }

    public static String setBirthDate(BookingDataPasienActivity activity, String birthDate) {
        return activity.birthDate = birthDate;
    }

    public static String setBirthDateView(BookingDataPasienActivity activity, String birthDateView) {
        return activity.birthDateView = birthDateView;
    }

    public static String setBirthPlace(BookingDataPasienActivity activity, String birthPlace) {
        return activity.birthPlace = birthPlace;
    }

    /**
     * Lets the lookup store the raw value and then the normalised letter.
     */
    public static String setBloodType(BookingDataPasienActivity activity, String bloodType) {
        return activity.bloodType = bloodType;
    }

    /**
     * Both save callbacks use this to hide the progress bar.
     */
    public static ProgressBar getProgressBar(BookingDataPasienActivity activity) {
        return activity.progressBar;
    }

    /**
     * Returns the preferences opened in onCreate; the callbacks edit them to set patientConnected
     * and pasienTocId.
     */
    public static SharedPreferences getPreferences(BookingDataPasienActivity activity) {
        return activity.prefs;
    }

    /**
     * Called by the create and lookup callbacks. Once it has set a non-empty id, a save from this
     * screen takes the update path.
     */
    public static String setPatientId(BookingDataPasienActivity activity, String patientId) {
        return activity.patientId = patientId;
    }

    /**
     * Read when the id goes into preferences and into the id result extra.
     */
    public static String getPatientId(BookingDataPasienActivity activity) {
        return activity.patientId;
    }
}
