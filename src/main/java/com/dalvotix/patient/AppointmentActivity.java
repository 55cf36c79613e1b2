/*
 * Runs a booking screen for one doctor's practice. It collects a slot, booker contact, patient,
 * payment method, promo code and contact-factor answers, then posts them as one appointment.
 * onCreate reads intent extras and stored preferences into fields, binds views, and starts four
 * separate server calls whose callbacks fill shared fields and label arrays. Sections are edited
 * in dialogs that share one layout, or in child screens started for a result; onActivityResult
 * copies each result back by request code. submitIfReady outlines missing sections in red, or else
 * calls submitAppointment, whose reply picks a success, retry or error dialog.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;
import com.strongloop.android.loopback.RestAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.PasienRepository;
import app.repository.JanjiRepository2;
import app.repository.HospitalDetailRepository;
import app.core.ui.ColorSpinnerAdapter;
import app.util.Logger;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Halaman Appointment
 */
public class AppointmentActivity extends AppCompatActivity implements View.OnClickListener {

    // Variabel untuk konten XML
    public TextView noticeText;
    /**
     * bindView assigns every view field from activity_appointment. Several places write to them:
     * bindDoctorInfo fills the doctor and booker rows, loadThisProfile and request code 2 fill the
     * patient rows, and applyDefaults and the schedule dialog fill day, date and time.
     */
    public TextView doctorText;
    public TextView hospitalText;
    public TextView scheduleTitleText;
    public TextView scheduleInfoText;
    public TextView dayInfoText;
    public TextView dateInfoText;
    public TextView timeInfoText;
    public TextView dayText;
    public TextView dateText;
    public TextView timeText;
    public TextView bookerTitleText;
    public TextView bookerInfoText;
    public TextView bookerNameInfoText;
    public TextView bookerEmailInfoText;
    public TextView bookerPhoneInfoText;
    public TextView bookerNameText;
    public TextView bookerEmailText;
    public TextView bookerPhoneText;
    public TextView termsText;
    public TextView patientTitleText;
    public TextView patientInfoText;
    public TextView patientNameInfoText;
    public TextView medicalRecordInfoText;
    public TextView birthDateInfoText;
    public TextView genderInfoText;
    public TextView religionInfoText;
    public TextView birthPlaceInfoText;
    public TextView addressInfoText;
    public TextView domicileInfoText;
    public TextView jobInfoText;
    public TextView bloodTypeInfoText;
    public TextView ktpInfoText;
    public TextView patientNameText;
    public TextView medicalRecordText;
    public TextView birthDateText;
    public TextView genderText;
    public TextView religionText;
    public TextView birthPlaceText;
    public TextView addressText;
    public TextView domicileText;
    public TextView jobText;
    public TextView bloodTypeText;
    public TextView ktpText;
    public TextView promoTitleText;
    public TextView promoInfoText;
    public TextView promoCodeInfoText;
    public TextView promoCodeText;
    public TextView paymentMethodTitleText;
    public TextView paymentMethodInfoText;
    public TextView paymentText;
    public TextView paymentInfoText;
    public TextView editScheduleText;
    public TextView editBookerText;
    public TextView editPatientText;
    public TextView editPromoText;
    public TextView editPaymentMethodText;
    public TextView packageText;
    public TextView paymentNameTitleText;
    public TextView paymentNameInfoText;
    public TextView complaintTitleText;
    public TextView contactFactorTitleText;
    public TextView editContactFactorText;
    public TextView contactFactorInfoText;
    public TextView probableCovidTitleText;
    public TextView probableCovidInfoText;

    /**
     * The typed complaint is read only at submit time, when the contact-factor note is appended to
     * it before it is sent.
     */
    public EditText complaintEdit;
    public ProgressBar progressBar;
    /**
     * timeLayout lives inside the schedule dialog, not the activity layout. showScheduleDialog
     * reassigns it each time it builds a dialog, and showSlots fills it with either a message or a
     * radio group.
     */
    public LinearLayout appointmentLayout, timeLayout;
    public RelativeLayout scheduleLayout, bookerLayout, patientLayout, paymentLayout, covidLayout;
    /**
     * showSlots rebuilds these for each day that has slots. Each button's id equals its slot
     * index, so the checked id can be read back as an index into slots.
     */
    public RadioGroup radioGroup;
    public RadioButton[] radioButtons;
    public Button searchButton;
    /**
     * Both spinners sit inside dialogs and are reassigned whenever their dialog is rebuilt, so
     * they refer to the most recent dialog only.
     */
    public Spinner daySpinner, patientSpinner;
    public ImageView doctorImage;
    public Toolbar toolbar;

    // Variabel untuk memuat daftar gambar metode pembayaran
    public ArrayList<String> listGambar = new ArrayList<>();
    /**
     * The three image lists come back from the payment screen under request code 6 and are passed
     * to it again on the next edit. Only listGambar is turned into pictureData for the request
     * body.
     */
    public ArrayList<String> listGambarAlt = new ArrayList<>();
    public ArrayList<String> listGambarNougat = new ArrayList<>();

    // Variabel untuk menyimpan status kontak pasien terkonfirmasi maupun dicurigai COVID-19
    public String probableCovid = "false", strRiwayatLN, strInfoRiwayatLN, strKontakSuspek, strKontakKonfirmasi,
            strLabelHewan, strLabelPetugas, strIspa, strFaskes, strKeterangan;

    // Variabel untuk menampung data booking
    public String receiverId = "", lastId = "", fromSource = "", paymentMethod = "", hospitalName, slug, doctorId, doctorName, doctorImageUrl,
            address, addressDomicile, birthPlace, birthDate, birthDateDisplay, bloodType, hospitalId, job,
            ktpNo, religion, patientName, patientId, medicalRecordNo, paymentName = "", bookerName, bookerEmail,
            bookerPhone, practiceId, dayName = "", selectedDate = "", timeSlot = "", genderName, packageName = "", userId;

    /**
     * isOkPressed becomes true once a slot radio is checked and false again whenever showSlots
     * redraws. linkedSchedule and linkedPayment lock their sections in applyDefaults. bpjsSelected
     * holds the hospital flag and is passed to the payment screen.
     */
    public boolean hasNoSchedule, isOkPressed = false, linkedSchedule = false, linkedPayment = false, isMassive = false, bpjsSelected = false;

    // Variabel untuk menyimpan daftar hari jadwal praktik minggu ini
    // Slots adalah daftar jam kerja dokter pada hari tersebut
    public JSONArray slots = new JSONArray(), patientList = new JSONArray(), scheduleDays = new JSONArray(), pictureData = new JSONArray();

    // Variabel untuk object JSON dari jadwal praktik dokter pada hari yang dipilih oleh user,
    // object berisi: day(nama hari), date(tanggal), time(daftar slot waktu pada hari tersebut)
    public JSONObject scheduleDay = new JSONObject(), patientData = new JSONObject(), phData = new JSONObject();

    // start time adalah jam mulai slot waktu, consult duration berisi waktu yang diperlukan untuk konsultasi
    // gender code berisi kode jenis kelamin pasien
    public int startTime, consultDuration, retryCount = 0, genderCode = 0, sdkVersion,
            selectedPatientIndex = 0;

    /**
     * dayLabels and dayUnavailable hold the day spinner labels and off-day flags from
     * loadSchedules. patientLabels holds the patient picker labels, with "create new" at index 0.
     */
    public String[] dayLabels;
    public boolean[] dayUnavailable;
    public String[] patientLabels;

    /**
     * One preferences file holds login state, uid, token and the cached booker and patient values.
     * readPreference both reads it and back-fills it, and request code 1 writes the edited booker
     * into it.
     */
    public SharedPreferences shP;
    /**
     * Captured once in onCreate. showSlots compares slot end times with this moment, so a slot
     * that ends while the screen stays open is still offered until the activity is created again.
     */
    public Calendar calendar;
    /**
     * Kept as fields so other methods can close them. The OK handler dismisses scheduleDialog, and
     * request code 2 dismisses patientDialog when a patient comes back.
     */
    public Dialog patientDialog, scheduleDialog;
    /**
     * Loaded in bindView and reused by both dialogs for their title and button text.
     */
    public Typeface lightFont, boldFont;

    /**
     * Method default Android untuk onCreate
     * Melakukan inisiasi komponen dan menggunakan view dari XML activity_appointment.xml
     * @param instance
     */
    @Override
    public void onCreate(Bundle instance) {
        // The call order below matters. readIntent and readPreference must fill the fields before
        // bindView, because applyDefaults and the patient notice read intent values. bindView must
        // run before the loaders, because they toggle progressBar at once and write into views
        // from their callbacks.
        super.onCreate(instance);
        setContentView(R.layout.activity_appointment);

        // Inisialisasi SDK version
        sdkVersion = Build.VERSION.SDK_INT;

        // Inisialisasi shared preferences (menyimpan data yang sering digunakan)
        shP = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        // Inisialisasi kalender
        calendar = Calendar.getInstance();

        // Cari data ID user dari shared preferences
        userId = shP.getString("uid", "");

        // Memuat data dari intent
        readIntent();

        // Membaca preference dari shared preferences
        readPreference();

        // Bind view dengan komponen pada XMl
        bindView();

        /*
            Memuat jadwal praktik dokter minggu ini
         */
        loadSchedules();
        /*
            Memuat profil diri sendiri
         */
        loadThisProfile();

        /*
            Memuat daftar pasien atau daftar keluarga
         */
        loadPatients();

        /*
            Memuat pengaturan bpjs dari rumah sakit
         */
        updateSettingBpjs();

        /*
            Inisiasi action bar
         */
        setupToolbar();


        // Runs after readPreference, so the booker rows show stored or back-filled values. The
        // image fallback uses the genderCode read from preferences; loadThisProfile may change
        // genderCode later, but nothing here reloads the image.
        bindDoctorInfo();

    }

    /**
     * Method untuk resume
     */
    @Override
    public void onResume() {
        // Tags the screen each time the activity comes back to the foreground, not only on first
        // creation.
        super.onResume();
        Localytics.tagScreen("Appointment");
    }

    /**
     * Method untuk start
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fungsi untuk menutup halaman jika tombol home pada action bar ditekan
     * @param item Item adalah aksi dari toolbar (icon)
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes at once, without the leave confirmation that the back button
        // shows. Every item, handled or not, reports true.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Method untuk mengikat info dokter, rumah sakit dan data pemesan
     */
    public final void bindDoctorInfo() {

        // Mengikat nama dokter
        doctorText.setText(doctorName);

        // Mengikat nama rumah sakit
        hospitalText.setText(hospitalName);

        // Mengikat nama pemesan
        bookerNameText.setText(bookerName);


        bookerEmailText.setText(bookerEmail);


        bookerPhoneText.setText(bookerPhone);

        // The error drawable is chosen from genderCode, which at this point holds the gender read
        // by readPreference. A code of 1 picks maledoctor; any other value picks femaledoctor.
        Drawable placeHolder;
        if (genderCode == 1) {
            placeHolder = getResources().getDrawable(R.drawable.maledoctor);
        } else {
            placeHolder = getResources().getDrawable(R.drawable.femaledoctor);
        }
        // The image path comes from the gambar_profil extra and is appended to a fixed storage
        // prefix.
        String imageUrl = "https://s3.ap-northeast-2.amazonaws.com/public-doctor/" + doctorImageUrl;
        // Glide's request builder shows the app logo while loading and the gender drawable if the
        // load fails. It fades the image in with the activity fade animation.
        com.bumptech.glide.DrawableRequestBuilder<String> imageRequest = com.bumptech.glide.Glide.with(this).load(imageUrl);
        imageRequest.placeholder(getResources().getDrawable(com.dalvotix.patient.R.drawable.dalvotix_new_logo_x));
        imageRequest.error(placeHolder);
        imageRequest.animate(com.dalvotix.patient.R.anim.activityfadein);
        imageRequest.into(doctorImage);
    }

    /**
     * Method untuk mengatur action bar
     */
    public final void setupToolbar() {
        // The title is built as a span so the custom HelveticaNeue typeface applies to the title
        // text; the span covers the whole string.
        SpannableString spannableString = new SpannableString("Appointment");
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(this, "HelveticaNeue");
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so the toolbar
        // must be set first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(spannableString);
    }

    /**
     * Method untuk mengikat komponen yang diperlukan dengan XML
     * Mengatur font
     */
    public final void bindView() {

        // Each cast assumes the id exists in activity_appointment with the matching widget type. A
        // missing id leaves the field null, and the typeface calls below would then throw.
        noticeText = (TextView) findViewById(R.id.txtNotice);
        doctorText = (TextView) findViewById(R.id.txtDokter);
        hospitalText = (TextView) findViewById(R.id.txtHospital);
        scheduleTitleText = (TextView) findViewById(R.id.txtDataSchedulle);
        scheduleInfoText = (TextView) findViewById(R.id.txtDataSchedulleInfo);
        dayInfoText = (TextView) findViewById(R.id.txtDayInfo);
        dateInfoText = (TextView) findViewById(R.id.txtDateInfo);
        timeInfoText = (TextView) findViewById(R.id.txtTimeInfo);
        dayText = (TextView) findViewById(R.id.txtDay);
        dateText = (TextView) findViewById(R.id.txtDate);
        timeText = (TextView) findViewById(R.id.txtTime);
        bookerTitleText = (TextView) findViewById(R.id.txtDataPemesan);
        bookerInfoText = (TextView) findViewById(R.id.txtDataPemesanInfo);
        bookerNameInfoText = (TextView) findViewById(R.id.txtNamaPemesanInfo);
        bookerEmailInfoText = (TextView) findViewById(R.id.txtEmailPemesanInfo);
        bookerPhoneInfoText = (TextView) findViewById(R.id.txtHpPemesanInfo);
        bookerNameText = (TextView) findViewById(R.id.txtNamaPemesan);
        bookerEmailText = (TextView) findViewById(R.id.txtEmailPemesan);
        bookerPhoneText = (TextView) findViewById(R.id.txtHpPemesan);
        termsText = (TextView) findViewById(R.id.txtTermsCondition);
        patientTitleText = (TextView) findViewById(R.id.txtDataPasien);
        patientInfoText = (TextView) findViewById(R.id.txtDataPasienInfo);
        patientNameInfoText = (TextView) findViewById(R.id.txtNamaPasienInfo);
        medicalRecordInfoText = (TextView) findViewById(R.id.txtMrPasienInfo);
        birthDateInfoText = (TextView) findViewById(R.id.txtTanggalLahirPasienInfo);
        genderInfoText = (TextView) findViewById(R.id.txtGenderPasienInfo);
        religionInfoText = (TextView) findViewById(R.id.txtReligionInfo);
        birthPlaceInfoText = (TextView) findViewById(R.id.txtBirthPlaceInfo);
        addressInfoText = (TextView) findViewById(R.id.txtAddressInfo);
        domicileInfoText = (TextView) findViewById(R.id.txtDomicileInfo);
        jobInfoText = (TextView) findViewById(R.id.txtJobInfo);
        bloodTypeInfoText = (TextView) findViewById(R.id.txtBloodTypeInfo);
        ktpInfoText = (TextView) findViewById(R.id.txtKtpInfo);
        patientNameText = (TextView) findViewById(R.id.txtNamaPasien);
        medicalRecordText = (TextView) findViewById(R.id.txtMrPasien);
        birthDateText = (TextView) findViewById(R.id.txtTanggalLahirPasien);
        genderText = (TextView) findViewById(R.id.txtGenderPasien);
        religionText = (TextView) findViewById(R.id.txtReligion);
        birthPlaceText = (TextView) findViewById(R.id.txtBirthPlace);
        addressText = (TextView) findViewById(R.id.txtAddress);
        domicileText = (TextView) findViewById(R.id.txtDomicile);
        jobText = (TextView) findViewById(R.id.txtJob);
        bloodTypeText = (TextView) findViewById(R.id.txtBloodType);
        ktpText = (TextView) findViewById(R.id.txtKtp);
        promoTitleText = (TextView) findViewById(R.id.txtPromo);
        promoInfoText = (TextView) findViewById(R.id.txtPromoInfo);
        promoCodeInfoText = (TextView) findViewById(R.id.txtPromoCodeInfo);
        promoCodeText = (TextView) findViewById(R.id.txtPromoCode);
        paymentMethodTitleText = (TextView) findViewById(R.id.txtPaymentMethod);
        paymentMethodInfoText = (TextView) findViewById(R.id.txtPaymentMethodInfo);
        paymentText = (TextView) findViewById(R.id.txtPayment);
        paymentInfoText = (TextView) findViewById(R.id.txtPaymentInfo);
        editScheduleText = (TextView) findViewById(R.id.txtEditSchedulle);
        editBookerText = (TextView) findViewById(R.id.txtEditPemesan);
        editPatientText = (TextView) findViewById(R.id.txtEditPasien);
        editPromoText = (TextView) findViewById(R.id.txtEditPromo);
        editPaymentMethodText = (TextView) findViewById(R.id.txtEditPaymentMethod);
        packageText = (TextView) findViewById(R.id.txtPackage);
        paymentNameTitleText = (TextView) findViewById(R.id.txtPaymentName);
        paymentNameInfoText = (TextView) findViewById(R.id.txtPaymentNameInfo);
        complaintTitleText = (TextView) findViewById(R.id.txtComplaint);
        contactFactorTitleText = (TextView) findViewById(R.id.txtFaktorKontak);
        editContactFactorText = (TextView) findViewById(R.id.txtEditFaktorKontak);
        contactFactorInfoText = (TextView) findViewById(R.id.txtFaktorKontakInfo);
        probableCovidTitleText = (TextView) findViewById(R.id.txtProbableCovid);
        probableCovidInfoText = (TextView) findViewById(R.id.txtProbableCovidInfo);
        complaintEdit = (EditText) findViewById(R.id.edtComplaint);
        doctorImage = (ImageView) findViewById(R.id.imgDokter);
        appointmentLayout = (LinearLayout) findViewById(R.id.linAppointment);
        RelativeLayout layoutDataDoc = (RelativeLayout) findViewById(R.id.relDataDoctorPlace);
        scheduleLayout = (RelativeLayout) findViewById(R.id.relDataSchedulle);
        bookerLayout = (RelativeLayout) findViewById(R.id.relDataCustomer);
        patientLayout = (RelativeLayout) findViewById(R.id.relDataPasien);
        paymentLayout = (RelativeLayout) findViewById(R.id.relPaymentMethod);
        covidLayout = (RelativeLayout) findViewById(R.id.relFaktorKontak);
        searchButton = (Button) findViewById(R.id.btnSearch);
        toolbar = (Toolbar) findViewById(R.id.toolbarAppointment);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        // Mengatur font
        lightFont = FontCache.loadTypeface(this, "HelveticaNeue");
        boldFont = FontCache.loadTypeface(this, "HelveticaNeueBold");

        // Labels and values use the light face. The edit links and the complaint title use the
        // bold face.
        noticeText.setTypeface(lightFont);
        doctorText.setTypeface(lightFont);
        hospitalText.setTypeface(lightFont);
        scheduleTitleText.setTypeface(lightFont);
        scheduleInfoText.setTypeface(lightFont);
        dayInfoText.setTypeface(lightFont);
        dateInfoText.setTypeface(lightFont);
        timeInfoText.setTypeface(lightFont);
        dayText.setTypeface(lightFont);
        dateText.setTypeface(lightFont);
        timeText.setTypeface(lightFont);
        patientTitleText.setTypeface(lightFont);
        bookerTitleText.setTypeface(lightFont);
        bookerInfoText.setTypeface(lightFont);
        bookerNameInfoText.setTypeface(lightFont);
        bookerEmailInfoText.setTypeface(lightFont);
        bookerPhoneInfoText.setTypeface(lightFont);
        patientNameInfoText.setTypeface(lightFont);
        medicalRecordInfoText.setTypeface(lightFont);
        birthDateInfoText.setTypeface(lightFont);
        genderInfoText.setTypeface(lightFont);
        religionInfoText.setTypeface(lightFont);
        birthPlaceInfoText.setTypeface(lightFont);
        addressInfoText.setTypeface(lightFont);
        domicileInfoText.setTypeface(lightFont);
        jobInfoText.setTypeface(lightFont);
        bloodTypeInfoText.setTypeface(lightFont);
        ktpInfoText.setTypeface(lightFont);
        religionText.setTypeface(lightFont);
        birthPlaceText.setTypeface(lightFont);
        addressText.setTypeface(lightFont);
        domicileText.setTypeface(lightFont);
        jobText.setTypeface(lightFont);
        bloodTypeText.setTypeface(lightFont);
        ktpText.setTypeface(lightFont);
        bookerNameText.setTypeface(lightFont);
        bookerEmailText.setTypeface(lightFont);
        bookerPhoneText.setTypeface(lightFont);
        termsText.setTypeface(lightFont);
        promoTitleText.setTypeface(lightFont);
        promoInfoText.setTypeface(lightFont);
        promoCodeInfoText.setTypeface(lightFont);
        promoCodeText.setTypeface(lightFont);
        paymentMethodTitleText.setTypeface(lightFont);
        paymentMethodInfoText.setTypeface(lightFont);
        paymentText.setTypeface(lightFont);
        paymentInfoText.setTypeface(lightFont);
        packageText.setTypeface(lightFont);
        paymentNameTitleText.setTypeface(lightFont);
        paymentNameInfoText.setTypeface(lightFont);
        contactFactorInfoText.setTypeface(lightFont);
        probableCovidTitleText.setTypeface(lightFont);
        probableCovidInfoText.setTypeface(lightFont);
        editScheduleText.setTypeface(boldFont);
        editBookerText.setTypeface(boldFont);
        editPatientText.setTypeface(boldFont);
        editPromoText.setTypeface(boldFont);
        editPaymentMethodText.setTypeface(boldFont);
        editContactFactorText.setTypeface(boldFont);
        complaintTitleText.setTypeface(boldFont);
        contactFactorTitleText.setTypeface(lightFont);
        complaintEdit.setTypeface(lightFont);
        searchButton.setTypeface(lightFont);
        // Only four edit links, the submit button and the terms text get this listener here. The
        // schedule and payment links are wired in applyDefaults, and only when the intent did not
        // lock them.
        editBookerText.setOnClickListener(this);
        editPatientText.setOnClickListener(this);
        editPromoText.setOnClickListener(this);
        editContactFactorText.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        termsText.setOnClickListener(this);
        // applyDefaults must run after the lookups above, because it writes to the day, date,
        // time, package and payment views.
        applyDefaults();
        // The patient notice is formatted with hospitalName, taken from the rs extra in
        // readIntent.
        String infotxt = getResources().getString(R.string.contact_data_and_patient_data_can_different, hospitalName);
        patientInfoText.setText(infotxt);
        setupTermsText();

        // Mengatur warna status bar
        Window window = getWindow();
        // The translucent flag is cleared so the status bar colour set next takes effect.
        // setStatusBarColor exists only from API 21, hence the version check.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(com.dalvotix.patient.R.color.blue2));

    }

    /**
     * Method untuk membaca data pada intent
     * Fungsi fungsi untuk cek data jika ada
     */
    public final void readIntent() {

        // Fields read without a hasExtra check become null when their extra is missing. Guarded
        // fields keep their empty-string initializers, which the equalsIgnoreCase tests in
        // applyDefaults and submitAppointment compare against.
        if (!getIntent().getExtras().isEmpty()) {

            // Berisi nama rumah sakit
            hospitalName = getIntent().getStringExtra("rs");
            doctorImageUrl = getIntent().getStringExtra("gambar_profil");

            // Berisi nama dokter
            doctorName = getIntent().getStringExtra("nama");

            // Berisi ID praktik
            practiceId = getIntent().getStringExtra("id");

            // Berisi ID dari dokter
            doctorId = getIntent().getStringExtra("dId");

            // Berisi ID dari rumah sakit
            hospitalId = getIntent().getStringExtra("hid");

            // Berisi slug dari rumah sakit
            slug = getIntent().getStringExtra("slug");

            // Mengecek apakah intent berisi id receiver atau tidak
            if (getIntent().hasExtra("rid"))
                receiverId = getIntent().getStringExtra("rid");

            // Mengecek apakah intent berisi last id atau tidak
            if (getIntent().hasExtra("last_id"))
                lastId = getIntent().getStringExtra("last_id");

            // Mengecek apakah intent berisi asal halaman atau tidak
            if (getIntent().hasExtra("From"))
                fromSource = getIntent().getStringExtra("From");

            // Mengecek apakah intent berisi metode pembayaran atau tidak
            if (getIntent().hasExtra("payment_method"))
                paymentMethod = getIntent().getStringExtra("payment_method");

            // Mengecek apakah intent berisi nama pembayaran atau tidak
            if (getIntent().hasExtra("payment_name"))
                paymentName = getIntent().getStringExtra("payment_name");

            // Mengecek ket intent package campaign atau tidak
            if (getIntent().hasExtra("package"))
                packageName = getIntent().getStringExtra("package");

            // Mengecek ket intent day appointment atau tidak
            if (getIntent().hasExtra("day"))
                dayName = getIntent().getStringExtra("day");

            // Mengecek ket intent date appointment atau tidak
            if (getIntent().hasExtra("date"))
                selectedDate = getIntent().getStringExtra("date");

            // Mengecek ket intent time appointment atau tidak
            if (getIntent().hasExtra("time"))
                timeSlot = getIntent().getStringExtra("time");

            // Mengecek ket intent booking schedule appointment atau tidak
            if (getIntent().hasExtra("ils"))
                linkedSchedule = getIntent().getBooleanExtra("ils", false);

            // Mengecek ket intent booking paymentMethod atau tidak
            if (getIntent().hasExtra("ilpm"))
                linkedPayment = getIntent().getBooleanExtra("ilpm", false);
        }
    }

    /**
     * Method untuk mengatur footer terms and condition dan privacy policy
     */
    public final void setupTermsText() {

        // Judul footer terms
        String termsIntro = getResources().getString(R.string.by_booking_this_appointment);

        // Text terms and conditions
        String tc = getResources().getString(R.string.terms_and_conditions);

        // Text privacy policy
        String pp = getResources().getString(R.string.privacy_policy);

        // Teks lengkap footer
        String output = termsIntro + " " + tc + " , " + pp;

        // Both spans open the same HTML screen and differ only in the Purpose extra.
        ClickableSpan clickableTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AppointmentActivity.this, HTMLWindowActivity.class);
                intent.putExtra("Purpose", "terms_condition");
                startActivity(intent);
            }
        };

        ClickableSpan clickablePrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AppointmentActivity.this, HTMLWindowActivity.class);
                intent.putExtra("Purpose", "privacy_policy");
                startActivity(intent);
            }
        };

        // Membuat UI untuk menetukan kata tertentu pada label bisa ditekan
        Spannable spannable = new SpannableString(output);
        // Spans are placed by counting back from the end. With an intro of 10 characters, terms of
        // 5 and privacy of 4, the output has 23 characters. The terms spans cover 11 to 17: the
        // terms word and the space after it. The privacy spans cover 19 to 23, the privacy word
        // exactly.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(com.dalvotix.patient.R.color.blue2)), output.length() - tc.length() - pp.length() - 3, output.length() - pp.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(com.dalvotix.patient.R.color.blue2)), output.length() - pp.length(), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(clickableTerms, output.length() - tc.length() - pp.length() - 3, output.length() - pp.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(clickablePrivacy, output.length() - pp.length(), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), output.length() - tc.length() - pp.length() - 3, output.length() - pp.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), output.length() - pp.length(), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod lets taps inside the text reach the ClickableSpans. Without it the
        // spans would only appear coloured and underlined.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Method untuk membaca data pemesan dan pasien dari shared preference
     */
    public final void readPreference() {

        // Cek boolean apa user sudah login atau belum
        if (AppUtils.isLoggedIn(shP)) {

            // Cari nama pemesan dari SP
            bookerName = shP.getString("username", "");
            // The literal value empty stored under username counts as no name and becomes an empty
            // string.
            if (bookerName.equalsIgnoreCase("empty"))
                bookerName = "";
            else
                bookerName = shP.getString("username", "");

            // Cari email pemesan dari SP
            bookerEmail = shP.getString("email", "");
            bookerPhone = shP.getString("hp", "");

            // Patient values are cached under their own keys but are not bound to the patient
            // views here. loadThisProfile or request code 2 fills those views.
            patientName = shP.getString("namaPasien", "");
            medicalRecordNo = shP.getString("noMr", "");
            birthDate = shP.getString("tanggallahir", "");
            birthDateDisplay = shP.getString("tanggallahirview", "");
            // A missing genderPasien key defaults to 1, so the male label is used when nothing was
            // stored. Codes other than 1 and 2 give an empty name, which submitIfReady treats as
            // missing only when the code is 0.
            genderCode = shP.getInt("genderPasien", 1);

            if (genderCode == 1)
                genderName = getResources().getString(R.string.male);
            else if (genderCode == 2)
                genderName = getResources().getString(R.string.female);
            else
                genderName = "";

            // Each booker value is back-filled between key pairs. A non-empty login value is
            // copied into the booker key, and an empty one is replaced by what the booker key
            // holds, so a booker entered earlier survives a login that lacks that value.
            SharedPreferences.Editor shPEdit = shP.edit();
            if (!bookerName.equalsIgnoreCase(""))
                shPEdit.putString("namaPemesan", bookerName);
            else
                bookerName = shP.getString("namaPemesan", "");

            if (!bookerEmail.equalsIgnoreCase(""))
                shPEdit.putString("emailPemesan", bookerEmail);
            else
                bookerEmail = shP.getString("emailPemesan", "");

            if (!bookerPhone.equalsIgnoreCase(""))
                shPEdit.putString("hpPemesan", bookerPhone);
            else
                bookerPhone = shP.getString("hpPemesan", "");
            // commit writes synchronously on the main thread, unlike the apply call in
            // onActivityResult.
            shPEdit.commit();


            // Jika user belum login
        } else {

            // Without a login only the booker keys are read, so values saved through request code
            // 1 on an earlier visit prefill the booker rows.
            bookerName = shP.getString("namaPemesan", "");
            bookerEmail = shP.getString("emailPemesan", "");
            bookerPhone = shP.getString("hpPemesan", "");
            patientName = shP.getString("namaPasien", "");
            medicalRecordNo = shP.getString("noMr", "");
            birthDate = shP.getString("tanggallahir", "");
            birthDateDisplay = shP.getString("tanggallahirview", "");

            genderCode = shP.getInt("genderPasien", 1);
            if (genderCode == 1)
                genderName = getResources().getString(R.string.male);
            else if (genderCode == 2)
                genderName = getResources().getString(R.string.female);
            else
                genderName = "";
        }
    }

    /**
     * Method untuk memuat profil diri sendiri
     * Mengikat dengan komponen XML Appointment
     */
    public final void loadThisProfile() {

        // Cari ID user dari shared preferences
        String userId = shP.getString("uid", "");

        // The profile is looked up by the uid stored at login. With no login the uid is an empty
        // string, and the request is still sent with it.
        DalvotixApplication application = (DalvotixApplication) getApplication();
        RestAdapter rest = application.getRestAdapter();
        PasienRepository repository = rest.createRepository(PasienRepository.class);
        // On success every patient field is overwritten, including patientId, which is later sent
        // as id_patient. On error nothing changes, and the patient rows stay empty unless request
        // code 2 fills them.
        repository.fetchPasienByAccount(userId, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                // Cek profil diri sendiri
                patientId = response.optString("id");
                patientName = response.optString("nama");
                medicalRecordNo = response.optString("noMr");
                birthDate = response.optString("tanggallahir");
                birthDateDisplay = response.optString("tanggallahirview");
                genderCode = response.optInt("gender", 1);
                religion = response.optString("religion");
                birthPlace = response.optString("birth_place");
                addressDomicile = response.optString("address_domicile");
                address = response.optString("address");
                job = response.optString("job");
                ktpNo = response.optString("ktp_no");
                bloodType = response.optString("blood_type");
                hasNoSchedule = false;

                // Format tanggal dan bulan
                String tglLahir = response.optString("tanggalLahir");
                // When tanggalLahir has ten or more characters in year-month-day layout,
                // characters 0-4, 5-7 and 8-10 give year, month and day. The month is lowered by
                // one first, so month text 07 is passed as 6. Shorter values fall back to the
                // tanggallahir value read above, which is a different key.
                String date = tglLahir.length() >= 10 ? AppUtils.formatDate(Integer.valueOf(tglLahir.substring(0, 4)), Integer.valueOf(tglLahir.substring(5, 7)) - 1, Integer.valueOf(tglLahir.substring(8, 10))) : birthDate;

                // The address object's parts are joined with ", ". This replaces the plain address
                // string read a few lines earlier, which is kept when there is no address object.
                JSONObject addressObj = response.optJSONObject("address");
                String alamat = addressObj == null ? address : addressObj.optString("jalan") + ", " +
                        addressObj.optString("district") + ", " +
                        addressObj.optString("city") + ", " +
                        addressObj.optString("region") + ", " +
                        addressObj.optString("postcode");

                // Lalu, masukkan format tanggal ke dalam birthDate
                birthDate = date;
                address = alamat;
                // These labels use the men and women strings, not the male and female strings that
                // readPreference uses.
                if (genderCode == 1)
                    genderName = getResources().getString(R.string.men);
                else if (genderCode == 2)
                    genderName = getResources().getString(R.string.women);
                else
                    genderName = "";

                // Mengikat nama pasien dengan komponen XML
                patientNameText.setText(patientName);
                medicalRecordText.setText(medicalRecordNo);
                birthDateText.setText(date); // Tanggal lahir
                genderText.setText(genderName);
                religionText.setText(religion);
                birthPlaceText.setText(birthPlace);
                addressText.setText(alamat);
                domicileText.setText(addressDomicile);
                jobText.setText(job);
                bloodTypeText.setText(bloodType);
                ktpText.setText(ktpNo);

            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Method untuk share booking appointment
     */
    public final void shareBooking()    {

        // The share sheet is started for a result under request code 4. Whatever the share target
        // returns, onActivityResult then opens the home screen.
        String message = "Let use Carevia " + "https://api.carevia.example";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        startActivityForResult(intent, 4);

    }

    /**
     * Method onActivityResult, menerima data dari halaman lain ketika kembali
     * Fungsi untuk mengatur data yang diterima dari intent dengan layout appointment
     *
     * @param requestCode tujuan intent
     * @param resultCode status pengiriman berhasil atau tidak
     * @param data data dari activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code matches one startActivityForResult call in this class: 1 booker, 2
        // patient, 4 share, 5 promo, 6 payment, 7 contact factors. Except for 4, any result other
        // than RESULT_OK leaves fields and views unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The edited booker is also written to the login keys username and hp, so
                // readPreference takes it as the login value on the next visit.
                bookerName = data.getStringExtra("namaPemesan");
                bookerEmail = data.getStringExtra("emailPemesan");
                bookerPhone = data.getStringExtra("hpPemesan");
                bookerNameText.setText(bookerName);
                bookerEmailText.setText(bookerEmail);
                bookerPhoneText.setText(bookerPhone);

                SharedPreferences.Editor editor = shP.edit();
                editor.putString("namaPemesan", bookerName);
                editor.putString("emailPemesan", bookerEmail);
                editor.putString("hpPemesan", bookerPhone);
                editor.putString("username", bookerName);
                editor.putString("hp", bookerPhone);
                editor.apply();

                // Resetting the background removes any red outline that submitIfReady drew for
                // this section. The other result branches do the same for their own sections.
                bookerLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white));
            }

        } else if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                paymentMethod = data.getStringExtra("Payment");
                // Any of these lists can come back null if its extra is absent. onClick checks
                // each one before passing it on, and pictureData is rebuilt from listGambar alone.
                listGambar = data.getStringArrayListExtra("gambar");
                listGambarAlt = data.getStringArrayListExtra("gambars");
                listGambarNougat = data.getStringArrayListExtra("gambar_nougat");
                // Two image strings give a two-item pictureData. A null or empty list gives an
                // empty array, so images from an earlier choice are not resent.
                if (listGambar != null && !listGambar.isEmpty()) {
                    pictureData = new JSONArray();
                    for (int a = 0; a < listGambar.size(); a++) {
                        pictureData.put(listGambar.get(a));
                    }
                }else
                    pictureData = new JSONArray();

                // The label mapping matches applyDefaults: bpjs, Langsung and insurance each have
                // their own string, and any other value shows the company label.
                if (paymentMethod.equalsIgnoreCase("bpjs"))
                    paymentInfoText.setText(getResources().getString(R.string.bpjs));
                else if (paymentMethod.equalsIgnoreCase("Langsung"))
                    paymentInfoText.setText(getResources().getString(R.string.personal_costs));
                else if (paymentMethod.equalsIgnoreCase("insurance"))
                    paymentInfoText.setText(getResources().getString(R.string.insurance));
                else
                    paymentInfoText.setText(getResources().getString(R.string.company));
                paymentLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white));
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The patient picked or created in the patient form replaces the one shown.
                patientId = data.getStringExtra("id");
                patientName = data.getStringExtra("nama");
                medicalRecordNo = data.getStringExtra("noMr");
                birthDate = data.getStringExtra("tanggallahirview");
                genderCode = data.getIntExtra("genderPasien", 1);
                // Here any code other than 2 shows the men label, so a returned 0 shows men.
                // readPreference and loadThisProfile leave the name empty for such codes.
                genderName = getResources().getString(genderCode == 2 ? R.string.women : R.string.men);
                patientNameText.setText(patientName);
                medicalRecordText.setText(medicalRecordNo);
                birthDateText.setText(birthDate);
                genderText.setText(genderName);
                religionText.setText(data.getStringExtra("religion"));
                birthPlaceText.setText(data.getStringExtra("birth_place"));
                addressText.setText(data.getStringExtra("address"));
                domicileText.setText(data.getStringExtra("address_domicile"));
                jobText.setText(data.getStringExtra("job"));
                bloodTypeText.setText(data.getStringExtra("blood_type"));
                ktpText.setText(data.getStringExtra("ktp_no"));
                patientLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white));
                // The patient list is reloaded so a patient just created in the form appears the
                // next time the picker opens.
                if (patientDialog != null) patientDialog.dismiss();
                loadPatients();
            }
        }else if (requestCode == 7){
            if (resultCode == RESULT_OK) {
                strRiwayatLN = data.getStringExtra("strRiwayatLN");
                strInfoRiwayatLN = data.getStringExtra("strInfoRiwayatLN");
                strKontakSuspek = data.getStringExtra("strKontakSuspek");
                strKontakKonfirmasi = data.getStringExtra("strKontakKonfirmasi");
                strLabelHewan = data.getStringExtra("strLabelHewan");
                strLabelPetugas = data.getStringExtra("strLabelPetugas");
                strFaskes = data.getStringExtra("strFaskes");
                strIspa = data.getStringExtra("strIspa");

                // The seven answers are joined into one note, each answer placed before its
                // question text. submitAppointment appends the note to the complaint.
                strKeterangan = "\n Dalam 14 hari terakhir Pasien: \n " + strRiwayatLN + " pernah memiliki riwayat perjalanan ke luar negeri/kota (" + strInfoRiwayatLN + ")," +
                        "\n " + strKontakSuspek + " pernah kontak erat dengan pasien suspek Covid19 " +
                        "\n " + strKontakKonfirmasi + " pernah kontak erat dengan pasien terkonfirmasi Covid19 " +
                        "\n " + strLabelHewan + " pernah mengunjungi pasar hewan " +
                        "\n " + strLabelPetugas + " merupakan petugas medis " +
                        "\n " + strFaskes + " pernah mengunjungi faskes diluar negeri / kota " +
                        "\n" + strIspa + " termasuk cluster ISPA berat (demam atau pneumonia membutuhkan perawatan Rumah sakit) yang tidak diketahi penyebabnya dari mana";
                // A single answer equal to Iya, ignoring case, is enough. Until this result
                // arrives, probableCovid keeps its initial value false. That value is not empty,
                // so validation passes and isProbableCovid is sent as false.
                if (strRiwayatLN.equalsIgnoreCase("Iya")||strKontakSuspek.equalsIgnoreCase("Iya")||strKontakKonfirmasi.equalsIgnoreCase("Iya")||strLabelHewan.equalsIgnoreCase("Iya")||strLabelPetugas.equalsIgnoreCase("Iya")||strFaskes.equalsIgnoreCase("Iya")||strIspa.equalsIgnoreCase("Iya")) {
                    probableCovid = "Iya";
                    probableCovidInfoText.setText("Iya");
                }else{
                    probableCovid = "Tidak";
                    probableCovidInfoText.setText("Tidak");
                }
                covidLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white));
            }
        } else if (requestCode == 5){
            if (resultCode == RESULT_OK){
                // The promo code is kept only in this view and is read from it at submit time.
                promoCodeText.setText(data.getStringExtra("promo_code"));
            }
        } else if (requestCode == 4){
            // This branch ignores resultCode, so leaving the share sheet in any way leads home.
            // CLEAR_TOP removes the screens above an existing home instance.
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Method untuk pencet tombol back
     */
    @Override
    public void onBackPressed() {
        // Back always goes through the confirmation instead of finishing at once.
        confirmLeave();
    }

    /**
     * Method untuk menampilkan konfirmasi sebelum meninggalkan halaman
     */
    public final void confirmLeave() {
        String leaveMessage = getResources().getString(R.string.leaving_this_page_will_cancel_your_order);
        // The buttons are passed as no, then yes. No only dismisses the dialog; yes finishes the
        // activity.
        AppUtils.showTwoButtonDialog(this, leaveMessage,
                getResources().getString(R.string.no),
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        // The cancel event is logged when the dialog is shown, before the user answers, so
        // choosing no still records it.
        trackAppointment(hospitalName, doctorName, patientName, "Cancel Book");
    }

    /**
     * Method untuk onclick ketika tombol tekan
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The schedule and payment ids reach this method only when applyDefaults attached the
        // listener.
        if (id==R.id.txtEditSchedulle) {
            showScheduleDialog();
        } else if (id==R.id.txtEditPemesan) {
            Intent intent = new Intent(this, BookingDataPemesanActivity.class);
            startActivityForResult(intent, 1);
        } else if (id==R.id.txtEditPasien) {
            // With saved patients, a picker dialog appears first. With none, the patient form
            // opens directly. Both paths report back under request code 2.
            if (patientList.length() != 0) {
                showPatientDialog();
            } else {
                Intent intent = new Intent(this, BookingDataPasienActivity.class);
                intent.putExtra("id_rs", hospitalId);
                startActivityForResult(intent, 2);
            }
        } else if (id==R.id.txtEditPaymentMethod) {
            Intent intent = new Intent(this, BookingDataPaymentActivity.class);
            // The current method and the bpjs flag are passed so the payment screen can show the
            // present choice.
            intent.putExtra("Payment", paymentMethod);
            intent.putExtra("bpjs", bpjsSelected);
            if (listGambar != null) {
                intent.putExtra("gambar", listGambar);
            }
            if (listGambarAlt != null) {
                intent.putExtra("gambars", listGambarAlt);
            }
            if (listGambarNougat != null) {
                intent.putExtra("gambar_nougat", listGambarNougat);
            }
            startActivityForResult(intent, 6);

        } else if (id==R.id.txtEditPromo) {
            Intent intent = new Intent(this, BookingPromoActivity.class);
            // The promo screen gets place, doctor and practice ids plus the appointment purpose,
            // and its result comes back under request code 5.
            intent.putExtra("place", hospitalId);
            intent.putExtra("for", "appointment");
            intent.putExtra("doctor", doctorId);
            intent.putExtra("practice", practiceId);
            startActivityForResult(intent, 5);

        }else if (id==R.id.txtEditFaktorKontak) {
            Intent intent = new Intent(this, BookingDataCovidActivity.class);
            // The current answers are sent back so the form can show them. Before the first
            // request code 7 result they are all null.
            intent.putExtra("strRiwayatLN", strRiwayatLN);
            intent.putExtra("strInfoRiwayatLN", strInfoRiwayatLN);
            intent.putExtra("strKontakSuspek", strKontakSuspek);
            intent.putExtra("strKontakKonfirmasi", strKontakKonfirmasi);
            intent.putExtra("strLabelHewan", strLabelHewan);
            intent.putExtra("strLabelPetugas", strLabelPetugas);
            intent.putExtra("strFaskes", strFaskes);
            intent.putExtra("strIspa", strIspa);
            startActivityForResult(intent, 7);

        } else if (id==R.id.btnSearch) {
            // Validation decides whether anything is sent; see submitIfReady.
            submitIfReady();

        } else  if(id==R.id.txtTermsCondition){
            // A tap on the terms view outside the two spans also opens the terms page through this
            // branch.
            Intent intent = new Intent(this, HTMLWindowActivity.class);
            intent.putExtra("Purpose", "terms_condition");
            startActivity(intent);
        }
    }

    /**
     * Method untuk mengatur tampilan awal dari data intent:
     * tombol edit jadwal dan metode pembayaran, paket, jadwal, metode pembayaran dan booking massal
     */
    public final void applyDefaults() {
        // A payment or schedule linked from the intent is shown in grey and gets no click
        // listener, so it cannot be changed on this screen.
        if (linkedPayment)
            editPaymentMethodText.setTextColor(getResources().getColor(com.dalvotix.patient.R.color.black3));
        else
            editPaymentMethodText.setOnClickListener(this);

        if (linkedSchedule)
            editScheduleText.setTextColor(getResources().getColor(com.dalvotix.patient.R.color.black3));
        else
            editScheduleText.setOnClickListener(this);

        if (!packageName.equalsIgnoreCase("")) {
            packageText.setText(packageName);
            packageText.setVisibility(View.VISIBLE);
        }

        // The intent's day, date and time only fill the text views. scheduleDay, startTime and
        // consultDuration, which submit reads, are set only by the schedule dialog or the
        // qrscanmassive branch below.
        if (!dayName.equalsIgnoreCase("")) {
            dayText.setText(dayName);
        }

        if (!timeSlot.equalsIgnoreCase("")) {
            timeText.setText(timeSlot);
        }

        if (!selectedDate.equalsIgnoreCase("")) {
            dateText.setText(selectedDate);
        }

        if (!paymentMethod.equalsIgnoreCase("")) {
            if (paymentMethod.equalsIgnoreCase("bpjs"))
                paymentInfoText.setText(getResources().getString(R.string.bpjs));
            else if (paymentMethod.equalsIgnoreCase("Langsung"))
                paymentInfoText.setText(getResources().getString(R.string.personal_costs));
            else if (paymentMethod.equalsIgnoreCase("insurance"))
                paymentInfoText.setText(getResources().getString(R.string.insurance));
            else
                paymentInfoText.setText(getResources().getString(R.string.company));
            // The payment name rows become visible only when the intent supplied a payment method.
            paymentNameInfoText.setText(paymentName);

            paymentNameTitleText.setVisibility(View.VISIBLE);
            paymentNameInfoText.setVisibility(View.VISIBLE);
        }

        if (fromSource.equalsIgnoreCase("qrscanmassive")){
            String earlierDateReceiverId = "5e6077087d9fee50c1940d0a";
            // Only a receiverId equal to this exact string gets the first date; every other receiver
            // gets the second.
            boolean isEarlierDateReceiver = receiverId.equalsIgnoreCase(earlierDateReceiverId);
            // The qrscanmassive path skips the schedule dialog by setting the slot fields
            // directly: duration 1, start 1000 and a fixed day object. submitIfReady then finds
            // the schedule section filled.
            consultDuration = 1;
            startTime = 1000;
            try {
                if (isEarlierDateReceiver){
                    scheduleDay = new JSONObject();
                    scheduleDay.put("day", "kamis");
                    scheduleDay.put("date", "2020-03-05");
                } else {
                    scheduleDay = new JSONObject();
                    scheduleDay.put("day", "kamis");
                    scheduleDay.put("date", "2020-03-12");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // contains also matches qrscanmassive, so that path marks the booking as massive too.
        if (fromSource.contains("massive")){
            isMassive = true;
        }
    }

    /*
        when OK pressed, check if required fields filled
        if required data not filled, highlight with red border
     */
    /**
     * Method per data akan disubmit
     */
    public final void submitIfReady() {

        // Both the booker phone and the stored uid count as booker data, so a user without a
        // stored uid cannot submit from here. scheduleDay starts as an empty object, so it is null
        // only after the OK handler reads a spinner position that has no object.
        if (patientNameText.getText().toString().equalsIgnoreCase("") || birthDate.equalsIgnoreCase("") || bookerPhone.equalsIgnoreCase("") ||
                genderCode == 0 || shP.getString("uid", "").equalsIgnoreCase("") ||
                practiceId.equalsIgnoreCase("") || scheduleDay == null ||
                startTime == -1 || bookerPhone.equalsIgnoreCase("") ||
                paymentMethod.equalsIgnoreCase("") || consultDuration == 0 ||
                probableCovid.equalsIgnoreCase("")) {

            Logger.info("log appointment "+ scheduleDay.toString() + " - " + scheduleDays.toString() + " - " + startTime + " - " + consultDuration);
            // Each section is outlined in red only for its own missing fields, so several can be
            // red at once. Each turns white again when onActivityResult or the dialog OK updates
            // it.
            if (patientNameText.getText().toString().equalsIgnoreCase("") || birthDate.equalsIgnoreCase("") || genderCode == 0) {
                patientLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white_border_red));
            }
            if (shP.getString("uid", "").equalsIgnoreCase("")||bookerPhone.equalsIgnoreCase("")) {
                bookerLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white_border_red));
            }
            // consultDuration starts at 0, and only formatTimeRange with update or the
            // qrscanmassive branch sets it, so 0 means no slot was confirmed.
            if (scheduleDay == null || startTime == -1 || consultDuration == 0) {
                scheduleLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white_border_red));
            }
            if (paymentMethod.equalsIgnoreCase("")) {
                paymentLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white_border_red));
            }
            if (probableCovid.equalsIgnoreCase("")) {
                covidLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white_border_red));
            }
            AppUtils.showSnackbar(appointmentLayout, getResources().getString(R.string.please_fill_all_data));
        } else {
            submitAppointment();
        }
    }

    /**
     * Method untuk mengirim data appointment
     */
    public final void submitAppointment() {
        // Both callbacks hide the progress bar again.
        progressBar.setVisibility(View.VISIBLE);
        DalvotixApplication application = (DalvotixApplication) getApplication();
        RestAdapter rest = application.getRestAdapter();
        JanjiRepository2 repository = rest.createRepository(JanjiRepository2.class);
        // The stored token is set on the shared adapter taken from the application before the post
        // is made.
        rest.setAccessToken(shP.getString("token", ""));

        boolean isProbableCovid = probableCovid.equalsIgnoreCase("Iya");
        // The screening answers, and the probable COVID19 note when one answer is "Iya", are
        // appended to the complaint text before it is sent.
        String keterangan = (strKeterangan == null ? "" : strKeterangan) + (isProbableCovid ? "\n\n Pasien probable COVID19 " : "");

        // Values are read at send time: the promo text from its view, images from pictureData, and
        // day and date from scheduleDay. With no confirmed slot, optString gives empty strings.
        JSONObject object = new JSONObject();
        try {
            object.put("id_patient", patientId);
            object.put("uid", shP.getString("uid", ""));
            object.put("praktekFkId", practiceId);
            object.put("rumahSakitId", hospitalId);
            object.put("day", scheduleDay.optString("day"));
            object.put("date", scheduleDay.optString("date"));
            object.put("estimateTime", startTime);
            object.put("consultPlanDuration", consultDuration);
            object.put("hp", bookerPhone);
            object.put("promo_code", promoCodeText.getText().toString());
            object.put("payment_method", paymentMethod);
            object.put("paymentMethodName", paymentName);
            object.put("package", packageName);
            object.put("payment_image", pictureData);
            object.put("isMassive", isMassive);
            object.put("isProbableCovid", isProbableCovid);
            object.put("complaint", complaintEdit.getText().toString() + keterangan);
            // last_id is added only when the intent supplied one.
            if (!lastId.equalsIgnoreCase(""))
                object.put("last_id", lastId);
        } catch (JSONException e) {
            // A JSONException is only printed, and the object is posted with the keys added before
            // it.
            e.printStackTrace();
        }
        repository.postAppointment(object, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                // The Success event is logged for every reply that reaches onSuccess, including
                // the rejections handled below.
                trackAppointment(hospitalName, doctorName, patientName, "Success");
                progressBar.setVisibility(View.GONE);

                // Branches are tested in order and the first match wins. A reply that matches none
                // of them shows no dialog.
                if (response.optString("status").equalsIgnoreCase("Success")) {

                    // The external id is prefixed with D before it is passed to
                    // AppUtils.markBookCounted with the preferences.
                    String kode = "D" + response.optString("id_ext");
                    AppUtils.markBookCounted(shP, kode);


                    // isAvailable chooses between the made and the confirm message. Both dialogs
                    // offer share, which leads home through request code 4, and close, which leads
                    // home directly.
                    if (response.optBoolean("isAvailable"))
                        AppUtils.showTitledDialog(AppointmentActivity.this,
                                getResources().getString(R.string.appointment_with_the_doctor_made),
                                getResources().getString(R.string.share),
                                getResources().getString(R.string.close),
                                getResources().getString(R.string.success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        shareBooking();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(AppointmentActivity.this, HomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                    else
                        AppUtils.showTitledDialog(AppointmentActivity.this,
                                getResources().getString(R.string.appointment_with_the_doctor_confirm),
                                getResources().getString(R.string.share),
                                getResources().getString(R.string.close),
                                getResources().getString(R.string.success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        shareBooking();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(AppointmentActivity.this, HomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                } else if (response.optString("time").equalsIgnoreCase("exist")) {
                    // Each dialog here dismisses itself and reloads the week schedule, so a new
                    // slot can be picked.
                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.this_appointment_already_made),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optString("time").equalsIgnoreCase("halangan")) {
                    // halangan is the only time reply that sends the user home instead of
                    // reloading the schedule.
                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.this_doctor_is_not_available),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(AppointmentActivity.this, HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                } else if (response.optString("time").equalsIgnoreCase("full slot")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.your_selected_time_slot_is_already_full),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optString("time").equalsIgnoreCase("schedule past")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.this_time_slot_has_passed),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optJSONObject("status").optJSONObject("errors").has("for")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.promo_not_for_this_order),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optJSONObject("status").optJSONObject("errors").has("place")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.promo_not_for_this_place),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optJSONObject("status").optJSONObject("errors").has("practice")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.promo_not_for_this_practice),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optJSONObject("status").optJSONObject("errors").has("date")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.promo_not_for_this_date),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                } else if (response.optJSONObject("status").optJSONObject("errors").has("usage")) {

                    AppUtils.showNeutralDialog(AppointmentActivity.this,
                            getResources().getString(R.string.promo_not_for_this_max_use),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadSchedules();
                                }
                            });
                }
            }

            @Override
            public void onError(Throwable t) {
                // On failure the schedule is reloaded and the day, date and time texts are
                // cleared. scheduleDay, startTime and consultDuration keep their values.
                progressBar.setVisibility(View.GONE);
                loadSchedules();
                trackResponseError("postMdcbAppointment", t.getMessage());
                trackAppointment(hospitalName, doctorName, patientName, "Error " + t.getMessage());
                dayText.setText("");
                dateText.setText("");
                timeText.setText("");
                // Every failure shows the full-slot message, whatever the cause.
                AppUtils.showNeutralDialog(AppointmentActivity.this,
                        getResources().getString(R.string.your_selected_time_slot_is_already_full),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Method untuk memuat jadwal praktik dokter minggu ini, dicoba ulang sampai 3 kali jika gagal
     */
    public final void loadSchedules() {
        // The progress bar is made visible only if hidden. The first of the concurrent loaders to
        // succeed hides it, even while the others are still running.
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);
        DalvotixApplication application = (DalvotixApplication) getApplication();
        RestAdapter rest = application.getRestAdapter();
        JanjiRepository2 repository = rest.createRepository(JanjiRepository2.class);
        repository.getPracticeWeekAvailability(practiceId, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                progressBar.setVisibility(View.GONE);
                scheduleDays = response;

                // There is one label and one flag per schedule day, read by setupDaySpinner.
                dayLabels = new String[scheduleDays.length()];
                dayUnavailable = new boolean[scheduleDays.length()];
                for (int a = 0; a < scheduleDays.length(); a++) {
                    // The date must have at least ten characters in year-month-day layout. For
                    // month text 03, month - 1 passes 2 to formatDate.
                    String dateString = scheduleDays.optJSONObject(a).optString("date");
                    int year = Integer.valueOf(dateString.substring(0, 4));
                    int month = Integer.valueOf(dateString.substring(5, 7));
                    int dayOfMonth = Integer.valueOf(dateString.substring(8, 10));
                    String formattedDate = AppUtils.formatDate(year, month - 1, dayOfMonth);
                    // Each label reads as the translated day name, a comma, then the formatted
                    // date, in the same order as scheduleDays.
                    dayLabels[a] = AppUtils.translateDayToEnglish(scheduleDays.optJSONObject(a).optString("day"), shP) + ", " + formattedDate;

                    // Disable item if no schedule on that day
                    dayUnavailable[a] = scheduleDays.optJSONObject(a).optBoolean("halangan") || scheduleDays.optJSONObject(a).optJSONArray("time").length() == 0;
                }
            }

            @Override
            public void onError(Throwable t) {
                // retryCount is shared with updateSettingBpjs and is never reset. Failures from
                // both requests therefore count toward the same limit of three tries.
                retryCount++;
                // Starting from 0, the first two failures raise the counter to 1 and 2 and retry,
                // and the third is reported instead. That makes three requests at most when no
                // other failure has touched the counter.
                if (retryCount < 3) {
                    loadSchedules();
                } else {
                    trackResponseError("getThisWeekAvailability", t.getMessage());
                }
            }
        });
    }

    /**
     * Method untuk memuat data pasien
     */
    public final void loadPatients() {
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();
        RestAdapter rest = application.getRestAdapter();
        PasienRepository repository = rest.createRepository(PasienRepository.class);
        // Uses the userId field read in onCreate, not a fresh preference read.
        repository.fetchPasienListByUid(userId, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                progressBar.setVisibility(View.GONE);

                // Once patientList is non-empty, the patient edit link opens the picker instead of
                // the form.
                patientList = response;

                // For two patients the array has three entries: create new at 0, then one label
                // per patient, shifted by one.
                patientLabels = new String[patientList.length() + 1];
                patientLabels[0] = getResources().getString(com.dalvotix.patient.R.string.create_new);

                for (int a = 0; a < patientList.length(); a++) {

                    // Gender 1 gets the mr prefix. Any other value, including a missing gender,
                    // gets mrs.
                    if (response.optJSONObject(a).optInt("gender") == 1) {
                        patientLabels[a + 1] = getResources().getString(com.dalvotix.patient.R.string.mr) + " " + response.optJSONObject(a).optString("nama");
                    } else {
                        patientLabels[a + 1] = getResources().getString(com.dalvotix.patient.R.string.mrs) + " " + response.optJSONObject(a).optString("nama");
                    }

                }
            }

            @Override
            public void onError(Throwable t) {
                // There is no retry here, and patientList keeps its previous value.
                trackResponseError("getPasienListByUid", t.getMessage());
            }
        });
    }

    /**
     * Method untuk memuat status BPJS dari rumah sakit
     */
    public final void updateSettingBpjs() {
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();
        RestAdapter rest = application.getRestAdapter();
        HospitalDetailRepository repository = rest.createRepository(HospitalDetailRepository.class);
        // The flag is looked up by the hospital slug from the intent.
        repository.fetchBpjsStatus(slug, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing status reads as false.
                bpjsSelected = response.optBoolean("status");
            }

            @Override
            public void onError(Throwable t) {
                // This uses the same counter as loadSchedules, so its failures and theirs count
                // toward one shared limit.
                retryCount++;
                if (retryCount < 3) {
                    updateSettingBpjs();
                } else {
                    trackResponseError("getBpjsStatus", t.getMessage());
                }
            }
        });
    }

    /**
     * Method untuk popup data pasien
     */
    public final void showPatientDialog() {
        patientDialog = new Dialog(AppointmentActivity.this);
        patientDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the schedule dialog layout: its day spinner becomes the patient picker, and its
        // time area is hidden.
        patientDialog.setContentView(com.dalvotix.patient.R.layout.dialog_schedulle);

        TextView txtDay = (TextView) patientDialog.findViewById(com.dalvotix.patient.R.id.txtDay);
        TextView btnSubmit = (TextView) patientDialog.findViewById(com.dalvotix.patient.R.id.txtSubmit);
        patientSpinner = (Spinner) patientDialog.findViewById(R.id.spinDay);
        final LinearLayout linTime = (LinearLayout) patientDialog.findViewById(R.id.linTime);
        linTime.setVisibility(View.GONE);
        // An exception from the spinner setup is dropped. The dialog is still shown, possibly
        // without choices.
        try {
            setupPatientSpinner();
        } catch (Exception e) {
        }

        // The ripple drawable needs API 21, so older versions get the plain clickable background.
        btnSubmit.setBackgroundResource(sdkVersion < Build.VERSION_CODES.LOLLIPOP ? R.drawable.gray_clickable : R.drawable.ripple_effect);
        txtDay.setText(getResources().getString(R.string.create_new_or_choose_patient));
        txtDay.setTypeface(lightFont, Typeface.BOLD);
        btnSubmit.setTypeface(lightFont);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For create new, patientData is empty, so the form receives empty strings and
                // gender 0. phData supplies the code of the record that matches this hospital.
                Intent intent = new Intent(AppointmentActivity.this, BookingDataPasienActivity.class);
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
                intent.putExtra("id_rs", hospitalId);
                startActivityForResult(intent, 2);
            }
        });
        patientDialog.show();

    }

    /**
     * Method untuk popup jadwal, dialog ditampilkan oleh showSlots untuk hari pertama
     */
    public void showScheduleDialog() {

        scheduleDialog = new Dialog(AppointmentActivity.this);
        scheduleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scheduleDialog.setContentView(R.layout.dialog_schedulle);

        TextView txtDay = (TextView) scheduleDialog.findViewById(R.id.txtDay);
        TextView btnSubmit = (TextView) scheduleDialog.findViewById(R.id.txtSubmit);
        daySpinner = (Spinner) scheduleDialog.findViewById(R.id.spinDay);
        timeLayout = (LinearLayout) scheduleDialog.findViewById(R.id.linTime);
        // setupDaySpinner calls selectDay(0), which reaches showSlots(0), the only place this
        // dialog is shown. If setup throws, the exception is dropped and the dialog never appears.
        try {
            setupDaySpinner();
        } catch (Exception e) {
        }

        btnSubmit.setBackgroundResource(sdkVersion < Build.VERSION_CODES.LOLLIPOP ? R.drawable.gray_clickable : R.drawable.ripple_effect);

        txtDay.setTypeface(lightFont, Typeface.BOLD);
        btnSubmit.setTypeface(lightFont);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a checked slot the button only closes the dialog, and no field changes.
                if (isOkPressed) {
                    // scheduleDay is taken at OK time from the spinner position. dayName and
                    // selectedDate were set by selectDay for the same position.
                    scheduleDay = scheduleDays.optJSONObject(daySpinner.getSelectedItemPosition());
                    dayText.setText(dayName);
                    // The checked radio id is the slot index. Passing update true stores startTime
                    // and consultDuration for submission.
                    timeText.setText(formatTimeRange(radioGroup.getCheckedRadioButtonId(), true));
                    dateText.setText(selectedDate);
                    scheduleLayout.setBackground(getResources().getDrawable(R.drawable.bacground_corner_radius_white));
                }
                scheduleDialog.dismiss();}});
    }

    /**
     * Method untuk format jam yang akan dipilih pada calendar
     *
     * @param slotIndex index slot waktu
     * @param update simpan jam mulai dan durasi konsultasi dari slot
     * @return string jam mulai - jam selesai
     */
    public final String formatTimeRange(int slotIndex, boolean update) {
        // The slotIndex parameter is an index into slots, which here is the checked radio button id.
        // Start and end are read as clock values in HHMM form, so 930 means 09:30 and 1630 means
        // 16:30.
        String startHour = slots.optJSONObject(slotIndex).optString("start");
        String stopHour = slots.optJSONObject(slotIndex).optString("end");

        // Padding brings each value to four digits: 5 becomes 0005, 45 becomes 0045 and 930
        // becomes 0930. An empty start gets 000 here and one more zero below, giving 00:00.
        if (startHour.length() == 0) startHour = "000"+startHour;
        if (stopHour.length() == 1) stopHour = "000"+stopHour;
        if (startHour.length() == 1) startHour = "000"+startHour;
        if (stopHour.length() == 1) stopHour = "000"+stopHour;
        if (startHour.length() == 2) startHour = "00" + startHour;
        if (stopHour.length() == 2) stopHour = "00" + stopHour;
        if (startHour.length() == 3) startHour = "0" + startHour;
        if (stopHour.length() == 3) stopHour = "0" + stopHour;

        // update is false while building button labels and true only from the dialog OK, so only
        // the confirmed slot writes the fields.
        if (update) {
            Logger.info("menit " + slots.optJSONObject(slotIndex));
            // A missing or non-numeric start gives -1, which submitIfReady reports as a missing
            // schedule. A missing menit gives 0, which is reported the same way.
            startTime = slots.optJSONObject(slotIndex).optInt("start", -1);
            consultDuration = slots.optJSONObject(slotIndex).optInt("menit");
        }

        // Each value is split after two digits, so 0930 becomes 09:30, and a slot from 930 to 1630
        // returns 09:30-16:30.
        startHour = startHour.substring(0, 2) + ":" + startHour.substring(2, 4);
        stopHour = stopHour.substring(0, 2) + ":" + stopHour.substring(2, 4);

        return  startHour + "-" + stopHour;
    }

    /**
     * Method untuk analisis error
     */
    public final void trackResponseError(String apiName, String message) {
        // The API name and error message become event attributes, giving one Response Error event
        // per reported failure.
        Map<String, String> trackEvent = new HashMap<>();
        trackEvent.put("Name", apiName);
        trackEvent.put("Message", message);
        Localytics.tagEvent("Response Error", trackEvent);
    }

    /**
     * Method untuk mencatat event appointment ke analitik
     */
    public final void trackAppointment(String hospital, String doctor, String patient, String status) {
        // One Appointment event is tagged per call, with the status text telling cancel, success
        // and error apart.
        Map<String, String> trackEvent = new HashMap<>();
        trackEvent.put("Doctor Name", doctor);
        trackEvent.put("Patient Name", patient);
        trackEvent.put("Hospital Name", hospital);
        trackEvent.put("status", status);
        Localytics.tagEvent("Appointment", trackEvent);
    }

    /**
     * Fungsi untuk menampilkan slot jam pada hari yang dipilih
     *
     * @param dayIndex index hari jadwal
     */
    public final void showSlots(int dayIndex) {

        if (timeLayout.getChildCount() > 0) // if scheduleDialog wasn't destroyed, view already added
            timeLayout.removeAllViews(); // prevent error: View specified already has a parent

        // Redrawing clears any earlier check, so after switching day a slot must be picked again
        // before OK counts.
        isOkPressed = false;
        // This off-day test is the same one loadSchedules uses to build dayUnavailable. A day
        // counts as off when it has the halangan flag or an empty time array.
        boolean offDay = scheduleDays.optJSONObject(dayIndex).optBoolean("halangan") || scheduleDays.optJSONObject(dayIndex).optJSONArray("time").length() == 0;
        // radioGroup is replaced only on days with slots. On an off day the field keeps the
        // previous group.
        View view = offDay ? new TextView(this) : (radioGroup = new RadioGroup(this));
        if (offDay) { // is off day?
            isOkPressed = false;
            TextView textView = (TextView) view;
            // setTextSize takes sp, and the value is scaled by screen density, so a density of 2
            // gives a size of 12.
            textView.setTextSize(getResources().getDisplayMetrics().density * 6f);
            textView.setTextColor(getResources().getColor(com.dalvotix.patient.R.color.black2));
            textView.setPadding(0, 4, 0, 0);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            textView.setLayoutParams(params);

            textView.setText(getResources().getString(R.string.doctor_unavailable_or_no_schedule));
        } else {
            // One button is built per entry in slots, which selectDay set for this same day.
            radioButtons = new RadioButton[slots.length()];

            radioGroup.setOrientation(RadioGroup.VERTICAL);
            for (int a = 0; a < slots.length(); a++) {
                String timeString = formatTimeRange(a, false);
                radioButtons[a] = new RadioButton(this);
                radioButtons[a].setTextColor(getResources().getColor(com.dalvotix.patient.R.color.black2));
                radioButtons[a].setText(timeString);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.gravity = Gravity.CENTER;
                radioButtons[a].setLayoutParams(params);

                // Ids start at 0 and equal the slot indexes, which the OK handler relies on when
                // it passes the checked id to formatTimeRange.
                radioButtons[a].setId(a);
                String subDate = scheduleDays.optJSONObject(dayIndex).optString("date");
                // The end value is read as a number and padded to four digits. 930 becomes 0930,
                // giving hour 9 and minute 30 on the slot's date.
                String slotEndTime = String.valueOf(slots.optJSONObject(a).optInt("end"));
                if (slotEndTime.length() == 3) slotEndTime = "0"+slotEndTime;

                // Slot yang jam selesainya sudah lewat tidak bisa dipilih
                GregorianCalendar slotEnd = new GregorianCalendar(Integer.valueOf(subDate.substring(0, 4)), Integer.valueOf(subDate.substring(5, 7)) - 1, Integer.valueOf(subDate.substring(8, 10)),
                        Integer.valueOf(slotEndTime.substring(0, 2)), Integer.valueOf(slotEndTime.substring(2, 4)));

                // The end is compared with the moment captured in onCreate. An earlier end
                // disables the button and adds the closed label.
                if (slotEnd.before(calendar)) {
                    radioButtons[a].setEnabled(false);
                    radioButtons[a].setClickable(false);
                    radioButtons[a].setChecked(false);
                    radioButtons[a].setText(timeString + " (" + getResources().getString(R.string.closed) + ")");
                }
                // The same listener is set again on each loop pass, on the same group. Any check
                // sets isOkPressed.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        isOkPressed = true;
                    }
                });

                radioGroup.addView(radioButtons[a]);
            }
        }
        timeLayout.addView(view);
        // Only day 0 shows the dialog, because selectDay(0) is what setupDaySpinner calls first.
        // Later day changes redraw inside the dialog already shown.
        if (dayIndex == 0) {
            scheduleDialog.show();
        }
    }

    /**
     * Method untuk memilih hari jadwal
     */
    public final void selectDay(int dayIndex) {

        // slots must be set before showSlots runs, because showSlots reads slots for the buttons.
        JSONObject day = scheduleDays.optJSONObject(dayIndex);
        // dayName and selectedDate hold the values the OK handler copies into the schedule rows.
        dayName = AppUtils.translateDayToEnglish(day.optString("day"), shP);

        slots = day.optJSONArray("time");
        String subDate = day.optString("date");
        // The date is parsed with the same substring positions as loadSchedules, so month text 11
        // reaches formatDate as 10.
        selectedDate = AppUtils.formatDate(Integer.valueOf(subDate.substring(0, 4)), Integer.valueOf(subDate.substring(5, 7)) - 1, Integer.valueOf(subDate.substring(8, 10)));

        showSlots(dayIndex);
    }

    /**
     * Method untuk mengatur spinner pilihan hari jadwal
     */
    public void setupDaySpinner() {
        Resources r = getResources() ;

        // dayLabels and dayUnavailable come from loadSchedules and stay null until its first
        // success.
        ColorSpinnerAdapter custom = new ColorSpinnerAdapter(this, R.layout.dialog_categoryspinner, dayLabels, dayUnavailable, r, 1, null);
        // selectDay(0) runs before the adapter is attached, so the first day's slots and the
        // dialog appear at once. The spinner's own first selection then calls selectDay(0) again,
        // and showSlots clears the old views first.
        selectDay(0);
        daySpinner.setAdapter(custom);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectDay(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Method untuk memilih pasien dan mendaftarkan
     */
    public final void setupPatientSpinner() {
        Resources res = getResources();
        // Null is passed for the flags, unlike the day spinner, so no patient entry is marked as
        // unavailable.
        ColorSpinnerAdapter custom = new ColorSpinnerAdapter(this, R.layout.dialog_categoryspinner, patientLabels, null, res,1,null);
        patientSpinner.setAdapter(custom);
        patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "create new", so selectedPatientIndex is -1 there, and positions from
                // 1 onward map to patientList at position - 1.
                selectedPatientIndex = position - 1;
                if (position >= 1) {
                    // patientList and patientLabels come from the same response, which keeps the
                    // shifted index pointing at the labelled patient.
                    patientData = patientList.optJSONObject(selectedPatientIndex);
                    JSONArray phDataArray = patientData.optJSONArray("ph");

                    // phData becomes the last ph entry whose id_rs equals hospitalId. If no entry
                    // matches, phData is empty.
                    phData = new JSONObject();
                    for (int i = 0; i < phDataArray.length(); i++) {
                        if (phDataArray.optJSONObject(i).optString("id_rs").equalsIgnoreCase(hospitalId)) {
                            phData = phDataArray.optJSONObject(i);
                        }
                    }
                } else {
                    patientData = new JSONObject();
                    phData = new JSONObject();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
