/*
 * Shows one booking ticket: hospital, room, check-in time, patient details, address, hospital
 * image and a map. onCreate takes the booking id from the intent, binds the views, sets up the
 * toolbar and starts loadTicket. loadTicket asks the application's REST adapter for the ticket. On
 * success, showTicket fills the fields and views and then requests the map. On error, the failure
 * is logged to Localytics and the screen closes. onMapReady places a marker using the coordinates
 * stored by showTicket. A tap on the map opens a full map screen for the hospital.
 */
package app.booking;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import app.repository.BookingTicketRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.localytics.android.Localytics;
import com.dalvotix.patient.HospitalMapsActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives map readiness, map clicks and marker clicks itself, so the map callbacks can use the
 * fields filled by showTicket.
 */
public class TicketActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    public String bookingTitle, bookId, hospitalName, roomName, checkinRaw, patientName, genderText;
    public String birthDateRaw, address, imageName, checkinDateTime, birthDateText;
    /**
     * Boxed values filled by showTicket before the map is requested. onMapReady unboxes them into
     * a LatLng.
     */
    public Double latitude, longitude;
    public boolean isRegistered, isEmergency, isBpjs;
    public LatLng location = null;
    public GoogleMap map;
    public Toolbar toolbar;
    public TextView progressText, noticeText, hospitalNameView, roomNameView, checkinView, checkinDateView,
            patientDataView, patientNameView, birthDateView, genderView, consultView, registeredView,
            bpjsView, addressInfoView, addressView;
    public SupportMapFragment mapFragment;

    public ImageView hospitalImage;
    public Typeface typeface;
    /**
     * Captured in onCreate before bindViews, which reads it to decide whether to colour the status
     * bar.
     */
    public int sdkVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;

        // Runs first because loadTicket passes bookId to the fetch.
        readIntentId();
        bindViews();

        // Comes after bindViews because the toolbar field is assigned there.
        setupToolbar();
        loadTicket();
    }

    public final void setupToolbar() {
        SpannableString title = new SpannableString(getResources().getString(R.string.ticket));
        // The span covers the whole title, so the full toolbar title uses the custom font.
        title.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, title.length(), 33);
        super.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    public final void readIntentId() {
        // bookId is set only when the extras bundle is not empty. Otherwise it stays null when
        // loadTicket runs.
        if (!getIntent().getExtras().isEmpty()) {
            bookId = getIntent().getStringExtra("id");
        }
    }

    public final void bindViews() {
        progressText = (TextView) findViewById(R.id.txtProgressBook);
        noticeText = (TextView) findViewById(R.id.txtNotice);
        hospitalNameView = (TextView) findViewById(R.id.txtHospitalName);
        roomNameView = (TextView) findViewById(R.id.txtRoomName);
        checkinView = (TextView) findViewById(R.id.txtCheckin);
        checkinDateView = (TextView) findViewById(R.id.txtCheckinDateTime);
        patientDataView = (TextView) findViewById(R.id.txtDataPasien);
        patientNameView = (TextView) findViewById(R.id.txtNamaPasien);
        birthDateView = (TextView) findViewById(R.id.txtTanggalLahirPasien);
        genderView = (TextView) findViewById(R.id.txtGenderPasien);
        consultView = (TextView) findViewById(R.id.txtPasienInfoConsul);
        registeredView = (TextView) findViewById(R.id.txtPasienInfoRegisted);
        bpjsView = (TextView) findViewById(R.id.txtPasienInfoBPJS);
        addressInfoView = (TextView) findViewById(R.id.txtAlamatInfo);
        addressView = (TextView) findViewById(R.id.txtAlamat);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        hospitalImage = (ImageView) findViewById(R.id.imgHospital);
        LinearLayout linearDownloadPDF = (LinearLayout) findViewById(R.id.linProgressBook);
        toolbar = (Toolbar) findViewById(R.id.toolbarTicket);
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        FontCache.loadTypeface(this, "HelveticaNeueBold");
        progressText.setTypeface(typeface);
        noticeText.setTypeface(typeface);
        hospitalNameView.setTypeface(typeface);
        roomNameView.setTypeface(typeface);
        checkinView.setTypeface(typeface);
        checkinDateView.setTypeface(typeface);
        patientDataView.setTypeface(typeface);
        patientNameView.setTypeface(typeface);
        birthDateView.setTypeface(typeface);
        genderView.setTypeface(typeface);
        consultView.setTypeface(typeface);
        registeredView.setTypeface(typeface);
        bpjsView.setTypeface(typeface);
        addressInfoView.setTypeface(typeface);
        addressView.setTypeface(typeface);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The status bar colour is only set on Lollipop and later, where setStatusBarColor exists.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled. Only this one id also closes the screen.
        if (item.getItemId() != 16908332) {
            return true;
        }
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Ticket Room");
    }

    public final void loadTicket() {
        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(BookingTicketRepository.class).fetchTicket(bookId, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable e) {
                // Records the failure under the name "getTicket", then closes the screen because
                // there is no ticket to show.
                TicketActivity.reportError(TicketActivity.this, "getTicket", e.getMessage());
                finish();
            }

            @Override
            public void onSuccess(JSONObject obj) {
                TicketActivity.bindTicket(TicketActivity.this, obj);
            }
        });
    }

    /**
     * Static bridge from the anonymous callback to showTicket.
     */
    public static void bindTicket(TicketActivity activity, JSONObject obj) {
        activity.showTicket(obj);
    }

    /**
     * Static bridge from the anonymous callback to logError.
     */
    public static void reportError(TicketActivity activity, String code, String message) {
        activity.logError(code, message);
    }

    /**
     * Sends a "Response Error" event whose attributes are the call name and the error message.
     */
    public final void logError(String code, String message) {
        Map<String, String> attr = new HashMap<>();
        attr.put("Name", code);
        attr.put("Message", message);
        Localytics.tagEvent("Response Error", attr);
    }

    public final void showTicket(JSONObject obj) {
        // An empty response object leaves every field and view unchanged and never requests the
        // map.
        if (obj.length() != 0) {
            bookingTitle = getResources().getString(R.string.bookid, obj.optString("bookId"));
            hospitalName = obj.optString("rumahSakit");
            roomName = obj.optString("kamar");
            checkinRaw = obj.optString("tanggal").substring(0, 10);
            patientName = obj.optJSONObject("Pasiens").optString("nama");
            // Only the gender value "1" gives the men label. Any other value, including a missing
            // one, gives the women label.
            if (obj.optJSONObject("Pasiens").optString("gender").equalsIgnoreCase("1")) {
                genderText = getResources().getString(R.string.men);
            } else {
                genderText = getResources().getString(R.string.women);
            }

            birthDateRaw = obj.optJSONObject("Pasiens").optString("tanggalLahir").substring(0, 10);

            // The five address parts are joined with commas and no spaces, for example
            // "A,B,C,D,E". A missing part gives an empty segment between commas.
            address = obj.optJSONObject("rsAlamat").optString("jalan") + "," + obj.optJSONObject("rsAlamat").optString("district") + "," + obj.optJSONObject("rsAlamat").optString("city") + "," + obj.optJSONObject("rsAlamat").optString("region") + "," + obj.optJSONObject("rsAlamat").optString("postcode");

            imageName = "" + obj.optJSONObject("rsGambar").optString("nama");

            // optDouble returns NaN when a key is missing, and that value then reaches the map
            // marker.
            latitude = obj.optJSONObject("rsPosisi").optDouble("latitude");
            longitude = obj.optJSONObject("rsPosisi").optDouble("longitude");

            // optBoolean gives false for a missing flag, which selects the second text in each of
            // the three choices below.
            isRegistered = obj.optBoolean("ipr");
            isBpjs = obj.optBoolean("bpjs");
            isEmergency = obj.optBoolean("ugd");

            // Formats with the device's default locale, giving a two-digit day, the full month
            // name and a four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
            // Dates are yyyy-MM-dd; GregorianCalendar months are zero-based
            GregorianCalendar checkinCalendar = new GregorianCalendar(Integer.valueOf(checkinRaw.split("-")[0]), Integer.valueOf(checkinRaw.split("-")[1]) - 1, Integer.valueOf(checkinRaw.split("-")[2]));
            // The label is the day name, the formatted date, the "at" string and a fixed "12:00"
            // time.
            checkinDateTime = AppUtils.getDayName(checkinRaw) + ", " + sdf.format(checkinCalendar.getTime()) + " " + getResources().getString(R.string.at) + "12:00";
            GregorianCalendar birthCalendar = new GregorianCalendar(Integer.valueOf(birthDateRaw.split("-")[0]), Integer.valueOf(birthDateRaw.split("-")[1]) - 1, Integer.valueOf(birthDateRaw.split("-")[2]));
            birthDateText = AppUtils.getDayName(birthDateRaw) + ", " + sdf.format(birthCalendar.getTime());

            // Requested only after latitude, longitude and hospitalName are set, because
            // onMapReady reads all three.
            mapFragment.getMapAsync(this);

            // The hospital image is loaded by name. The logo is shown while it loads and if
            // loading fails, and the image fades in.
            DrawableRequestBuilder<String> builder = Glide.with(this).load("https://assets.example/" + imageName);
            builder.placeholder(getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
            builder.error(getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
            builder.animate(R.anim.activityfadein);
            builder.into(hospitalImage);
            progressText.setText(bookingTitle);
            hospitalNameView.setText("" + hospitalName);
            roomNameView.setText(roomName);
            checkinDateView.setText(checkinDateTime);
            patientNameView.setText(patientName);
            genderView.setText(genderText);
            birthDateView.setText(birthDateText);
            addressView.setText(address);
            addressInfoView.setText(getResources().getString(R.string.address_hospital, hospitalName));

            // Each of the three flags chooses between two texts. The registration text includes
            // the hospital name.
            if (isRegistered) {
                registeredView.setText(getResources().getString(R.string.patient_already_registered_to, hospitalName));
            } else {
                registeredView.setText(getResources().getString(R.string.patient_not_registered_to, hospitalName));
            }

            if (isEmergency) {
                consultView.setText(getResources().getString(R.string.patient_conditions_is_emergency));
            } else {
                consultView.setText(getResources().getString(R.string.patient_already_consult_to_doctor));
            }

            if (isBpjs) {
                bpjsView.setText(getResources().getString(R.string.final_payment_method_at_hospital_bpjs));
            } else {
                bpjsView.setText(getResources().getString(R.string.final_payment_method_at_hospital_non_bpjs));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Built from the coordinates that showTicket stored before calling getMapAsync.
        location = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.title(hospitalName);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_blue2_24dp));
        // Opens the marker's info window right away, so the hospital name shows without a tap.
        map.addMarker(markerOptions).showInfoWindow();
        map.moveCamera(CameraUpdateFactory.newLatLng(location));
        // Routes map and marker taps back to this activity's handlers.
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Passes the hospital name and coordinates as the extras "nama", "latitude" and
        // "longitude".
        Intent intentMapsDetail = new Intent(this, HospitalMapsActivity.class);
        intentMapsDetail.putExtra("nama", hospitalName);
        intentMapsDetail.putExtra("latitude", latitude);
        intentMapsDetail.putExtra("longitude", longitude);
        startActivity(intentMapsDetail);
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        // Returning true consumes the tap, so the map's default marker behaviour (moving the
        // camera and opening the info window) does not run.
        return true;
    }
}
