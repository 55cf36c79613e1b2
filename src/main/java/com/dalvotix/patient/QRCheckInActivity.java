/*
 * Shows the signed-in user's appointments as a paged, pull-to-refresh list and lets the user open
 * the QR scanner to check in. onCreate reads the stored "uid", fixes a session timestamp, binds
 * views, wires the toolbar and list, asks for camera and storage permissions, then loads page 0.
 * loadAppointments is the one loader: it takes its page number from the EndlessScrollListener. The
 * refreshing and loadingMore flags, shared with the swipe and scroll callbacks, decide whether a
 * reply clears, replaces or appends items. The scanner is started for a result, and a RESULT_OK
 * reply reloads page 0 and shows a success or failure dialog, while errors and an empty first page
 * show the no-connection panel.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.booking.CheckinAdapter;
import app.repository.JanjiRepository;
import app.core.ui.EndlessScrollListener;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

import org.json.JSONArray;

public class QRCheckInActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    RecyclerView appointmentList;
    SwipeRefreshLayout swipeRefresh;
    CheckinAdapter appointmentAdapter;
    EndlessScrollListener scrollListener;
    /**
     * Set once in onCreate and sent with every page request, so all pages and refreshes in one
     * session share the same value.
     */
    String timestamp;

    /**
     * True from a pull-to-refresh until the next reply, so onSuccess knows to clear the adapter
     * and stop the spinner.
     */
    boolean refreshing = false;
    /**
     * True while a later page is being requested, so onLoadMore does not start another request
     * until onSuccess or onError clears it.
     */
    boolean loadingMore = false;

    SharedPreferences preferences;

    LinearLayout linNoConnection;
    TextView txtNoticeCheckin, txtAppointment, txtTitleNoConnection;
    Button btnNoConnection;

    Typeface noticeTypeface, noConnectionTypeface;

    /**
     * All three are requested together under code 4, but onRequestPermissionsResult checks only
     * the first result, the camera.
     */
    static String[] cameraPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Request code for the scanner launch; onActivityResult ignores results that carry any other
     * code.
     */
    static int scanRequestCode = 1;
    int sdkVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_checkin);

        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;
        timestamp = String.valueOf(System.currentTimeMillis());

        checkExtras();
        // bindViews must run before setupToolbar and setupRecyclerView, which use the views it
        // looks up, and setupRecyclerView must run before loadAppointments, which reads the page
        // from scrollListener.
        bindViews();
        setupToolbar();
        setupRecyclerView();
        requestCameraPermissions();
        loadAppointments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qr_code_checkin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The add action opens the same scanner as the QR image; the method returns true for every
        // item, so super is never consulted.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add:
                openScanner();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == scanRequestCode){
            if(resultCode == RESULT_OK){
                // Resetting to page 0 sends the reload through the setItems branch of onSuccess,
                // so the list shows the state after check-in.
                scrollListener.setCurrentPage(0);
                loadAppointments();

                // The status is compared case-insensitively, so "OK" also counts as success; any
                // other value, including the "failed" the scanner sends on a network error, takes
                // the failure dialog. On success, the dialog's button closes this screen.
                if(data.getStringExtra("status").equalsIgnoreCase("ok")){
                    AppUtils.showNeutralDialog(QRCheckInActivity.this,
                            "Anda telah berhasil check-in terhadap Janji Konsultasi anda di " + data.getStringExtra("rs") + ", silakan langsung menunggu ke ruang dokter " + data.getStringExtra("doctor"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                }else{
                    // The first listener belongs to the "no" button and only dismisses the dialog.
                    AppUtils.showTwoButtonDialog(QRCheckInActivity.this,
                            "Anda telah gagal check-in terhadap Janji Konsultasi anda, apakah anda ingin mendaftar konsultasi dokter secara mandiri melalui gadget anda?",
                            getResources().getString(R.string.no),
                            getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                }

            }
        }
    }

    /**
     * Click listener
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgQrCode:
                openScanner();
                break;
            // Only btnNoConnection is registered as this listener in bindViews.
            case R.id.btnNoConnection:
                openHome();
                break;
        }
    }

    /**
     * Check permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 4:{
                // An empty result array, as when the request is cancelled, counts as a refusal; a
                // refused storage permission alone shows nothing because only index 0, the camera,
                // is checked.
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    AppUtils.showNeutralDialog(QRCheckInActivity.this,
                            getResources().getString(R.string.you_need_to_allow_access_camera),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                }
                break;
            }

            default:
                // Codes other than 4 are not produced by this class and go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set up toolbar
     */
    private void setupToolbar(){
        // toolbar stays null until bindViews has run, so the order in onCreate matters here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("QR code check-in");
    }

    /**
     * Bind views
     */
    private  void bindViews(){
        txtNoticeCheckin = (TextView) findViewById(R.id.txtNoticeCheckin);
        txtAppointment = (TextView) findViewById(R.id.txtAppointment);
        txtTitleNoConnection = (TextView) findViewById(R.id.txtTitleNoConnection);

        ImageView imgNoConnection = (ImageView) findViewById(R.id.imgNoConnection);
        ImageView imgQrCode = (ImageView) findViewById(R.id.imgQrCode);

        LinearLayout linNotice = (LinearLayout) findViewById(R.id.linNotice);
        linNoConnection = (LinearLayout) findViewById(R.id.linNoConnection);

        btnNoConnection = (Button) findViewById(R.id.btnNoConnection);

        toolbar = findViewById(R.id.toolbarQrCheckin);
        appointmentList = findViewById(R.id.recyclerAppointmentList);
        swipeRefresh = findViewById(R.id.swipeContainer);

        // Both typefaces load the same font, so notice and no-connection texts look alike.
        noticeTypeface = FontCache.loadTypeface(this, "HelveticaNeue");
        noConnectionTypeface = FontCache.loadTypeface(this, "HelveticaNeue");

        txtNoticeCheckin.setTypeface(noticeTypeface);
        txtAppointment.setTypeface(noticeTypeface);
        txtTitleNoConnection.setTypeface(noConnectionTypeface);
        btnNoConnection.setTypeface(noConnectionTypeface);

        btnNoConnection.setOnClickListener(this);

        // scrollListener is assigned later, in setupRecyclerView; this callback reads it only when
        // the user pulls, after onCreate has finished.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                // Going back to page 0 makes onSuccess clear the old items and then set the first
                // page, rather than appending to them.
                scrollListener.setCurrentPage(0);
                loadAppointments();
            }
        });
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        Window window = getWindow();
        // The translucent flag is cleared on every version, but the blue2 status bar colour is
        // only set on API 21 and above, where setStatusBarColor exists.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Setup recycler view
     */
    private void setupRecyclerView() {
        // The adapter starts empty; the first loadAppointments reply fills it through setItems.
        JSONArray items = new JSONArray();
        appointmentAdapter = new CheckinAdapter(this, items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        appointmentList.setAdapter(appointmentAdapter);
        appointmentList.setHasFixedSize(true);
        appointmentList.setLayoutManager(linearLayoutManager);
        appointmentList.setItemAnimator(new DefaultItemAnimator());
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Prevents overlapping page requests. The flag is cleared in onSuccess for
                // pages after the first, or in onError.
                if (!loadingMore) {
                    // While the list is computing layout the call is skipped and loadingMore stays
                    // false, so a later onLoadMore call can try again.
                    if (!appointmentList.isComputingLayout()) {
                        loadAppointments();
                        loadingMore = true;
                    }
                }
            }
        };
        appointmentList.addOnScrollListener(scrollListener);
        // Page 0 is set before onCreate calls loadAppointments, so the first request asks for the
        // first page.
        scrollListener.setCurrentPage(0);
    }

    /**
     * Open QR code scanner activity
     */
    private void openScanner(){
        Intent scannerIntent = new Intent(this, QRScannerActivity.class);
        // The uid extra is always put, as an empty string if none is stored, so the scanner's uid
        // is never null when opened from here and unknown codes go to check-in rather than the
        // "not registered" dialog.
        scannerIntent.putExtra("uid", preferences.getString("uid",""));
        startActivityForResult(scannerIntent, scanRequestCode);
    }

    /**
     * Open home
     */
    private void openHome(){
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP removes activities above an existing HomeActivity in the task, including this
        // one, instead of stacking another home screen on top.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * Check extras
     */
    private void checkExtras(){
        if(getIntent().getExtras() !=  null && !getIntent().getExtras().isEmpty()){

        }
    }

    /**
     * Load ongoing appointments
     */
    private void loadAppointments() {
        // Hides a no-connection panel left by an earlier failure before the new request goes out.
        showAppointmentList();

        DalvotixApplication dalvotixApplication = (DalvotixApplication) getApplication();
        JanjiRepository appointmentRepository = dalvotixApplication.getRestAdapter().createRepository(JanjiRepository.class);
        // Sends the stored uid (empty string if missing), the listener's current page and the
        // session timestamp.
        appointmentRepository.listJanjiByUid(preferences.getString("uid", ""), scrollListener.getCurrentPage(), timestamp, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable throwable) {
                // Both flags are reset on error so that later pulls and scrolls can request again;
                // the views are left alone if the activity is already finishing.
                refreshing = false;
                loadingMore = false;
                if (!isFinishing()) {
                    swipeRefresh.setRefreshing(false);
                    linNoConnection.setVisibility(View.VISIBLE);
                    appointmentList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                Logger.info("test qr1 "+jsonArray.length()+" "+scrollListener.getCurrentPage());

                // An empty first page shows the no-connection panel even though the request
                // succeeded; an empty later page leaves the list visible and changes nothing.
                if (jsonArray.length() == 0 && scrollListener.getCurrentPage() == 0) {
                    Logger.info("test qr2 "+jsonArray.length()+" "+scrollListener.getCurrentPage());

                    linNoConnection.setVisibility(View.VISIBLE);
                    appointmentList.setVisibility(View.GONE);
                }

                // On refresh the old items are cleared before page 0 is set. The spinner stops
                // here on success, or in onError.
                if (refreshing) {
                    appointmentAdapter.clear();
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                }

                // Page 0 replaces the items and later pages append; for example, a reply for page
                // 2 with 10 entries adds those 10 below the current ones and clears loadingMore.
                if (scrollListener.getCurrentPage() == 0) {
                    appointmentAdapter.setItems(jsonArray);
                } else {
                    appointmentAdapter.appendItems(jsonArray);
                    loadingMore = false;
                }
            }
        });
    }

    /**
     * Show appointment list
     */
    private void showAppointmentList(){
        linNoConnection.setVisibility(View.GONE);
        appointmentList.setVisibility(View.VISIBLE);
    }

    /**
     * Request camera permissions
     */
    private void requestCameraPermissions() {
        // Runtime permissions exist from Android 6; if any one of the three is denied, all three
        // are requested with code 4, and older versions ask for nothing here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)){
            requestPermissions(cameraPermissions, 4);
        }
    }
}
