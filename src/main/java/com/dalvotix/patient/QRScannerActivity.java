/*
 * Runs a camera QR scanner and acts on each decoded code that parses as JSON. The decode callback
 * reads "receiverId": four fixed ids open AppointmentActivity with preset booking extras, or first
 * ask the user to set up patient data. Any other id is sent for check-in if the activity got a uid
 * extra, and otherwise an error dialog is shown. Check-in answers go back to the caller as
 * RESULT_OK with status, rs and doctor extras before the activity finishes. Camera start-up goes
 * through startScanning, called from setupViews, onResume and a tap on the preview, with two flags
 * keeping the permission prompt from repeating, and onPause releases the camera.
 */
package com.dalvotix.patient;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.repository.JanjiConfirmRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.strongloop.android.remoting.adapters.Adapter;

import org.json.JSONObject;

public class QRScannerActivity extends AppCompatActivity {

    /**
     * Created in setupViews during onCreate; onPause and the permission callback use it, so
     * setupViews must run before either.
     */
    CodeScanner codeScanner;
    Toolbar toolbar;
    CodeScannerView scannerView;
    TextView noticeText;

    SharedPreferences pref;
    /**
     * Set only when the launching intent has extras; when it is null, codes with an unknown
     * receiverId are rejected instead of checked in.
     */
    String uid;

    static String[] cameraPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    static int bookingRequestCode = 5;

    /**
     * True from requestPermissions until the result arrives, so the onResume that follows the
     * system dialog does not start a second request.
     */
    boolean permissionRequestPending;
    /**
     * Set after a refusal so resuming does not prompt again; cleared by a grant or by tapping the
     * preview.
     */
    boolean permissionDenied;

    int sdkVersion;
    Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        pref = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;

        String timestamp = String.valueOf(System.currentTimeMillis());

        // checkExtras runs first so uid is known before the scanner, started in setupViews, can
        // decode anything.
        checkExtras();
        setupViews();
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch startScanning has already run in setupViews; the flags keep this second
        // call from opening a second permission request.
        startScanning();
    }

    @Override
    protected void onPause() {
        // Releasing the camera while paused frees it for other screens; onResume starts the
        // preview again.
        codeScanner.releaseResources();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    /**
     * Check permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 4:{
                // Cleared whatever the outcome so a later startScanning may ask again; only the
                // first result, the camera, decides, and an empty array counts as refused.
                permissionRequestPending = false;
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    permissionDenied = false;
                    // On a grant the preview starts at once instead of waiting for the next
                    // onResume.
                    codeScanner.startPreview();
                }else{
                    permissionDenied = true;
                    AppUtils.showNeutralDialog(QRScannerActivity.this,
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
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set up toolbar
     */
    private void setupToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("QR scanner");
    }

    /**
     * Open booking page
     */
    private void openBooking(String receiverId){
        // The "patientConnected" preference decides between opening the booking screen and asking
        // for patient data first.
        if(pref.getBoolean("patientConnected", false)){
            // Every extra except rid and the payment fields below is a fixed value; only the
            // scanned receiver id changes per scan.
            Intent bookingIntent = new Intent(this, AppointmentActivity.class);
            bookingIntent.putExtra("rs", "Sample Medical Center");
            bookingIntent.putExtra("gambar_profil", "1563503067250_sample.jpeg");
            bookingIntent.putExtra("nama", "Sample Physician");

            bookingIntent.putExtra("rid", receiverId);

            bookingIntent.putExtra("id", "5d31288b2368c239a00cf77c");
            bookingIntent.putExtra("dId", "5d31288a2368c239a00cf77b");
            bookingIntent.putExtra("hid", "5d253e404529525333e27415");
            bookingIntent.putExtra("slug", "sample-medical-center");
            bookingIntent.putExtra("From", "qrscanmassive");
            bookingIntent.putExtra("payment_method", "company");
            bookingIntent.putExtra("day", "Thursday");
            bookingIntent.putExtra("date", "12 Maret 2020");
            bookingIntent.putExtra("time", "10:00-18:00");
            bookingIntent.putExtra("ils", true);
            bookingIntent.putExtra("ilpm", true);

            // Payment details depend on the scanned receiver
            if(receiverId.equalsIgnoreCase("5e2eb6b2a976d4377354dd92")){
                bookingIntent.putExtra("payment_name", "Sample Company A");
                bookingIntent.putExtra("package", "MCU A" + " Maret 2020");
            }else if(receiverId.equalsIgnoreCase("5e5f2cbd7d9fee50c1940d08")){
                bookingIntent.putExtra("payment_name", "Sample Company B");
                bookingIntent.putExtra("package", "MCU B" + " Maret 2020");
            }else if(receiverId.equalsIgnoreCase("5e5f2cbd7d9fee50c1940d09")){
                bookingIntent.putExtra("payment_name", "Sample Company C");
                bookingIntent.putExtra("package", "MCU C" + " Maret 2020");
            }else {
                bookingIntent.putExtra("payment_name", "Sample Company D");
                bookingIntent.putExtra("package", "MCU D" + " Maret 2020");
                bookingIntent.putExtra("date", "5 Maret 2020");
            }

            Logger.info("test checkin3 "+bookingIntent.getExtras().getString("package"));
            startActivity(bookingIntent);
        }else{
            // Pressing the dialog's button opens BookingDataPasienActivity for a result under
            // bookingRequestCode.
            AppUtils.showNeutralDialog(QRScannerActivity.this,
                    "Anda belum mensetting data pasien, Apakah anda ingin mensetting data pasien sekarang?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent dataPasien = new Intent(QRScannerActivity.this, BookingDataPasienActivity.class);
                            startActivityForResult(dataPasien, bookingRequestCode);
                        }
                    });
        }
    }

    /**
     * Check in at the scanned hospital and hand the answer back to the check-in screen
     */
    private void checkIn(String hospitalCode){
        DalvotixApplication dalvotixApplication = (DalvotixApplication) getApplication();
        JanjiConfirmRepository repository = dalvotixApplication.getRestAdapter().createRepository(JanjiConfirmRepository.class);
        // The scanned receiverId is sent as the hospital code together with the uid passed in by
        // the caller.
        repository.checkin(uid, hospitalCode, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString gives an empty string for missing keys, so a reply without "status"
                // reaches the caller as "" and is treated as a failure.
                returnCheckin(response.optString("status"), response.optString("rs"), response.optString("doctor"));
            }

            @Override
            public void onError(Throwable t) {
                // Errors are still returned as RESULT_OK, with status "failed" and empty names, so
                // the caller shows its failure dialog.
                returnCheckin("failed", "", "");
            }
        });
    }

    /**
     * The caller tells success from failure only by the status extra, since the result code is
     * RESULT_OK every time.
     */
    private void returnCheckin(String status, String rs, String doctor){
        Intent result = new Intent();
        result.putExtra("status", status);
        result.putExtra("rs", rs);
        result.putExtra("doctor", doctor);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Setup views
     */
    private void setupViews(){
        toolbar = findViewById(R.id.toolbarQrScanner);
        noticeText = findViewById(R.id.txtNoticeCheckin);
        LinearLayout linNotice = findViewById(R.id.linNotice);

        scannerView = findViewById(R.id.codeScannerView);
        ProgressBar progressBusy = findViewById(R.id.progressBusy);
        codeScanner = new CodeScanner(this, scannerView);
        // Called right after the scanner is created; onResume will call it again.
        startScanning();

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        noticeText.setTypeface(typeface);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }

        // The dialogs and activity starts below run inside runOnUiThread, because they must run on
        // the UI thread.
        codeScanner.setDecodeCallback(new DecodeCallback() { // Callback when a QR is scanned
            @Override
            public void onDecoded(Result result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Text that is not a JSON object throws here and ends in the catch
                            // block's "not registered" dialog.
                            JSONObject jsonObject = new JSONObject(result.getText().toString());
                            // The ids are matched case-insensitively; a code without "receiverId"
                            // gives an empty string, matches none and, with uid set, is sent to
                            // checkIn as an empty code. For example, {"receiverId":"abc"} scanned
                            // with uid set calls checkIn("abc").
                            if(jsonObject.optString("receiverId").equalsIgnoreCase("5e2eb6b2a976d4377354dd92") || jsonObject.optString("receiverId").equalsIgnoreCase("5e5f2cbd7d9fee50c1940d08") || jsonObject.optString("receiverId").equalsIgnoreCase("5e5f2cbd7d9fee50c1940d09") || jsonObject.optString("receiverId").equalsIgnoreCase("5e6077087d9fee50c1940d0a")){
                                openBooking(jsonObject.optString("receiverId"));
                            }else if(uid != null){
                                // Opened from the check-in screen: any other code is a hospital's
                                checkIn(jsonObject.optString("receiverId"));
                            }else{
                                // Reached only when the scanner was opened without a uid extra.
                                AppUtils.showNeutralDialog(QRScannerActivity.this,
                                        "Maaf, QR code yang di scan tidak terdaftar, silakan pastikan ke klinik setempat",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        }catch (Exception e){
                            // Catches both JSON parse failures and any exception from the branches
                            // above, showing the shorter "not registered" message.
                            AppUtils.showNeutralDialog(QRScannerActivity.this,
                                    "Maaf, QR code yang di scan tidak terdaftar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                });
            }
        });
        // Tapping the preview is the only way to be prompted again after a refusal, since it
        // clears permissionDenied before retrying.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionDenied = false;
                startScanning();
            }
        });
    }

    /**
     * Start scanning
     */
    private void startScanning(){
        // If the camera is denied, all three permissions are requested with code 4, once at a
        // time and not again after a refusal until the preview is tapped; otherwise scanning starts directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
            if(!permissionRequestPending && !permissionDenied){
                permissionRequestPending = true;
                requestPermissions(cameraPermissions, 4);
            }
        }else{
            codeScanner.startPreview();
        }
    }

    /**
     * Check extras
     */
    private void checkExtras(){
        // Any launch with non-empty extras sets uid, even to null when no "uid" key exists; a
        // caller that passes an empty string still gives a non-null uid.
        if(getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
            uid = getIntent().getStringExtra("uid");
        }

    }
}
