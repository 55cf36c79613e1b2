/*
 * Drives an account-creation screen. onCreate opens the preference store, binds the views and
 * routes every registered tap to onClick. A tap on btnRegister runs signUp, which checks the four
 * text fields and then saves a new Citizen through the application's RestAdapter. Once the save
 * succeeds, signUp stores the entered values and calls login, which signs in with the same email
 * and password, writes the token and profile values into preferences, and opens HomeActivity as a
 * fresh task. The gender string set by the two toggles, and the two visibility flags, are state
 * that onClick shares with signUp.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.localytics.android.Localytics;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import app.model.Citizen;
import app.repository.CitizenRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    public TextView txtTitle,txtLogin,txtLaki,txtPerempuan;
    public EditText edtNamaLengkap, edtEmail, edtPassword, edtConfirmPassword;
    public Button btnRegister;
    public ImageView imgBack, imgLaki, imgPerempuan, imgEyeOne, imgEyeTwo;
    public RelativeLayout relLaki, relPerempuan, relRegister;
    public ProgressBar progressBar;
    /**
     * Opened in onCreate; both network callbacks edit it, so it must be set before signUp or login
     * runs.
     */
    public SharedPreferences preferences;
    public Typeface regularFont, boldFont;
    /**
     * Holds Build.VERSION.SDK_INT and is compared with 21 in onCreate to decide whether the status
     * bar color can be set.
     */
    public int apiVersion;
    /**
     * Starts at "1", the same value a relLaki tap sets, so a user who taps neither toggle signs up
     * with "1".
     */
    public String  gender = "1";
    /**
     * True while edtPassword shows plain text; only an imgEyeOne tap flips it, and confirmVisible
     * does the same for the confirm field.
     */
    public boolean passwordVisible = false;
    public boolean confirmVisible = false;

    // Tags a "Register" Localytics event
    public final void logEvent(String action, String status) {
        // Every call tags the same event name, "Register"; only the two map values tell cases
        // apart, e.g. action "Signup" with status "Fail Input".
        Map<String, String> eventData = new HashMap<>();
        eventData.put("Action", action);
        eventData.put("status", status);

        Localytics.tagEvent("Register", eventData);
    }

    //Initialize components on layout
    public final void initComponent() {
        // These lookups must run after setContentView in onCreate; before that, findViewById
        // returns null and the setTypeface calls below would throw.
        txtLogin = (TextView) findViewById(R.id.txtLogin);
        txtLaki = (TextView) findViewById(R.id.txtLaki);
        TextView txtOr = (TextView) findViewById(R.id.txtOr);
        txtPerempuan = (TextView) findViewById(R.id.txtPerempuan);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        edtNamaLengkap = (EditText) findViewById(R.id.edtNamaLengkap);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgLaki = (ImageView) findViewById(R.id.imgLaki);
        imgPerempuan = (ImageView) findViewById(R.id.imgPerempuan);
        imgEyeTwo = (ImageView) findViewById(R.id.imgEyeTwo);
        imgEyeOne = (ImageView) findViewById(R.id.imgEyeOne);
        relLaki = (RelativeLayout) findViewById(R.id.relLaki);
        relPerempuan = (RelativeLayout) findViewById(R.id.relPerempuan);
        relRegister = (RelativeLayout) findViewById(R.id.relRegister);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        FontCache.loadTypeface(RegisterActivity.this, "HelveticaNeue");
        regularFont = FontCache.loadTypeface(RegisterActivity.this, "CerebriSans-Regular");
        boldFont = FontCache.loadTypeface(RegisterActivity.this, "CerebriSans-Bold");
        FontCache.loadTypeface(RegisterActivity.this, "HelveticaNeueBold");

        // Only these seven views get a custom font; all other views keep the font set by the
        // layout.
        txtLogin.setTypeface(regularFont);
        txtTitle.setTypeface(boldFont);
        edtNamaLengkap.setTypeface(regularFont);
        edtEmail.setTypeface(regularFont);
        edtPassword.setTypeface(regularFont);
        edtConfirmPassword.setTypeface(regularFont);
        btnRegister.setTypeface(boldFont);

        // The activity is the single listener for seven views. onClick tells them apart by view
        // id, so a new clickable view needs a registration here and a case there.
        btnRegister.setOnClickListener(this);
        txtLogin.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        imgEyeOne.setOnClickListener(this);
        imgEyeTwo.setOnClickListener(this);
        relLaki.setOnClickListener(this);
        relPerempuan.setOnClickListener(this);
    }

    public final void login(){
        // The progress bar is shown here and hidden again in both callbacks.
        progressBar.setVisibility(View.VISIBLE);
        // The cast assumes the manifest's application class is DalvotixApplication; otherwise it
        // throws ClassCastException.
        DalvotixApplication dalvotixApplication = (DalvotixApplication)getApplication();
        RestAdapter adapter = dalvotixApplication.getRestAdapter();
        CitizenRepository repository = adapter.createRepository(CitizenRepository.class);

        // Email and password are read from the fields when this runs. Because signUp calls login
        // from its save callback, the fields' contents at that moment are used.
        repository.loginUser(edtEmail.getText().toString(), edtPassword.getText().toString(), new CitizenRepository.CitizenLoginCallback() {
            @Override
            public void onSuccess(AccessToken token, Citizen user) {
                Logger.info("log login register "+token.getUserId().toString());

                logEvent("Login", "Success");
                //sharedPreference
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("email", edtEmail.getText().toString());
                editor.putString("password", edtPassword.getText().toString());
                editor.putString("uid", token.getUserId().toString());
                editor.putString("token", token.getId().toString());
                editor.putString("hp", AppUtils.toStringOrEmpty(user.get("hp")));
                editor.putString("username",AppUtils.toStringOrEmpty(user.get("nama")));
                editor.putBoolean("login_status", true);
                editor.putString("login_from", "native");
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so HomeActivity can read these values immediately.
                editor.apply();

                progressBar.setVisibility(View.GONE);
                // Reports success to any caller that started this screen for a result.
                RegisterActivity.this.setResult(RESULT_OK);

                Intent i = new Intent(RegisterActivity.this, HomeActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task, so Back from
                // HomeActivity does not return to this screen or to anything below it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }

            @Override
            public void onError(Throwable t) {
                // On failure nothing is shown to the user; the progress bar is hidden and the
                // screen stays as it is.
                logEvent("Login", "Fail Response");
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    //method for signup
    public final void signUp() {
        // Checks run in order and stop at the first failure, each with its own toast. For example,
        // with both email and name empty, only the email message appears. equalsIgnoreCase("") is
        // true only for an empty string, so input of spaces passes.
        if (edtEmail.getText().toString().equalsIgnoreCase("")) {
            logEvent("Signup", "Fail Input");
            Toast.makeText(this, getResources().getString(R.string.please_input_the_email), Toast.LENGTH_LONG).show();
        } else if (edtPassword.getText().toString().equalsIgnoreCase("")) {
            logEvent("Signup", "Fail Input");
            Toast.makeText(this, getResources().getString(R.string.please_input_the_password), Toast.LENGTH_LONG).show();
        }  else if(edtConfirmPassword.getText().toString().equalsIgnoreCase("")){
            logEvent("Signup", "Fail Input");
            Toast.makeText(this, getResources().getString(R.string.please_input_the_confirm_password), Toast.LENGTH_LONG).show();
        } else if(edtNamaLengkap.getText().toString().equalsIgnoreCase("")){
            logEvent("Signup", "Fail Input");
            Toast.makeText(this, getResources().getString(R.string.please_input_complete_name), Toast.LENGTH_LONG).show();
        } else if(!edtPassword.getText().toString().equalsIgnoreCase(edtConfirmPassword.getText().toString())) {
            logEvent("Signup", "Fail Input");
            Toast.makeText(this, getResources().getString(R.string.make_sure_your_password_same), Toast.LENGTH_LONG).show();
        } else {
            // "Success" is tagged as soon as validation passes, before the server answers; a
            // server failure is tagged separately as "Fail Response".
            logEvent("Signup", "Success");
            progressBar.setVisibility(View.VISIBLE);
            DalvotixApplication dalvotixApplication = (DalvotixApplication)getApplication();
            RestAdapter adapter = dalvotixApplication.getRestAdapter();
            CitizenRepository repository = adapter.createRepository(CitizenRepository.class);

            // Extra user properties sent with the new account: the name, a fixed platform string,
            // the current gender value and an empty hp.
            Map<String, String> meta = new HashMap<>();
            meta.put("nama", edtNamaLengkap.getText().toString());
            meta.put("platform", "android");
            meta.put("gender",gender);
            meta.put("hp", "");

            // createUser builds the Citizen locally; the request goes out in the save call below.
            Citizen userData = repository.createUser(edtEmail.getText().toString(), edtPassword.getText().toString(), meta);

            userData.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    //sharedPreference
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("email", edtEmail.getText().toString());
                    editor.putString("password", edtPassword.getText().toString());
                    editor.putString("username", edtNamaLengkap.getText().toString());
                    editor.putString("gender", gender);
                    // commit writes synchronously, so these values are stored before login starts
                    // its own edits, which overwrite email and password with the same text.
                    editor.commit();
                    login();
                }

                @Override
                public void onError(Throwable t) {
                    logEvent("Signup", "Fail Response");
                    progressBar.setVisibility(View.GONE);
                    // The snackbar is attached to relRegister, the screen's root container.
                    AppUtils.showSnackbar(relRegister, getResources().getString(R.string.register_failed));
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        // Tags the system Back press, then lets the default handling finish the activity.
        logEvent("Hardback", "Not Right Purpose");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.txtLogin:
                // Opens LoginActivity and finishes this screen, so Back from the login screen does
                // not come back here.
                logEvent("Login", "Not Right Purpose");
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.imgBack:
                logEvent("Back", "Not Right Purpose");
                // Starts a new HomeActivity without flags and then finishes this screen, rather
                // than only returning to whatever was below it.
                intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.imgEyeTwo :
                // Toggles masking: adding TYPE_TEXT_VARIATION_PASSWORD hides the characters, and
                // plain TYPE_CLASS_TEXT shows them. The icon and flag change together.
                if(confirmVisible) {
                    imgEyeTwo.setImageResource(R.drawable.ic_closed_eye);
                    confirmVisible = false;
                    edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    imgEyeTwo.setImageResource(R.drawable.ic_open_eye);
                    confirmVisible = true;
                    edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
            case R.id.imgEyeOne :
                if(passwordVisible) {
                    imgEyeOne.setImageResource(R.drawable.ic_closed_eye);
                    passwordVisible = false;
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    imgEyeOne.setImageResource(R.drawable.ic_open_eye);
                    passwordVisible = true;
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
            case R.id.btnRegister:
                // Any exception thrown synchronously inside signUp is printed and swallowed, so
                // the screen stays open.
                try {
                    signUp();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case R.id.relLaki :
                // Selecting one toggle highlights it and resets the other, so only one looks
                // chosen. Its value, "1" here and "2" below, goes into the signup data.
                relLaki.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                txtLaki.setTextColor(getResources().getColor(R.color.white));
                imgLaki.setVisibility(View.VISIBLE);

                relPerempuan.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                txtPerempuan.setTextColor(getResources().getColor(R.color.black2));
                imgPerempuan.setVisibility(View.GONE);
                gender = "1";
                break;
            case R.id.relPerempuan :
                relPerempuan.setBackgroundResource(R.drawable.background_corner_radius4_blue);
                txtPerempuan.setTextColor(getResources().getColor(R.color.white));
                imgPerempuan.setVisibility(View.VISIBLE);

                relLaki.setBackgroundResource(R.drawable.bacground_corner_radius_white);
                txtLaki.setTextColor(getResources().getColor(R.color.black2));
                imgLaki.setVisibility(View.GONE);
                gender = "2";
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        apiVersion = android.os.Build.VERSION.SDK_INT;
        // MODE_PRIVATE limits this preference file to the app; login and signUp write their keys
        // into it.
        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        initComponent();

        Window window = getWindow();
        // Clears the translucent status-bar flag. setStatusBarColor exists only from API 21
        // onward, which is why it is behind the check below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // finally change the color

        if(apiVersion >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Tags the screen on every resume, so returning to this screen from another one counts
        // again.
        Localytics.tagScreen("Register");
    }
}
