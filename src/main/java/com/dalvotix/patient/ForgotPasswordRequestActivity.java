/*
 * Collects an email address and asks the backend to send a password-reset message. initViews binds
 * the views and sends taps on the submit button, the login text and the back image to onClick.
 * submitEmail checks that the address is non-empty and well formed, shows the progress bar, and
 * calls the password-request repository built from the application's REST adapter. Success opens a
 * confirmation dialog, and any error shows a connection snackbar. The back image opens
 * HomeActivity and then falls through to finish, while the login text only finishes this screen.
 */
package com.dalvotix.patient;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.PasswordRequestRepository;
import app.util.AppUtils;
import app.util.FontCache;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import org.json.JSONObject;

public class ForgotPasswordRequestActivity extends AppCompatActivity implements View.OnClickListener{

    public TextView      titleText;
    public TextView      loginText;
    public EditText      emailEdit;
    public Button        submitButton;
    public ImageView     backImage;

    public RelativeLayout layout;

    public ProgressBar progressBar;

    public Typeface regularTypeface;
    public Typeface boldTypeface;

    public int sdkVersion;

    /**
     * Must follow setContentView in onCreate, since every lookup reads the inflated layout.
     */
    public final void initViews(){
        titleText       =   (TextView)findViewById(R.id.txtChangePasswordRequest);
        loginText       =   (TextView)findViewById(R.id.txtLogin);
        emailEdit       =   (EditText)findViewById(R.id.edtEmail);
        submitButton    =   (Button)findViewById(R.id.btnForgetPasswordRequest);
        backImage       =   (ImageView) findViewById(R.id.imgBack);
        progressBar     =   (ProgressBar)findViewById(R.id.progressBusy);

        layout          =   (RelativeLayout)findViewById(R.id.relForgotPasswordRequest);

        regularTypeface     =   FontCache.loadTypeface(this,"HelveticaNeue");
        boldTypeface        =   FontCache.loadTypeface(this,"HelveticaNeueBold");

        titleText.setTypeface(regularTypeface);
        loginText.setTypeface(regularTypeface);
        emailEdit.setTypeface(regularTypeface);

        submitButton.setTypeface(boldTypeface);

        submitButton.setOnClickListener(this);
        loginText.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }

    /**
     * The empty check comes first so a blank field gets its own message, not the invalid-format
     * one. Unlike the password-change screen, no analytics events are sent here.
     */
    public final void submitEmail(){
        if (emailEdit.getText().toString().equalsIgnoreCase("")){
            AppUtils.showSnackbar(layout, getResources().getString(R.string.please_input_the_email));
        }
        else{
            // validate the email
            if (AppUtils.isValidEmail(emailEdit.getText().toString())){
                progressBar.setVisibility(View.VISIBLE);

                DalvotixApplication application   =   (DalvotixApplication)getApplication();

                PasswordRequestRepository repository              =   application.getRestAdapter().createRepository(PasswordRequestRepository.class);
                repository.requestPasswordChange(emailEdit.getText().toString(), new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Dismissing only closes the dialog; the user stays on this screen and can
                        // submit again.
                        AppUtils.showNeutralDialog(ForgotPasswordRequestActivity.this, getResources().getString(R.string.reset_password_message_has_been_sent), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // The progress bar is hidden as soon as the dialog is shown, not when it
                        // is dismissed.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Every failure, whatever the Throwable, shows the same connection
                        // message, and the field keeps its text for a retry.
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showSnackbar(layout, getResources().getString(R.string.connection_error_please_try_again));
                    }
                });
            }
            else{
                AppUtils.showSnackbar(layout, getResources().getString(R.string.the_email_is_not_valid));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id  =   v.getId();

        switch (id){
            case R.id.btnForgetPasswordRequest:
                submitEmail();

                break;
            case R.id.imgBack:
                // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
                // activities above it are removed.
                Intent intent   =   new Intent(ForgotPasswordRequestActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                // falls through: going back also closes this screen
            case R.id.txtLogin:
                // Reached both from the login text and by fall-through from the back image, so
                // both leave this screen.
                finish();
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
        setContentView(R.layout.activity_forgotpassword_request);
        sdkVersion = Build.VERSION.SDK_INT;

        initViews();

        Window window = getWindow();

        // Clearing the translucent flag lets the colour set below show; the guard is needed
        // because setStatusBarColor exists only from Lollipop on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }
}
