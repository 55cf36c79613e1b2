/*
 * Shows one doctor's profile for a single practice. onCreate reads the doctor, practice and
 * hospital ids from the launching intent, binds the views, then chains two remote calls: this
 * week's availability for the practice, then the doctor record. loadDoctor parses that record into
 * the shared public fields that updateViews, setupToolbar and onMapReady display, so anything that
 * reads practiceObject, schedule or the list adapters depends on loadDoctor having run. Recommend,
 * report, claim and book all check the stored login first. When the user is logged out, each one
 * records a pendingAction and starts LoginActivity, and onActivityResult replays that action once
 * the login returns OK. On exit, a changed recommendation count is handed back to the caller as
 * the activity result.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import app.booking.PracticeAdapter;
import app.booking.DoctorDetailAdapter;
import app.repository.PracticeAvailabilityRepository;
import app.repository.DokterRepository;
import app.repository.KlaimRepository;
import app.repository.LaporRepository;
import app.repository.DokterRecommendationRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map-ready, map-click, marker-click and view-click listener. Every
 * registration in bindViews, onMapReady and updateViews passes this, and the callbacks below tell
 * events apart by view id.
 */
public class DoctorDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, View.OnClickListener
{
    /**
     * REQUEST_LOGIN and REQUEST_PATIENT_DATA are request codes for startActivityForResult. The
     * ACTION_* values are stored in pendingAction and compared in onActivityResult, so they must
     * stay distinct from each other and from 0, the value pendingAction holds before any login
     * prompt.
     */
    public static int REQUEST_LOGIN = 1;
    public static int ACTION_REPORT = 2;
    public static int ACTION_CLAIM = 3;
    public static int ACTION_RECOMMEND = 4;
    public static int REQUEST_PATIENT_DATA = 5;
    public static int ACTION_BOOK = 10;

    /**
     * Private preference file shared with the login flow. It is read for uid, email, hp, language,
     * login_status and patientConnected; this class only reads it and never writes to it.
     */
    public SharedPreferences prefs;

    public TextView nameView;
    public TextView specialtyView;
    public TextView experienceView;
    public TextView priceLabel;
    public TextView priceValue;
    public TextView recommendCountView;
    public TextView hospitalNameView;
    public TextView hospitalPlaceView;
    public TextView practiceDayView;
    public TextView practiceTimeView;

    public TextView seeAllPracticeView;
    public TextView serviceView;
    public TextView seeAllServiceView;
    public TextView educationView;
    public TextView seeAllEducationView;
    public TextView experienceTitleView;
    public TextView seeAllExperienceView;
    public TextView awardView;
    public TextView seeAllAwardView;
    public TextView membershipView;
    public TextView seeAllMembershipView;
    public TextView otherPracticeView;
    public TextView nameTitleView;
    public TextView specialtyTitleView;
    public TextView bookView;
    public TextView pleaseLoginView;
    public TextView phoneView;

    public ImageView hospitalImage;
    public ImageView blackCover;
    public ImageView doctorImage;
    public ImageView recommendIcon;
    public ImageView noticeIcon;

    public LinearLayout bookLayout;

    public LinearLayoutCompat googleMapLayout;

    public RelativeLayout serviceContainer;
    public RelativeLayout educationContainer;
    public RelativeLayout experienceContainer;
    public RelativeLayout awardContainer;
    public RelativeLayout membershipContainer;
    public RelativeLayout phoneContainer;

    public CollapsingToolbarLayout collapsingToolbar;
    public NestedScrollView scrollView;
    public Toolbar toolbar;

    public ListView serviceList;
    public ListView educationList;
    public ListView experienceList;
    public ListView awardList;
    public ListView membershipList;
    public ListView otherPracticeList;

    public ProgressBar progressBar;

    public ActionBar actionBar;

    public View spaceView;

    public GoogleMap googleMap;
    public SupportMapFragment mapFragment;

    public DoctorDetailAdapter serviceAdapter;
    public DoctorDetailAdapter educationAdapter;
    public DoctorDetailAdapter experienceAdapter;
    public DoctorDetailAdapter awardAdapter;
    public DoctorDetailAdapter membershipAdapter;
    public PracticeAdapter otherPracticeAdapter;

    public MenuItem claimMenuItem;

    public Typeface typeface;
    /**
     * recommended starts from the server's clickRekomendasi and is flipped locally by
     * toggleRecommend. showingAllDays drives togglePracticeDays. verified hides the claim menu
     * item and adds the badge to the name. levelDoctor decides whether the booking bar is shown.
     */
    public boolean recommended = false, showingAllDays = false, verified, levelDoctor = false;
    /**
     * recommendCount is the live count, and initialRecommendCount is the value loaded from the
     * server. Leaving the screen compares the two to decide whether to return a result.
     * pendingAction holds one ACTION_* value between a login prompt and its result.
     */
    public int sdkVersion, gender, startYear, currentYear, recommendCount, initialRecommendCount, pendingAction;

    public Dialog reportDialog, claimDialog;

    public LatLng location;

    public SpannableString nameSpannable;

    /**
     * currentDay holds the Indonesian day name used as a JSON key. dayName first holds that same
     * key and is then replaced by the localized label inside loadDoctor. Slugs build the share
     * link, and telephone, priceText and the schedule strings are display text computed once per
     * load.
     */
    public String doctorId, practitionerId, hospitalId, uid, email, phone, backgroundImage, profileImage, doctorName,
            doctorTitle, subSpecialtyText, dayName, hospitalName, hospitalAddress, telephone, priceText,
            experienceText, scheduleText, currentDay, practiceToday, specialty, doctorSlug,
            hospitalSlug;

    /**
     * These are boxed and stay null until loadDoctor reads the practice's posisi object.
     * onMapReady and the map intents unbox or format them, so they are only used after loading.
     */
    public Double latitude, longitude;

    public JSONObject practiceObject;

    /**
     * Only otherPractices starts as an empty array. The others stay null until loadDoctor assigns
     * them, and optJSONArray yields null for a missing key, which is why updateViews and
     * showSections test each one for null.
     */
    public JSONArray schedule, practices, services, educations, awards, memberships, experiences, otherPractices = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctordetail);
        // The SDK level is cached once and later picks the status bar colour and the dialog button
        // backgrounds.
        sdkVersion = Build.VERSION.SDK_INT;
        new Handler(Looper.getMainLooper());

        // uid, email and phone are empty strings for a logged-out user. They are read again in
        // onActivityResult after a successful login.
        prefs = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        uid = prefs.getString("uid", "");
        email = prefs.getString("email", "");
        phone = prefs.getString("hp", "");

        // The weekday is formatted in US English whatever the device locale, so
        // translateDayToIndonesian always receives an English name such as Monday. The Indonesian
        // result is the key used for the practice's day arrays and for schedule lookups.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.US);
        Calendar calendar = Calendar.getInstance();
        currentDay = AppUtils.translateDayToIndonesian(dayFormat.format(calendar.getTime()));
        // The current year is the value that start years are subtracted from when loadDoctor
        // computes years of experience.
        currentYear = calendar.get(Calendar.YEAR);

        // The order matters. The ids must be read before either request uses them, and the views
        // must be bound before the asynchronous load, because loadDoctor measures nameView and
        // touches the phone views.
        readIntentExtras();
        bindViews();
        fetchDoctorDetail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_doctor_detail, menu);
        // The menu item is kept so its visibility can be set. It is hidden only if verified is
        // already true when the menu is built.
        claimMenuItem = menu.findItem(R.id.action_claim);
        if (verified) claimMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Localytics.tagScreen("Doctor Detail");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case R.id.action_share:
                shareDoctor();
                break;

            case R.id.action_claim:
                showClaimDialog();
                break;

            case R.id.action_report:
                showReportDialog();
                break;

            case android.R.id.home:
                // The up button mirrors onBackPressed. For example, a count loaded as 12 and
                // recommended once becomes 13, so RESULT_OK carries rekomendasi "13" and
                // is_recommend true. Recommending and then withdrawing returns to 12, which gives
                // RESULT_CANCELED.
                if (recommendCount != initialRecommendCount)
                {
                    getIntent().putExtra("rekomendasi", String.valueOf(recommendCount));
                    getIntent().putExtra("is_recommend", recommended);
                    setResult(RESULT_OK, getIntent());
                }
                else setResult(RESULT_CANCELED);

                finish();
                break;
        }

        // Returns true for every item id, including ones this switch does not handle.
        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        marker.showInfoWindow();
        // Returning false lets the map run its default marker handling, such as centring and
        // showing the info window, after the explicit showInfoWindow call.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Any tap on the map opens the full-screen hospital map, passing the name and the boxed
        // coordinates as Double extras.
        Intent intent = new Intent(this, HospitalMapsActivity.class);
        intent.putExtra("nama", hospitalName);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        googleMap = map;

        // The coordinates are filled by loadDoctor. getMapAsync is only requested at the end of
        // updateViews, after they are set, so they are not null here.
        location = new LatLng(latitude, longitude);

        // Marker at the practice's position
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.title(hospitalName);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_blue2_24dp));
        // The info window opens immediately, so the hospital name is visible without tapping the
        // marker.
        googleMap.addMarker(markerOptions).showInfoWindow();
        // moveCamera with only a position centres the marker and keeps the map's current zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));

        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        // The built-in map toolbar is turned off. Map taps open HospitalMapsActivity instead, and
        // the separate linGoogleMap row launches the external maps app.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
    }

    public final void readIntentExtras()
    {
        // Reads the doctor id, practice id and hospital id. Any id that is absent stays null and
        // is passed into the requests and intents as null.
        if (!getIntent().getExtras().isEmpty())
        {
            doctorId = getIntent().getStringExtra("id");
            practitionerId = getIntent().getStringExtra("pid");
            hospitalId = getIntent().getStringExtra("hid");
        }
    }

    public final void fetchDoctorDetail()
    {
        DalvotixApplication app = (DalvotixApplication) getApplication();
        // This is the first of the two chained requests. The doctor record is only fetched after
        // this week's availability has arrived, because loadDoctor needs schedule for the day
        // texts.
        PracticeAvailabilityRepository practiceRepo = app.getRestAdapter().createRepository(PracticeAvailabilityRepository.class);

        practiceRepo.getThisWeekAvailability(practitionerId, new Adapter.JsonArrayCallback()
        {
            @Override
            public void onError(Throwable error)
            {
                // A failure is only reported to analytics, using the same label as the second
                // request. Nothing else loads and the progress bar stays visible, since only
                // updateViews hides it.
                trackDoctorError("getDokterDetail", error.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response)
            {
                // schedule must be stored before fetchDoctorInfo runs, because loadDoctor and
                // buildScheduleText pass it to getScheduleText.
                schedule = response;
                fetchDoctorInfo();
            }
        });
    }

    public final void fetchDoctorInfo()
    {
        DalvotixApplication app = (DalvotixApplication) getApplication();
        DokterRepository dokterRepo = app.getRestAdapter().createRepository(DokterRepository.class);

        // Sends the doctor id and the current uid, which is an empty string when logged out. A
        // successful response goes straight to loadDoctor.
        dokterRepo.getDokterDetail(doctorId, uid, new Adapter.JsonObjectCallback()
        {
            @Override
            public void onError(Throwable error)
            {
                // An error here leaves every field that loadDoctor would set at its default, so
                // the screen stays in its loading state.
                trackDoctorError("getDokterDetail", error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                loadDoctor(response);
            }
        });
    }

    public final void loadDoctor(JSONObject result)
    {
        // Each optJSONArray call yields null when its key is missing or is not an array. Only
        // Prakteks is dereferenced directly below, while the section arrays are null-checked
        // later.
        practices = result.optJSONArray("Prakteks");
        educations = result.optJSONArray("pendidikan");
        awards = result.optJSONArray("penghargaan");
        experiences = result.optJSONArray("pengalaman");
        memberships = result.optJSONArray("keanggotaan");
        services = result.optJSONArray("Layanans");

        // Exactly one practice should match practitionerId, compared ignoring case. It becomes
        // practiceObject and the rest go to otherPractices. "Prakteks" must be present. With no
        // match, practiceObject stays null and the reads below throw. otherPractices is never
        // cleared, so each call appends again.
        for (int i = 0; i < practices.length(); i++)
        {
            if (!practices.optJSONObject(i).optString("id").equalsIgnoreCase(practitionerId))
                otherPractices.put(practices.optJSONObject(i));
            else practiceObject = practices.optJSONObject(i);
        }

        // verified decides both the badge on the name and whether the claim menu item is hidden.
        verified = result.optBoolean("is_verified");
        doctorName = result.optString("nama");
        // Every '*' in the title template is replaced by the name with a space on each side. For
        // example, a gelar of "dr.*Sp.A" with the name N becomes "dr. N Sp.A".
        doctorTitle = result.optString("gelar").replace("*", " " + doctorName + " ");
        profileImage = result.optString("gambar_profil");
        // The background image, the hospital slug and the phone number come from the matched
        // practice, not from the doctor record.
        backgroundImage = practiceObject.optString("gambar_latar");
        doctorSlug = result.optString("slug");
        hospitalSlug = practiceObject.optString("slug_rs");
        telephone = practiceObject.optString("telepon");

        // The language preference defaults to "en". English keys are used for "en" and the
        // Indonesian keys otherwise. An empty specialty falls back to the occupation field, and a
        // sub-specialty gets a " - " prefix so it can be appended directly: "Pediatrics" plus
        // "Allergy" shows as "Pediatrics - Allergy".
        if (prefs.getString("language", "en").equalsIgnoreCase("en"))
        {
            specialty = result.optString("spesialis_en").equalsIgnoreCase("") ? result.optString("pekerjaan_en") : result.optString("spesialis_en");
            subSpecialtyText = result.optString("sub_spesialis_en").equalsIgnoreCase("") ? "" : " - " + result.optString("sub_spesialis_en");
        }
        else
        {
            specialty = result.optString("spesialis").equalsIgnoreCase("") ? result.optString("pekerjaan") : result.optString("spesialis");
            subSpecialtyText = result.optString("sub_spesialis").equalsIgnoreCase("") ? "" : " - " + result.optString("sub_spesialis");
        }

        // An empty tahun_mulai becomes 0, which later selects the not-available experience text.
        // Any other value must parse as an integer, or Integer.valueOf throws
        // NumberFormatException.
        startYear = Integer.valueOf(result.optString("tahun_mulai").equalsIgnoreCase("") ? "0" : result.optString("tahun_mulai"));
        // gender defaults to 1 when the key is absent, and 1 selects the male placeholder photo in
        // updateViews.
        gender = practiceObject.optInt("gender", 1);
        hospitalName = practiceObject.optString("rs");
        // The practice must carry an alamat object. Its five parts are joined with ", ", and a
        // missing part contributes an empty string, so the result can contain ", , ".
        hospitalAddress = practiceObject.optJSONObject("alamat").optString("jalan") + ", " + practiceObject.optJSONObject("alamat").optString("district")
                + ", " + practiceObject.optJSONObject("alamat").optString("city") + ", " + practiceObject.optJSONObject("alamat").optString("region")
                + ", " + practiceObject.optJSONObject("alamat").optString("postcode");

        // For now dayName holds the Indonesian key so it can index the practice's day arrays. It
        // becomes the display label only after buildScheduleText, further down.
        dayName = currentDay;
        // A harga of 0 shows "Rp." followed by the not-available text and three spaces. Any other
        // price is formatted by formatRupiah.
        priceText = (practiceObject.optDouble("harga") == 0) ? "Rp. " + getResources().getString(R.string.not_available)+ "   " : AppUtils.formatRupiah(practiceObject.optDouble("harga"));

        if (verified)
        {
            // The trailing space is replaced by the verified badge
            doctorName = doctorTitle + " ";

            // The badge is scaled to one line of the name text, so nameView must already be bound.
            int textHeight = nameView.getLineHeight();

            Drawable draw = getResources().getDrawable(R.drawable.ic_verified_blue2_24dp);
            draw.setBounds(0, 0, textHeight, textHeight);

            ImageSpan imageSpan = new ImageSpan(draw);
            nameSpannable = new SpannableString(doctorName);
            // The span covers only the last character, the space appended above. A 20-character
            // title becomes 21 characters with the badge on index 20. doctorName now holds the
            // title form, and setupToolbar and analytics use it; an unverified doctor keeps the
            // raw nama.
            nameSpannable.setSpan(imageSpan, nameSpannable.length() - 1, nameSpannable.length(), 0);
        }
        else nameSpannable = new SpannableString(doctorTitle);

        // Experience is the current year minus the start year. A start 10 years back shows "10 "
        // followed by the years label, and a start year of 0 shows the not-available text followed
        // by the label.
        experienceText = (startYear == 0) ? getResources().getString(R.string.not_available) + " " + getResources().getString(R.string.years_experiences)
                : String.valueOf((currentYear - startYear)) + " " + getResources().getString(R.string.years_experiences);

        // An empty array for today gives the no-practice text; otherwise the text is built from
        // the weekly schedule. The practice must carry an array under today's key, or length() is
        // called on null.
        practiceToday = (practiceObject.optJSONArray(dayName).length() == 0) ? getResources().getString(R.string.no_practice_today) :
                AppUtils.getScheduleText(this, dayName, schedule);

        // An empty phone number hides the whole phone row rather than showing a blank number.
        if (telephone.equalsIgnoreCase("")) phoneContainer.setVisibility(View.GONE);
        else phoneView.setText(telephone);

        // The full-week text is built once here and reused each time togglePracticeDays switches
        // to the all-days view.
        scheduleText = buildScheduleText();

        // From here on dayName is the localized label, for example the monday string for "senin".
        // It is empty when the key matches no day.
        dayName = getDayName();

        // The practice must carry a posisi object. These values feed the map marker, the map
        // intents and the geo URI.
        latitude = practiceObject.optJSONObject("posisi").optDouble("lat");
        longitude = practiceObject.optJSONObject("posisi").optDouble("lng");

        recommended = result.optBoolean("clickRekomendasi");
        levelDoctor = practiceObject.optBoolean("level_doctor");

        recommendCount = result.optInt("rekomendasi");
        // Stores the baseline that the up button and back press compare against to decide whether
        // to return RESULT_OK.
        initialRecommendCount = recommendCount;

        // The login flag is sent as the string "true" or "false", read from login_status rather
        // than through AppUtils.isLoggedIn.
        trackDoctorDetail(hospitalName, prefs.getBoolean("login_status", false) + "", doctorName);
        // updateViews runs before setupToolbar, and both rely on every field assigned above.
        updateViews();
        setupToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A REQUEST_PATIENT_DATA result with OK resumes booking, but only once practiceObject has
        // loaded.
        if (requestCode == REQUEST_LOGIN)
        {
            // A cancelled login leaves the screen unchanged, and pendingAction keeps its value
            // until the next prompt overwrites it.
            if (resultCode != RESULT_OK) return;

            // Reloads the identity that the login flow saved, so later requests and the claim form
            // use the new account.
            uid = prefs.getString("uid", "");
            email = prefs.getString("email", "");
            phone = prefs.getString("hp", "");

            // This reverses the price hiding that updateViews applied for a logged-out user, using
            // the priceText already computed by loadDoctor.
            pleaseLoginView.setVisibility(View.GONE);

            priceLabel.setVisibility(View.VISIBLE);
            priceValue.setVisibility(View.VISIBLE);
            noticeIcon.setVisibility(View.VISIBLE);

            priceLabel.setText(getResources().getString(R.string.start_from));
            priceValue.setText(priceText);

            // Replays the action that triggered the login prompt. Each prompt sets pendingAction
            // just before starting LoginActivity, so the most recent prompt wins.
            if (pendingAction == ACTION_RECOMMEND) toggleRecommend();
            else if (pendingAction == ACTION_REPORT) showReportDialog();
            else if (pendingAction == ACTION_CLAIM) showClaimDialog();
            else if (pendingAction == ACTION_BOOK) bookAppointment();
        }
        else if (requestCode == REQUEST_PATIENT_DATA && resultCode == RESULT_OK && practiceObject != null) bookAppointment();
    }

    @Override
    public void onBackPressed()
    {
        // Same exit logic as the up button: a result is returned only when the live count differs
        // from the loaded one.
        if (recommendCount != initialRecommendCount)
        {
            getIntent().putExtra("rekomendasi", String.valueOf(recommendCount));
            getIntent().putExtra("is_recommend", recommended);
            setResult(RESULT_OK, getIntent());
        }
        else setResult(RESULT_CANCELED);

        // The activity finishes directly instead of deferring to the default back handling.
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // Each case id must match a view that bindViews registered with this listener.
        switch (view.getId())
        {
            case R.id.txtSeeAllService:
                // The values 5 to 9 are expandList's own section codes: 5 service, 6 education, 7
                // experience, 8 award, 9 membership. They are unrelated to the type numbers passed
                // to DoctorDetailAdapter.
                expandList(5);
                break;

            case R.id.txtSeeAllPractice:
                togglePracticeDays();
                break;

            case R.id.txtSeeAllEducation:
                expandList(6);
                break;

            case R.id.txtSeeAllExperience:
                expandList(7);
                break;

            case R.id.txtSeeAllAward:
                expandList(8);
                break;

            case R.id.txtSeeAllMembership:
                expandList(9);
                break;

            case R.id.txtHospitalName:
                // CLEAR_TOP means that if a HospitalDetailActivity is already in the task, the
                // activities above it are cleared instead of stacking another copy.
                Intent intent = new Intent(this, HospitalDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("id", hospitalId);
                startActivity(intent);
                break;

            case R.id.imgRecommend:
                toggleRecommend();
                break;

            case R.id.linBook:
                // Booking reads the practice's day arrays, so it waits until loadDoctor has set
                // practiceObject.
                if (practiceObject != null) bookAppointment();
                break;

            case R.id.linGoogleMap:
                // The geo URI with the q parameter places a pin at the practice's coordinates.
                // setPackage limits the intent to the Google Maps app.
                Uri uri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.setPackage("com.google.android.apps.maps");
                startActivity(i);
                break;

            case R.id.imgNotice:
                // Shows the early-price notice in a one-button dialog that only dismisses itself.
                AppUtils.showNeutralDialog(this, getResources().getString(R.string.this_price_is_only_an_early), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    public final void setupToolbar()
    {
        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        final SpannableString s = new SpannableString(doctorName);
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar = getSupportActionBar();
        // Enabling home-as-up makes the toolbar's arrow arrive as android.R.id.home in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The action bar title is hidden. The scroll listener below shows the name through
        // nameTitleView instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle("");

        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);

        // Palette generation runs asynchronously. When it completes, the listener sets both scrim
        // colours to white and ignores the palette itself.
        Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.dalvotix_new_logo_x)).generate(new Palette.PaletteAsyncListener()
        {
            @Override
            public void onGenerated(Palette palette)
            {
                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.white));
                collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.white));
            }
        });

        // The title views appear at scrollY of 50 or more and disappear only at exactly 0.
        // Scrolling to 60 shows them, scrolling back to 30 keeps them, and reaching 0 hides them.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldX, int oldY)
            {
                try
                {
                    if (scrollY >= 50)
                    {
                        nameTitleView.setVisibility(View.VISIBLE);
                        specialtyTitleView.setVisibility(View.VISIBLE);
                    }

                    if (scrollY == 0)
                    {
                        nameTitleView.setVisibility(View.GONE);
                        specialtyTitleView.setVisibility(View.GONE);
                    }
                }
                catch (Exception e) {}
            }
        });
    }

    public final void bindViews()
    {
        // Every id looked up here must exist in activity_doctordetail. Many fields are
        // dereferenced later without null checks.
        nameView = findViewById(R.id.txtNama);
        specialtyView = findViewById(R.id.txtSpesialis);
        experienceView = findViewById(R.id.txtTimeExperience);
        priceLabel = findViewById(R.id.txtPrice);
        priceValue = findViewById(R.id.txtPriceValue);
        recommendCountView = findViewById(R.id.txtRecommend);
        hospitalNameView = findViewById(R.id.txtHospitalName);
        hospitalPlaceView = findViewById(R.id.txtHospitalPlace);
        practiceDayView = findViewById(R.id.txtPracticeDay);
        practiceTimeView = findViewById(R.id.txtPracticeTime);
        seeAllPracticeView = findViewById(R.id.txtSeeAllPractice);
        serviceView = findViewById(R.id.txtService);
        seeAllServiceView = findViewById(R.id.txtSeeAllService);
        educationView = findViewById(R.id.txtEducation);
        seeAllEducationView = findViewById(R.id.txtSeeAllEducation);
        experienceTitleView = findViewById(R.id.txtExperience);
        seeAllExperienceView = findViewById(R.id.txtSeeAllExperience);
        awardView = findViewById(R.id.txtAward);
        seeAllAwardView = findViewById(R.id.txtSeeAllAward);
        membershipView = findViewById(R.id.txtMembership);
        seeAllMembershipView = findViewById(R.id.txtSeeAllMembership);
        otherPracticeView = findViewById(R.id.txtOtherPractice);
        nameTitleView = findViewById(R.id.txtNamaTitle);
        specialtyTitleView = findViewById(R.id.txtSpesialisTitle);
        bookView = findViewById(R.id.txtBook);
        pleaseLoginView = findViewById(R.id.txtPleaseLogin);
        phoneView = findViewById(R.id.txtPhone);

        hospitalImage = findViewById(R.id.imgHospital);
        blackCover = findViewById(R.id.imgBlackCover);
        doctorImage = findViewById(R.id.imgDokter);
        ImageView priceIcon = findViewById(R.id.imgPrice);
        recommendIcon = findViewById(R.id.imgRecommend);
        ImageView placeIcon = findViewById(R.id.imgPlace);
        ImageView practiceIcon = findViewById(R.id.imgPractice);
        ImageView serviceIcon = findViewById(R.id.imgService);
        ImageView educationIcon = findViewById(R.id.imgEducation);
        ImageView experienceIcon = findViewById(R.id.imgExperience);
        ImageView awardIcon = findViewById(R.id.imgAward);
        ImageView membershipIcon = findViewById(R.id.imgMembership);
        noticeIcon = findViewById(R.id.imgNotice);
        ImageView phoneIcon = findViewById(R.id.imgPhone);
        bookLayout = findViewById(R.id.linBook);
        googleMapLayout = findViewById(R.id.linGoogleMap);
        RelativeLayout priceLikeLayout = findViewById(R.id.relPriceLike);
        RelativeLayout placeLayout = findViewById(R.id.relPlace);
        serviceContainer = findViewById(R.id.relService);
        educationContainer = findViewById(R.id.relEducation);
        RelativeLayout enlargeLayout = findViewById(R.id.relEnlarge);
        experienceContainer = findViewById(R.id.relExperience);
        awardContainer = findViewById(R.id.relAward);
        membershipContainer = findViewById(R.id.relMembership);
        phoneContainer = findViewById(R.id.relPhone);

        collapsingToolbar = findViewById(R.id.collapsingToolbarDoctorDetail);
        scrollView = findViewById(R.id.nestedScrollDoctor);
        toolbar = findViewById(R.id.toolbarDoctorDetail);

        serviceList = findViewById(R.id.listService);
        educationList = findViewById(R.id.listEducation);
        experienceList = findViewById(R.id.listExperience);
        awardList = findViewById(R.id.listAward);
        membershipList = findViewById(R.id.listMembership);
        otherPracticeList = findViewById(R.id.listOtherPractice);

        progressBar = findViewById(R.id.progressBusy);
        spaceView = findViewById(R.id.viewSpaces);

        // The map fragment comes from the layout. getMapAsync is called on it at the end of
        // updateViews.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // This typeface is applied to every text view here and to the text in both dialogs.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        FontCache.loadTypeface(this, "HelveticaNeueBold");
        nameView.setTypeface(typeface);
        specialtyView.setTypeface(typeface);
        experienceView.setTypeface(typeface);
        priceLabel.setTypeface(typeface);
        priceValue.setTypeface(typeface);
        recommendCountView.setTypeface(typeface);
        hospitalNameView.setTypeface(typeface);
        hospitalPlaceView.setTypeface(typeface);
        practiceDayView.setTypeface(typeface);
        practiceTimeView.setTypeface(typeface);
        seeAllPracticeView.setTypeface(typeface);
        serviceView.setTypeface(typeface);
        seeAllServiceView.setTypeface(typeface);
        educationView.setTypeface(typeface);
        seeAllEducationView.setTypeface(typeface);
        experienceTitleView.setTypeface(typeface);
        seeAllExperienceView.setTypeface(typeface);
        awardView.setTypeface(typeface);
        seeAllAwardView.setTypeface(typeface);
        membershipView.setTypeface(typeface);
        seeAllMembershipView.setTypeface(typeface);
        otherPracticeView.setTypeface(typeface);
        nameTitleView.setTypeface(typeface);
        specialtyTitleView.setTypeface(typeface);
        bookView.setTypeface(typeface);
        pleaseLoginView.setTypeface(typeface);
        phoneView.setTypeface(typeface);

        // These are the click sources that onClick switches on by id.
        seeAllServiceView.setOnClickListener(this);
        seeAllPracticeView.setOnClickListener(this);
        seeAllEducationView.setOnClickListener(this);
        seeAllAwardView.setOnClickListener(this);
        seeAllExperienceView.setOnClickListener(this);
        seeAllMembershipView.setOnClickListener(this);
        hospitalNameView.setOnClickListener(this);
        recommendIcon.setOnClickListener(this);
        bookLayout.setOnClickListener(this);
        googleMapLayout.setOnClickListener(this);
        noticeIcon.setOnClickListener(this);

        Window window = getWindow();
        // Clears the translucent status flag so the solid colour below takes effect.
        // setStatusBarColor exists only from Lollipop, hence the version check.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    public final String getDayName()
    {
        String day;

        // Maps an Indonesian day key, ignoring case, to its localized label. For example, "Senin"
        // gives the monday string, and an unknown key gives "".
        if (dayName.equalsIgnoreCase("senin")) { day = getResources().getString(R.string.monday); }
        else if (dayName.equalsIgnoreCase("selasa")) { day = getResources().getString(R.string.tuesday); }
        else if (dayName.equalsIgnoreCase("rabu")) { day = getResources().getString(R.string.wednesday); }
        else if (dayName.equalsIgnoreCase("kamis")) { day = getResources().getString(R.string.thursday); }
        else if (dayName.equalsIgnoreCase("jumat")) { day = getResources().getString(R.string.friday); }
        else if (dayName.equalsIgnoreCase("sabtu")) { day = getResources().getString(R.string.saturday); }
        else if (dayName.equalsIgnoreCase("minggu")) { day = getResources().getString(R.string.sunday); }
        else day = "";

        return day;
    }

    public final String buildScheduleText()
    {
        // Builds seven blocks from Monday to Sunday, each written as "Label: " plus a newline, the
        // schedule text for that Indonesian key, and a blank line. The result ends with two
        // newlines.
        String result = getResources().getString(R.string.monday) + ": \n";
        result += AppUtils.getScheduleText(this, "senin", schedule) + "\n\n";
        result += getResources().getString(R.string.tuesday) + ": \n";
        result += AppUtils.getScheduleText(this, "selasa", schedule) + "\n\n";
        result += getResources().getString(R.string.wednesday) + ": \n";
        result += AppUtils.getScheduleText(this, "rabu", schedule) + "\n\n";
        result += getResources().getString(R.string.thursday) + ": \n";
        result += AppUtils.getScheduleText(this, "kamis", schedule) + "\n\n";
        result += getResources().getString(R.string.friday) + ": \n";
        result += AppUtils.getScheduleText(this, "jumat", schedule) + "\n\n";
        result += getResources().getString(R.string.saturday) + ": \n";
        result += AppUtils.getScheduleText(this, "sabtu", schedule) + "\n\n";
        result += getResources().getString(R.string.sunday) + ": \n";
        result += AppUtils.getScheduleText(this, "minggu", schedule) + "\n\n";
        return result;
    }

    public final void togglePracticeDays()
    {
        // showingAllDays is true while the full week is displayed, so each click switches to the
        // other view. It starts false because updateViews shows today first.
        if (showingAllDays)
        {
            // dayName is already the localized label here, because loadDoctor replaced the key
            // before any click could arrive.
            practiceDayView.setText(getResources().getString(R.string.today) + " ( " + dayName + " )");
            practiceTimeView.setText(practiceToday);
        }
        else
        {
            practiceDayView.setText(getResources().getString(R.string.all_practice));
            practiceTimeView.setText(scheduleText);
        }

        showingAllDays = !showingAllDays;
    }

    public final void updateViews()
    {
        // The spannable carries the verified badge when applicable, while the collapsed title view
        // gets the plain title.
        nameView.setText(nameSpannable);
        specialtyView.setText(specialty + subSpecialtyText);
        nameTitleView.setText(doctorTitle);
        specialtyTitleView.setText(specialty + subSpecialtyText);
        experienceView.setText(experienceText);
        recommendCountView.setText(String.valueOf(initialRecommendCount));
        hospitalNameView.setText(hospitalName);
        hospitalPlaceView.setText(hospitalAddress);
        practiceDayView.setText(getResources().getString(R.string.today) + " ( " + dayName + " )");
        practiceTimeView.setText(practiceToday);
        recommendCountView.setText(String.valueOf(recommendCount));

        // When logged in, the price and phone are shown. When logged out, the phone row, price
        // label, value and notice icon are hidden and the login prompt is shown. onActivityResult
        // undoes only the price part.
        if (AppUtils.isLoggedIn(prefs))
        {
            priceValue.setText(priceText);
            priceLabel.setText(getResources().getString(R.string.start_from));
            phoneView.setVisibility(View.VISIBLE);
        }
        else
        {
            String login = getResources().getString(R.string.login_to_see_price);
            phoneContainer.setVisibility(View.GONE);

            pleaseLoginView.setText(login);
            priceLabel.setVisibility(View.GONE);
            priceValue.setVisibility(View.GONE);
            noticeIcon.setVisibility(View.GONE);
        }

        // The gender-based photo is used only as the error image if the profile picture fails to
        // load.
        Drawable photo = (gender == 1) ? getResources().getDrawable(R.drawable.maledoctor) : getResources().getDrawable(R.drawable.femaledoctor);

        try
        {
            // The image file names from loadDoctor are appended to fixed storage paths. An empty
            // name requests the bare path and falls back to the error drawable.
            DrawableRequestBuilder<String> hospitalRequest = Glide.with(this).load("https://storage-1.example/public-images/" + backgroundImage);
            hospitalRequest.placeholder(getResources().getColor(R.color.white));
            hospitalRequest.error(getResources().getDrawable(R.drawable.nors));
            hospitalRequest.animate(R.anim.activityfadein);
            hospitalRequest.into(hospitalImage);
            DrawableRequestBuilder<String> doctorRequest = Glide.with(this).load("https://storage-2.example/public-doctor/" + profileImage);
            doctorRequest.placeholder(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            doctorRequest.error(photo);
            doctorRequest.animate(R.anim.activityfadein);
            doctorRequest.into(doctorImage);
        }
        catch (Exception e) { Logger.error("error image"); }

        // The dark overlay is hidden when the practice has no background image.
        if (backgroundImage.equalsIgnoreCase("")) blackCover.setVisibility(View.INVISIBLE);

        serviceList.setDivider(null);
        awardList.setDivider(null);
        educationList.setDivider(null);
        experienceList.setDivider(null);
        membershipList.setDivider(null);

        // The third argument is the adapter's section type: education 1, experience 2, award 3,
        // service 4, membership 5. A null array leaves its adapter field null.
        if (services != null) serviceAdapter = new DoctorDetailAdapter(this, services, 4);
        if (awards != null) awardAdapter = new DoctorDetailAdapter(this, awards, 3);
        if (educations != null) educationAdapter = new DoctorDetailAdapter(this, educations, 1);
        if (experiences != null) experienceAdapter = new DoctorDetailAdapter(this, experiences, 2);
        if (memberships != null) membershipAdapter = new DoctorDetailAdapter(this, memberships, 5);
        if (otherPractices != null) otherPracticeAdapter = new PracticeAdapter(this, otherPractices);

        if (services != null) serviceList.setAdapter(serviceAdapter);
        if (awards != null) awardList.setAdapter(awardAdapter);
        if (educations != null) educationList.setAdapter(educationAdapter);
        if (experiences != null) experienceList.setAdapter(experienceAdapter);
        if (memberships != null) membershipList.setAdapter(membershipAdapter);
        if (otherPractices != null) otherPracticeList.setAdapter(otherPracticeAdapter);

        if (recommended) recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lovefilled_red1_24dp));
        else recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_loveempty_black2_24dp));

        // The spacer is 25 pixels tall when the booking bar is visible and 0 otherwise. The value
        // is applied as raw pixels, not converted from dp.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spaceView.getLayoutParams();

        if (levelDoctor)
        {
            bookLayout.setVisibility(View.VISIBLE);
            layoutParams.height = 25;
        }
        else
        {
            bookLayout.setVisibility(View.GONE);
            layoutParams.height = 0;
        }

        spaceView.setLayoutParams(layoutParams);

        // showSections must run after the adapters are created, because it measures rows through
        // them.
        showSections();
        // Request the map; it is delivered to onMapReady(GoogleMap)
        mapFragment.getMapAsync(this);
        // Hiding the progress bar is the signal that loading finished.
        progressBar.setVisibility(View.GONE);

        // The booking bar becomes clickable and takes the red background only once the data behind
        // it is loaded.
        bookLayout.setClickable(true);
        bookLayout.setBackgroundResource(R.drawable.red_clickable);
    }

    public final void showSections()
    {
        RelativeLayout.LayoutParams layoutParams;

        // A section appears only if its array is non-null, non-empty and its first element's
        // string form is not empty, so an array holding a single "" counts as no data. The list is
        // given a fixed height equal to the sum of its rows, so the whole list shows without
        // scrolling on its own.
        if (services != null && services.length() != 0 && !services.opt(0).toString().equalsIgnoreCase(""))
        {
            serviceContainer.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) serviceList.getLayoutParams();
            layoutParams.height = measureServiceHeight();
            serviceList.setLayoutParams(layoutParams);
        }

        if (awards != null && awards.length() != 0 && !awards.opt(0).toString().equalsIgnoreCase(""))
        {
            awardContainer.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) awardList.getLayoutParams();
            layoutParams.height = measureAwardHeight();
            awardList.setLayoutParams(layoutParams);
        }

        if (memberships != null && memberships.length() != 0 && !memberships.opt(0).toString().equalsIgnoreCase(""))
        {
            membershipContainer.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) membershipList.getLayoutParams();
            layoutParams.height = measureMembershipHeight();
            membershipList.setLayoutParams(layoutParams);
        }

        if (educations != null && educations.length() != 0 && !educations.opt(0).toString().equalsIgnoreCase(""))
        {
            educationContainer.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) educationList.getLayoutParams();
            layoutParams.height = measureEducationHeight();
            educationList.setLayoutParams(layoutParams);
        }

        if (experiences != null && experiences.length() != 0 && !experiences.opt(0).toString().equalsIgnoreCase(""))
        {
            experienceContainer.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) experienceList.getLayoutParams();
            layoutParams.height = measureExperienceHeight();
            experienceList.setLayoutParams(layoutParams);
        }

        // Other practices use the padded measurement, and this section has no see-all link.
        if (otherPractices != null && otherPractices.length() != 0 && !otherPractices.opt(0).toString().equalsIgnoreCase(""))
        {
            otherPracticeView.setVisibility(View.VISIBLE);
            otherPracticeList.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) otherPracticeList.getLayoutParams();
            layoutParams.height = measureOtherPracticeHeight();
            otherPracticeList.setLayoutParams(layoutParams);
        }

        // A see-all link stays visible only for more than 4 entries. Five services keep the link,
        // and four hide it.
        if (services != null && services.length() > 4) {}
        else seeAllServiceView.setVisibility(View.GONE);

        if (awards != null && awards.length() > 4) {}
        else seeAllAwardView.setVisibility(View.GONE);

        if (memberships != null && memberships.length() > 4) {}
        else seeAllMembershipView.setVisibility(View.GONE);

        if (educations != null && educations.length() > 4) {}
        else seeAllEducationView.setVisibility(View.GONE);

        if (experiences != null && experiences.length() > 4) {}
        else seeAllExperienceView.setVisibility(View.GONE);
    }

    /**
     * Flips the chosen adapter's expanded state, then measures its rows again and reapplies the
     * height, so the list height follows the rows the adapter now reports.
     */
    public final void expandList(int which)
    {
        RelativeLayout.LayoutParams layoutParams;

        if (which == 5)
        {
            serviceAdapter.toggleExpand();
            layoutParams = (RelativeLayout.LayoutParams) serviceList.getLayoutParams();
            if (serviceAdapter != null) layoutParams.height = measureServiceHeight();
            serviceList.setLayoutParams(layoutParams);
        }
        else if (which == 6)
        {
            educationAdapter.toggleExpand();
            layoutParams = (RelativeLayout.LayoutParams) educationList.getLayoutParams();
            if (educationAdapter != null) layoutParams.height = measureEducationHeight();
            educationList.setLayoutParams(layoutParams);

        }
        else if (which == 7)
        {
            experienceAdapter.toggleExpand();
            layoutParams = (RelativeLayout.LayoutParams) experienceList.getLayoutParams();
            if (experienceAdapter != null) layoutParams.height = measureExperienceHeight();
            experienceList.setLayoutParams(layoutParams);
        }
        else if (which == 8)
        {
            awardAdapter.toggleExpand();
            layoutParams = (RelativeLayout.LayoutParams) awardList.getLayoutParams();
            if (awardAdapter != null) layoutParams.height = measureAwardHeight();
            awardList.setLayoutParams(layoutParams);
        }
        else if (which == 9)
        {
            membershipAdapter.toggleExpand();
            layoutParams = (RelativeLayout.LayoutParams) membershipList.getLayoutParams();
            if (membershipAdapter != null) layoutParams.height = measureMembershipHeight();
            membershipList.setLayoutParams(layoutParams);
        }
    }

    /**
     * Body keys are dokterFkIds, uid, email and hp; email and hp are the ones typed in the dialog.
     */
    public final void postClaim(String email, String phone)
    {
        DalvotixApplication app = (DalvotixApplication) getApplication();
        KlaimRepository claimRepo = app.getRestAdapter().createRepository(KlaimRepository.class);
        JSONObject param = new JSONObject();

        try
        {
            // Posts the doctor id and the current uid together with the contact details typed into
            // the dialog, which may differ from the ones stored in prefs.
            param.put("dokterFkIds", doctorId);
            param.put("uid", uid);
            param.put("email", email);
            param.put("hp", phone);
        }
        catch (JSONException e) { e.printStackTrace(); }

        // On success the claim dialog opened by showClaimDialog is closed and a thank-you dialog
        // is shown. On error the failure is only tracked and the dialog stays open.
        claimRepo.submitClaim(param, new Adapter.JsonObjectCallback()
        {
            @Override
            public void onError(Throwable error)
            {
                trackDoctorError("postKlaimDetail", error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                claimDialog.dismiss();
                String thanks = getResources().getString(R.string.your_claim_sent);
                AppUtils.showNeutralDialog(DoctorDetailActivity.this, thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public final void shareDoctor()
    {
        // The share link is the doctor slug and the hospital slug joined under a fixed path. It is
        // sent as plain text through ACTION_SEND.
        String urlToShare = "https://api.example/dokter/" + doctorSlug + "/" + hospitalSlug;
        String shareText = "Hey check out this awesome doctor at: " + urlToShare;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public final void toggleRecommend()
    {
        // The same request is sent whether the user is recommending or withdrawing. The icon,
        // count and flag are then flipped locally without waiting for the response.
        if (AppUtils.isLoggedIn(prefs))
        {
            postRecommendation();

            if (!recommended)
            {
                recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lovefilled_red1_24dp));
                // The new count is read from the displayed text, not from the field. A view
                // showing "12" becomes 13 with a filled heart, and a second tap returns it to 12.
                recommendCount = Integer.valueOf(recommendCountView.getText().toString()) + 1;
                recommendCountView.setText(String.valueOf(recommendCount));
                recommended = true;
                trackRecommend("Recommend", "Doctor", doctorName);
            }
            else
            {
                recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_loveempty_black2_24dp));
                recommendCount = Integer.valueOf(recommendCountView.getText().toString()) - 1;
                recommendCountView.setText(String.valueOf(recommendCount));
                recommended = false;
                trackRecommend("Disrecommend", "Doctor", doctorName);
            }
        }
        else
        {
            // When logged out, "later" just dismisses the dialog. "login" stores ACTION_RECOMMEND
            // so that a successful login replays this toggle.
            String message = getResources().getString(R.string.please_login_to_recommend);
            AppUtils.showTwoButtonDialog(this, message, getResources().getString(R.string.later), getResources().getString(R.string.login), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(DoctorDetailActivity.this, LoginActivity.class);
                            pendingAction = ACTION_RECOMMEND;
                            startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    });
        }
    }

    public final void postRecommendation()
    {
        DalvotixApplication app = (DalvotixApplication) getApplication();
        DokterRecommendationRepository recommendRepo = app.getRestAdapter().createRepository(DokterRecommendationRepository.class);

        // The stored uid is read directly, and the string "null" is the fallback when none is
        // stored.
        recommendRepo.submitRecommendation(doctorId, prefs.getString("uid", "null"), new Adapter.JsonObjectCallback()
        {
            @Override
            public void onError(Throwable error)
            {
                trackDoctorError("inputRekomendasi", error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // A success response replaces recommendCount with the server's rekomendasi, or
                // with the loaded count if that key is missing. The displayed text is not updated
                // here, but the new value decides the exit result.
                if (response.optString("status").equalsIgnoreCase("success"))
                    recommendCount = response.optInt("rekomendasi", initialRecommendCount);
            }
        });
    }

    public void showReportDialog()
    {
        if (AppUtils.isLoggedIn(prefs))
        {
            // A new dialog is built on each call and stored in reportDialog, because sendReport's
            // success callback dismisses it through that field.
            reportDialog = new Dialog(this);
            reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reportDialog.setContentView(R.layout.dialog_report);

            TextView title = reportDialog.findViewById(R.id.txtTitle);
            TextView doctorNameView = reportDialog.findViewById(R.id.txtDoctorName);
            TextView submitView = reportDialog.findViewById(R.id.txtSubmit);
            TextView cancelView = reportDialog.findViewById(R.id.txtCancel);
            final CheckBox checkWrongData = reportDialog.findViewById(R.id.checkWrongData);
            final CheckBox checkUnpleasant = reportDialog.findViewById(R.id.checkUnpleasant);
            final EditText reportEdit = reportDialog.findViewById(R.id.edtReport);

            title.setTypeface(typeface, Typeface.BOLD);
            doctorNameView.setTypeface(typeface);
            submitView.setTypeface(typeface);
            cancelView.setTypeface(typeface);
            checkWrongData.setTypeface(typeface);
            checkUnpleasant.setTypeface(typeface);
            reportEdit.setTypeface(typeface);

            doctorNameView.setText(doctorTitle);

            // Below Lollipop the buttons use a plain clickable drawable; from Lollipop on they use
            // the ripple background.
            int backgroundId = (sdkVersion < Build.VERSION_CODES.LOLLIPOP) ? R.drawable.gray_clickable : R.drawable.ripple_effect;

            submitView.setBackgroundResource(backgroundId);
            cancelView.setBackgroundResource(backgroundId);

            cancelView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    reportDialog.dismiss();
                }
            });

            submitView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Submitting requires non-empty report text, while both checkboxes are
                    // optional. The dialog stays open until the request succeeds.
                    if (!reportEdit.getText().toString().equalsIgnoreCase(""))
                        sendReport(checkWrongData.isChecked(), checkUnpleasant.isChecked(), reportEdit.getText().toString());
                }
            });

            reportDialog.show();
        }
        else
        {
            // When logged out, one listener records ACTION_REPORT and starts LoginActivity, and
            // the other only dismisses the prompt.
            AppUtils.showLoginDialog(this, getResources().getString(R.string.please_login_to_report), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(DoctorDetailActivity.this, LoginActivity.class);
                    pendingAction = ACTION_REPORT;
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
    }

    public void showClaimDialog()
    {
        if (AppUtils.isLoggedIn(prefs))
        {
            // Like the report dialog, this instance is kept in a field so postClaim's success
            // callback can dismiss it.
            claimDialog = new Dialog(this);
            claimDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            claimDialog.setContentView(R.layout.dialog_claim);

            TextView title = claimDialog.findViewById(R.id.txtTitle);
            TextView doctorNameView = claimDialog.findViewById(R.id.txtDoctorName);
            TextView claimNoticeView = claimDialog.findViewById(R.id.txtNoticeClaim);
            TextView submitView = claimDialog.findViewById(R.id.txtSubmit);
            TextView cancelView = claimDialog.findViewById(R.id.txtCancel);
            final CheckBox checkClaim = claimDialog.findViewById(R.id.checkClaim);
            final EditText edtEmail = claimDialog.findViewById(R.id.edtEmail);
            final EditText edtHandphone = claimDialog.findViewById(R.id.edtHandphone);

            title.setTypeface(typeface, Typeface.BOLD);
            doctorNameView.setTypeface(typeface);
            submitView.setTypeface(typeface);
            cancelView.setTypeface(typeface);
            claimNoticeView.setTypeface(typeface);
            checkClaim.setTypeface(typeface);
            edtEmail.setTypeface(typeface);
            edtHandphone.setTypeface(typeface);

            doctorNameView.setText(doctorTitle);
            // The checkbox is labelled with the doctor's title, and the fields are prefilled from
            // the stored email and phone. Both fields are editable before sending.
            checkClaim.setText(getResources().getString(R.string.i_am) + " " + doctorTitle);
            edtEmail.setText(email);
            edtHandphone.setText(phone);

            int backgroundId = (sdkVersion < Build.VERSION_CODES.LOLLIPOP) ? R.drawable.gray_clickable : R.drawable.ripple_effect;

            submitView.setBackgroundResource(backgroundId);
            cancelView.setBackgroundResource(backgroundId);

            cancelView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    claimDialog.dismiss();
                }
            });

            submitView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A claim is posted only when the checkbox is ticked and both contact fields
                    // are non-empty. Otherwise the tap does nothing.
                    if (checkClaim.isChecked() && !edtEmail.getText().toString().equalsIgnoreCase("") && !edtHandphone.getText().toString().equalsIgnoreCase(""))
                        postClaim(edtEmail.getText().toString(), edtHandphone.getText().toString());
                }
            });

            claimDialog.show();
        }
        else
        {
            // The logged-out branch mirrors the report flow but stores ACTION_CLAIM for replay
            // after login.
            AppUtils.showLoginDialog(this, getResources().getString(R.string.please_login_to_report), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(DoctorDetailActivity.this, LoginActivity.class);
                    pendingAction = ACTION_CLAIM;
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
    }

    public final void sendReport(boolean wrongData, boolean unpleasant, String message)
    {
        DalvotixApplication app = (DalvotixApplication) getApplication();
        LaporRepository laporRepo = app.getRestAdapter().createRepository(LaporRepository.class);
        JSONObject param = new JSONObject();

        try
        {
            // is_doctor marks the report target as a doctor, identified by id_purpose. The two
            // flags carry the checkbox states, and detail holds the typed text.
            param.put("id_purpose", doctorId);
            param.put("is_doctor", true);
            param.put("is_problem_data", wrongData);
            param.put("is_problem_experience", unpleasant);
            param.put("uid", uid);
            param.put("detail", message);
        }
        catch (JSONException e) { e.printStackTrace(); }

        // As with claims, success closes the form and thanks the user, while an error is only
        // tracked.
        laporRepo.submitReport(param, new Adapter.JsonObjectCallback()
        {
            @Override
            public void onError(Throwable error)
            {
                trackDoctorError("postLaporDetail", error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                reportDialog.dismiss();
                String thanks = getResources().getString(R.string.your_report_sent);
                AppUtils.showNeutralDialog(DoctorDetailActivity.this, thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public final void trackDoctorError(String name, String error)
    {
        // Sends a "Response Error" analytics event. Name labels the request, and Message is the
        // throwable's message, which may be null.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Name", name);
        attributes.put("Message", error);
        Localytics.tagEvent("Response Error", attributes);
    }

    public final void trackRecommend(String action, String type, String name)
    {
        // Action is either "Recommend" or "Disrecommend", as passed by toggleRecommend.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Name", name);
        attributes.put("Type", type);
        attributes.put("Recommend", action);
        Localytics.tagEvent("Recommend", attributes);
    }

    public final void trackDoctorDetail(String hospitalName, String loginStatus, String doctorLabel)
    {
        // The doctor label is the title form for verified doctors and the raw name otherwise,
        // because loadDoctor rewrites doctorName only when verified.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Hospital Name", hospitalName);
        attributes.put("Doctor Name", doctorLabel);
        attributes.put("Is Login", loginStatus);
        Localytics.tagEvent("Doctor Detail", attributes);
    }

    public final int measureServiceHeight()
    {
        int height = 0;

        // Each row is built through getView without a recycled view and measured with unspecified
        // specs, so it reports its natural height. Rows of 40, 40 and 56 pixels give 136. The
        // adapter must be non-null.
        for (int position = 0; position < serviceAdapter.getCount(); position++)
        {
            View listItem = serviceAdapter.getView(position, null, serviceList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }

        return height;
    }

    public final int measureAwardHeight()
    {
        int height = 0;

        // Same summing as for services, over the award adapter's rows.
        for (int position = 0; position < awardAdapter.getCount(); position++)
        {
            View listItem = awardAdapter.getView(position, null, awardList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }

        return height;
    }

    public final int measureEducationHeight()
    {
        int height = 0;

        // Same summing over the education rows. expandList calls this again after toggling the
        // adapter.
        for (int position = 0; position < educationAdapter.getCount(); position++)
        {
            View listItem = educationAdapter.getView(position, null, educationList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }

        return height;
    }

    public final int measureExperienceHeight()
    {
        int height = 0;

        // Same summing over the experience rows.
        for (int position = 0; position < experienceAdapter.getCount(); position++)
        {
            View listItem = experienceAdapter.getView(position, null, experienceList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }

        return height;
    }

    public final int measureMembershipHeight()
    {
        int height = 0;

        // Same summing over the membership rows.
        for (int position = 0; position < membershipAdapter.getCount(); position++)
        {
            View listItem = membershipAdapter.getView(position, null, membershipList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }

        return height;
    }

    public final int measureOtherPracticeHeight()
    {
        int height = 0;

        // Same row summing, but a fixed 95 pixels is added at the end. Two 120-pixel rows give
        // 335.
        for (int position = 0; position < otherPracticeAdapter.getCount(); position++)
        {
            View listItem = otherPracticeAdapter.getView(position, null, otherPracticeList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }

        return height + 95;
    }

    public final void bookAppointment()
    {
        // There are three outcomes. A logged-out user is offered login with ACTION_BOOK pending. A
        // user with patient data connected goes to AppointmentActivity. Anyone else is asked to
        // set up patient data first.
        if (!AppUtils.isLoggedIn(prefs))
        {
            AppUtils.showTwoButtonDialog(this, getResources().getString(R.string.please_login_to_book_an_appointment),
                    getResources().getString(R.string.later), getResources().getString(R.string.login),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(DoctorDetailActivity.this, LoginActivity.class);
                            pendingAction = ACTION_BOOK;
                            startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    });
        }
        else if (prefs.getBoolean("patientConnected", false))
        {
            // AppointmentActivity receives the display data, all three ids, the hospital slug and
            // one extra for each Indonesian day name.
            Intent intent = new Intent(this, AppointmentActivity.class);
            intent.putExtra("rs", hospitalName);
            intent.putExtra("gambar_profil", profileImage);
            intent.putExtra("nama", doctorTitle);
            intent.putExtra("id", practitionerId);
            intent.putExtra("dId", doctorId);
            intent.putExtra("hid", hospitalId);
            intent.putExtra("slug", hospitalSlug);
            // Each day array must be present in practiceObject, or optJSONArray returns null and
            // toString() throws. The arrays are passed as JSON strings.
            intent.putExtra("senin", practiceObject.optJSONArray("senin").toString());
            intent.putExtra("selasa", practiceObject.optJSONArray("selasa").toString());
            intent.putExtra("rabu", practiceObject.optJSONArray("rabu").toString());
            intent.putExtra("kamis", practiceObject.optJSONArray("kamis").toString());
            intent.putExtra("jumat", practiceObject.optJSONArray("jumat").toString());
            intent.putExtra("sabtu", practiceObject.optJSONArray("sabtu").toString());
            intent.putExtra("minggu", practiceObject.optJSONArray("minggu").toString());
            startActivity(intent);
        }
        else
        {
            // Its button starts the patient-data screen for REQUEST_PATIENT_DATA. An OK result
            // there brings control back through onActivityResult into this method.
            AppUtils.showNeutralDialog(this, "Anda belum mensetting data pasien, Apakah anda ingin mensetting data pasien sekarang?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(DoctorDetailActivity.this, BookingDataPasienActivity.class);
                    startActivityForResult(intent, REQUEST_PATIENT_DATA);
                }
            });
        }
    }
}
