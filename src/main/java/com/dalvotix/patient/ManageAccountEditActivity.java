/*
 * Edits one account field, chosen by the "intent" extra ("email", "nama" or "hp"), starting from
 * the value stored in the shared "DalvotixPreference" file. readIntentExtras must run before
 * bindViews and setupToolbar, which use the field name, current value and title it sets. The save
 * action, found in onCreateOptionsMenu, validates the text and sends it to the citizen data
 * repository with the stored uid. On success the new value is written to preferences under the
 * field name and returned to the caller as "params" and "data" with RESULT_OK. The static
 * accessors let the anonymous server callback reach this activity's fields.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import app.repository.CitizenDataRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ManageAccountEditActivity extends AppCompatActivity {

	public EditText editText;
	public TextView infoText;
	public Toolbar toolbar;
	public MenuItem saveMenuItem;
	public ProgressBar progressBar;
	public Typeface typeface;
	/**
	 * fieldName is the key from the caller. currentValue starts as the stored value or the
	 * placeholder, and becomes the submitted text once a save begins.
	 */
	public String currentValue, fieldName, title, infoMessage;
	public SharedPreferences preferences;
	public int sdkVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manageaccount_edit);

		sdkVersion = Build.VERSION.SDK_INT;
		preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
		readIntentExtras();
		bindViews();
		setupToolbar();
	}

	public final void setupToolbar() {

		SpannableString spannableString = new SpannableString(title);
		spannableString.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(spannableString);

	}

	public final void readIntentExtras() {
		// Only the three names below are recognised; any other leaves currentValue, title and
		// infoMessage unset.
		if (!getIntent().getExtras().isEmpty()) {
			fieldName = getIntent().getStringExtra("intent");
			if (fieldName.equalsIgnoreCase("email")) {
				currentValue = preferences.getString("email", "").equalsIgnoreCase("") ? getResources().getString(R.string.empty) : preferences.getString("email", "");
				title = getResources().getString(R.string.email_address);
				infoMessage = getResources().getString(R.string.make_sure_email_is_right);
			} else if (fieldName.equalsIgnoreCase("nama")) {
				// The name counts as missing when it is "" or the literal "empty", matching the
				// account screen's rule.
				currentValue = preferences.getString("username", "").equalsIgnoreCase("") || preferences.getString("username", "").equalsIgnoreCase("empty") 
						? getResources().getString(R.string.empty) : preferences.getString("username", "");
				title = getResources().getString(R.string.full_name);
				infoMessage = getResources().getString(R.string.as_identity_cards);
			} else if (fieldName.equalsIgnoreCase("hp")) {
				currentValue = preferences.getString("hp", "").equalsIgnoreCase("") ? getResources().getString(R.string.empty) : preferences.getString("hp", "");
				title = getResources().getString(R.string.phone_number);
				infoMessage = getResources().getString(R.string.make_sure_phone_is_right_and_contactable);
			}
		}
	}

	public final void bindViews() {
		infoText = (TextView) findViewById(R.id.txtEditInfo);
		editText = (EditText) findViewById(R.id.edtEdit);
		toolbar = (Toolbar) findViewById(R.id.toolbarManageEdit);
		progressBar = (ProgressBar) findViewById(R.id.progressBusy);
		typeface = FontCache.loadTypeface(this, "HelveticaNeue");

		infoText.setTypeface(typeface);
		editText.setTypeface(typeface);

		// The placeholder goes in as a hint, so the field starts blank and the user cannot save
		// the placeholder unchanged. A real value is put in as editable text.
		if (currentValue.equalsIgnoreCase(getResources().getString(R.string.empty)))
			editText.setHint(currentValue);
		else
			editText.setText(currentValue);
		// The phone field gets a numeric keyboard; the other fields keep the layout's input type.
		if (fieldName.equalsIgnoreCase("hp"))
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		infoText.setText(infoMessage);

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.blue2));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// action_apply comes from the menu inflated in onCreateOptionsMenu and is the only
			// path to saving.
			case R.id.action_apply:
				saveChanges();
				break;
			default:
				break;
		}
		return true;

	}

	public final void saveChanges() {
		// Checks run in order. Empty text shows a dialog and stays on screen. Text equal to the
		// current value, ignoring case, counts as unchanged: "abc" against "ABC" sends nothing and
		// returns RESULT_CANCELED. Only different text is submitted.
		if (editText.getText().toString().equalsIgnoreCase("")) {
			AppUtils.showNeutralDialog(ManageAccountEditActivity.this, getResources().getString(R.string.text_field_cannot_empty), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else if (editText.getText().toString().equalsIgnoreCase(currentValue)) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			currentValue = editText.getText().toString();
			// Hidden so save cannot be tapped again while the request is in flight. Both callbacks
			// show it again.
			saveMenuItem.setVisible(false);
			submitUpdate();
		}

	}

	public final void submitUpdate() {
		progressBar.setVisibility(View.VISIBLE);
		// Set to whatever fieldName holds; for "nama" the result is the same string.
		String field = fieldName.equalsIgnoreCase("nama") ? "nama" : fieldName;

		((DalvotixApplication) getApplication()).getRestAdapter().createRepository(CitizenDataRepository.class).updateData(preferences.getString("uid", ""), field, currentValue, new JsonObjectCallback() {
			
			@Override
			public void onError(Throwable throwable) {

				// On failure the screen goes back to an editable state, and the error message is
				// sent to analytics under the request name "updateData".
				getProgressBar(ManageAccountEditActivity.this).setVisibility(View.GONE);
				getSaveMenuItem(ManageAccountEditActivity.this).setVisible(true);
				reportError(ManageAccountEditActivity.this, "updateData", throwable.getMessage());

				// The dialog is skipped once the activity is finishing, since it could no longer
				// be attached to a live window.
				if(!ManageAccountEditActivity.this.isFinishing()) {
					AppUtils.showNeutralDialog(ManageAccountEditActivity.this, getResources().getString(R.string.update_failed), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
				}
			
			}
			
			@Override
			public void onSuccess(JSONObject response) {

				// Every field other than "nama" is tagged "Change Phone", including "email".
				if (getFieldName(ManageAccountEditActivity.this).equalsIgnoreCase("nama")) {
					trackAction(ManageAccountEditActivity.this, "Change Name");
				} else {
					trackAction(ManageAccountEditActivity.this, "Change Phone");
				}

				getProgressBar(ManageAccountEditActivity.this).setVisibility(View.GONE);
				getSaveMenuItem(ManageAccountEditActivity.this).setVisible(true);
				SharedPreferences.Editor editor = getSharedPrefs(ManageAccountEditActivity.this).edit();
				// Stored under the field name itself, e.g. "hp" or "nama". The caller's
				// onActivityResult then copies the name into "username".
				editor.putString(getFieldName(ManageAccountEditActivity.this), getCurrentValue(ManageAccountEditActivity.this));
				editor.apply();

				// The launching intent is reused as the result, so it also still carries the
				// original "intent" extra.
				getIntent().putExtra("params", getFieldName(ManageAccountEditActivity.this));
				getIntent().putExtra("data", getCurrentValue(ManageAccountEditActivity.this));
				setResult(RESULT_OK, getIntent());
				finish();

			}
		});

	}

	public static String getFieldName(ManageAccountEditActivity activity) {
		return activity.fieldName;
	}

	public static void trackAction(ManageAccountEditActivity activity, String action) {
		activity.trackManageAction(action);
	}

	public static void reportError(ManageAccountEditActivity activity, String requestName, String message) {
		activity.trackResponseError(requestName, message);
	}

	public static ProgressBar getProgressBar(ManageAccountEditActivity activity) {
		return activity.progressBar;
	}

	public static MenuItem getSaveMenuItem(ManageAccountEditActivity activity) {
		return activity.saveMenuItem;
	}

	public static String getCurrentValue(ManageAccountEditActivity activity) {
		return activity.currentValue;
	}

	public static SharedPreferences getSharedPrefs(ManageAccountEditActivity activity) {
		return activity.preferences;
	}

	public final void trackManageAction(String action) {
		// A fresh map per call holds the single "Action" attribute sent with the "Manage Account"
		// event.
		Map<String, String> values = new HashMap<String, String>();
		values.put("Action", action);
		Localytics.tagEvent("Manage Account", values);
	}

	public final void trackResponseError(String requestName, String message) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("Name", requestName);
		values.put("Message", message);
		Localytics.tagEvent("Response Error", values);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the action_apply item used as the save button. The action bar
		// flags set here override the home-as-up setting from setupToolbar.
		getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		saveMenuItem = menu.findItem(R.id.action_apply);
		return true;
	}

	@Override
	public void onBackPressed() {
		// The caller ignores RESULT_CANCELED, so Back discards any edits.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		Localytics.tagScreen("Manage Account Edit");
	}
}
