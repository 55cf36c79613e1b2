/*
 * Shows one hospital room: its name and type in the toolbar, a photo, a cancellation note, a price
 * and up to four facilities, and lets a logged-in user go on to booking. onCreate reads the
 * launching intent's extras and binds views, then starts two independent REST requests whose
 * callbacks fill fields the rest of the class shares: the room detail feeds applyRoomDetail and
 * the facility list feeds bindFacilities. Booking starts in onClick and may go through a login
 * round trip handled by onActivityResult and a payment question for some room types. A server
 * availability check then gates openBooking, which forwards the room and dates to BookingActivity.
 * Screen views, room views and failed requests are tagged as analytics events.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.RoomDetailRepository;
import app.repository.RoomFacilityRepository;
import app.repository.RoomRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the see-all text, the room image and the book button, which
 * bindViews registers.
 */
public class RoomDetailActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Read for the "language" key and for login state; it is assigned in onCreate before any
     * method that reads it.
     */
    private SharedPreferences preferences;
    /**
     * Cached SDK level; bindViews compares it with Lollipop to decide whether to tint the status
     * bar.
     */
    private int sdkVersion;
    private Typeface typeface;

    private ProgressBar progressBar;

    private TextView roomFacilityTitle, facilityOneText, facilityTwoText, facilityThreeText, facilityFourText, cancelationText, cancelationDetail, priceText, seeAllFacilitiesText;
    private ImageView roomImage, facilityOneImage, facilityTwoImage, facilityThreeImage, facilityFourImage;
    private Button bookButton;

    private Toolbar toolbar;

    /**
     * Id, name, purpose and dates come from the intent. Type, price and the hospital fields stay
     * null until the room detail response arrives, and openBooking later forwards several of them.
     */
    private String roomId, roomName, bookingDate, roomDates, purpose, hospitalId, hospitalName, roomType, price;
    /**
     * True only when the activity is launched with purpose "book" and a true "level_inpatient"
     * extra; it decides whether the book button is shown.
     */
    private boolean inpatientLevel = false;
    /**
     * Request code for LoginActivity; onActivityResult resumes booking only when this code comes
     * back with RESULT_OK.
     */
    private static int loginRequestCode = 1;
    /**
     * Both stay null until their responses arrive, which is why onClick checks them before
     * starting the viewer screens.
     */
    private JSONArray images, facilities;

    /**
     * Filled by bindFacilities; a slot the facility array lacks gets an empty string.
     */
    private String facilityOneName, facilityTwoName, facilityThreeName, facilityFourName, toolbarTitle;

    /**
     * Tags a "Room Detail" analytics event; the login flag arrives as the text "true" or "false".
     */
    private void trackRoomDetail(String roomName, String hospitalName, String login) {
        Map<String, String> args = new HashMap<>();
        args.put("Room Name", roomName);
        args.put("Hospital Name", hospitalName);
        args.put("Is Login", login);
        Localytics.tagEvent("Room Detail", args);
    }

    /**
     * Fills the screen from the room detail response. The cancellation text follows the "language"
     * preference: "en" (also the default) reads deskripsi_en and any other value reads
     * deskripsi_id. Its HTML is rendered through Html.fromHtml.
     */
    private void applyRoomDetail(JSONObject data) {
        roomType = data.optString("tipe");
        price = data.optString("harga");
        hospitalName = data.optString("nama_instansi");
        hospitalId = data.optString("rumahSakitFkIds");

        String cancel = data.optString((preferences.getString("language", "en").equalsIgnoreCase("en")) ? "deskripsi_en" : "deskripsi_id");
        images = data.optJSONArray("gambar");

        cancelationDetail.setText(Html.fromHtml(cancel));

        // An empty cancellation text hides only the heading; the detail view is left holding empty
        // text.
        if(cancel.equalsIgnoreCase("")) cancelationText.setVisibility(View.GONE);

        // The "harga" string is parsed as a number, formatted as rupiah and given a per-night
        // suffix. Logged-out users see a login prompt in place of the price.
        String roomPrice = AppUtils.formatRupiah(Double.valueOf(price)) + " /" + getResources().getString(R.string.night);
        roomPrice = (AppUtils.isLoggedIn(preferences)) ? roomPrice : getResources().getString(R.string.login_to_see_price);
        priceText.setText(roomPrice);

        // The book button is made visible only here; in every other case it keeps the visibility
        // the layout gives it.
        if((inpatientLevel) && (purpose.equalsIgnoreCase("book"))) {
            bookButton.setVisibility(View.VISIBLE);
        }

        // Rebuilt now that roomType is known, so the title can include the type.
        setupToolbar();
        // Only the first entry of "gambar" is shown here. The whole array goes to
        // PhotoViewerActivity when the image is tapped. Without at least one object no image is
        // loaded.
        if(images == null || images.length() == 0) return;
        // Builds the photo address by appending the first entry's "nama" to the base path. The
        // placeholder shows while the image loads and the room drawable shows if loading fails.
        DrawableRequestBuilder<String> imageRequest = Glide.with(this).load("https://photos.example/rooms/" + images.optJSONObject(0).optString("nama"));
        imageRequest.placeholder(getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
        imageRequest.error(getResources().getDrawable(R.drawable.inpatient_room));
        imageRequest.animate(R.anim.activityfadein);
        imageRequest.into(roomImage);
    }

    /**
     * Asks the server whether roomId is free on bookingDate. Only an "available" value of true
     * opens the booking; false or a missing field shows the cannot-book dialog.
     */
    private void checkAvailability(String roomId) {
        progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();

        RoomRepository roomRepository = application.getRestAdapter().createRepository(RoomRepository.class);
        // The progress bar is hidden on success and on error. On error the failure is also
        // tagged as an analytics event and shown to the user.
        roomRepository.checkRoomAvailable(roomId, bookingDate, new Adapter.JsonObjectCallback() {

            @Override
            public void onError(Throwable error) {
                progressBar.setVisibility(View.GONE);
                reportError("checkRoomAvailable", error.getMessage());
                Toast.makeText(RoomDetailActivity.this, R.string.sorry_this_room_cannot_book, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject checkRoom) {
                progressBar.setVisibility(View.GONE);
                if(!checkRoom.optBoolean("available")) {
                    AppUtils.showNeutralDialog(RoomDetailActivity.this,
                        getResources().getString(R.string.sorry_this_room_cannot_book),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                } else {
                    openBooking();
                }
            }
        });
    }

    /**
     * Yes/No question asked before booking; it is reached only from onActivityResult, for room
     * types containing "Kelas".
     */
    private void showPaymentDialog() {
        AppUtils.showTwoButtonDialog(this,
            getResources().getString(R.string.are_you_going_pay),
            getResources().getString(R.string.no),
            getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {
                // The first listener checks availability and then opens the booking. The second
                // dismisses this dialog and shows the cannot-book notice.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkAvailability(roomId);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    AppUtils.showNeutralDialog(RoomDetailActivity.this,
                            getResources().getString(R.string.sorry_this_room_cannot_book),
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
     * Returns the facility name at index from "nama_id", or "" when the array has no object there.
     * For example, a room with two facilities leaves slots three and four blank.
     */
    private String facilityName(int index) {
        JSONObject facility = facilities.optJSONObject(index);
        return (facility != null) ? facility.optString("nama_id") : "";
    }

    /**
     * Fills the four fixed facility slots from the array; the full list is only reachable through
     * the see-all screen.
     */
    private void bindFacilities() {
        // Binding texts
        facilityOneName = facilityName(0);
        facilityTwoName = facilityName(1);
        facilityThreeName = facilityName(2);
        facilityFourName = facilityName(3);

        facilityOneText.setText(facilityOneName);
        facilityTwoText.setText(facilityTwoName);
        facilityThreeText.setText(facilityThreeName);
        facilityFourText.setText(facilityFourName);

        // Icon setup
        try {

            // The icons load in order inside one try. If the array has fewer than four objects,
            // the null from optJSONObject throws, the remaining icons are skipped and only a log
            // line is written. With two facilities, icons one and two load and three and four stay
            // unset.
            DrawableRequestBuilder<String> imageRequestFOne = Glide.with(this).load("https://icons.example/general/" + facilities.optJSONObject(0).optString("icon"));
            imageRequestFOne.placeholder(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFOne.error(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFOne.animate(R.anim.activityfadein);
            imageRequestFOne.into(facilityOneImage);

            DrawableRequestBuilder<String> imageRequestFTwo = Glide.with(this).load("https://icons.example/general/" + facilities.optJSONObject(1).optString("icon"));
            imageRequestFTwo.placeholder(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFTwo.error(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFTwo.animate(R.anim.activityfadein);
            imageRequestFTwo.into(facilityTwoImage);

            DrawableRequestBuilder<String> imageRequestFThree = Glide.with(this).load("https://icons.example/general/" + facilities.optJSONObject(2).optString("icon"));
            imageRequestFThree.placeholder(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFThree.error(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFThree.animate(R.anim.activityfadein);
            imageRequestFThree.into(facilityThreeImage);

            DrawableRequestBuilder<String> imageRequestFFour = Glide.with(this).load("https://icons.example/general/" + facilities.optJSONObject(3).optString("icon"));
            imageRequestFFour.placeholder(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFFour.error(getResources().getDrawable(R.drawable.dalvotix_icon_padding));
            imageRequestFFour.animate(R.anim.activityfadein);
            imageRequestFFour.into(facilityFourImage);
        } catch (Exception e) {
            Logger.error("error image");
        }
    }

    /**
     * Uses the name plus the type in brackets unless the two match ignoring case: roomName
     * "Deluxe" with roomType "VIP" gives "Deluxe (VIP)", while "VIP" with "vip" gives "VIP". The
     * span applies the custom font to the whole title.
     */
    private void setupToolbar() {
        toolbarTitle = !roomName.equalsIgnoreCase(roomType) ? roomName + " (" + roomType + ")" : roomName;

        SpannableString toolbarString = new SpannableString(toolbarTitle);
        toolbarString.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, toolbarString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The action bar is set again on each call, so the call from applyRoomDetail replaces the
        // title set during onCreate.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(toolbarString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Booking continues only after a successful return from the login started in onClick; a
        // cancelled login leaves the screen unchanged.
        if ((requestCode == loginRequestCode) && (resultCode == RESULT_OK)) {
            // This is a case-sensitive match. A "Kelas" room type asks about payment first; any
            // other type checks availability directly. Both paths run checkAvailability before
            // the booking opens.
            if(roomType.contains("Kelas")) showPaymentDialog();
            else checkAvailability(roomId);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtSeeAllFasilitas:
                Intent seeAllFacility = new Intent(this, RoomDetailFacilityActivity.class);
                // Sent as a JSON string that RoomDetailFacilityActivity parses back. A tap before
                // facilities have loaded does nothing.
                if(facilities == null) break;
                seeAllFacility.putExtra("fasilitaskamar", facilities.toString());
                startActivity(seeAllFacility);
                break;

            case R.id.imgRoomDetail:
                if(images == null) break;
                Intent photoViewer = new Intent(this, PhotoViewerActivity.class);
                photoViewer.putExtra("gambar", images.toString());
                startActivity(photoViewer);
                break;

            case R.id.btnRoomBook:
                // Logged-in users go straight to the availability check, without the payment
                // question. Other users are offered login, and booking resumes in onActivityResult
                // once login succeeds.
                if(!AppUtils.isLoggedIn(preferences)) {
                    AppUtils.showTwoButtonDialog(RoomDetailActivity.this,
                            getResources().getString(R.string.please_login_to_book_this_room),
                            getResources().getString(R.string.later),
                            getResources().getString(R.string.login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent loginIntent = new Intent(RoomDetailActivity.this, LoginActivity.class);
                                    // The result comes back to onActivityResult under
                                    // loginRequestCode.
                                    startActivityForResult(loginIntent, loginRequestCode);
                                }
                            });
                } else {
                    checkAvailability(roomId);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. The intent extras supply roomId before the requests use it, and
        // views must be bound before setupToolbar and the loaders touch the toolbar and progress
        // bar. The two requests then run at the same time.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomdetail);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // The same private preferences instance is later passed to AppUtils.isLoggedIn.
        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        // Baca Intent Extras
        readIntentExtras();

        // Bind Layout
        bindViews();

        // Setup toolbar
        setupToolbar();

        // Load data
        loadRoomDetail();

        // Load fasilitas
        loadFacilities();

        // Tracking
        trackRoomDetail(roomType, hospitalName, String.valueOf(preferences.getBoolean("login_status", false)));
    }

    /**
     * Returns true for every item; only Home/Up has an effect, which is to close this screen.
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
        // Tagged on each resume, so coming back from a viewer or from booking counts as another
        // view.
        Localytics.tagScreen("Room Detail");
    }

    /**
     * Looks up the views and applies the HelveticaNeue typeface to every text view and to the book
     * button. It then registers this activity as the click listener for the three tappable views.
     */
    private void bindViews() {
        roomFacilityTitle = (TextView) findViewById(R.id.txtFasilitasKamar);
        facilityOneText = (TextView) findViewById(R.id.txtFasilitasOne);
        facilityTwoText = (TextView) findViewById(R.id.txtFasilitasTwo);
        facilityThreeText = (TextView) findViewById(R.id.txtFasilitasThree);
        facilityFourText = (TextView) findViewById(R.id.txtFasilitasFour);
        cancelationText = (TextView) findViewById(R.id.txtRoomCancelation);
        cancelationDetail = (TextView) findViewById(R.id.txtRoomCancelationDetail);
        priceText = (TextView) findViewById(R.id.txtRoomPrice);
        seeAllFacilitiesText = (TextView) findViewById(R.id.txtSeeAllFasilitas);

        roomImage = (ImageView) findViewById(R.id.imgRoomDetail);
        facilityOneImage = (ImageView) findViewById(R.id.imgFasilitasOne);
        facilityTwoImage = (ImageView) findViewById(R.id.imgFasilitasTwo);
        facilityThreeImage = (ImageView) findViewById(R.id.imgFasilitasThree);
        facilityFourImage = (ImageView) findViewById(R.id.imgFasilitasFour);

        bookButton = (Button) findViewById(R.id.btnRoomBook);

        toolbar = (Toolbar) findViewById(R.id.toolbarRoomDetail);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        // Typeface
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        roomFacilityTitle.setTypeface(typeface);
        facilityOneText.setTypeface(typeface);
        facilityTwoText.setTypeface(typeface);
        facilityThreeText.setTypeface(typeface);
        facilityFourText.setTypeface(typeface);
        cancelationText.setTypeface(typeface);
        cancelationDetail.setTypeface(typeface);
        priceText.setTypeface(typeface);
        seeAllFacilitiesText.setTypeface(typeface);
        bookButton.setTypeface(typeface);

        seeAllFacilitiesText.setOnClickListener(this);
        roomImage.setOnClickListener(this);
        bookButton.setOnClickListener(this);

        // Sesuaikan dengan versi SDK Android-nya
        Window window = getWindow();
        // Clears the translucent status flag, then tints the status bar on Lollipop and later;
        // older versions keep the default colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    /**
     * Sends hospital, room, dates and ids to BookingActivity with "bpjs" set to false. The "harga"
     * extra is copied from this activity's own launching intent.
     */
    private void openBooking() {

        Intent bookIntent = new Intent(RoomDetailActivity.this, BookingActivity.class);

        bookIntent.putExtra("Rumahsakit", hospitalName);
        bookIntent.putExtra("Kamar", roomName);
        bookIntent.putExtra("tanggal", bookingDate);
        bookIntent.putExtra("TanggalRuangans", roomDates);
        bookIntent.putExtra("rsId", hospitalId);
        bookIntent.putExtra("kamarId", roomId);
        bookIntent.putExtra("harga", getIntent().getStringExtra("harga"));
        bookIntent.putExtra("bpjs", false);

        startActivity(bookIntent);
    }

    /**
     * Reads the room id, name and purpose. Only purpose "book" (in any case) also reads the date
     * extras and the inpatient flag; for any other purpose the dates become empty strings and the
     * flag is false.
     */
    private void readIntentExtras() {
        if(!getIntent().getExtras().isEmpty()) {
            roomId = getIntent().getStringExtra("id");
            roomName = getIntent().getStringExtra("nama");

            purpose = getIntent().getStringExtra("Purpose");
            if(purpose.equalsIgnoreCase("book")) {
                bookingDate = getIntent().getStringExtra("tanggal");
                roomDates = getIntent().getStringExtra("TanggalRuangans");
                inpatientLevel = getIntent().getBooleanExtra("level_inpatient", false);
            } else {
                bookingDate = "";
                roomDates = "";
                inpatientLevel = false;
            }
        }
    }

    /**
     * Requests the room's facilities; on success it stores the array and fills the slots, and on
     * failure it only reports the error to analytics.
     */
    private void loadFacilities() {
        progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();

        RoomFacilityRepository repository = application.getRestAdapter().createRepository(RoomFacilityRepository.class);
        repository.getRoomFacilities(roomId, new Adapter.JsonArrayCallback() {

            @Override
            public void onError(Throwable error) {
                reportError("getFasilitasKamar", error.getMessage());
            }

            @Override
            public void onSuccess(JSONArray dataArray) {
                progressBar.setVisibility(View.GONE);
                facilities = dataArray;
                bindFacilities();
            }
        });
    }

    /**
     * Requests the room detail; on failure the server's message is shown as a toast and the screen
     * keeps its initial contents.
     */
    private void loadRoomDetail() {
        progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();

        RoomDetailRepository roomDetailRepository = application.getRestAdapter().createRepository(RoomDetailRepository.class);
        roomDetailRepository.getRoomDetail(roomId, new Adapter.JsonObjectCallback() {

            @Override
            public void onError(Throwable error) {
                progressBar.setVisibility(View.GONE);
                reportError("getRoomDetail", error.getMessage());
                Toast.makeText(RoomDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject dataObject) {
                progressBar.setVisibility(View.GONE);
                applyRoomDetail(dataObject);
            }
        });
    }

    /**
     * Tags a "Response Error" event with the name of the failed request and its message; all three
     * request callbacks use it.
     */
    private void reportError(String path, String message) {
        Map<String, String> args = new HashMap<>();
        args.put("Name", path);
        args.put("Message", message);
        Localytics.tagEvent("Response Error", args);
    }

}
