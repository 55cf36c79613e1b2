/*
 * Shows the details of one hospital whose id comes from the launching intent. onCreate binds the
 * views, creates the three tab fragments and then fetches the hospital JSON, which showHospital
 * spreads over the header and hands to the tabs. A tab whose views are ready can also ask for the
 * data through setCurrentPage. The dataLoaded and per-tab loaded flags decide which of these two
 * paths feeds a tab. Recommending and reporting need a login: without one, a login screen is
 * started for a result, and pendingAction replays the action in onActivityResult. Leaving by back
 * or up returns the changed recommendation count and state to the caller.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import app.booking.BaseFragment;
import app.booking.HospitalDetailFragment;
import app.booking.SectionsPagerAdapter;
import app.repository.HospitalDetailRepository;
import app.repository.LaporRepository;
import app.repository.RecommendationRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.Logger;
import app.util.MainThreadPoster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalDetailActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    public TabLayout tabLayout;
    public ImageView coverImage,recommendIcon;
    /**
     * actionRecommend and actionReport are the values pendingAction can hold, and requestLogin is
     * the request code for the login screen; actionRecommend and requestLogin share the value 1
     * but are compared against different variables.
     */
    public static int actionReport = 2, actionRecommend = 1, requestLogin = 1;
    /**
     * recommendCount is the count after local toggles and originalRecommend is the count the
     * server sent at load; leaving the screen compares the two to choose the activity result.
     */
    public int pendingAction, recommendCount, originalRecommend,sdkVersion;
    /**
     * facilities and paymentMethods hold JSON array text, kept so onPendingResult can rebuild the
     * profile bundle after showHospital has run.
     */
    public String id, hospitalName, typeLabel, address, description, facilities = "", paymentMethods = "";
    /**
     * dataLoaded turns true only at the end of showHospital, and until then onPendingResult
     * ignores every request; levelInpatient stays true until a response overrides it.
     */
    public boolean isRecommended = false, dataLoaded = false, isVerified = false, levelInpatient = true;
    public Dialog reportDialog;
    public ProgressBar progressBar;
    public SharedPreferences preferences;
    public NestedScrollView scrollView;
    public TextView nameView,kelasView, nameUnscrollView, typeUnscrollView,recommendCountView;
    public ActionBar actionBar;
    public Toolbar toolbar;
    public RelativeLayout enlargeLayout, nameLayout;
    public CollapsingToolbarLayout collapsingToolbar;
    public ViewPager viewPager;

    private List<Fragment> mFragments = new ArrayList<>();

    public Typeface typeface;

    /**
     * Bound to the main looper, so the delayed cover-image load runs on the UI thread.
     */
    public Handler handler;
    /**
     * The response's gambar array, null until a response arrives; onClick checks it for null
     * before opening the photo viewer.
     */
    public JSONArray images;

    /**
     * The three fragments are created in bindViews, and these references are how showHospital and
     * onPendingResult push data into them.
     */
    public HospitalDetailFragment profileFragment;
    public HospitalDetailDoctorFragment doctorFragment;
    public BaseFragment inpatientFragment;

    public LatLng latLng;

    private ArrayList<MarkerOptions> markerOptions = new ArrayList<>();
    private ArrayList<Marker> mMarkers = new ArrayList<>();

    /**
     * Boxed and null until showHospital fills them; optDouble yields NaN, not null, when a
     * coordinate is missing.
     */
    public Double latitude, longitude;
    public String uid;

    public GoogleMap map;
    /**
     * hospitalId comes from the intent and is used for the fetch and for reports, while id comes
     * from the response and is used for recommendations and tab bundles; slug builds the share
     * link.
     */
    public String hospitalId,slug;
    /**
     * Set once a tab has received its bundle, so showHospital does not feed the same tab a second
     * time.
     */
    public boolean profileLoaded = false, doctorLoaded = false, inpatientLoaded=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitaldetail);
        sdkVersion=Build.VERSION.SDK_INT;
        handler = new Handler(Looper.getMainLooper());
        // The uid field falls back to the text "null" when no uid is stored, while the fetch below
        // falls back to an empty string instead.
        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        uid = preferences.getString("uid", "null");
        readIntentId();
        bindViews();
        setupToolbar();

        loadHospital(hospitalId,preferences.getString("uid",""));

    }

    public final void readIntentId() {
        // When the intent carries no extras, hospitalId is left null and that null is what gets
        // passed to the fetch.
        if (!getIntent().getExtras().isEmpty())
            hospitalId = getIntent().getStringExtra("id");
    }

    public final void setupToolbar() {
        // The toolbar becomes the support action bar, with an up arrow that onOptionsItemSelected
        // handles as android.R.id.home.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);


        // Palette generation runs asynchronously on the decoded logo bitmap; the callback does not
        // read the palette and simply sets both scrims to white.
        Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.dalvotix_new_logo_x)).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {

                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.white));
                collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.white));

            }
        });
    }

    public final void bindViews() {

        nameView = findViewById(R.id.txtNama);
        kelasView = findViewById(R.id.txtKelas);
        nameUnscrollView = findViewById(R.id.txtNamaUnscroll);
        typeUnscrollView = findViewById(R.id.txtTipeUnscroll);
        recommendCountView = findViewById(R.id.txtRekomendasi);
        recommendIcon = findViewById(R.id.imgRekomendasi);

        coverImage = findViewById(R.id.imgHospitalDetailCover);
        enlargeLayout = findViewById(R.id.relEnlarge);
        nameLayout = findViewById(R.id.relHospitalName);
        collapsingToolbar = findViewById(R.id.collapsingToolbar);
        scrollView = findViewById(R.id.nestedScrollHospitalList);

        toolbar = findViewById(R.id.toolbarHospitalDetail);
        progressBar = findViewById(R.id.progressBusy);
        viewPager = findViewById(R.id.vpHospital);
        tabLayout = findViewById(R.id.tabHospital);

        // Fonts come from FontCache, so repeated lookups of the same face can share one loaded
        // Typeface.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        Typeface boldTypeface = FontCache.loadTypeface(this, "HelveticaNeueBold");
        nameView.setTypeface(typeface);
        kelasView.setTypeface(typeface);
        nameUnscrollView.setTypeface(typeface);
        typeUnscrollView.setTypeface(typeface);
        recommendCountView.setTypeface(typeface);

        enlargeLayout.setOnClickListener(this);
        recommendCountView.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        recommendIcon.setOnClickListener(this);

        // Show the small name header once the content is scrolled, hide it again at the top
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                try {
                    // Between 1 and 49 pixels neither branch runs, so the headers keep their last
                    // state: scrolling from 60 back up to 30 leaves them visible until the scroll
                    // reaches exactly 0.
                    if (scrollY >= 50) {
                        kelasView.setVisibility(View.VISIBLE);
                        nameView.setVisibility(View.VISIBLE);
                    }
                    if (scrollY == 0) {
                        kelasView.setVisibility(View.GONE);
                        nameView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }

        });



        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), HospitalDetailActivity.this);
        JSONObject object = new JSONObject();

        // Tab order is Profile, Dokter then Inpatient, matching tabs 1, 2 and 3 in onPendingResult.
        sectionsPagerAdapter.addFragment(profileFragment = new HospitalDetailFragment(), "Profile");


        sectionsPagerAdapter.addFragment(doctorFragment = new HospitalDetailDoctorFragment(), "Dokter");

        sectionsPagerAdapter.addFragment(inpatientFragment = new HospitalDetailInpatientFragment(), "Inpatient");

        // The fragments are added before the adapter is attached, so the tab positions match the
        // order in which addFragment was called.
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        Window window = getWindow();
        // setStatusBarColor exists only from API 21, hence the version check; on older devices
        // only the translucent flag is cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * The repository comes from the application's REST adapter. Success hands the whole JSON
     * object to showHospital. Failure only hides the spinner, so dataLoaded stays false and no tab
     * ever receives data.
     */
    public final void loadHospital(String id, String uid) {

        HospitalDetailRepository hospitalDetailRepository = ((DalvotixApplication) getApplication())
                .getRestAdapter().createRepository(HospitalDetailRepository.class);

        hospitalDetailRepository.fetchHospitalDetail(id, uid, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                showHospital(object);

            }

            @Override
            public void onError(Throwable error) {
                progressBar.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Copies fields from the response into the activity fields, fills the header views, schedules
     * two delayed UI steps and finally feeds the tabs. Missing strings read as empty and missing
     * booleans as false; this relies on opt* lookups, which do not throw.
     */
    public final void showHospital(final JSONObject hospital) {
        id = hospital.optString("id");
        hospitalName = hospital.optString("nama");
        typeLabel = getResources().getString(R.string.tipe)+" "+hospital.optString("kelas");

        slug = hospital.optString("slug");


        // buildHospitalInfo maps tipe, jenis and kelas to localized words, and its result is what
        // the header views show.
        typeLabel = buildHospitalInfo(hospital.optString("tipe"), hospital.optString("jenis"), hospital.optString("kelas"));
        images = hospital.optJSONArray("gambar");
        isVerified = hospital.optBoolean("isVerified");
        isRecommended = hospital.optBoolean("clickRekomendasi");
        originalRecommend = hospital.optInt("rekomendasi");
        levelInpatient = hospital.optBoolean("level_inpatient");
        // The two counts start equal, so leaving without toggling produces RESULT_CANCELED.
        recommendCount = originalRecommend;

        // Runs one second later on the main handler. The URL is a fixed prefix plus the nama of
        // the first image. If gambar is missing or empty, the chained opt calls yield null, the
        // catch logs the failure, and no load is started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DrawableRequestBuilder<String> builder = Glide.with(HospitalDetailActivity.this).load("https://s3-ap-southeast-1.amazonaws.com/public-assets/" + hospital.optJSONArray("gambar").optJSONObject(0).optString("nama"));
                    // The logo is shown while the image loads and the clinic illustration replaces
                    // it if the load fails; the fade animation plays when the image arrives.
                    builder.placeholder(getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
                    builder.error(getResources().getDrawable(R.drawable.illustrasi_klinik));
                    builder.animate(R.anim.activityfadein);

                    builder.into(coverImage);
                } catch (Exception e) {
                    Logger.error("error image");
                }
            }
        }, 1000);

        SpannableString s = new SpannableString(hospitalName);
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // A single space keeps the collapsing toolbar from drawing a title; the name is shown in
        // the header TextViews instead.
        collapsingToolbar.setTitle(" ");

        nameView.setText(hospitalName);
        nameUnscrollView.setText(hospitalName);

        typeUnscrollView.setText(typeLabel);

        kelasView.setText(typeLabel);
        // toggleRecommend later parses this label to compute the new count, so the label must hold
        // a plain integer.
        recommendCountView.setText(String.valueOf(originalRecommend));


        if(isRecommended){
            recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lovefilled_red1_24dp));
        }else{
            recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_loveempty_black2_24dp));
        }

        // Grow the name header and shrink the cover for every extra line of the hospital name
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nameUnscrollView.getLineCount() > 1) {

                    int extraLines = nameUnscrollView.getLineCount() - 1;
                    int bottomPadding = 22;
                    int nameHeightDp = 70 + (bottomPadding * extraLines);
                    int coverHeightDp =240 - (bottomPadding * extraLines);

                    int layoutHeight = (int) getResources().getDisplayMetrics().density * nameHeightDp;
                    int coverHeightPx =  (int) getResources().getDisplayMetrics().density * coverHeightDp;
                    nameLayout.getLayoutParams().height=layoutHeight;
                    coverImage.getLayoutParams().height = coverHeightPx;


                }
            }
        }, 1000);
        // The spinner is hidden as soon as the header is filled, even though the cover image and
        // height changes are still pending.
        progressBar.setVisibility(View.GONE);

        // Joins five address parts with ", ". A missing part reads as an empty string but keeps
        // its comma, giving text such as "Jl X, , City, Region, 12345".
        address = hospital.optJSONObject("alamat").optString("jalan") + ", "
                + hospital.optJSONObject("alamat").optString("district") + ", "
                + hospital.optJSONObject("alamat").optString("city") + ", "
                + hospital.optJSONObject("alamat").optString("region") + ", "
                + hospital.optJSONObject("alamat").optString("postcode");

        description = hospital.optString("deskripsi");

        latitude = hospital.optJSONObject("posisi").optDouble("lat");
        longitude = hospital.optJSONObject("posisi").optDouble("lng");
        // Kept as JSON text because Bundle carries strings; the profile tab receives the same text
        // under the same keys.
        facilities = hospital.optJSONArray("FasilitasRss").toString();
        paymentMethods = hospital.optJSONArray("MetodePembayarans").toString();

        // Set before the tabs are fed, so a tab that calls setCurrentPage from now on receives
        // data directly.
        dataLoaded = true;
        // Each flag stops a second feed here once a tab has already received its data through
        // onPendingResult, which ran first. A profile tab without views yet asks for it itself.
        if(!profileLoaded && profileFragment.getView() != null) {

            Bundle data = new Bundle();
            data.putString("id", id);
            data.putString("lokasi", address);
            data.putString("deskripsi", description);
            data.putDouble("lat", latitude);
            data.putDouble("lng", longitude);
            data.putString("FasilitasRss", hospital.optJSONArray("FasilitasRss").toString());
            data.putString("MetodePembayarans", hospital.optJSONArray("MetodePembayarans").toString());
            data.putString("nama", hospitalName);


            profileFragment.bindArguments(data);
            profileLoaded = true;
        }
            // The doctor and inpatient tabs are fed without checking whether their views exist,
            // unlike the profile tab.
            if(!doctorLoaded){
                Bundle dataDoctor = new Bundle();
                dataDoctor.putString("id", id);
                dataDoctor.putString("nama", hospitalName);
                dataDoctor.putBoolean("isVerified", isVerified);

                doctorFragment.restoreFromBundle(dataDoctor);
                doctorLoaded=true;
            }

            if(!inpatientLoaded){
                Bundle dataInpatient = new Bundle();
                dataInpatient.putString("id", id);
                dataInpatient.putString("nama", hospitalName);
                dataInpatient.putBoolean("level_inpatient", levelInpatient);

                inpatientFragment.loadArguments(dataInpatient);
                inpatientLoaded=true;
            }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, or a login that ends without RESULT_OK, does nothing. pendingAction
        // is not cleared, but it is only read after a successful login.
        if (requestCode == requestLogin && resultCode == RESULT_OK) {
            if (pendingAction == actionRecommend)
                toggleRecommend();
            else if (pendingAction == actionReport)
                showReportDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the counts are compared. For example, liking and then unliking goes 12→13→12 and
        // returns RESULT_CANCELED, even though two requests were sent. A changed count travels as
        // a string under rekomendasi, together with the boolean is_recommend.
        if (recommendCount != originalRecommend) {
            getIntent().putExtra("rekomendasi", String.valueOf(recommendCount));
            getIntent().putExtra("is_recommend", isRecommended);
            setResult(RESULT_OK, getIntent());
        } else {
            setResult(RESULT_CANCELED);
        }


        finish();

    }

    @Override
    public void onClick(View v) {
        // Tapping the count label and tapping the heart icon both toggle the recommendation. The
        // cover opens the photo viewer with the image array as JSON text, and only once a response
        // has set images.
        switch (v.getId()) {
            case R.id.txtRekomendasi:
                toggleRecommend();
                break;
            case R.id.imgHospitalDetailCover:
                if (images != null) {
                    Intent intent = new Intent(this, PhotoViewerActivity.class);
                    intent.putExtra("gambar", images.toString());
                    startActivity(intent);
                }
                break;
            case R.id.imgRekomendasi:
                toggleRecommend();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hospital_detail, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home case repeats the result logic of onBackPressed. The method returns true for
        // every item, handled or not.
        switch (id) {
            case R.id.action_report:
                showReportDialog();
                break;
            case R.id.action_share:
                shareHospital();
                break;
            case android.R.id.home:
                if (recommendCount != originalRecommend) {
                    getIntent().putExtra("rekomendasi", String.valueOf(recommendCount));
                    getIntent().putExtra("is_recommend", isRecommended);
                    setResult(RESULT_OK, getIntent());
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                break;
        }

        return true;
    }

    public final void shareHospital() {

        // The share link is a fixed web prefix plus the slug from the response; before any
        // response the slug is null and the text ends in "null".
        String shortUrl = "https://api.health-finder.example/rumah-sakit/"+slug;

        String templateMessage = "Hey check out this awesome health service places at: " + shortUrl;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, templateMessage);
        shareIntent.setType("text/plain");
        // The plain-text SEND intent is started directly, so the system decides how to offer the
        // receiving apps.
        startActivity(shareIntent);
    }

    /**
     * A new dialog is built on each call, and the reportDialog field always points to the latest
     * one, which sendReport dismisses. Without a login, the login prompt stores actionReport and
     * starts login for a result, so onActivityResult reopens this dialog after a successful login.
     */
    public void showReportDialog() {
        if (AppUtils.isLoggedIn(preferences)) {


            reportDialog = new Dialog(this);
            reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reportDialog.setContentView(R.layout.dialog_report);

            TextView tvTitle = reportDialog.findViewById(R.id.txtTitle);
            TextView tvDoctorName = reportDialog.findViewById(R.id.txtDoctorName);
            TextView tvSubmit = reportDialog.findViewById(R.id.txtSubmit);
            TextView tvCancel = reportDialog.findViewById(R.id.txtCancel);

            final CheckBox checkWrongData = reportDialog.findViewById(R.id.checkWrongData);
            final CheckBox checkUnpleasant = reportDialog.findViewById(R.id.checkUnpleasant);

            final EditText edtReport = reportDialog.findViewById(R.id.edtReport);

            tvTitle.setTypeface(typeface, Typeface.BOLD);
            tvDoctorName.setTypeface(typeface);
            tvSubmit.setTypeface(typeface);
            tvCancel.setTypeface(typeface);

            checkWrongData.setTypeface(typeface);
            checkUnpleasant.setTypeface(typeface);
            edtReport.setTypeface(typeface);

            tvDoctorName.setText(hospitalName);
            int drawable;
            // Ripple drawables need API 21, so older devices get a plain gray clickable
            // background.
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                drawable = R.drawable.gray_clickable;
            } else {
                drawable = R.drawable.ripple_effect;
            }
            tvSubmit.setBackgroundResource(drawable);
            tvCancel.setBackgroundResource(drawable);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportDialog.dismiss();
                }
            });
            tvSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty comment sends nothing and leaves the dialog open; ticking the
                    // checkboxes alone is not enough to submit.
                    if (!edtReport.getText().toString().equalsIgnoreCase(""))
                        sendReport(checkWrongData.isChecked(), checkUnpleasant.isChecked(), edtReport.getText().toString());
                }
            });

            reportDialog.show();

        } else {

            AppUtils.showLoginDialog(this, getResources().getString(R.string.please_login_to_report), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(HospitalDetailActivity.this, LoginActivity.class);
                    pendingAction = actionReport;
                    startActivityForResult(intent, requestLogin);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


        }
    }

    /**
     * Builds the report payload. The target is the intent's hospitalId, and is_doctor is false so
     * the report is about a hospital. On success the dialog closes and a confirmation appears; on
     * failure nothing happens and the dialog stays open.
     */
    public final void sendReport(boolean problemData, boolean problemExp, String report) {
        LaporRepository reportRepository = ((DalvotixApplication) getApplication())
                .getRestAdapter().createRepository(LaporRepository.class);

        JSONObject object = new JSONObject();

        try {
            object.put("id_purpose", hospitalId);
            object.put("is_doctor", false);
            object.put("is_problem_data", problemData);
            object.put("is_problem_experience", problemExp);
            // Same "null" fallback as the uid field when no uid is stored.
            object.put("uid", preferences.getString("uid", "null"));
            object.put("detail", report);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reportRepository.submitReport(object, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                reportDialog.dismiss();
                AppUtils.showNeutralDialog(HospitalDetailActivity.this, getResources().getString(R.string.your_report_sent), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }

    /**
     * The request is sent first and the UI is updated at once without waiting for it. The new
     * count is the label's number plus or minus one; for example "12" while not recommended
     * becomes 13 with a filled heart. Without a login, the dialog's login button stores
     * actionRecommend and starts login for a result.
     */
    public final void toggleRecommend() {
        if (AppUtils.isLoggedIn(preferences)) {
            recommendHospital(id, preferences.getString("uid", "null"));
            if (!isRecommended) {
                recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lovefilled_red1_24dp));
                recommendCount = Integer.valueOf(recommendCountView.getText().toString()) + 1;
                recommendCountView.setText(String.valueOf(recommendCount));
                isRecommended = true;
            } else {
                recommendIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_loveempty_black2_24dp));
                recommendCount = Integer.valueOf(recommendCountView.getText().toString()) -1;
                recommendCountView.setText(String.valueOf(recommendCount));
                isRecommended = false;
            }
        } else {
            AppUtils.showTwoButtonDialog(
                    HospitalDetailActivity.this,
                    getResources().getString(R.string.please_login_to_recommend),
                    getResources().getString(R.string.later),
                    getResources().getString(R.string.login),
                    new DialogInterface.OnClickListener() {
                        @Override

                        public void onClick(DialogInterface dialog, int which) {
                            // The first listener belongs to the later button and only closes the
                            // prompt.
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HospitalDetailActivity.this, LoginActivity.class);
                            pendingAction = actionRecommend;
                            startActivityForResult(intent, requestLogin);
                        }
                    });

        }

    }

    /**
     * The same request is sent whether the user is adding or withdrawing a recommendation; which
     * one applies is left to the server.
     */
    public final void recommendHospital(String idHospital, String uid) {
        RecommendationRepository recommendationRepository = ((DalvotixApplication) getApplication())
                .getRestAdapter().createRepository(RecommendationRepository.class);
        recommendationRepository.submitRecommendation(idHospital, uid, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // The status is compared without regard to case. On success, recommendCount takes
                // the server's count, falling back to originalRecommend if the key is absent; the
                // label is not changed here.
                if (object.optString("status").equalsIgnoreCase("success")) {
                    recommendCount = object.optInt("rekomendasi", originalRecommend);

                }
            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }

    /**
     * Maps the raw fields to localized words. Any type other than mother-and-child or maternity
     * counts as general, and any jenis other than Pemerintah counts as private. For example,
     * "Spesialisasi Ibu dan Anak", "Swasta" and "B" on a 1080px-wide screen give mother_and_child,
     * privat, hospital and coma_type plus " B". A kelas outside A–D passes through unchanged, with
     * no suffix.
     */
    public final String buildHospitalInfo(String type, String jenis, String kelas) {

        String finalType = "", finalJenis = "", finalKelas = kelas, typeSuffix = "";

        if (type.contains("Spesialisasi ")) {
            // replace removes every occurrence of the prefix, not only a leading one.
            type = type.replace("Spesialisasi ", "");
        }

        if (type.equalsIgnoreCase("Ibu dan Anak")) {
            finalType = getResources().getString(R.string.mother_and_child);
        } else if (type.equalsIgnoreCase("Bersalin")) {
            finalType = getResources().getString(R.string.maternity);
        } else {
            finalType = getResources().getString(R.string.general);
        }

        if (jenis.equalsIgnoreCase("Pemerintah")) {
            finalJenis = getResources().getString(R.string.state);
        } else {
            finalJenis = getResources().getString(R.string.privat);
        }


        if (kelas.equalsIgnoreCase("A")) {
            finalKelas = getResources().getString(R.string.hospital);
            typeSuffix = getResources().getString(R.string.coma_type) + " A";
        } else if (kelas.equalsIgnoreCase("B")) {
            finalKelas = getResources().getString(R.string.hospital);
            typeSuffix = getResources().getString(R.string.coma_type) + " B";
        } else if (kelas.equalsIgnoreCase("C")) {
            finalKelas = getResources().getString(R.string.hospital);
            typeSuffix = getResources().getString(R.string.coma_type) + " C";
        } else if (kelas.equalsIgnoreCase("D")) {
            finalKelas = getResources().getString(R.string.hospital);
            typeSuffix = getResources().getString(R.string.coma_type) + " D";
        }
        // The class suffix is left out on narrow screens
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // The width is in pixels, not dp, so the 480 cutoff depends on the screen density.
        display.getSize(point);
        int width = point.x;
        if (width <= 480) {
            typeSuffix = "";
        }



        // The four parts are placed into the hospital_info format string in this order.
        return getResources().getString(R.string.hospital_info, finalType, finalJenis, finalKelas, typeSuffix);




    }


    @Override
    public void onPause() {
        super.onPause();
        // Registered in onResume and unregistered here, so the activity is registered with
        // MainThreadPoster only while it is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainThreadPoster.getInstance().register(this);
    }


    // A tab calls this once its views exist, to ask for the hospital data.
    public void setCurrentPage(int page) {
        // The page number is passed through unchanged, so it uses the same 1-to-3 tab numbering.
        onPendingResult(page);
    }

    // Hands the loaded hospital data to the tab that asks for it: 1 profile, 2 doctors, 3 inpatient
    public void onPendingResult(int tab) {
        // A request that arrives before dataLoaded is dropped, and that tab then depends on
        // showHospital's feed. Unlike showHospital, this path does not check the loaded flags, so
        // a tab that asks again is fed again. Numbers outside 1–3 are ignored.
        if (tab == 1) {
            if (dataLoaded) {



                Bundle data = new Bundle();
                data.putString("id", id);
                data.putString("lokasi", address);
                data.putString("deskripsi", description);
                data.putDouble("lat", latitude);
                data.putDouble("lng", longitude);
                // Uses the stored JSON text because the response object is not kept after
                // showHospital.
                data.putString("FasilitasRss", facilities);
                data.putString("MetodePembayarans", paymentMethods);
                data.putString("nama", hospitalName);

                profileFragment.bindArguments(data);
                profileLoaded = true;
            }
        } else if (tab == 2) {
            if(dataLoaded) {


                Bundle dataDoctor = new Bundle();
                dataDoctor.putString("id", id);
                dataDoctor.putString("nama", hospitalName);
                dataDoctor.putBoolean("isVerified", isVerified);

                doctorFragment.restoreFromBundle(dataDoctor);
                doctorLoaded = true;


            }
        } else if (tab == 3) {


            if( dataLoaded) {



                Bundle dataInpatient = new Bundle();
                dataInpatient.putString("id", id);
                dataInpatient.putString("nama", hospitalName);
                dataInpatient.putBoolean("level_inpatient", levelInpatient);

                inpatientFragment.loadArguments(dataInpatient);
                inpatientLoaded=true;

            }
    }


}


        @Override
        public void onMapClick(LatLng latLng) {
            // The tapped point is ignored: the full map screen always opens on the hospital's own
            // name and coordinates.
            Intent intent = new Intent(HospitalDetailActivity.this, HospitalMapsActivity.class);
            intent.putExtra("nama", hospitalName);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude",longitude);
            startActivity(intent);
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // Places one marker at the stored coordinates with its info window already open and
            // centers the camera there without changing the zoom. This activity then receives map
            // and marker clicks, and the map toolbar is turned off.
            map = googleMap;
            latLng = new LatLng(latitude,longitude);


            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.title(hospitalName);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_blue2_24dp));

            map.addMarker(options).showInfoWindow();

            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            map.setOnMapClickListener(this);
            map.setOnMarkerClickListener(this);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);

        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning false keeps the map's default marker behaviour, which centers the camera
            // and shows the info window.
            return false;
        }
}
