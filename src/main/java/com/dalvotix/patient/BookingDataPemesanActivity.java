/*
 * Shows an editable contact form for the person making a booking (name, email, phone), prefilled
 * from the "DalvotixPreference" shared preferences. When the user applies, the three fields must
 * be non-empty. Changed name and phone values are then sent to the server one at a time through
 * CitizenDataRepository. Each successful update records the new value in the nama or hp field and
 * calls actionApply again, which sends the next changed field. Once nothing differs, the three
 * values go back to the caller as intent extras with RESULT_OK. Email is only returned, never sent
 * by updateData, and failures are reported through Localytics and a dialog.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;
import app.repository.CitizenDataRepository;
import app.util.CustomTypefaceSpan;
import app.util.AppUtils;
import app.util.FontCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookingDataPemesanActivity extends AppCompatActivity {
    Typeface font;
    SharedPreferences preference;
    int currentApiVersion;
    /**
     * nama and hp hold the values last known to be saved on the server; actionApply compares the
     * edit boxes against them, case-insensitively, so a change only in letter case counts as
     * unchanged and is not sent.
     */
    String nama, hp;

    TextView labelFullname, labelEmail, labelPhone;
    EditText edtNama, edtEmail, edtHandphone;
    Toolbar toolbarBookingDataPemesan;
    ProgressBar progressBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_datapemesan);

        // The same preference file also supplies the "uid" that updateData sends with each change.
        preference = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        currentApiVersion = Build.VERSION.SDK_INT;
        // inisialisasiUI must run first because it looks up toolbarBookingDataPemesan, which
        // inisialisasiToolbar passes to setSupportActionBar.
        inisialisasiUI();
        inisialisasiToolbar();
    }

    private void inisialisasiUI(){
        edtNama = findViewById(R.id.edtNama);
        edtEmail = findViewById(R.id.edtEmail);
        labelFullname = findViewById(R.id.txtLabelFullName);
        labelEmail = findViewById(R.id.txtLabelEmail);
        labelPhone = findViewById(R.id.txtLabelPhone);
        edtHandphone = findViewById(R.id.edtHandphone);
        toolbarBookingDataPemesan = findViewById(R.id.toolbarBookingDataPemesan);
        LinearLayout linearLayout = findViewById(R.id.linDataPemesan);
        progressBusy = findViewById(R.id.progressBusy);

        /**Inisialisasi font**/
        font = FontCache.loadTypeface(BookingDataPemesanActivity.this, "HelveticaNeue");

        labelFullname.setTypeface(font);
        labelEmail.setTypeface(font);
        labelPhone.setTypeface(font);

        edtNama.setTypeface(font);
        edtEmail.setTypeface(font);
        edtHandphone.setTypeface(font);


        // Appends to whatever hint the layout gives, so a hint "Name" becomes "Name " followed by
        // the required string.
        edtNama.setHint(edtNama.getHint() + " " + getResources().getString(R.string.required));
        edtEmail.setHint(edtEmail.getHint() + " " + getResources().getString(R.string.required));
        edtHandphone.setHint(edtHandphone.getHint() + " " + getResources().getString(R.string.required));

        String temporaryName = preference.getString("namaPemesan", "");
        // A stored name equal to "empty" in any case means no saved booker name, and the username
        // is used instead; a missing key yields "" and is shown as is.
        if(temporaryName.equalsIgnoreCase("empty")){
            nama = preference.getString("username", "");
        }
        else{
            nama = preference.getString("namaPemesan", "");
        }

        hp = preference.getString("hpPemesan", "");

        edtNama.setText(nama);
        edtEmail.setText(preference.getString("emailPemesan", ""));
        edtHandphone.setText(hp);

        /**Membuat statusbar warna biru di Lolipop ke atas**/
        Window window = this.getWindow();
        // The translucent status bar flag is cleared so that the colour set below takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    private void inisialisasiToolbar(){
        SpannableString s = new SpannableString(getResources().getString(R.string.contact_data));
        // The span covers the whole title, from 0 to its length, so every character uses the
        // custom typeface.
        s.setSpan(new CustomTypefaceSpan(BookingDataPemesanActivity.this, "HelveticaNeue"),0 ,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbarBookingDataPemesan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    /**Membuat menu filter**/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_apply item handled below.
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    /**Item menu**/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up navigation cancels without sending or returning any field.
            setResult(RESULT_CANCELED);
            finish();
        }
        else if(id == R.id.action_apply){
            // Only truly empty text is rejected; a field holding just spaces passes this check.
            if (!edtNama.getText().toString().equalsIgnoreCase("")
                    && !edtEmail.getText().toString().equalsIgnoreCase("")
                    && !edtHandphone.getText().toString().equalsIgnoreCase("")) {
                actionApply();
            } else AppUtils.showNeutralDialog(BookingDataPemesanActivity.this, getResources().getString(R.string.please_fill_all_data), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    /**Saves one changed field per call and runs again after each successful update; returns the data once nothing changed**/
    private void actionApply(){
        // Runs on each entry, including the re-entries from onSuccess, so the spinner stays
        // visible across the chain of requests.
        if(progressBusy.getVisibility() == View.GONE){
            progressBusy.setVisibility(View.VISIBLE);
        }

        if (!nama.equalsIgnoreCase(edtNama.getText().toString())){
            // The cache is updated in onSuccess, once the server has saved the field, so the
            // re-entry from there moves on to hp, then to the result branch.
            updateData("nama", edtNama.getText().toString());
        }
        else if (!hp.equalsIgnoreCase(edtHandphone.getText().toString())){
            // The phone is only checked once the name matches, so at most one request is in flight
            // at a time.
            updateData("hp", edtHandphone.getText().toString());
        }
        else {
            // The extras are written onto the intent that started this screen, which is then
            // handed back as the result.
            getIntent().putExtra("namaPemesan", edtNama.getText().toString());
            getIntent().putExtra("emailPemesan", edtEmail.getText().toString());
            getIntent().putExtra("hpPemesan", edtHandphone.getText().toString());

            setResult(RESULT_OK, getIntent());
            finish();

            // On success the spinner is hidden here, after finish() has been requested.
            if(progressBusy.getVisibility() == View.VISIBLE){
                progressBusy.setVisibility(View.GONE);
            }
        }
    }

    private void updateData(final String param, final String value){
        DalvotixApplication application = (DalvotixApplication) getApplication();
        // The uid defaults to "" when absent; param names the field the server should change.
        application.getRestAdapter().createRepository(CitizenDataRepository.class).updateData(preference.getString("uid",""), param, value, new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Any param other than "nama" updates hp, which matches the two values actionApply
                // passes.
                if (param.equals("nama")) nama = value;
                else hp = value;
                // Because that field now matches its box, the next pass moves on, so the chain
                // ends after one request per changed field unless a box is edited while a request
                // runs.
                actionApply();
            }

            @Override
            public void onError(Throwable error) {
                logResponseError("updateData", error.getMessage());
                // The cached values stay unchanged on failure, so tapping apply again retries the
                // same field.
                progressBusy.setVisibility(View.GONE);
                AppUtils.showNeutralDialog(BookingDataPemesanActivity.this, BookingDataPemesanActivity.this.getResources().getString(R.string.update_failed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void logResponseError(String method, String errorMessage){
        Map<String, String> eventValue = new HashMap<>();
        eventValue.put("Name", method);
        eventValue.put("Message", errorMessage);
        // Each failure is tagged as a "Response Error" event carrying the calling method's name
        // and the error message.
        Localytics.tagEvent("Response Error", eventValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is tagged on every resume, not only on first creation.
        Localytics.tagScreen("Booking Data Pemesan");
    }
}
