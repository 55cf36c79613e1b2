/*
 * Shows either the terms and conditions or the privacy policy in a WebView, chosen by the
 * "Purpose" extra. onCreate reads that extra, then calls setupWebView, which binds the views
 * including the toolbar, and only then setupTitle, which installs that toolbar as the action bar.
 * The page's language follows the "language" preference: "en" or a missing value loads the English
 * page, and any other value loads the alternate one. A WebViewClient hides the progress bar when a
 * page finishes loading.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.util.CustomTypefaceSpan;
import app.util.FontCache;

public class HTMLWindowActivity extends AppCompatActivity {
    public WebView webView;

    public Toolbar toolbar;
    public ProgressBar progressBar;

    public SharedPreferences preferences;

    public String purpose;

    public int sdkVersion;

    /**
     * A purpose matching neither known value leaves the title as the empty string.
     */
    public final void setupTitle(){
        String title    =   "";

        if (purpose.equalsIgnoreCase("terms_condition")){
            title   =   getResources().getString(R.string.terms_and_conditions);
        }
        else if (purpose.equalsIgnoreCase("privacy_policy")){
            title   =   getResources().getString(R.string.privacy_policy);
        }

        SpannableString spannableString = new SpannableString(title);
        // The span runs from index 0 to the title's length, so the whole title takes the custom
        // typeface.
        spannableString.setSpan (new CustomTypefaceSpan (HTMLWindowActivity.this, "HelveticaNeue"), 0, spannableString.length (), 33);

        setSupportActionBar(toolbar);
        // Shows the up arrow whose taps arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(spannableString);
    }

    public final void setupWebView(){

        webView = (WebView)findViewById(R.id.webPage);
        toolbar    =   (Toolbar)findViewById(R.id.toolbarHtml);
        progressBar =   (ProgressBar)findViewById(R.id.progressLoad);

        WebSettings webSettings = webView.getSettings();
        // Lets the loaded page's scripts run, and with the next setting lets them open windows
        // without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; true is returned for every item, so each one counts as
        // handled here.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_html);

        preferences =   getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        // The launching Intent must carry extras with a "Purpose" string, because setupTitle and
        // the checks below call equalsIgnoreCase on it.
        purpose =   getIntent().getExtras().getString("Purpose");

        sdkVersion = Build.VERSION.SDK_INT;

        setupWebView();

        setupTitle();

        // A purpose matching neither value loads no URL, so the WebView stays blank and the
        // progress bar stays visible.
        if (purpose.equalsIgnoreCase("terms_condition")){
            // load the url
            if (preferences.getString("language", "en").equalsIgnoreCase("en")) {
                webView.loadUrl("https://api.health-portal.example/terms/en");
            }
            else{
                webView.loadUrl("https://api.health-portal.example/terms/id");
            }
        }
        else if (purpose.equalsIgnoreCase("privacy_policy")){
            // load the url
            if (preferences.getString("language", "en").equalsIgnoreCase("en")) {
                webView.loadUrl("https://api.health-portal.example/privacy/en");
            }
            else{
                webView.loadUrl("https://api.health-portal.example/privacy/id");
            }
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for each finished page, including later navigations, and only hides the
                // bar, which is never shown again.
                progressBar.setVisibility(View.GONE);
            }
        });

        FontCache.loadTypeface(HTMLWindowActivity.this,
                "HelveticaNeue");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
