/*
 * Changes a signed-in user's password from three fields: current, new and retyped new. The Apply
 * menu item runs validateAndSubmit, which hides the keyboard, checks that the new and retyped
 * values match and are not empty, then either logs a failed-input analytics event or calls
 * submitPasswordChange. That method posts the old and new values to
 * PasswordChangeInsideRepository. On success the returned token replaces the REST adapter's access
 * token and the stored "token" preference, the saved "password" entry is removed, and a dialog
 * closes the screen. On error a snackbar appears and two Localytics events are logged.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;
import com.strongloop.android.loopback.RestAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ui.FontContextWrapper;
import app.repository.PasswordChangeInsideRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    public Typeface typeface;
    public int sdkVersion;
    /**
     * Opened in onCreate; only the success callback writes to it.
     */
    public SharedPreferences preferences;

    public TextView currentPasswordText;
    public TextView currentPasswordError;
    public TextView newPasswordText;
    public TextView newPasswordError;
    public TextView retypePasswordText;
    public TextView retypePasswordError;

    public EditText currentPasswordInput;
    public EditText newPasswordInput;
    public EditText retypePasswordInput;

    public LinearLayout changePasswordLayout;

    public Toolbar toolbar;
    public ProgressBar progressBar;

    @Override
    public void attachBaseContext(Context newBase) {
        // The framework calls this before onCreate, so the wrapped context is in place when
        // setContentView inflates the layout.
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        sdkVersion = Build.VERSION.SDK_INT;
        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The up arrow enabled in setupToolbar arrives here as android.R.id.home and closes
            // the screen without setting a result.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_apply:
                validateAndSubmit();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public final void bindViews(){
        currentPasswordText = (TextView)findViewById(R.id.txtCurrentPassword);
        currentPasswordError = (TextView)findViewById(R.id.txtCurrentPasswordError);

        newPasswordText = (TextView)findViewById(R.id.txtNewPassword);
        newPasswordError = (TextView)findViewById(R.id.txtNewPasswordError);

        retypePasswordText = (TextView)findViewById(R.id.txtRetypeNewPassword);
        retypePasswordError = (TextView)findViewById(R.id.txtRetypeNewPasswordError);

        currentPasswordInput = (EditText)findViewById(R.id.edtCurrentPassword);
        newPasswordInput = (EditText)findViewById(R.id.edtNewPassword);
        retypePasswordInput = (EditText)findViewById(R.id.edtRetypeNewPassword);

        changePasswordLayout = (LinearLayout)findViewById(R.id.linChangePassword);

        toolbar = (Toolbar)findViewById(R.id.toolbarPassword);
        progressBar = (ProgressBar)findViewById(R.id.progressBusy);

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        currentPasswordText.setTypeface(typeface);
        currentPasswordError.setTypeface(typeface);

        newPasswordText.setTypeface(typeface);
        newPasswordError.setTypeface(typeface);

        retypePasswordText.setTypeface(typeface);
        retypePasswordError.setTypeface(typeface);

        currentPasswordInput.setTypeface(typeface);
        newPasswordInput.setTypeface(typeface);
        retypePasswordInput.setTypeface(typeface);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    public final void setupToolbar(){
        SpannableString spanTypefaceTitle = new SpannableString(getResources().getString(R.string.password));
        spanTypefaceTitle.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, spanTypefaceTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(spanTypefaceTitle);
    }

    public final void validateAndSubmit(){

        // Runs before validation, so the keyboard is dismissed on both the failure and the submit
        // paths.
        hideKeyboard();

        // Fails when the two new fields differ or the new one is empty; equals is case-sensitive,
        // so "Abc" against "abc" fails, and two empty fields pass the match but fail the empty
        // check. The current password is not checked here.
        if (!newPasswordInput.getText().toString().equals(retypePasswordInput.getText().toString())
                || newPasswordInput.getText().toString().equalsIgnoreCase("")){
            newPasswordError.setVisibility(View.VISIBLE);
            retypePasswordError.setVisibility(View.VISIBLE);

            newPasswordError.setText(getResources().getString(R.string.your_password_did_not_match));
            retypePasswordError.setText(getResources().getString(R.string.your_password_did_not_match));
        }else{
            // Hiding the labels clears errors from an earlier attempt, so a corrected retry can
            // pass the check below.
            newPasswordError.setVisibility(View.GONE);
            retypePasswordError.setVisibility(View.GONE);
        }

        // Submits only when all three error labels are hidden; this class never changes
        // currentPasswordError, so its visibility comes from the layout.
        if (currentPasswordError.getVisibility() == View.VISIBLE || newPasswordError.getVisibility() == View.VISIBLE
                || retypePasswordError.getVisibility() == View.VISIBLE){

            //LOCALYTICS
            logPasswordChangeEvent("Resetpass", "Fail Input");

        }else{
            submitPasswordChange();
        }
    }

    public final void submitPasswordChange(){
        progressBar.setVisibility(View.VISIBLE);
        final DalvotixApplication application = (DalvotixApplication) this.getApplication();
        final RestAdapter restAdapter = application.getRestAdapter();
        final PasswordChangeInsideRepository repository = restAdapter.createRepository(PasswordChangeInsideRepository.class);
        // The server expects the keys "old" and "new".
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("old", currentPasswordInput.getText().toString());
            requestParams.put("new", newPasswordInput.getText().toString());
        } catch (Exception ignore){}

        repository.changePasswordInside(requestParams, new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                //LOCALYTICS
                logPasswordChangeEvent("Resetpass", "Success");

                // The response holds a fresh token whose id becomes the adapter's access token for
                // later requests, and the same id is stored under "token"; apply() writes the
                // preference in the background.
                restAdapter.setAccessToken(response.optJSONObject("token").optString("id"));
                preferences.edit().remove("password").putString("token", response.optJSONObject("token").optString("id")).apply();
                // The progress bar stays up until the user taps the dialog button, which then
                // dismisses the dialog and finishes the activity.
                AppUtils.showNeutralDialog(ChangePasswordActivity.this, getResources().getString(R.string.your_password_changed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                progressBar.setVisibility(View.GONE);

                //LOCALYTICS
                logPasswordChangeEvent("Resetpass", "Fail Response");
                // getMessage may return null, which the HashMap in logResponseError accepts as a
                // value.
                logResponseError("changePasswordInside", e.getMessage());

                AppUtils.showSnackbar(changePasswordLayout, getResources().getString(R.string.change_password_failed));
            }
        });

    }

    /**
     * Tags a "Change Password" event with two attributes; in this class action is always
     * "Resetpass" and status is "Fail Input", "Success" or "Fail Response".
     */
    public final void logPasswordChangeEvent(String action, String status){
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("Action", action);
        eventMap.put("Status", status);
        Localytics.tagEvent("Change Password", eventMap);
    }

    public final void logResponseError(String name, String message){
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("Name", name);
        eventMap.put("Message", message);
        Localytics.tagEvent("Response Error", eventMap);
    }

    public final void hideKeyboard(){
        // getCurrentFocus returns null when no view has focus, and then nothing is hidden.
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
