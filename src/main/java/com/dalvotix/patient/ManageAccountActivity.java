/*
 * Shows the signed-in user's name, phone and email, read from the shared "DalvotixPreference"
 * file, with the placeholder string R.string.empty in grey for any missing value. Every tap on the
 * name or phone row opens ManageAccountEditActivity with request code 1 and the field key. The
 * returned value then updates the row and, for name and phone, the preferences. The email row
 * opens PrivacyActivity instead. The three values must be read in onCreate before bindViews, which
 * puts them on screen.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import app.util.CustomTypefaceSpan;
import app.util.FontCache;

public class ManageAccountActivity extends AppCompatActivity implements View.OnClickListener {

	public ImageView namaIcon, phoneIcon, emailIcon, namaArrow, phoneArrow, emailArrow;
	public TextView namaText, phoneText, emailText, namaInfoText, phoneInfoText, emailInfoText;
	public Typeface typeface;
	public Toolbar toolbar;
	/**
	 * Each holds either the stored value or the R.string.empty placeholder text, never an empty
	 * string, once onCreate has run.
	 */
	public String email, phone, userName;
	public SharedPreferences preferences;
	public int sdkVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manageaccount);

		sdkVersion = Build.VERSION.SDK_INT;

		preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
		// Each value is read twice: once to test for "" and once to use it. For example, a stored
		// username of "" becomes the placeholder text, while "Ani" stays "Ani".
		userName = preferences.getString("username", "").equalsIgnoreCase("") ? getResources().getString(R.string.empty) : preferences.getString("username", "");
		phone = preferences.getString("hp", "").equalsIgnoreCase("") ? getResources().getString(R.string.empty) : preferences.getString("hp", "");
		email = preferences.getString("email", "").equalsIgnoreCase("") ? getResources().getString(R.string.empty) : preferences.getString("email", "");

		// bindViews relies on the three values above, and setupToolbar relies on the toolbar view
		// that bindViews looks up.
		bindViews();
		setupToolbar();

	}

	public final void bindViews() {
		emailInfoText = (TextView) findViewById(R.id.txtEmailInfo);
		emailText = (TextView) findViewById(R.id.txtEmail);
		namaInfoText = (TextView) findViewById(R.id.txtNamaInfo);
		namaText = (TextView) findViewById(R.id.txtNama);
		phoneInfoText = (TextView) findViewById(R.id.txtPhoneInfo);
		phoneText = (TextView) findViewById(R.id.txtPhone);
		namaIcon = (ImageView) findViewById(R.id.imgNama);
		phoneIcon = (ImageView) findViewById(R.id.imgPhone);
		emailIcon = (ImageView) findViewById(R.id.imgEmail);
		namaArrow = (ImageView) findViewById(R.id.imgObjectNama);
		phoneArrow = (ImageView) findViewById(R.id.imgObjectPhone);
		emailArrow = (ImageView) findViewById(R.id.imgObjectEmail);
		toolbar = (Toolbar) findViewById(R.id.toolbarManage);
		typeface = FontCache.loadTypeface(this, "HelveticaNeue");

		emailInfoText.setTypeface(typeface);
		emailText.setTypeface(typeface);
		namaInfoText.setTypeface(typeface);
		namaText.setTypeface(typeface);
		phoneInfoText.setTypeface(typeface);
		phoneText.setTypeface(typeface);

		emailInfoText.setOnClickListener(this);
		emailText.setOnClickListener(this);
		namaInfoText.setOnClickListener(this);
		namaText.setOnClickListener(this);
		phoneInfoText.setOnClickListener(this);
		phoneText.setOnClickListener(this);
		namaIcon.setOnClickListener(this);
		phoneIcon.setOnClickListener(this);
		emailIcon.setOnClickListener(this);
		namaArrow.setOnClickListener(this);
		phoneArrow.setOnClickListener(this);
		emailArrow.setOnClickListener(this);

		emailText.setText(email);
		namaText.setText(userName);
		phoneText.setText(phone);

		// Missing values are detected by comparing with the placeholder text. A stored value that
		// happens to equal that text is also greyed.
		if (email.equalsIgnoreCase(getResources().getString(R.string.empty)))
			emailText.setTextColor(getResources().getColor(R.color.black1));
		if (phone.equalsIgnoreCase(getResources().getString(R.string.empty)))
			phoneText.setTextColor(getResources().getColor(R.color.black1));
		// The name also counts as missing when it is the literal "empty", the same rule the edit
		// screen applies when it loads the name.
		if (userName.equalsIgnoreCase(getResources().getString(R.string.empty)) || userName.equalsIgnoreCase("empty")) {
			namaText.setTextColor(getResources().getColor(R.color.black1));
			namaText.setText(getResources().getString(R.string.empty));
		}

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// setStatusBarColor only exists from Lollipop on, so older devices keep their default bar.
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.blue2));
		}
	}

	public final void setupToolbar() {

		String manageAccountString = getResources().getString(R.string.manage_account);
		SpannableString spannableString = new SpannableString(manageAccountString);
		// The span covers the whole title, so the entire toolbar title uses the HelveticaNeue
		// face.
		spannableString.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(spannableString);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			default:
				break;
		}
		// Returns true for every item, so no menu item falls through to default handling, even
		// unknown ones.
		return true;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String fieldName;
		// Only request code 1 with RESULT_OK is handled. The edit screen returns RESULT_CANCELED
		// for an unchanged value or Back, so those leave this screen untouched. "params" names the
		// field and "data" carries the new value.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			fieldName = data.getStringExtra("params");
			if (fieldName.equalsIgnoreCase("nama")) {
				userName = data.getStringExtra("data");
				namaText.setTextColor(getResources().getColor(R.color.blue2));
				namaText.setText(userName);
				SharedPreferences.Editor editor = preferences.edit();
				// The edit screen stores the new name under the key "nama", so this write is what
				// updates the "username" key this screen and the editor read.
				editor.putString("username", namaText.getText().toString());
				editor.apply();
			} else if (fieldName.equalsIgnoreCase("email")) {
				// The email branch only updates the view; no preference is written here.
				email = data.getStringExtra("data");
				emailText.setTextColor(getResources().getColor(R.color.blue2));
				emailText.setText(email);
			} else if (fieldName.equalsIgnoreCase("hp")) {
				phone = data.getStringExtra("data");
				phoneText.setTextColor(getResources().getColor(R.color.blue2));
				phoneText.setText(phone);
				SharedPreferences.Editor editor = preferences.edit();
				// Same key the edit screen already wrote on success, so this repeats it with the
				// identical value.
				editor.putString("hp", phoneText.getText().toString());
				editor.apply();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// only name and phone can be edited; the email row opens the privacy settings (email,
		// password and notifications)
		switch (view.getId()) {
			case R.id.imgNama :
			case R.id.txtNamaInfo :
			case R.id.txtNama :
			case R.id.imgObjectNama :
				openEditor("nama");
				break;
			case R.id.imgPhone :
			case R.id.txtPhoneInfo :
			case R.id.txtPhone :
			case R.id.imgObjectPhone :
				openEditor("hp");
				break;
			case R.id.imgEmail :
			case R.id.txtEmailInfo :
			case R.id.txtEmail :
			case R.id.imgObjectEmail :
				startActivity(new Intent(ManageAccountActivity.this, PrivacyActivity.class));
				break;
			default:
				break;
		}

	}

	/**
	 * The extra key "intent" carries the field name that the editor reads, and request code 1 is
	 * the one onActivityResult accepts.
	 */
	public final void openEditor(String fieldName) {
		Intent intent = new Intent(ManageAccountActivity.this, ManageAccountEditActivity.class);
		intent.putExtra("intent", fieldName);
		startActivityForResult(intent, 1);
	}


	@Override
	public void onResume() {
		super.onResume();
		Localytics.tagScreen("Manage Account");
	}
}
