/*
 * Displays a hospital's policy text, received as an HTML string in the launching intent's "aturan"
 * extra, in one TextView under a styled toolbar. onCreate reads the extra before bindViews because
 * bindViews renders policyText straight away. No network request is made.
 */
package com.dalvotix.patient;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.util.CustomTypefaceSpan;
import app.util.FontCache;

public class HospitalDetailPolicyActivity extends AppCompatActivity
{
    public TextView policyView;
    /**
     * Starts empty, so bindViews has a string to render when the intent carries no extras.
     */
    public String policyText = "";
    public Toolbar toolbar;
    public Typeface typeface;
    public int sdkVersion;

    public final void setupToolbar() {
        SpannableString s = new SpannableString(getResources().getString(R.string.hospital_policies));
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public final void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbarPolicy);
        policyView = (TextView) findViewById(R.id.txtPolicy);
        // The cached HelveticaNeue typeface is applied to the whole view, while Html.fromHtml
        // turns the markup into styled spans.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        policyView.setTypeface(typeface);
        policyView.setText(Html.fromHtml(policyText));
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    public final void readIntentExtras(){
        if(!getIntent().getExtras().isEmpty()){
            // Overwrites the default only when extras exist, and the value is then treated as HTML
            // markup.
            policyText = getIntent().getStringExtra("aturan");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospitaldetail_policy);
        sdkVersion = Build.VERSION.SDK_INT;

        // sdkVersion is set above and the text is read here, before bindViews uses both.
        readIntentExtras();
        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow closes the screen; every item returns true.
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Hospital Detail Policy");
    }
}
