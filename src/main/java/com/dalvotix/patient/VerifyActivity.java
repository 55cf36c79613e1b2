/*
 * Confirms an account's email using an email and token from the launching intent, then logs in
 * with credentials stored in shared preferences and opens the home screen. The verify button
 * triggers confirmEmail; success runs loginUser and shows a success snackbar, failure shows a
 * connection-error snackbar. A successful login saves login state and user fields to the same
 * preferences file. Both login outcomes start HomeActivity.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.localytics.android.Localytics;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import app.model.Citizen;
import app.repository.CitizenRepository;
import app.repository.CitizenConfirmRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

public class VerifyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Both come from the intent; email fills the greeting and is sent with token to confirmEmail.
     */
    public String email, token;
    public RelativeLayout rootLayout;

    public TextView verifyTextView;
    public Button verifyButton;
    public int sdkVersion;
    public ProgressBar progressBar;

    public Typeface regularTypeface;
    public Typeface boldTypeface;

    /**
     * The "DalvotixPreference" file supplies the stored email and password for loginUser and
     * receives the login state afterwards.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        sdkVersion = Build.VERSION.SDK_INT;
        prefs = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        readIntentExtras();
        // setupViews puts email into the greeting text, so readIntentExtras must run first.
        setupViews();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVerify:
                verifyAccount();
                break;
            default:
                break;
        }
    }

    /**
     * Reads "email" and "token" only when the extras bundle has entries; otherwise both stay null.
     */
    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty()) {
            email = getIntent().getStringExtra("email");
            token = getIntent().getStringExtra("token");
        }
    }

    public final void setupViews() {
        verifyTextView = (TextView) findViewById(R.id.txtVerify);
        verifyButton = (Button) findViewById(R.id.btnVerify);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        rootLayout = (RelativeLayout) findViewById(R.id.relVerify);

        regularTypeface = FontCache.loadTypeface(this, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(this, "HelveticaNeueBold");

        verifyTextView.setTypeface(regularTypeface);
        verifyButton.setTypeface(boldTypeface);

        verifyButton.setOnClickListener(this);

        // Formats the hi_please string with the email substituted into it.
        verifyTextView.setText(getResources().getString(R.string.hi_please, email));
    }

    public final void verifyAccount() {
        // The progress bar is shown before the request, and both callbacks hide it again.
        progressBar.setVisibility(View.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(CitizenConfirmRepository.class)
                .confirmEmail(
                        email,
                        token,
                        new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                                // loginUser is asynchronous, so the success snackbar appears right
                                // away and the home screen opens later.
                                loginUser();
                                AppUtils.showSnackbar(rootLayout, getResources().getString(R.string.your_account_verifies_successfully));

                            }

                            @Override
                            public void onError(Throwable t) {
                                progressBar.setVisibility(View.GONE);
                                showConnectionError();
                            }
                        }

                );
    }

    /**
     * Logs in with the email and password stored in preferences, defaulting each to "", not with
     * the intent's email.
     */
    public final void loginUser() {
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(CitizenRepository.class)
                .loginUser(
                        prefs.getString("email", ""),
                        prefs.getString("password", ""),
                        new CitizenRepository.CitizenLoginCallback() {
                            @Override
                            public void onSuccess(AccessToken token, Citizen user) {

                                // Save login state and user data
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("login_status", true);
                                // The user id is stored as a string under "uid".
                                editor.putString("uid", user.getId().toString());
                                // A missing nama is stored as the text "empty"; a missing gender
                                // goes to putString as null, which SharedPreferences treats as
                                // removing that key.
                                editor.putString("username", user.get("nama") == null ? "empty" : user.get("nama").toString());
                                editor.putString("gender", user.get("gender") == null ? null : user.get("gender").toString());
                                // apply updates the in-memory preferences at once and writes them
                                // to disk in the background.
                                editor.apply();

                                // Open home screen
                                Intent myIntent = new Intent(VerifyActivity.this, HomeActivity.class);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                startActivity(myIntent);
                            }

                            @Override
                            public void onError(Throwable t) {
                                // On login failure the error is only logged and the home screen
                                // still opens, with no login state saved.
                                Logger.error("Not Welcome " + t.toString());

                                // Open home screen
                                Intent myIntent = new Intent(VerifyActivity.this, HomeActivity.class);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                startActivity(myIntent);
                            }
                        }

                );
    }

    /**
     * Shows a long snackbar with a Retry action drawn in red1.
     */
    public final void showConnectionError() {
        Snackbar snackbar = Snackbar.make(rootLayout, getResources().getString(R.string.connection_error_please_try_again), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.red1));
        snackbar.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tags the screen as "Verify Password" each time the activity resumes.
        Localytics.tagScreen("Verify Password");
    }

}
