/*
 * Shows the account's privacy settings: the stored email, an entry to change the password and a
 * notification switch. onCreate opens the "DalvotixPreference" shared preferences before
 * bindViews, which reads the stored email and notification flag from them. Tapping either password
 * label or its icon opens ChangePasswordActivity. Toggling the checkbox sends the new subscription
 * state for the stored uid to the server and saves it locally under "notif".
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.CitizenNotifRepository;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Opened in onCreate; bindViews and updateNotificationSetting both read it, so it must be set
     * before either runs.
     */
    public SharedPreferences preferences;
    public TextView emailInfoText, passwordInfoText, notificationInfoText, passwordText, notificationText, emailText;
    public CheckBox notificationCheckBox;
    public Typeface typeface;
    public ImageView passwordImage;
    public Toolbar toolbar;

    public int sdkVersion;

    /**
     * Logs a failed server call to Localytics with the method name and the error message.
     */
    public final void trackError(String method, String error) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("Name", method);
        errorMap.put("Message", error);
        Localytics.tagEvent("Response Error", errorMap);
    }

    public final void initToolbar() {

        SpannableString s = new SpannableString(getResources().getString(R.string.privacy));

        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Use the toolbar as the action bar and show the styled title
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);

    }

    public final void bindViews(){

        emailInfoText = (TextView) findViewById(R.id.txtEmailInfo);
        emailText = (TextView) findViewById(R.id.txtEmail);
        passwordInfoText = (TextView) findViewById(R.id.txtPasswordInfo);
        passwordText = (TextView) findViewById(R.id.txtPassword);
        notificationInfoText = (TextView) findViewById(R.id.txtNotificationInfo);
        notificationText = (TextView) findViewById(R.id.txtNotification);

        notificationCheckBox = (CheckBox) findViewById(R.id.checkNotification);

        passwordImage = (ImageView) findViewById(R.id.imgPassword);

        toolbar = (Toolbar) findViewById(R.id.toolbarPrivacy);

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        emailInfoText.setTypeface(typeface);
        emailText.setTypeface(typeface);
        passwordInfoText.setTypeface(typeface);
        passwordText.setTypeface(typeface);
        notificationInfoText.setTypeface(typeface);
        notificationText.setTypeface(typeface);

        passwordInfoText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
        passwordImage.setOnClickListener(this);

        // The listener is attached before the stored value is applied. If the saved flag (default
        // true) differs from the checkbox's initial state, setChecked fires onCheckedChanged and
        // updateNotificationSetting runs during setup.
        notificationCheckBox.setOnCheckedChangeListener(this);
        notificationCheckBox.setChecked(preferences.getBoolean("notif", true));

        emailText.setText(preferences.getString("email", ""));

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            w.setStatusBarColor(getResources().getColor(R.color.blue2));

    }

    public final void openChangePassword(){

        startActivity(new Intent(PrivacyActivity.this, ChangePasswordActivity.class));

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = buttonView.getId();

        switch (id){
            // The notification checkbox is the only view registered with this listener, so the
            // switch has a single case.
            case R.id.checkNotification:
                updateNotificationSetting();
        }

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id){
            // The three cases fall through to one action, so the label, the value and the icon all
            // open the change-password screen.
            case R.id.txtPasswordInfo:
            case R.id.txtPassword:
            case R.id.imgPassword:
                openChangePassword();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        sdkVersion = Build.VERSION.SDK_INT;

        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        bindViews();
        // initToolbar needs the toolbar that bindViews finds.
        initToolbar();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){

            // Up simply finishes this screen; true is returned for every item.
            finish();

        }

        return true;

    }

    @Override
    public void onResume() {

        super.onResume();

        Localytics.tagScreen("privacy_policy");

    }

    /**
     * Sends the checkbox state for the stored uid, using an empty uid when none is saved. The
     * local flag is written right after the request is dispatched, without waiting for the reply,
     * and a server error is only logged.
     */
    public final void updateNotificationSetting() {

        DalvotixApplication application = ((DalvotixApplication) getApplication());

        application.getRestAdapter().createRepository(CitizenNotifRepository.class)
                .setNotifSubscribe(preferences.getString("uid", ""), notificationCheckBox.isChecked(), new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onError(Throwable t) {

                        trackError("updateNotifSubscribe", t.getMessage());

                    }
                });

        preferences.edit().putBoolean("notif", notificationCheckBox.isChecked()).apply();
    }
}
