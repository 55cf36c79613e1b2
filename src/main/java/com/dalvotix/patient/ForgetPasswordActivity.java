/*
 * Lets a user set a new password with a reset token that arrives in the launching Intent. onCreate
 * reads the token before it binds the views, and the submit button routes through onClick to
 * submitNewPassword. That method checks both fields locally, then sends the token and the new
 * password to the password-change repository built from the application's REST adapter. The
 * callback reports the result in a dialog or a snackbar. Each outcome, and a hardware back press,
 * is tagged as an analytics event under the one event name used in trackEvent.
 */
package com.dalvotix.patient;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.PasswordChangeRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener{

    public TextView titleText;
    public EditText newPasswordEdit;
    public EditText confirmPasswordEdit;
    public Button   submitButton;
    public ProgressBar progressBar;

    public RelativeLayout forgotPasswordLayout;

    public Typeface regularTypeface;
    public Typeface boldTypeface;

    /**
     * Set only when the Intent carries a "token" extra; otherwise it stays null and is passed as
     * it stands to changePassword.
     */
    public String  token;

    public int sdkVersion;

    /**
     * Every event shares the "Forgot Password" name, and the two arguments become attributes; for
     * example, any local validation failure sends ("Resetpass", "Fail Input").
     */
    public final void trackEvent(String action, String status){
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Action", action);
        attributes.put("status", status);
        Localytics.tagEvent("Forgot Password", attributes);
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; onCreate
     * keeps that order.
     */
    public final void initViews(){
        titleText               =   (TextView)findViewById(R.id.txtChangePassword);
        newPasswordEdit         =   (EditText) findViewById(R.id.edtNewPassword);
        confirmPasswordEdit     =   (EditText)findViewById(R.id.edtConfirmNewPassword);
        submitButton            =   (Button)findViewById(R.id.btnForgetPassword);
        progressBar             =   (ProgressBar)findViewById(R.id.progressBusy);

        forgotPasswordLayout    =   (RelativeLayout)findViewById(R.id.relForgotPassword);

        regularTypeface     =   FontCache.loadTypeface(this,"HelveticaNeue");
        boldTypeface        =   FontCache.loadTypeface(this,"HelveticaNeueBold");

        titleText.setTypeface(regularTypeface);

        newPasswordEdit.setTypeface(regularTypeface);
        confirmPasswordEdit.setTypeface(regularTypeface);

        submitButton.setTypeface(boldTypeface);

        // Taps reach this activity's onClick, which matches the view id against the submit button.
        submitButton.setOnClickListener(this);
    }

    public final void readIntentExtras(){
        // Only the presence of the email extra is tested; its value is not read.
        if (getIntent().hasExtra("email")){
        }

        if (getIntent().hasExtra("token")){
            token = getIntent().getStringExtra("token");
        }
    }

    /**
     * Checks run in order: empty new password, empty confirmation, then mismatch, and only the
     * first failing check shows a snackbar. Emptiness is tested against "", so whitespace-only
     * input passes that check. The match test uses case-sensitive equals, so "Abc" and "abc" count
     * as a mismatch.
     */
    public final void submitNewPassword(){
        if (newPasswordEdit.getText().toString().equalsIgnoreCase("")){
            AppUtils.showSnackbar(forgotPasswordLayout, getResources().getString(R.string.please_input_new_password));

            trackEvent("Resetpass", "Fail Input");
        }
        else if (confirmPasswordEdit.getText().toString().equalsIgnoreCase("")){
            AppUtils.showSnackbar(forgotPasswordLayout, getResources().getString(R.string.please_input_new_confirm_password));

            trackEvent("Resetpass", "Fail Input");
        }
        else{
            if (newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())){

                // Shown before the asynchronous call; it is hidden in onError, or only when the
                // success dialog's button is tapped.
                progressBar.setVisibility(View.VISIBLE);

                DalvotixApplication application   =   (DalvotixApplication)getApplication();

                PasswordChangeRepository repository              =   application.getRestAdapter().createRepository(PasswordChangeRepository.class);

                Logger.info("test change");

                // The token is sent as read from the Intent, null if the extra was absent.
                repository.changePassword(token, newPasswordEdit.getText().toString(), new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        trackEvent("Resetpass", "Success");
                        AppUtils.showNeutralDialog(ForgetPasswordActivity.this,
                                getResources().getString(R.string.your_password_changed),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The spinner stays up while the success dialog is open;
                                        // tapping the button hides it, closes the dialog and
                                        // finishes the activity.
                                        progressBar.setVisibility(View.GONE);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable error) {
                        trackEvent("Resetpass", "Fail Response");
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showSnackbar(forgotPasswordLayout, getResources().getString(R.string.change_password_failed));
                    }
                });
            }
            else{
                AppUtils.showSnackbar(forgotPasswordLayout, getResources().getString(R.string.your_password_did_not_match));

                trackEvent("Resetpass", "Fail Input");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Tagged before super, which lets the default back handling close the screen.
        trackEvent("Hardback", "Not Right Purpose");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id  =   v.getId();

        switch (id){
            case R.id.btnForgetPassword:
                submitNewPassword();

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Forgot Password");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);
        sdkVersion = Build.VERSION.SDK_INT;

        readIntentExtras();
        initViews();

        Window window = getWindow();

        // The status bar colour takes effect only without the translucent flag, and
        // setStatusBarColor exists from Lollipop on, hence the version guard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }
}
