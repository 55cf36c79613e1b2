/*
 * Collects the booker's contact data, a patient and a check-in date for one hospital room, then
 * sends them to the server to create a booking or update an existing one. On success it opens the
 * booking detail screen and finishes. onCreate must run readIntentExtras, bindViews, setupToolbar,
 * setupDatePicker and loadPatients in that order, because each step reads fields that the earlier
 * ones set. bookingId is the shared switch: while it is empty, submitting creates a booking and
 * leaving simply closes the screen; once it is set, submitting updates the booking and leaving
 * asks the server to cancel it. The patient list that loadPatients fetches feeds a picker dialog,
 * and the sub-forms return their data through onActivityResult.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.BookingRepository2;
import app.repository.BookingRepository;
import app.repository.BookingUpdateRepository;
import app.repository.PasienRepository;
import app.core.ui.ColorSpinnerAdapter;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking form for one hospital room. It shows order, booker and patient data, creates or updates
 * the booking on the server, and cancels it when the user leaves. The onDateSet callback receives the
 * picked check-in date.
 */
public class BookingActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * The booking code read from the server's "bookId" field (or from the extras). It is prefixed
     * with "I" when marked as counted and is passed on to the detail screen.
     */
    public String bookingCode = "";
    /**
     * The patientsArray entry chosen in the picker dialog, or an empty object when "create new" is
     * chosen. Its fields prefill the patient form opened from the dialog.
     */
    public JSONObject patientData = new JSONObject();
    /**
     * The element of the chosen patient's "ph" array whose id_rs matches hospitalId. Only its
     * "code" field is forwarded to the patient form.
     */
    public JSONObject phData = new JSONObject();
    /**
     * Spinner labels. Index 0 is the create-new entry and patient i sits at index i + 1, so this
     * array must stay in step with patientsArray.
     */
    public String[] patientLabels;
    public Spinner patientSpinner;
    /**
     * The spinner position minus one: -1 for create new, otherwise an index into patientsArray.
     */
    public int selectedPatientIndex = 0;
    /**
     * Starts empty, so the patient edit button opens the blank form until a load returns at least
     * one entry. Each successful load replaces it whole.
     */
    public JSONArray patientsArray = new JSONArray();

    private Toolbar toolbar;
    private LinearLayout bookingLayout;
    private ProgressBar busyProgressBar;
    private Button submitButton;
    private DatePickerDialog datePicker;
    private Dialog patientDialog;
    private SharedPreferences preferences;

    private TextView orderInfoText;
    private TextView progressBookText;
    private TextView termsText;
    private TextView hospitalText;
    private TextView roomText;
    private TextView checkinText;
    private TextView bookerInfoText;
    private TextView bookerNameInfoText;
    private TextView bookerEmailInfoText;
    private TextView bookerPhoneInfoText;
    private TextView bookerPhoneText;
    private TextView bookerDataText;
    private TextView bookerNameText;
    private TextView bookerEmailText;
    private TextView patientInfoText;
    private TextView patientNameInfoText;
    private TextView patientBirthDateInfoText;
    private TextView patientGenderInfoText;
    private TextView patientMrInfoText;
    private TextView patientDataText;
    private TextView patientNameText;
    private TextView patientBirthDateText;
    private TextView patientGenderText;
    private TextView patientMrText;
    private TextView religionInfoText;
    private TextView birthPlaceInfoText;
    private TextView addressInfoText;
    private TextView domicileInfoText;
    private TextView jobInfoText;
    private TextView bloodTypeInfoText;
    private TextView ktpInfoText;
    private TextView religionText;
    private TextView birthPlaceText;
    private TextView addressText;
    private TextView domicileText;
    private TextView jobText;
    private TextView bloodTypeText;
    private TextView ktpText;
    private ImageView editOrderButton;
    private ImageView editBookerButton;
    private ImageView editPatientButton;

    private String hospitalName;
    private String roomName;
    private String price;
    private String hospitalId;
    private String roomId;
    /**
     * Empty until the server creates a booking or the extras supply an "id". A non-empty value
     * routes submit to updateBooking, hides the order edit button and makes leaving cancel the
     * booking on the server.
     */
    private String bookingId = "";
    /**
     * Must be non-empty for submitBooking to send anything; it is set from the extras or from the
     * patient form result.
     */
    private String patientId;

    /**
     * Kept as yyyy-MM-dd because setupDatePicker slices it at fixed offsets and it is sent
     * unchanged to the server.
     */
    private String checkinDate;
    private String checkinDisplay;
    private String checkinLabel;

    private String patientName;
    private String patientBirthDate;
    private String patientBirthDateView;
    /**
     * Gender code: 1 shows the men label, 2 the women label and any other value a blank label;
     * submitBooking rejects 0.
     */
    private int gender = 1; //default mister
    private String genderLabel;
    private String medicalRecordNo;
    private String religion;
    private String birthPlace;
    private String addressDomicile;
    private String address;
    private String ktpNo;
    private String job;
    private String bloodType;
    private String userId;

    private String bookerName;
    private String bookerEmail;
    private String bookerPhone;

    private Typeface typeface;

    /**
     * Cached in onCreate and compared with LOLLIPOP to choose the status bar colour and the dialog
     * button background.
     */
    private int sdkVersion;

    @Override
    public void onDateSet(DatePickerDialog fragment, int year, int monthOfYear, int dayOfMonth) {
        // Calendar months are zero-based, so monthOfYear 0 becomes "01" in the API string. Only
        // the fields and the label change here; the new date goes to the server on the next
        // createBooking.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar;

        calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        checkinDate = apiDateFormat.format(calendar.getTime());
        checkinDisplay = dateFormat.format(calendar.getTime());

        // The day name is derived from the API-format string, not from the display string.
        checkinLabel = AppUtils.getDayName(checkinDate) + ", " + checkinDisplay;
        checkinText.setText(checkinLabel);
    }

    /**
     * Reports a failed server call to Localytics as a "Response Error" event, with the operation
     * name and the exception message as attributes.
     */
    private void tagResponseError(String eventName, String message){
        Map<String, String> args = new HashMap<>();
        args.put("Name", eventName);
        args.put("Message", message);
        Localytics.tagEvent("Response Error", args);
    }

    /**
     * Shared by the success branches of createBooking and updateBooking.
     */
    public void onBookSuccess(JSONObject root){
        String status = root.optString("status");
        String convenience = root.optString("convinience");
        // The ids are stored before the status check. From here on bookingId is non-empty, which
        // affects submitBooking and confirmLeave.
        bookingId = root.optString("id");
        bookingCode = root.optString("bookId");
        String bookCode = "I" + bookingCode;
        // Records the booking in preferences under its code with an "I" prefix; for example, code
        // 123 is stored as I123.
        AppUtils.markBookCounted(preferences, bookCode);

        // finish() removes this form, so pressing back on the detail screen does not return to it.
        if(status.equalsIgnoreCase("success")){

            Intent intent;

            intent = new Intent(BookingActivity.this, BookingDetailPesananActivity.class);
            intent.putExtra("Rumahsakit",hospitalName);
            intent.putExtra("Kamar",roomName);
            intent.putExtra("tanggal",checkinDate);
            intent.putExtra("TanggalRuangans",patientBirthDateView);
            intent.putExtra("namaPasien",patientName);
            intent.putExtra("checkin",checkinDisplay);
            intent.putExtra("harga",price);
            intent.putExtra("id",bookingId);
            intent.putExtra("convinience", convenience);
            intent.putExtra("bookId",bookingCode);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The listeners follow the label order: the first closes the dialog and the user stays, the
     * second leaves the screen.
     */
    private void confirmLeave(){
        AppUtils.showTwoButtonDialog(BookingActivity.this, getResources().getString(R.string.leaving_this_page_will_cancel_your_order),
                getResources().getString(R.string.no), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // No booking exists on the server yet, so there is nothing to cancel and
                        // the caller gets RESULT_CANCELED.
                        if(bookingId.equalsIgnoreCase("")){
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                        else {
                            // finish() is left to the cancel callback, so if the cancel request
                            // fails the user stays on this screen.
                            cancelBooking();
                        }
                    }
                });
    }

    /**
     * Sends nothing unless every required field is non-empty and gender is not 0. The first submit
     * creates a booking; an existing bookingId (for example one passed in the extras when an order
     * is reopened) sends an update instead.
     */
    private void submitBooking(){

        if (!bookerName.equalsIgnoreCase("") &&
                !bookerEmail.equalsIgnoreCase("") &&
                !bookerPhone.equalsIgnoreCase("") &&
                !checkinDate.equalsIgnoreCase("") &&
                !patientName.equalsIgnoreCase("") &&
                !patientBirthDate.equalsIgnoreCase("") &&
                gender != 0 && !patientId.equalsIgnoreCase("")) {
            if (bookingId.equalsIgnoreCase(""))
                createBooking();

            else updateBooking();
        } else {
            // A single generic message is shown, whichever field is missing.
            AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.please_fill_all_data));
        }
    }

    /**
     * Builds one sentence from string resources and turns the two labels at its end into tappable
     * links, each opening the HTML page named by its "Purpose" extra.
     */
    private void setupTermsText(){
        String termsIntro = getResources().getString(R.string.by_booking_this_appointment);
        String termsLabel = getResources().getString(R.string.terms_and_conditions);
        String privacyLabel = getResources().getString(R.string.privacy_policy);
        String inputSpace = " ";
        String inputComma = " , ";
        String text = termsIntro + inputSpace + termsLabel + inputComma + privacyLabel;

        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(BookingActivity.this, HTMLWindowActivity.class);
                intent.putExtra("Purpose", "terms_condition");
                startActivity(intent);
            }

        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(BookingActivity.this, HTMLWindowActivity.class);
                intent.putExtra("Purpose", "privacy_policy");
                startActivity(intent);
            }

        };


        Spannable wordToSpan = new SpannableString(text);
        // The offsets are counted from the end of the text. Example: an intro of 10 characters, a
        // 5-character terms label and a 7-character privacy label give a length of 26. That puts
        // the terms span at 11..17 (the label plus the space after it) and the privacy span at
        // 19..26.
        int partOneIndex = text.length() - termsLabel.length() - privacyLabel.length() - inputComma.length(),
            partOneIndexStop = text.length() - privacyLabel.length() - 2,
            partTwoIndex = text.length() - privacyLabel.length(),
            partTwoIndexStop = text.length();

        wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), partOneIndex, partOneIndexStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), partTwoIndex, partTwoIndexStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(termsSpan, partOneIndex, partOneIndexStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(privacySpan, partTwoIndex, partTwoIndexStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new UnderlineSpan(), partOneIndex, partOneIndexStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new UnderlineSpan(), partTwoIndex, partTwoIndexStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(wordToSpan, TextView.BufferType.SPANNABLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            // The toolbar up arrow asks for the same confirmation as the back key.
            case android.R.id.home:{
                confirmLeave();
                break;
            }

        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        // The same preference file holds the login uid, the profile fields and the saved booker
        // data read elsewhere in this class.
        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);

        sdkVersion = Build.VERSION.SDK_INT;

        // An empty uid is passed as-is to the patient list request.
        userId = preferences.getString("uid", "");

        // Extras must be read first: bindViews displays hospitalName, checkinLabel and the booker
        // fields, and it hides the order button based on bookingId.
        readIntentExtras();
        bindViews();
        // setupToolbar needs the toolbar field that bindViews assigns.
        setupToolbar();
        // Runs after the extras so the picker opens on the passed check-in date.
        setupDatePicker();
        // Runs after bindViews because it toggles busyProgressBar.
        loadPatients();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tagged on every resume, including returns from the sub-forms.
        Localytics.tagScreen("Booking");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the booker form and 2 is the patient form; both are started from
        // onClick, and 2 also from the patient dialog.
        if(requestCode == 1){

            if(resultCode == RESULT_OK){
                bookerName = data.getStringExtra("namaPemesan");
                bookerEmail = data.getStringExtra("emailPemesan");
                bookerPhone = data.getStringExtra("hpPemesan");
                bookerNameText.setText(bookerName);
                bookerEmailText.setText(bookerEmail);
                bookerPhoneText.setText(bookerPhone);
                // Saved under both the booker keys and the profile keys username and hp, so the
                // next loadBookerData picks up these values whether or not the user is logged in.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("namaPemesan", bookerName);
                editor.putString("emailPemesan", bookerEmail);
                editor.putString("hpPemesan", bookerPhone);
                editor.putString("username", bookerName);
                editor.putString("hp", bookerPhone);
                editor.apply();

            }
        }
        else if(requestCode == 2){

            if(resultCode == RESULT_OK){
                patientId = data.getStringExtra("id");
                patientName = data.getStringExtra("nama");
                medicalRecordNo = data.getStringExtra("noMr");
                patientBirthDate = data.getStringExtra("tanggallahir");
                patientBirthDateView = data.getStringExtra("tanggallahirview");
                // Defaults to 1 when the form returns no gender.
                gender = data.getIntExtra("genderPasien", 1);
                religion = data.getStringExtra("religion");
                birthPlace = data.getStringExtra("birth_place");
                addressDomicile = data.getStringExtra("address_domicile");
                address = data.getStringExtra("address");
                job = data.getStringExtra("job");
                ktpNo = data.getStringExtra("ktp_no");
                bloodType = data.getStringExtra("blood_type");

                // The same 1/2/other mapping is used in readIntentExtras and loadBookerData.
                if(gender == 1) genderLabel = getResources().getString(R.string.men);
                else if(gender == 2) genderLabel = getResources().getString(R.string.women);
                else genderLabel = "";
                patientNameText.setText(patientName);
                patientMrText.setText(medicalRecordNo);
                patientBirthDateText.setText(patientBirthDateView);
                patientGenderText.setText(genderLabel);
                religionText.setText(religion);
                birthPlaceText.setText(birthPlace);
                addressText.setText(address);
                domicileText.setText(addressDomicile);
                jobText.setText(job);
                bloodTypeText.setText(bloodType);
                ktpText.setText(ktpNo);

                // Reloads the list so a patient just created or edited shows up in the picker
                // dialog.
                loadPatients();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly; leaving goes only
        // through the dialog.
        confirmLeave();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()){
            // The date can be changed only before a booking exists; bindViews also hides this
            // button in that case.
            case R.id.imgEditPesanan:{

                if(bookingId.equalsIgnoreCase("")) {
                    datePicker.show(getFragmentManager(), "Datepickerdialog");
                }
                break;
            }
            case R.id.imgEditPemesan:{

                intent = new Intent(BookingActivity.this, BookingDataPemesanActivity.class);
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.imgEditPasien:{
                // A non-empty list opens the picker. An empty one, whether not loaded yet, failed
                // or the user has no patients, goes straight to the blank form with the hospital
                // id.
                if(patientsArray.length()!=0){
                    showPatientDialog();
                }
                else {
                    intent = new Intent(BookingActivity.this, BookingDataPasienActivity.class);

                    intent.putExtra("id_rs", hospitalId);
                    startActivityForResult(intent, 2);
                }
                break;
            }
            // btnSearch is the submit button bound as submitButton.
            case R.id.btnSearch:{
                submitBooking();
                break;
            }
        }
    }

    /**
     * Called from readIntentExtras only when no patient name was passed. It fills the booker
     * fields from the profile or from earlier saved booker data, and it recomputes genderLabel.
     */
    private void loadBookerData(){

        if(AppUtils.isLoggedIn(preferences)){

            // A stored username of "empty" is treated as having no name.
            bookerName = preferences.getString("username", "").equalsIgnoreCase("empty") ? "" : preferences.getString("username", "");
            bookerEmail = preferences.getString("email", "");
            bookerPhone = preferences.getString("hp", "");

            if (gender == 1) genderLabel = getResources().getString(R.string.men);
            else if (gender == 2) genderLabel = getResources().getString(R.string.women);
            else genderLabel = "";

            SharedPreferences.Editor editor = preferences.edit();

            // A non-empty profile value is saved as the booker value; a blank one falls back to
            // the booker value saved earlier. Example: a blank hp with a saved hpPemesan uses the
            // saved hpPemesan.
            if (!bookerName.equalsIgnoreCase("")) {
                editor.putString("namaPemesan", bookerName);
            } else {
                bookerName = preferences.getString("namaPemesan", "");
            }

            if (!bookerEmail.equalsIgnoreCase("")) {
                editor.putString("emailPemesan", bookerEmail);
            } else bookerEmail = preferences.getString("emailPemesan", "");

            if (!bookerPhone.equalsIgnoreCase("")) {
                editor.putString("hpPemesan", bookerPhone);
            } else bookerPhone = preferences.getString("hpPemesan", "");

            // commit() writes synchronously, unlike the apply() used in onActivityResult.
            editor.commit();
        }

        else {
            // Without a login, only the booker data saved earlier is used.
            bookerName = preferences.getString("namaPemesan", "");
            bookerEmail = preferences.getString("emailPemesan", "");
            bookerPhone = preferences.getString("hpPemesan", "");

            if (gender == 1) genderLabel = getResources().getString(R.string.men);
            else if (gender == 2) genderLabel = getResources().getString(R.string.women);
            else genderLabel = "";
        }

    }

    private void setupDatePicker(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Both calendars start at the current time: one is the lower bound and, if nothing was
        // passed in, the default date; the other is moved twelve months ahead.
        Calendar calendarMin = Calendar.getInstance();
        Calendar calendarMax = Calendar.getInstance();
        calendarMax.add(Calendar.MONTH, 12);

        // The check-in date passed in the extras is kept; today is only the fallback.
        if (checkinDisplay == null) checkinDisplay = dateFormat.format(calendarMin.getTime());
        if (checkinDate == null) checkinDate = apiDateFormat.format(calendarMin.getTime());

        // The offsets assume exactly yyyy-MM-dd: characters 0-3 are the year, 5-6 the month and
        // 8-9 the day. A shorter string throws StringIndexOutOfBoundsException and non-digits
        // throw NumberFormatException.
        String dateYear = checkinDate.substring(0, 4);
        String dateMonth = checkinDate.substring(5, 7);
        String dateDay = checkinDate.substring(8, 10);

        int datePickerYear = Integer.valueOf(dateYear);
        // The month is converted to zero-based for the picker, so "03" becomes 2.
        int datePickerMonth = Integer.valueOf(dateMonth) - 1;
        int datePickerDay = Integer.valueOf(dateDay);

        // This activity is the listener, so a chosen date arrives in onDateSet.
        datePicker = DatePickerDialog.newInstance(this, datePickerYear, datePickerMonth, datePickerDay);
        datePicker.setAccentColor(getResources().getColor(R.color.blue1));

        // selectable range: today up to twelve months ahead
        datePicker.setMinDate(calendarMin);
        datePicker.setMaxDate(calendarMax);
    }

    private void setupToolbar(){
        // The title is wrapped in a span so it is drawn in the same custom typeface as the form.
        SpannableString s = new SpannableString("Booking");
        s.setSpan(new CustomTypefaceSpan(BookingActivity.this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    /**
     * Looks up every view, applies the shared typeface, shows the values loaded from the extras
     * and registers the click handlers. It then builds the terms text and colours the status bar.
     */
    private void bindViews(){

        orderInfoText = (TextView) findViewById(R.id.txtDataPesanan);
        hospitalText = (TextView) findViewById(R.id.txtRs);
        roomText = (TextView) findViewById(R.id.txtKamar);
        checkinText = (TextView) findViewById(R.id.txtCheckin);
        bookerDataText = (TextView) findViewById(R.id.txtDataPemesan);
        bookerNameText = (TextView) findViewById(R.id.txtNamaPemesan);
        bookerEmailText = (TextView) findViewById(R.id.txtEmailPemesan);
        patientDataText = (TextView) findViewById(R.id.txtDataPasien);
        patientNameText = (TextView) findViewById(R.id.txtNamaPasien);
        patientBirthDateText = (TextView) findViewById(R.id.txtTanggalLahirPasien);
        patientGenderText = (TextView) findViewById(R.id.txtGenderPasien);
        patientMrText = (TextView) findViewById(R.id.txtMrPasien);
        bookerInfoText = (TextView) findViewById(R.id.txtDataPemesanInfo);
        bookerNameInfoText = (TextView) findViewById(R.id.txtNamaPemesanInfo);
        bookerEmailInfoText = (TextView) findViewById(R.id.txtEmailPemesanInfo);
        bookerPhoneInfoText = (TextView) findViewById(R.id.txtHpPemesanInfo);
        bookerPhoneText = (TextView) findViewById(R.id.txtHpPemesan);
        patientInfoText = (TextView) findViewById(R.id.txtDataPasienInfo);
        patientNameInfoText = (TextView) findViewById(R.id.txtNamaPasienInfo);
        patientBirthDateInfoText = (TextView) findViewById(R.id.txtTanggalLahirPasienInfo);
        patientGenderInfoText = (TextView) findViewById(R.id.txtGenderPasienInfo);
        religionInfoText = (TextView) findViewById(R.id.txtReligionInfo);
        birthPlaceInfoText = (TextView) findViewById(R.id.txtBirthPlaceInfo);
        addressInfoText = (TextView) findViewById(R.id.txtAddressInfo);
        domicileInfoText = (TextView) findViewById(R.id.txtDomicileInfo);
        jobInfoText = (TextView) findViewById(R.id.txtJobInfo);
        bloodTypeInfoText = (TextView) findViewById(R.id.txtBloodTypeInfo);
        ktpInfoText = (TextView) findViewById(R.id.txtKtpInfo);
        patientMrInfoText = (TextView) findViewById(R.id.txtMrPasienInfo);
        religionText = (TextView) findViewById(R.id.txtReligion);
        birthPlaceText = (TextView) findViewById(R.id.txtBirthPlace);
        addressText = (TextView) findViewById(R.id.txtAddress);
        domicileText = (TextView) findViewById(R.id.txtDomicile);
        jobText = (TextView) findViewById(R.id.txtJob);
        bloodTypeText = (TextView) findViewById(R.id.txtBloodType);
        ktpText = (TextView) findViewById(R.id.txtKtp);
        progressBookText = (TextView) findViewById(R.id.txtProgressBook);
        termsText = (TextView) findViewById(R.id.txtTermsCondition);
        editBookerButton = (ImageView) findViewById(R.id.imgEditPemesan);
        editPatientButton = (ImageView) findViewById(R.id.imgEditPasien);
        editOrderButton = (ImageView) findViewById(R.id.imgEditPesanan);
        RelativeLayout dataPemesanLayout = (RelativeLayout) findViewById(R.id.relDataPemesan);
        RelativeLayout dataPasienLayout = (RelativeLayout) findViewById(R.id.relDataPasien);
        bookingLayout = (LinearLayout) findViewById(R.id.linBooking);
        toolbar = (Toolbar) findViewById(R.id.toolbarBooking);
        submitButton = (Button) findViewById(R.id.btnSearch);
        busyProgressBar = (ProgressBar) findViewById(R.id.progressBusy);

        // One typeface instance is shared by all labels and by the patient dialog.
        typeface = FontCache.loadTypeface(BookingActivity.this, "HelveticaNeue");
        orderInfoText.setTypeface(typeface);
        hospitalText.setTypeface(typeface);
        roomText.setTypeface(typeface);
        checkinText.setTypeface(typeface);
        bookerDataText.setTypeface(typeface);
        bookerNameText.setTypeface(typeface);
        bookerEmailText.setTypeface(typeface);
        patientDataText.setTypeface(typeface);
        patientNameText.setTypeface(typeface);
        patientBirthDateText.setTypeface(typeface);
        patientGenderText.setTypeface(typeface);
        bookerInfoText.setTypeface(typeface);
        bookerNameInfoText.setTypeface(typeface);
        bookerEmailInfoText.setTypeface(typeface);
        bookerPhoneInfoText.setTypeface(typeface);
        bookerPhoneText.setTypeface(typeface);
        patientInfoText.setTypeface(typeface);
        patientNameInfoText.setTypeface(typeface);
        patientBirthDateInfoText.setTypeface(typeface);
        patientGenderInfoText.setTypeface(typeface);
        progressBookText.setTypeface(typeface);
        termsText.setTypeface(typeface);
        submitButton.setTypeface(typeface);
        religionInfoText.setTypeface(typeface);
        birthPlaceInfoText.setTypeface(typeface);
        addressInfoText.setTypeface(typeface);
        domicileInfoText.setTypeface(typeface);
        jobInfoText.setTypeface(typeface);
        bloodTypeInfoText.setTypeface(typeface);
        ktpInfoText.setTypeface(typeface);
        religionText.setTypeface(typeface);
        birthPlaceText.setTypeface(typeface);
        addressText.setTypeface(typeface);
        domicileText.setTypeface(typeface);
        jobText.setTypeface(typeface);
        bloodTypeText.setTypeface(typeface);
        ktpText.setTypeface(typeface);
        patientMrText.setTypeface(typeface);
        patientMrInfoText.setTypeface(typeface);

        hospitalText.setText(hospitalName);
        roomText.setText(roomName);
        checkinText.setText(checkinLabel);
        bookerNameText.setText(bookerName);
        bookerEmailText.setText(bookerEmail);
        bookerPhoneText.setText(bookerPhone);

        // The hospital name is inserted into a formatted resource string.
        String infoPasien = getResources().getString(R.string.contact_data_and_patient_data_can_different, hospitalName);
        patientInfoText.setText(infoPasien);

        // An existing booking keeps its date, so the order edit entry point is removed.
        if(!bookingId.equalsIgnoreCase("")) editOrderButton.setVisibility(View.GONE);

        // All four views share onClick, which tells them apart by view id.
        editOrderButton.setOnClickListener(this);
        editBookerButton.setOnClickListener(this);
        editPatientButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        setupTermsText();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21, so older devices keep the default colour.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Attaches labels from patientLabels to the dialog's spinner and keeps patientData and phData
     * in line with the selection. It is called only from showPatientDialog, inside a try block.
     */
    private void setupPatientSpinner(){

        Resources res  = getResources();
        ColorSpinnerAdapter categoryAdapter = new ColorSpinnerAdapter(this, R.layout.dialog_categoryspinner, patientLabels, null,res, 1, null);
        patientSpinner.setAdapter(categoryAdapter);
        patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the "create new" entry
                selectedPatientIndex = position - 1;
                // Position 3, for example, reads patientsArray entry 2. Choosing create new sets
                // selectedPatientIndex to -1 and resets both objects to empty, so the form later opens
                // blank.
                if(position >= 1) {
                    // optJSONObject takes a zero-based index into the server list.
                    patientData = patientsArray.optJSONObject(selectedPatientIndex);
                    JSONArray phArray = patientData.optJSONArray("ph");

                    // Every entry whose id_rs matches hospitalId overwrites phData, so
                    // the last match wins. With no match, phData stays empty.
                    phData = new JSONObject();
                    for(int i = 0; i < phArray.length(); i++){
                        JSONObject itemObject = phArray.optJSONObject(i);
                        String idRs = itemObject.optString("id_rs");
                        if(idRs.equalsIgnoreCase(hospitalId)){
                            phData = phArray.optJSONObject(i);
                        }
                    }
                }

                else {
                    patientData = new JSONObject();
                    phData = new JSONObject();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Copies the launch extras into fields. Missing string extras become "" and a missing gender
     * becomes 1. It requires the starting intent to carry extras, because getExtras() is used
     * without a null check.
     */
    private void readIntentExtras(){


        if (!getIntent().getExtras().isEmpty()) {

            hospitalName = getIntent().getStringExtra("Rumahsakit");
            roomName = getIntent().getStringExtra("Kamar");
            checkinDisplay = getIntent().getStringExtra("TanggalRuangans");
            checkinDate = getIntent().getStringExtra("tanggal");
            hospitalId = getIntent().getStringExtra("rsId");
            roomId = getIntent().getStringExtra("kamarId");
            price = getIntent().getStringExtra("harga");
            // An "id" is present only when an existing booking is reopened, which switches the
            // screen to update mode.
            bookingId = getIntent().hasExtra("id") ? getIntent().getStringExtra("id") : "";
            bookingCode = getIntent().hasExtra("bookId") ? getIntent().getStringExtra("bookId") : "";
            if (getIntent().hasExtra("noMr")) getIntent().getStringExtra("noMr");
            patientId = getIntent().hasExtra("id_patient") ? getIntent().getStringExtra("id_patient") : "";
            patientName = getIntent().hasExtra("namaPasien") ? getIntent().getStringExtra("namaPasien") : "";
            patientBirthDate = getIntent().hasExtra("tanggallahir") ? getIntent().getStringExtra("tanggallahir") : "";
            patientBirthDateView = getIntent().hasExtra("tanggallahirview") ? getIntent().getStringExtra("tanggallahirview") : "";
            gender = getIntent().hasExtra("genderPasien") ? getIntent().getIntExtra("genderPasien", 1) : 1;
            bookerName = getIntent().hasExtra("namaPemesan") ? getIntent().getStringExtra("namaPemesan") : "";
            bookerEmail = getIntent().hasExtra("emailPemesan") ? getIntent().getStringExtra("emailPemesan") : "";
            bookerPhone = getIntent().hasExtra("hpPemesan") ? getIntent().getStringExtra("hpPemesan") : "";
            getIntent().getBooleanExtra("bpjs", false);

            if(gender == 1) genderLabel = getResources().getString(R.string.men);
            else if(gender == 2) genderLabel = getResources().getString(R.string.women);
            else genderLabel = "";

            // Built from the passed dates; setupDatePicker later supplies today's values only for
            // the fields that are still null.
            checkinLabel = AppUtils.getDayName(checkinDate) + ", " + checkinDisplay;

            // With no prefilled patient, the booker fields are taken from preferences instead of
            // the extras.
            if(patientName.equalsIgnoreCase("")) loadBookerData();

        }
    }

    /**
     * Sends the full booking (booker, patient, date, hospital and room) to the server and maps the
     * returned status to an outcome.
     */
    private void createBooking() {
        // The button stays disabled until a callback runs, so a second tap cannot send another
        // request while one is pending.
        busyProgressBar.setVisibility(View.VISIBLE);
        submitButton.setBackgroundResource(R.color.white1);
        submitButton.setEnabled(false);

        JSONObject bookObj = new JSONObject();
        try {
            bookObj.put("namaPe", bookerName);
            bookObj.put("emailPe", bookerEmail);
            bookObj.put("hpPe", bookerPhone);
            // The fallback uid is the string "null", not an empty value.
            bookObj.put("uid", preferences.getString("uid", "null"));
            bookObj.put("tanggal", checkinDate);
            bookObj.put("id_patient", patientId);
            bookObj.put("rs", hospitalName);
            bookObj.put("Kamar", roomName);
            bookObj.put("harga", price);
            bookObj.put("rsId", hospitalId);
            bookObj.put("kamarId", roomId);
            bookObj.put("is_dalvotix", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(BookingRepository2.class).bookRoom(bookObj, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject root) {

                // The button is restored before the status is checked, so every outcome leaves it
                // usable again.
                busyProgressBar.setVisibility(View.GONE);
                submitButton.setBackgroundResource(R.drawable.red_clickable);
                submitButton.setEnabled(true);

                // "expired", "success", "exist" and "full slot" each get their own handling; any
                // other status is reported as a connection error.
                if (root.optString("status").equalsIgnoreCase("expired")) {
                    AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.sorry_this_room_cannot_book));
                } else if (root.optString("status").equalsIgnoreCase("success")){

                    onBookSuccess(root);
                }

                else if (root.optString("status").equalsIgnoreCase("exist")){
                    AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.patients_are_already_registered));
                }

                else if (root.optString("status").equalsIgnoreCase("full slot")){
                    AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.room_on_this_date_is_full));
                }

                else {
                    AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
                }
            }

            @Override
            public void onError(Throwable e) {

                tagResponseError("book", e.getMessage());

                busyProgressBar.setVisibility(View.GONE);
                submitButton.setBackgroundResource(R.drawable.red_clickable);
                submitButton.setEnabled(true);

                AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
            }
        });
    }

    /**
     * Asks the server to cancel bookingId. There is no progress indicator and no disabled button
     * while the request runs.
     */
    private void cancelBooking() {

        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(BookingRepository.class).cancelBooking(bookingId, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject root) {

                // RESULT_OK tells the caller that a server booking was cancelled, unlike the
                // no-booking path in confirmLeave, which returns RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable e) {

                tagResponseError("cancelBook", e.getMessage());
                AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
            }
        });
    }

    /**
     * Fetches the user's patients by userId and rebuilds patientsArray and patientLabels together
     * on success. On failure the previous list stays.
     */
    private void loadPatients(){

        // The check leaves the indicator alone if a booking request is already showing it.
        if(busyProgressBar.getVisibility()==View.GONE) busyProgressBar.setVisibility(View.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PasienRepository.class).fetchPasienListByUid(userId, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray root) {
                busyProgressBar.setVisibility(View.GONE);
                patientsArray = root;

                // Index 0 is the create-new entry, so patient i is shown at i + 1. Two patients
                // give three entries. onItemSelected undoes this offset with position - 1, so
                // patientsArray and patientLabels must always be rebuilt together.
                patientLabels = new String[patientsArray.length()+1];

                patientLabels[0] = getResources().getString(R.string.create_new);

                for(int i = 0; i < patientsArray.length(); i++){
                    String patientLabel;

                    // Gender 1 gets the mr prefix and every other value gets mrs; for example, a
                    // patient with gender 2 named "Ana" is shown as the mrs string, a space and
                    // Ana.
                    if(patientsArray.optJSONObject(i).optInt("gender") == 1){
                        patientLabel = getResources().getString(R.string.mr) + " " + patientsArray.optJSONObject(i).optString("nama");
                    }
                    else patientLabel = getResources().getString(R.string.mrs) + " " + patientsArray.optJSONObject(i).optString("nama");
                    patientLabels[i+1] = patientLabel;
                }
            }

            @Override
            public void onError(Throwable e) {
                busyProgressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
            }
        });
    }

    /**
     * Sends only the booker contact data and the patient for an existing booking; the date, room
     * and price are not part of the request.
     */
    private void updateBooking(){
        busyProgressBar.setVisibility(View.VISIBLE);
        submitButton.setBackgroundResource(R.color.white1);
        submitButton.setEnabled(false);

        JSONObject bookObj = new JSONObject();
        try {
            bookObj.put("namaPe", bookerName);
            bookObj.put("emailPe", bookerEmail);
            bookObj.put("hpPe", bookerPhone);
            // The key "bookId" carries the server id held in bookingId, not bookingCode.
            bookObj.put("bookId", bookingId);
            bookObj.put("id_patient", patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(BookingUpdateRepository.class).updateBook(bookObj, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject root) {

                busyProgressBar.setVisibility(View.GONE);
                submitButton.setBackgroundResource(R.drawable.red_clickable);
                submitButton.setEnabled(true);

                if (root.optString("status").equalsIgnoreCase("success")) {

                    onBookSuccess(root);
                } else if (root.optString("status").equalsIgnoreCase("wrong status")) {

                    AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.patients_are_already_registered));

                } else {

                    AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
                }

            }

            @Override
            public void onError(Throwable e) {

                tagResponseError("updateBook", e.getMessage());

                busyProgressBar.setVisibility(View.GONE);
                submitButton.setBackgroundResource(R.drawable.red_clickable);
                submitButton.setEnabled(true);

                AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
            }
        });
    }

    /**
     * Opens a picker where the user chooses create new or an existing patient, then sends that
     * choice on to the patient form.
     */
    private void showPatientDialog(){

        // A new dialog is built on every call and patientSpinner is rebound to it, so the adapter
        // always attaches to the spinner on screen.
        patientDialog = new Dialog(BookingActivity.this);
        patientDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        patientDialog.setContentView(R.layout.dialog_schedulle);

        TextView titleText = (TextView) patientDialog.findViewById(R.id.txtDay);
        TextView submitText = (TextView) patientDialog.findViewById(R.id.txtSubmit);
        patientSpinner = (Spinner) patientDialog.findViewById(R.id.spinDay);
        LinearLayout timeLayout = (LinearLayout) patientDialog.findViewById(R.id.linTime);

        // The dialog layout is shared with a schedule picker; its time row is hidden here.
        timeLayout.setVisibility(View.GONE);

        // Any exception while building the spinner is swallowed.
        try{
            setupPatientSpinner();
        }
        catch (Exception e){
            // the dialog is still shown when the spinner cannot be filled
        }

        // Ripple drawables need API 21, so older devices get a plain clickable background.
        submitText.setBackgroundResource(sdkVersion < Build.VERSION_CODES.LOLLIPOP ? R.drawable.gray_clickable : R.drawable.ripple_effect);
        titleText.setText(getResources().getString(R.string.create_new_or_choose_patient));

        titleText.setTypeface(typeface, Typeface.BOLD);
        submitText.setTypeface(typeface);


        // Create new leaves patientData empty, so optString gives "" and optInt gives 0, and the
        // form opens blank. Otherwise it opens prefilled with the chosen patient and that
        // patient's hospital "code".
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(BookingActivity.this, BookingDataPasienActivity.class);

                intent.putExtra("id", patientData.optString("id"));
                intent.putExtra("nama", patientData.optString("nama"));
                intent.putExtra("tanggalLahir", patientData.optString("tanggalLahir"));
                intent.putExtra("gender", patientData.optInt("gender"));
                intent.putExtra("blood_type", patientData.optString("blood_type"));
                intent.putExtra("code", phData.optString("code"));
                intent.putExtra("religion", patientData.optString("religion"));
                intent.putExtra("birth_place", patientData.optString("birth_place"));
                intent.putExtra("address", patientData.optString("address"));
                intent.putExtra("address_domicile", patientData.optString("address_domicile"));
                intent.putExtra("job", patientData.optString("job"));
                intent.putExtra("ktp_no", patientData.optString("ktp_no"));
                intent.putExtra("phone", patientData.optString("phone"));
                intent.putExtra("id_rs",hospitalId);

                // Request code 2 brings the result back through onActivityResult, which reloads
                // the patient list.
                startActivityForResult(intent,2);

                patientDialog.dismiss();

            }
        });

        patientDialog.show();
    }

}
