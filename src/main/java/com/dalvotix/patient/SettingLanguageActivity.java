/*
 * Lets the user switch the app language between English and Indonesian. attachBaseContext passes
 * the base context through FontContextWrapper.wrap. bindViews reads the "language" preference
 * (default "en") from the same "DalvotixPreference" file the room list uses, applies it and checks
 * the matching radio. Each tap calls FontContextWrapper.setLanguage with "en" or "id" and then
 * retitles the toolbar.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ui.FontContextWrapper;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

/**
 * Language setting screen with two radio buttons, English ("en") and Indonesian ("id"). Each tap
 * applies the language at once.
 */
public class SettingLanguageActivity extends AppCompatActivity
        implements View.OnClickListener {
    public Toolbar toolbar;
    public RadioButton englishRadio;
    public RadioButton indonesiaRadio;
    public SharedPreferences preferences;
    public Typeface typeface;
    public int sdkVersion;

    /**
     * The base context is wrapped before the activity reads resources or fonts through it.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    public final void setupToolbar() {
        SpannableString ss = new SpannableString(getResources().getString(R.string.language));
        ss.setSpan(new CustomTypefaceSpan(this, "HelveticaNeueBold"), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ss);
    }

    public final void bindViews() {
        englishRadio = (RadioButton) findViewById(R.id.radioLangEnglish);
        indonesiaRadio = (RadioButton) findViewById(R.id.radioLangIndonesia);
        toolbar = (Toolbar) findViewById(R.id.toolbarSetting);
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        englishRadio.setTypeface(typeface);
        indonesiaRadio.setTypeface(typeface);

        // Any stored value other than "en", in any letter case, is treated as Indonesian; the
        // stored language is applied again each time the screen opens.
        if (this.preferences.getString("language", "en").equalsIgnoreCase("en")) {
            FontContextWrapper.setLanguage(this, "en");
            englishRadio.setChecked(true);
            indonesiaRadio.setChecked(false);
        } else {
            FontContextWrapper.setLanguage(this, "id");
            englishRadio.setChecked(false);
            indonesiaRadio.setChecked(true);
        }

        englishRadio.setOnClickListener(this);
        indonesiaRadio.setOnClickListener(this);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Reads R.string.language again after setLanguage, so the title reflects whatever resources
     * that call leaves in place.
     */
    public final void updateToolbarTitle() {
        SpannableString ss = new SpannableString(getResources().getString(R.string.language));
        ss.setSpan(new CustomTypefaceSpan(this, "HelveticaNeueBold"), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(ss);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Both radios are set on every tap, so exactly one stays checked; other view ids return before
     * any language change.
     */
    @Override
    public void onClick(View view) {
        String language;

        switch (view.getId()) {
            case R.id.radioLangEnglish:
                englishRadio.setChecked(true);
                indonesiaRadio.setChecked(false);
                language = "en";
                break;
            case R.id.radioLangIndonesia:
                englishRadio.setChecked(false);
                indonesiaRadio.setChecked(true);
                language = "id";
                break;
            default:
                return;
        }

        FontContextWrapper.setLanguage(this, language);
        updateToolbarTitle();
    }

    /**
     * preferences and sdkVersion must be assigned before bindViews reads them, and bindViews must
     * come before setupToolbar, which uses the toolbar it binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        this.preferences = this.getSharedPreferences("DalvotixPreference", MODE_PRIVATE);

        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the hospital filter menu; its apply action only closes the screen, because each
        // tap has already applied the choice.
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home || id == R.id.action_apply) {
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
