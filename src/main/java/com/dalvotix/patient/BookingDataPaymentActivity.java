/*
 * Lets a patient choose how a booking will be paid and, for the "bpjs" choice, attach two
 * pictures: the BPJS card in slot 0 and the referral letter in slot 1. Each picture comes from the
 * camera or the gallery. On apply, the attached pictures are uploaded to S3 one after another, and
 * the launching intent is returned as the result. It carries the payment type, the uploaded object
 * names and the picture uris. Parallel per-slot lists (uris, bitmaps, checkedList, pendingUris)
 * are shared by capture, result handling and upload. selectedIndex picks the slot being edited,
 * and uploadIndex the slot being uploaded.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import app.repository.AppVersionRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One click listener serves the four payment buttons and the picture slots, dispatching on view id
 * in onClick.
 */
public class BookingDataPaymentActivity extends AppCompatActivity implements View.OnClickListener{
    public TextView paymentMethodText,paymentMethodInfoText,bpjsText,pribadiText,perusahaanText,bpjsDetailText,bpjsDetailInfoText,
            bpjsCardText,bpjsCardInfoText,bpjsReferralText,bpjsReferralInfoText,asuransiText;
    public ImageView imgBpjsCard,imgBpjsCardPh,imgBpjsReferral1,imgBpjsReferral1Ph;
    public Toolbar toolbar;
    public RelativeLayout relBpjs, relPribadi,relPerusahaan, relBpjsDetail, relBpjsCard,relBpjsReferral1, relBpjsReferral2, relAsuransi;
    public Typeface typeface;
    public SharedPreferences preferences;
    public Dialog dialog;
    public ProgressBar progressBar;
    public boolean bpjs;
    /**
     * selectedIndex is the slot being edited (0 card, 1 referral) and stays -1 until a slot is
     * tapped. uploadIndex starts at -1 and is incremented at the start of every uploadImage call,
     * so the first upload uses slot 0.
     */
    public int sdkVersion,selectedIndex = -1, uploadIndex = -1;
    /**
     * Requested together under request code 4. onRequestPermissionsResult only checks the first
     * result, which is CAMERA.
     */
    public static String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * These lists are indexed by slot and padded to two entries by initLists. Updates insert at
     * the slot and then remove the element pushed to slot + 1, so their sizes stay fixed.
     */
    public ArrayList<Boolean> checkedList = new ArrayList<>();
    public ArrayList<Bitmap> bitmaps = new ArrayList<>();
    public ArrayList<Uri> uris = new ArrayList<>();
    /**
     * Holds the raw file uri of a camera picture taken on API levels above M, so uploadImage can
     * read the file directly. It is null for gallery picks and empty slots.
     */
    public ArrayList<Uri> pendingUris = new ArrayList<>();
    /**
     * Names of the uploaded S3 objects, seeded from the "gambar" extra and returned under the same
     * key.
     */
    public ArrayList<String> imageList = new ArrayList<>();
    /**
     * Takes one of "bpjs", "Langsung", "company" or "insurance" once onClick selects a payment
     * button. s3Id and s3Key are filled asynchronously by fetchS3Credentials.
     */
    public String paymentType = "",s3Id="",s3Key="";
    /**
     * Rounds the downscale ratio down to a power of two, with 1 as the floor. For example, 13.3
     * floors to 13, and highestOneBit gives 8. A ratio of 1.0 gives 1, and anything below 1 floors
     * to 0, which returns 1.
     */
    public static int computeSampleSize(double scale) {
        int initialSize = (int) Math.floor(scale);
        int roundedSize;
        roundedSize = Integer.highestOneBit(initialSize);
        if (roundedSize == 0) {
            return 1;
        } else {
            return roundedSize;
        }
    }
    /**
     * The file uploaded for the current slot. It is set by copyToCache or from pendingUris, then
     * replaced by the compressed copy.
     */
    public File tempFile;
    @Override
    public void onClick(View v) {
        String paymentTypeS = "";
        switch (v.getId()){
            case R.id.relBpjs:
                relBpjs.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                bpjsText.setTextColor(getResources().getColor(R.color.white));
                relPribadi.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                pribadiText.setTextColor(getResources().getColor(R.color.black2));
                relPerusahaan.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                perusahaanText.setTextColor(getResources().getColor(R.color.black2));
                relAsuransi.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                asuransiText.setTextColor(getResources().getColor(R.color.black2));
                relBpjsDetail.setVisibility(View.VISIBLE);
                paymentTypeS = "bpjs";
                break;
            case R.id.relPribadi:
                relBpjs.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bpjsText.setTextColor(getResources().getColor(R.color.black2));
                relPribadi.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                pribadiText.setTextColor(getResources().getColor(R.color.white));
                relPerusahaan.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                perusahaanText.setTextColor(getResources().getColor(R.color.black2));
                relAsuransi.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                asuransiText.setTextColor(getResources().getColor(R.color.black2));
                relBpjsDetail.setVisibility(View.GONE);
                paymentTypeS = "Langsung";
                break;
            case R.id.relPerusahaan:
                relBpjs.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bpjsText.setTextColor(getResources().getColor(R.color.black2));
                relPribadi.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                pribadiText.setTextColor(getResources().getColor(R.color.black2));
                relPerusahaan.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                perusahaanText.setTextColor(getResources().getColor(R.color.white));
                relAsuransi.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                asuransiText.setTextColor(getResources().getColor(R.color.black2));
                relBpjsDetail.setVisibility(View.GONE);
                paymentTypeS = "company";
                break;
            case R.id.relAsuransi:
                relBpjs.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                bpjsText.setTextColor(getResources().getColor(R.color.black2));
                relPribadi.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                pribadiText.setTextColor(getResources().getColor(R.color.black2));
                relPerusahaan.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                perusahaanText.setTextColor(getResources().getColor(R.color.black2));
                relAsuransi.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                asuransiText.setTextColor(getResources().getColor(R.color.white));
                relBpjsDetail.setVisibility(View.GONE);
                paymentTypeS = "insurance";
                break;
            // A slot tap records which slot the picture dialog edits and returns early, so
            // paymentType keeps its current value.
            case R.id.relBpjsCard:
                selectedIndex = 0;
                showImageSourceDialog();
                return;
            case R.id.relBpjsReferral1:
                selectedIndex = 1;
                showImageSourceDialog();
                return;
            // Any view with no case here returns without touching paymentType, including
            // relBpjsReferral2, whose listener bindViews registers.
            default:
                return;
        }
        // Only reached from a payment-button case. A bindViews performClick therefore also sets
        // paymentType.
        paymentType = paymentTypeS;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_datapayment);
        readIntentExtras();
        initLists();
        bindViews();
        fetchS3Credentials();
        setupToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: picture taken with the camera, 3: picture picked from the gallery
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // openCamera already stored the output uri for selectedIndex, so the camera result
                // is decoded from uris rather than from data.
                Bitmap bitmap = decodeBitmap(uris.get(selectedIndex));
                // Inserting at the slot and removing the element pushed to slot + 1 replaces the
                // entry in place. For example, with bitmaps [null, null] and slot 1, add gives
                // [null, b, null] and remove(2) gives [null, b].
                bitmaps.add(selectedIndex, bitmap);
                checkedList.add(selectedIndex, true);
                ImageView placeholder;
                if (selectedIndex == 0) {
                    imgBpjsCard.setImageBitmap(bitmaps.get(selectedIndex));
                    placeholder = imgBpjsCardPh;
                } else {
                    imgBpjsReferral1.setImageBitmap(bitmaps.get(selectedIndex));
                    placeholder = imgBpjsReferral1Ph;
                }
                placeholder.setVisibility(View.GONE);
                bitmaps.remove(selectedIndex + 1);
                checkedList.remove(selectedIndex + 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // A gallery pick replaces the slot's uri with the picked content uri. The bitmap is
            // rotated according to the file found at its media path.
            String path = getPathFromUri(data.getData());
            try {
                Bitmap bitmap = AppUtils.correctOrientation(path, decodeBitmap(data.getData()));
                bitmaps.add(selectedIndex, bitmap);
                uris.add(selectedIndex, data.getData());
                checkedList.add(selectedIndex, true);
                ImageView placeholder;
                if (selectedIndex == 0) {
                    imgBpjsCard.setImageBitmap(bitmaps.get(selectedIndex));
                    placeholder = imgBpjsCardPh;
                } else {
                    imgBpjsReferral1.setImageBitmap(bitmaps.get(selectedIndex));
                    placeholder = imgBpjsReferral1Ph;
                }
                placeholder.setVisibility(View.GONE);
                bitmaps.remove(selectedIndex + 1);
                uris.remove(selectedIndex + 1);
                checkedList.remove(selectedIndex + 1);
                // Clearing the pending camera file makes uploadImage copy this slot from its
                // gallery uri instead.
                replaceUri(selectedIndex, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Cancelled or other results leave the image source dialog open.
            return;
        }
        // dialog was created by showImageSourceDialog before either request was started.
        dialog.dismiss();
    }

    /**
     * Inflates the menu whose action_apply item onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    /**
     * Apply either starts the upload chain for "bpjs" or returns at once with empty picture lists.
     * The home button returns RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_apply:
                if (paymentType.equalsIgnoreCase("bpjs")) {
                    // After initLists, checkedList always has two entries, so this test comes down
                    // to slot 0 holding a uri.
                    if (!checkedList.isEmpty() && checkedList.size() >= 1 && uris.get(0) != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        uploadImage();
                    } else {
                        String message = getResources().getString(R.string.please_fill);
                        // The message names the ID card when slot 0 has no uri.
                        if (uris.get(0) == null) {
                            message += " " + getResources().getString(R.string.bpjs_id_card);
                        } else {
                            message += " " + getResources().getString(R.string.bpjs_referral_letters);
                        }
                        AppUtils.showNeutralDialog(this, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    // The launching intent is reused as the result, so extras it already carried
                    // are returned too.
                    getIntent().putExtra("Payment", paymentType);
                    getIntent().putExtra("gambar",new ArrayList<>());
                    getIntent().putExtra("gambars",new ArrayList<>());

                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                break;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return true;
    }

    /**
     * Request code 4 comes from the camera button in showImageSourceDialog. Only a granted CAMERA
     * permission, the first in PERMISSIONS, leads on to the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reports the screen to Localytics each time it becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Booking Data Payment");
    }

    /**
     * Builds a timestamped JPEG path under Pictures/HealthApp without creating the file. It
     * returns null when the folder cannot be made, and also for any argument other than 2.
     */
    public static File createImageFile(int i) {
        // Create an image file path
        File imgFile = null;
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HealthApp");

        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                Logger.error("oops, cannot find uri file");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (i == 2) {
            imgFile = new File(storageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return imgFile;
    }

    /**
     * Creates an empty JPEG under Pictures/HealthApp, whose prefix tells slot 0 (card) from any
     * other slot (referral letter).
     */
    public final File createTempImageFile(int index) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String suffix;
        if (index == 0){
            suffix = "bpjs-id-card";
        } else {
            suffix = "bpjs-referral-letter";
        }
        String imageFileName = "IMG_" + timeStamp + suffix;
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HealthApp");
        if (!storageDir.exists()) {
            new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "HealthApp").mkdirs();
        }

        // createTempFile puts random digits between the prefix and ".jpg", so two pictures taken
        // within the same second still get distinct names. It throws IOException if the folder is
        // missing, which sends openCamera to its fallback.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    public Uri getUriFromFile(int i) {
        return Uri.fromFile(createImageFile(i));
    }

    /**
     * Sets the toolbar as the action bar, with an Up arrow and a title drawn over its whole length
     * in HelveticaNeue. It needs bindViews to have set toolbar first.
     */
    public final void setupToolbar() {
        SpannableString s = new SpannableString(getResources().getString(R.string.payment_method));
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    /**
     * For each of the two slots, adds false to checkedList. When uris has no entry at the slot or
     * holds null there, it appends null to uris, bitmaps and pendingUris. With no pictures passed
     * in, this yields two-element lists of null plus [false, false].
     */
    public final void initLists(){
        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;
        for (int i = 0; i < 2; i++){
            checkedList.add(false);
            if (uris.size() < i + 1 || uris.get(i) == null){
                uris.add(null);
                bitmaps.add(null);
                pendingUris.add(null);
            }
        }
    }
    /**
     * Looks up the views, applies the HelveticaNeue typeface and previews any pictures passed in.
     * It then registers click listeners and preselects the payment button matching paymentType.
     */
    public final void bindViews(){
        paymentMethodText = findViewById(R.id.txtPaymentMethod);
        paymentMethodInfoText = findViewById(R.id.txtPaymentMethodInfo);
        bpjsText = findViewById(R.id.txtBpjs);
        pribadiText = findViewById(R.id.txtPribadi);
        perusahaanText = findViewById(R.id.txtPerusahaan);
        asuransiText = findViewById(R.id.txtAsuransi);
        bpjsDetailText = findViewById(R.id.txtBpjsDetail);
        bpjsDetailInfoText = findViewById(R.id.txtBpjsDetailInfo);
        bpjsCardText = findViewById(R.id.txtBpjsCard);
        bpjsCardInfoText = findViewById(R.id.txtBpjsCardInfo);
        bpjsReferralText = findViewById(R.id.txtBpjsReferral);
        bpjsReferralInfoText = findViewById(R.id.txtBpjsReferralInfo);
        ImageView imgBpjsReferral2Ph = findViewById(R.id.imgBpjsReferral2Ph);
        imgBpjsCard = findViewById(R.id.imgBpjsCard);
        imgBpjsCardPh = findViewById(R.id.imgBpjsCardPh);
        imgBpjsReferral1 = findViewById(R.id.imgBpjsReferral1);
        imgBpjsReferral1Ph = findViewById(R.id.imgBpjsReferral1Ph);
        imgBpjsCard = findViewById(R.id.imgBpjsCard);
        ImageView imgBpjsReferral2 = findViewById(R.id.imgBpjsReferral2);
        relBpjs = findViewById(R.id.relBpjs);
        relPribadi = findViewById(R.id.relPribadi);
        relPerusahaan = findViewById(R.id.relPerusahaan);
        relBpjsDetail = findViewById(R.id.relBpjsDetail);
        relBpjsCard = findViewById(R.id.relBpjsCard);
        relBpjsReferral1 = findViewById(R.id.relBpjsReferral1);
        relBpjsReferral2 = findViewById(R.id.relBpjsReferral2);
        relAsuransi = findViewById(R.id.relAsuransi);
        toolbar = findViewById(R.id.toolbarBookingDataPayment);
        LinearLayout linDataPasien = findViewById(R.id.linDataPasien);
        LinearLayout linPaymentMethod = findViewById(R.id.linPaymentMethod);
        progressBar = findViewById(R.id.progressBusy);

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        paymentMethodText.setTypeface(typeface);
        paymentMethodInfoText.setTypeface(typeface);
        bpjsText.setTypeface(typeface);
        pribadiText.setTypeface(typeface);
        perusahaanText.setTypeface(typeface);
        asuransiText.setTypeface(typeface);
        bpjsDetailText.setTypeface(typeface);
        bpjsDetailInfoText.setTypeface(typeface);
        bpjsCardText.setTypeface(typeface);
        bpjsCardInfoText.setTypeface(typeface);
        bpjsReferralText.setTypeface(typeface);
        bpjsReferralInfoText.setTypeface(typeface);

        // Pictures restored from the intent are shown in both the image view and its placeholder.
        if (uris.size() >= 1 && uris.get(0) != null){
            try {
                Bitmap myBitmap = decodeBitmap(uris.get(0));
                imgBpjsCard.setImageBitmap(myBitmap);
                imgBpjsCardPh.setImageBitmap(myBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (uris.size() >= 2 && uris.get(1) != null){
            try {
                Bitmap myBitmap = decodeBitmap(uris.get(1));
                imgBpjsReferral1.setImageBitmap(myBitmap);
                imgBpjsReferral1Ph.setImageBitmap(myBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        relBpjs.setOnClickListener(this);
        relPribadi.setOnClickListener(this);
        relPerusahaan.setOnClickListener(this);
        relAsuransi.setOnClickListener(this);
        relBpjsCard.setOnClickListener(this);
        relBpjsReferral1.setOnClickListener(this);
        relBpjsReferral2.setOnClickListener(this);

        // performClick runs onClick, so preselecting a button also sets its style, detail panel
        // and paymentType.
        if(paymentType.equalsIgnoreCase("company"))
        {
            relPerusahaan.performClick();
        }
        else if(paymentType.equalsIgnoreCase("insurance")){
            relAsuransi.performClick();
        }
        else if(paymentType.equalsIgnoreCase("Langsung")){
            relPribadi.performClick();
        }else{
            // When paymentType matches none of the three, the bpjs extra decides. If BPJS is not
            // offered, its button and panel are hidden and "Langsung" is selected instead.
            if(bpjs)
                relBpjs.performClick();
            else{
                relBpjs.setVisibility(View.GONE);
                relBpjsDetail.setVisibility(View.GONE);
                relPribadi.performClick();
            }
        }

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from Lollipop onward.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            w.setStatusBarColor(getResources().getColor(R.color.blue2));
        }

    }

    /**
     * Reads the payment type, the bpjs flag and previously attached pictures. It runs before
     * initLists, so passed uris take the first slots.
     */
    public final void readIntentExtras(){
        if (!getIntent().getExtras().isEmpty()){
            paymentType = getIntent().getStringExtra("Payment");
            bpjs = getIntent().getBooleanExtra("bpjs",false);
            if (getIntent().hasExtra("gambars")){
                for (int i = 0; i<getIntent().getStringArrayListExtra("gambars").size(); i++){
                    // Each "gambars" entry is appended as a uri, and its bitmap is decoded and
                    // rotated. A failed decode is only logged.
                    uris.add(Uri.parse(getIntent().getStringArrayListExtra("gambars").get(i)));
                    String path = getPathFromUri(uris.get(i));
                    try {
                        Bitmap bitmap = AppUtils.correctOrientation(path,decodeBitmap(uris.get(i)));
                        bitmaps.add(i,bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            // "gambar_nougat" uris are appended after those from "gambars".
            if (getIntent().hasExtra("gambar_nougat")){
                for (int i = 0; i<getIntent().getStringArrayListExtra("gambar_nougat").size(); i++){
                    uris.add(Uri.parse(getIntent().getStringArrayListExtra("gambar_nougat").get(i)));
                }
            }

            // Replaces imageList, so uploads append to the names already returned earlier.
            if (getIntent().hasExtra("gambar")){
                imageList = getIntent().getStringArrayListExtra("gambar");
            }
        }
    }

    /**
     * Fetches the S3 key pair asynchronously at start-up. uploadImage reads s3Id and s3Key when it
     * runs, so they hold whatever this callback has stored by then.
     */
    public final void fetchS3Credentials(){
        DalvotixApplication application = (DalvotixApplication) getApplication();
        AppVersionRepository repository = application.getRestAdapter().createRepository(AppVersionRepository.class);
        repository.fetchConfidential(new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString yields a default rather than throwing when a key is absent.
                s3Id = response.optString("s3_id");
                s3Key = response.optString("s3_key");
            }

            // On failure the credential fields keep their initial values.
            @Override
            public void onError(Throwable e) {

            }
        });
    }
    /**
     * Resolves a uri to a filesystem path through the media store's DATA column. When the resolver
     * returns no cursor, the uri's own path is used.
     */
    public final String getPathFromUri(Uri uri){
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null){
            return uri.getPath();
        } else {
            // Reads the first row only, since a single image uri is expected.
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }
    /**
     * Sets the pending uri for a slot in place by inserting and then removing the element shifted
     * to current + 1. current must be below pendingUris.size().
     */
    public final void replaceUri(int current,Uri uri){
        pendingUris.add(current,uri);
        pendingUris.remove(current + 1);
    }
    /**
     * Builds the camera/gallery chooser for selectedIndex. It shows a preview when that slot
     * already has a bitmap, and keeps the dialog in a field so onActivityResult can dismiss it.
     */
    public final void showImageSourceDialog(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_source);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtCamera = dialog.findViewById(R.id.txtCamera);
        TextView txtGallery = dialog.findViewById(R.id.txtGallery);
        ImageView imgReview = dialog.findViewById(R.id.imgReview);
        LinearLayout linCamera = dialog.findViewById(R.id.linCamera);
        LinearLayout linGallery = dialog.findViewById(R.id.linGallery);

        if (!bitmaps.isEmpty() && bitmaps.size() > selectedIndex && bitmaps.get(selectedIndex) != null){
            imgReview.setVisibility(View.VISIBLE);
            imgReview.setImageBitmap(bitmaps.get(selectedIndex));
        }

        txtTitle.setTypeface(typeface, Typeface.BOLD);
        txtCamera.setTypeface(typeface);
        txtGallery.setTypeface(typeface);

        linCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from M onward. If any of the three is denied, the
                // camera opens later from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                        || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                    requestPermissions(getPERMISSIONS(),4);
                } else {
                    openCamera();
                }
            }
        });
        linGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galIntent = new Intent(Intent.ACTION_PICK);
                galIntent.setType("image/*");
                startActivityForResult(galIntent, 3);
            }
        });
        dialog.show();
    }
    /**
     * Reserves an output file for the camera picture, stores its uri in the selected slot and
     * launches the camera under request code 1.
     */
    public void openCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Above M, the camera app receives a FileProvider content uri under the authority
        // "<package>.provider". The raw file uri goes to pendingUris.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                // Parsing an absolute path gives a uri whose getPath returns that path. This
                // allows the File to be rebuilt here and in uploadImage.
                Uri uriNougat = Uri.parse(createTempImageFile(selectedIndex).getAbsolutePath());
                replaceUri(selectedIndex,uriNougat);
                String authority = getApplicationContext().getPackageName() + ".provider";
                Logger.info("provider name " + authority);
                uriNougat = androidx.core.content.FileProvider.getUriForFile(this, authority, new File(uriNougat.getPath()));
                uris.add(selectedIndex,uriNougat);
                uris.remove(selectedIndex+1);
            } catch (IOException ex) {
                // If the temp file cannot be created, a timestamped file from createImageFile(2)
                // is used. pendingUris keeps its previous value for the slot.
                Uri uriNougat = androidx.core.content.FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", createImageFile(2));
                uris.add(selectedIndex,uriNougat);
                uris.remove(selectedIndex+1);
            }
            // Lets the camera app write through the content uri.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uris.add(selectedIndex,getUriFromFile(2));
            uris.remove(selectedIndex+1);
        }
        // EXTRA_OUTPUT makes the camera write to the slot's uri, which onActivityResult decodes.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uris.get(selectedIndex));
        startActivityForResult(takePictureIntent, 1);
    }
    /**
     * Copies the picture behind a content uri into a new temp file in the cache directory and
     * stores it in tempFile for uploadImage. Its prefix is chosen by uploadIndex (0 card,
     * otherwise referral letter).
     */
    public final void copyToCache(Uri sourceUri){
        ContentResolver resolver = this.getContentResolver();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        String autoPrefix;
        if (uploadIndex == 0){
           autoPrefix = "bpjs-id-card";
        } else {
            autoPrefix = "bpjs-referral-letter";
        }
        try {
            inputStream = resolver.openInputStream(sourceUri);
            // If openInputStream fails first, tempFile keeps its previous value.
            tempFile = File.createTempFile(autoPrefix, ".jpg", this.getCacheDir());
            fileOutputStream = new FileOutputStream(tempFile,false);
            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((read = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
            }
            fileOutputStream.flush();
        } catch (IOException e) {
            // Errors are only logged; uploadImage then continues with whatever tempFile holds.
            Logger.error(e.toString());
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
            if (fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }

    }
    /**
     * Decodes a downscaled bitmap whose longer side is roughly 300 px or more. It reads the uri
     * twice: once for the bounds only, then for the sampled pixels. It returns null when the
     * bounds cannot be read.
     */
    public Bitmap decodeBitmap(Uri uri)throws IOException {
        // Decode image size only
        ContentResolver resolver = getContentResolver();
        InputStream stream = resolver.openInputStream(uri);
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        boundsOptions.inDither = true;
        boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // With inJustDecodeBounds, only outWidth and outHeight are filled. The stream is consumed,
        // so the second pass must open a new one.
        BitmapFactory.decodeStream(stream, null, boundsOptions);
        stream.close();

        int rotatedWidth, rotatedHeight;

        rotatedWidth = boundsOptions.outWidth;
        rotatedHeight = boundsOptions.outHeight;

        if (rotatedWidth == -1 || rotatedHeight == -1) {
            return null;
        }

        int maxSide = 300;

        // For example, a 4000x3000 image gives a ratio of 4000 / 300 ≈ 13.3. The sample size is
        // then 8, so it decodes at 500x375. Images no wider or taller than 300 keep a ratio of 1
        // and are decoded whole.
        int maxSize = rotatedHeight > rotatedWidth ? rotatedHeight : rotatedWidth;
        double ratio = 1;

        if (maxSize > maxSide)
            ratio = (double) maxSize / maxSide;


        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = computeSampleSize(ratio);
        sampleOptions.inDither = true;//optional
        sampleOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional

        stream = resolver.openInputStream(uri);
        Bitmap sampledBitmap = BitmapFactory.decodeStream(stream, null, sampleOptions);
        stream.close();

        return sampledBitmap;
    }
    /**
     * Uploads the slot at the next uploadIndex. Each completed upload calls back into this method
     * for the following slot, until the last filled slot finishes and the activity returns its
     * result. A failure steps uploadIndex back, so applying again retries the same slot.
     */
    public final void uploadImage(){
        uploadIndex++;
        try {
            // The slot must be marked as set by a picture result and hold a uri. Otherwise nothing
            // is uploaded in this call.
            if (!checkedList.isEmpty()
                    && checkedList.size() > uploadIndex
                    && checkedList.get(uploadIndex)
                    && uris.get(uploadIndex) != null){
                // Only a camera picture has a pending file; a gallery pick is copied from its uri
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && pendingUris.get(uploadIndex) != null) {
                    // A camera picture taken above M is read straight from its file.
                    tempFile = new File(pendingUris.get(uploadIndex).getPath());
                }else{
                    // Gallery picks, and camera pictures taken on M and below, are copied to the
                    // cache first because their uri may not be a readable file path.
                    copyToCache(uris.get(uploadIndex));
                }
                // Compresses to at most 1024x1024 at quality 100. tempFile then points to the
                // compressed copy, and that copy is the one uploaded and later deleted.
                id.zelory.compressor.Compressor compressor = new id.zelory.compressor.Compressor(this);
                compressor.setMaxWidth(1024);
                compressor.setMaxHeight(1024);
                compressor.setQuality(100);
                tempFile = compressor.compressToFile(tempFile);

                // The S3 client uses whatever key pair fetchS3Credentials has stored so far.
                com.amazonaws.services.s3.AmazonS3 s3Client = new com.amazonaws.services.s3.AmazonS3Client(new com.amazonaws.auth.AWSCredentials() {
                    @Override
                    public String getAWSAccessKeyId() {
                        return s3Id;
                    }

                    @Override
                    public String getAWSSecretKey() {
                        return s3Key;
                    }
                });
                // The S3 client targets the AP_SOUTHEAST_1 region.
                s3Client.setRegion(com.amazonaws.regions.Region.getRegion(com.amazonaws.regions.Regions.AP_SOUTHEAST_1));
                // The system property s3.url, where set, points the upload at another S3 endpoint (path-style)
                if (System.getProperty("s3.url") != null) {
                    s3Client.setEndpoint(System.getProperty("s3.url"));
                    s3Client.setS3ClientOptions(com.amazonaws.services.s3.S3ClientOptions.builder().setPathStyleAccess(true).build());
                }

                // TransferUtility runs the upload and reports progress and state to the listener
                // below.
                TransferUtility transferUtility = new TransferUtility(s3Client,this);

                // The object key is the compressed file's name. The same name is later added to
                // imageList, and objects are stored with a private ACL.
                transferUtility.upload("bpjs.health-app.example"
                        ,tempFile.getName()
                        ,tempFile
                        ,com.amazonaws.services.s3.model.CannedAccessControlList.Private).setTransferListener(new com.amazonaws.mobileconnectors.s3.transferutility.TransferListener(){

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        long progress = (bytesCurrent/bytesTotal);
                    }

                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Upload the next image, or hand the results back once all are uploaded
                        if (state == TransferState.COMPLETED) {
                            // The static accessors read the activity's current fields when the
                            // upload completes.
                            getImageList(BookingDataPaymentActivity.this).add(getTempFile(BookingDataPaymentActivity.this).getName());
                            getTempFile(BookingDataPaymentActivity.this).delete();
                                // The chain continues only while the next slot exists and holds a
                                // uri. With both slots filled, slot 0 leads to slot 1, and slot 1
                                // then finishes.
                                if (getUploadIndex(BookingDataPaymentActivity.this) < getUris(BookingDataPaymentActivity.this).size()-1
                                        && getUris(BookingDataPaymentActivity.this).get(getUploadIndex(BookingDataPaymentActivity.this) + 1) != null){
                                retryUpload(BookingDataPaymentActivity.this);
                            } else {
                                // Only the non-null slot uris are returned as "gambars", so the
                                // next launch can restore them through readIntentExtras.
                                ArrayList<String> uriStrings = new ArrayList<>();
                                for (int i = 0; i< getUris(BookingDataPaymentActivity.this).size();i++){
                                    if (getUris(BookingDataPaymentActivity.this).get(i) != null){
                                        uriStrings.add(getUris(BookingDataPaymentActivity.this).get(i).toString());
                                    }
                                }
                                getProgressBar(BookingDataPaymentActivity.this).setVisibility(View.GONE);
                                // Returns the payment type, every uploaded object name and the
                                // picture uris in the launching intent.
                                getIntent().putExtra("Payment", getPaymentType(BookingDataPaymentActivity.this));
                                getIntent().putExtra("gambar",getImageList(BookingDataPaymentActivity.this));
                                getIntent().putExtra("gambars",uriStrings);
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        onUploadFailed(ex);
                    }
                });
            }
        } catch (Exception e){
            // Exceptions from copying, compressing or starting the transfer are handled the same
            // way as a transfer error.
            onUploadFailed(e);
        }

    }

    /**
     * Logs the error, hides the progress bar and shows the exception text in a dialog.
     */
    private void onUploadFailed(Exception e) {
        Logger.error(e.toString());
        // Undoing the increment lets the next apply retry the same slot rather than skip it.
        uploadIndex--;
        progressBar.setVisibility(View.GONE);
        AppUtils.showNeutralDialog(this, e.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Static accessors take the activity explicitly; the anonymous upload listener reaches the
     * outer instance's fields and uploadImage through them.
     */
    public static File getTempFile(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.tempFile;
    }

    public static ArrayList getImageList(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.imageList;
    }

    public static int getUploadIndex(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.uploadIndex;
    }

    public static ArrayList getUris(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.uris;
    }

    /**
     * Starts the upload of the next slot; uploadImage advances uploadIndex itself.
     */
    public static void retryUpload(BookingDataPaymentActivity bookingDataPaymentActivity) {
        bookingDataPaymentActivity.uploadImage();
    }

    public static ProgressBar getProgressBar(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.progressBar;
    }

    public static String getPaymentType(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.paymentType;
    }

    public static String[] getPERMISSIONS() {
        return PERMISSIONS;
    }

    public static String getS3Id(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.s3Id;
    }

    /**
     * Stores the new access key id and returns it; setS3Key does the same for the secret key.
     */
    public static String setS3Id(BookingDataPaymentActivity bookingDataPaymentActivity, String s3Id) {
        bookingDataPaymentActivity.s3Id = s3Id;
        return s3Id;
    }

    public static String getS3Key(BookingDataPaymentActivity bookingDataPaymentActivity) {
        return bookingDataPaymentActivity.s3Key;
    }

    public static String setS3Key(BookingDataPaymentActivity bookingDataPaymentActivity, String s3Key) {
        bookingDataPaymentActivity.s3Key = s3Key;
        return s3Key;
    }

}
