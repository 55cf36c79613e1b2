/*
 * Shows the payment options a hospital accepts, loaded from the server into a list. onCreate reads
 * the hospital id, binds the list, toolbar and progress bar, styles the toolbar, attaches an empty
 * PaymentAdapter, and then requests the data. The callback replaces the adapter's items and hides
 * the bar. On failure it logs an analytics event and hides the bar, leaving the list empty.
 * Because the callback writes to the adapter field, setupList must run before loadPayments.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.PaymentRsRepository;
import app.util.CustomTypefaceSpan;
import app.booking.PaymentAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class HospitalDetailPaymentActivity extends AppCompatActivity
{
    public ListView listView;
    public PaymentAdapter adapter;
    public String hospitalId;
    public Toolbar toolbar;
    public int sdkVersion;
    public ProgressBar progressBar;

    /**
     * Sends one "Response Error" analytics event whose Name entry identifies the failing call and
     * whose Message entry carries the error text.
     */
    public final void sendErrorEvent(String tag, String message) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("Name", tag);
        errorMap.put("Message", message);
        Localytics.tagEvent("Response Error", errorMap);
    }

    /**
     * Shows the progress bar and requests payments for hospitalId. On success the adapter's items
     * are replaced and the bar is hidden. Errors are tagged "getPaymentRs".
     */
    public final void loadPayments(String hospitalId) {
        progressBar.setVisibility(View.VISIBLE);
        final DalvotixApplication app = (DalvotixApplication) getApplication();
        // A fresh repository is made from the application's REST adapter for each call.
        // fetchPaymentRs returns at once and answers later through one of the two callbacks below.
        PaymentRsRepository paymentRsRepository = app.getRestAdapter().createRepository(PaymentRsRepository.class);
        paymentRsRepository.fetchPaymentRs(hospitalId, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable e) {
                sendErrorEvent("getPaymentRs",  e.getMessage());
                // The progress bar is hidden on both paths, so it is not left spinning after a
                // failure.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                adapter.updateItems(jsonArray);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public final void setupList() {
        // The list gets an empty adapter up front, so it can be shown before the response arrives
        // and updateItems has a target.
        adapter = new PaymentAdapter(this, new JSONArray());
        listView.setAdapter(adapter);
    }

    public final void setupToolbar() {
        // The toolbar title is the hospital_payment string, spanned across its full length with
        // HelveticaNeue.
        SpannableString s = new SpannableString(getResources().getString(R.string.hospital_payment));
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Installing the toolbar first is needed because the following getSupportActionBar calls
        // configure this bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public final void bindViews() {
        listView = (ListView) findViewById(R.id.listPayment);
        toolbar = (Toolbar) findViewById(R.id.toolbarHospitalPaymentList);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        Window window = this.getWindow();
        // Translucent status is cleared so the blue status-bar colour can show. The colour call is
        // guarded because it needs Lollipop, checked through sdkVersion.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospitaldetailpayment);
        // sdkVersion must be set before bindViews reads it, and readIntentExtras must set
        // hospitalId before loadPayments sends it.
        sdkVersion = Build.VERSION.SDK_INT;

        readIntentExtras();
        bindViews();
        setupToolbar();
        setupList();
        loadPayments(hospitalId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes the activity; true is returned for every item.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Hospital Detail Payment");
    }

    public final void readIntentExtras(){
        // The id is read only when extras exist, so hospitalId stays null for an intent without
        // extras.
        if(!getIntent().getExtras().isEmpty()){
            hospitalId = getIntent().getStringExtra("id");
        }
    }
}
