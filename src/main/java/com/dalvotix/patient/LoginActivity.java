/*
 * Signs a user in either by email and password through the citizen repository, or through the
 * Facebook login button, whose access token goes to FacebookLoginTask along with this activity.
 * The Facebook path ends in onText, which loads the current user. Both paths write the user's
 * details into the "DalvotixPreference" file that the account screens also read, then set
 * login_status and login_from. If another screen started this one for a result, it gets RESULT_OK.
 * Otherwise the activity opens HomeActivity as the root of a new task. The callback manager must
 * exist before initViews, and onActivityResult must forward to it for Facebook results to arrive.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.localytics.android.Localytics;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import app.callback.TextListener;
import app.model.Citizen;
import app.repository.CitizenRepository;
import app.core.ui.FacebookLoginTask;
import app.core.ui.FontContextWrapper;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, FacebookCallback<LoginResult>, TextListener {

	public TextView registerText, forgotPasswordText, titleText;
	public EditText emailField, passwordField;
	public Button loginButton;
	public ImageView backImage, eyeImage;
	public boolean passwordVisible = false;
	public boolean errorShown;
	public SharedPreferences preferences;
	public ProgressBar progressBar;
	public Typeface regularTypeface;
	public Typeface boldTypeface;
	/**
	 * Starts empty so that, when no "from" extra came in, the "inside" check in initViews is
	 * simply false.
	 */
	public String sessionStatus = "";
	public int sdkVersion;
	public LoginButton facebookLoginButton;
	public CallbackManager callbackManager;
	public RelativeLayout loginLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		sdkVersion = Build.VERSION.SDK_INT;

		// The same private preference file and keys ("uid", "token", "email", "username", "hp",
		// "login_status") are read and written by the account screens.
		preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
		// "inside" when the app restarted after its session broke (SplashActivity hands it on).
		if (getIntent().hasExtra("from")) {
			sessionStatus = getIntent().getStringExtra("from");
		}

		FacebookSdk.sdkInitialize(getApplicationContext());

		// Must be created before initViews, because initViews registers the Facebook button with
		// it; onActivityResult later feeds results into it.
		callbackManager = CallbackManager.Factory.create();

		initViews();

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.blue2));
		}
	}

	/**
	 * These static accessors let the anonymous server callbacks in attemptLogin reach this
	 * activity's fields through LoginActivity.this.
	 */
	public static SharedPreferences getSharedPrefs(LoginActivity activity) {
		return activity.preferences;
	}

	/**
	 * Returns the same flag it stores, so a caller can use the assignment as a value.
	 */
	public static boolean setErrorShown(LoginActivity activity, boolean errorShown) {
		activity.errorShown = errorShown;
		return errorShown;
	}

	public static EditText getEmailField(LoginActivity activity) {
		return activity.emailField;
	}

	public static EditText getPasswordField(LoginActivity activity) {
		return activity.passwordField;
	}

	public static ProgressBar getProgressBarView(LoginActivity activity) {
		return activity.progressBar;
	}

	public static RelativeLayout getLoginLayout(LoginActivity activity) {
		return activity.loginLayout;
	}

	public final void initViews() {
		registerText = (TextView) findViewById(R.id.txtRegister);
		forgotPasswordText = (TextView) findViewById(R.id.txtForgotPassword);
		titleText = (TextView) findViewById(R.id.txtTitle);
		emailField = (EditText) findViewById(R.id.edtEmail);
		passwordField = (EditText) findViewById(R.id.edtPassword);
		loginButton = (Button) findViewById(R.id.btnLogin);
		backImage = (ImageView) findViewById(R.id.imgBack);
		eyeImage = (ImageView) findViewById(R.id.imgEye);
		loginLayout = (RelativeLayout) findViewById(R.id.relLogin);
		progressBar = (ProgressBar) findViewById(R.id.progressBusy);
		facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
		// These permissions are requested from Facebook when the user taps the button; granted
		// ones come back with the LoginResult.
		facebookLoginButton.setReadPermissions("email", "user_photos", "public_profile");
		facebookLoginButton.registerCallback(callbackManager, this);

		FontCache.loadTypeface(this, "HelveticaNeue");

		regularTypeface = FontCache.loadTypeface(this, "CerebriSans-Regular");
		boldTypeface = FontCache.loadTypeface(this, "CerebriSans-Bold");
		FontCache.loadTypeface(this, "HelveticaNeueBold");

		registerText.setTypeface(regularTypeface);
		forgotPasswordText.setTypeface(regularTypeface);
		titleText.setTypeface(boldTypeface);
		emailField.setTypeface(regularTypeface);
		passwordField.setTypeface(regularTypeface);
		loginButton.setTypeface(boldTypeface);

		// Bold and a 1.2x size both span the whole string. Because the end is inclusive, text
		// appended later would take the same style.
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
		String registerString = getResources().getString(R.string.dont_have_account_create_one);
		SpannableString spannableString = new SpannableString(registerString);
		spannableString.setSpan(styleSpan, 0, registerString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, registerString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		registerText.setText(spannableString);

		forgotPasswordText.setText(getResources().getString(R.string.forgot_password));

		loginButton.setOnClickListener(this);
		forgotPasswordText.setOnClickListener(this);
		registerText.setOnClickListener(this);
		eyeImage.setOnClickListener(this);
		backImage.setOnClickListener(this);

		// The check ignores case, so "Inside" also shows the expiry dialog; the dialog only
		// dismisses itself and changes nothing else.
		if (sessionStatus.equalsIgnoreCase("inside")) {
			AppUtils.showNeutralDialog(LoginActivity.this, "Sesi Login Anda Habis, Silakan Login Kembali", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLogin:
				attemptLogin();
				break;
			case R.id.txtForgotPassword:
				Intent forgotPasswordIntent = new Intent(this, ForgotPasswordRequestActivity.class);
				startActivity(forgotPasswordIntent);
				break;
			case R.id.txtRegister:
				Intent registerIntent = new Intent(this, RegisterActivity.class);
				startActivity(registerIntent);
				// Registering is not a login yet, so like the back arrow this leaves the default
				// canceled result.
				// falls through: opening registration also closes this screen
			case R.id.imgBack:
				finish();
				break;
			case R.id.imgEye:
				// passwordVisible tracks the current state. The password variation masks the
				// characters; plain TYPE_CLASS_TEXT shows them. The eye icon is swapped to match.
				if (passwordVisible) {
					eyeImage.setImageResource(R.drawable.ic_closed_eye);
					passwordVisible = false;
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					eyeImage.setImageResource(R.drawable.ic_open_eye);
					passwordVisible = true;
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(FontContextWrapper.wrap(newBase));
	}

	/**
	 * Checks run in order: an empty email stops before the password is looked at. Only when both
	 * are non-empty is the spinner shown and the request sent. A value of only spaces counts as
	 * non-empty.
	 */
	public final void attemptLogin() {
		if (emailField.getText().toString().equalsIgnoreCase("")) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.please_input_the_email), Toast.LENGTH_LONG).show();
		} else if (passwordField.getText().toString().equalsIgnoreCase("")) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.please_input_the_password), Toast.LENGTH_LONG).show();
		} else {
			// Stays visible until one of the two login callbacks hides it.
			progressBar.setVisibility(View.VISIBLE);
			((DalvotixApplication) getApplication()).getRestAdapter().createRepository(CitizenRepository.class).loginUser(emailField.getText().toString(), passwordField.getText().toString(), new CitizenRepository.CitizenLoginCallback() {

				@Override
				public void onSuccess(AccessToken token, Citizen citizen) {

					Logger.info("logdata3 " + citizen);
					// Everything goes in one editor and is committed by apply. Readers in this
					// process see the values at once, while the disk write happens in the
					// background.
					SharedPreferences.Editor editor = getSharedPrefs(LoginActivity.this).edit();
					editor.putString("email", getEmailField(LoginActivity.this).getText().toString());
					editor.putString("uid", token.getUserId().toString());
					editor.putString("token", token.getId().toString());
					editor.putString("hp", AppUtils.toStringOrEmpty(citizen.get("hp")));
					editor.putString("username", AppUtils.toStringOrEmpty(citizen.get("nama")));
					editor.putBoolean("login_status", true);
					editor.putString("login_from", "native");
					editor.apply();

					// Set before either exit, so both the calling screen and the task cleared
					// below see RESULT_OK.
					setResult(RESULT_OK);
					// A screen that started this one for a result gets it back; only the launcher
					// path goes on to Home.
					if (getCallingActivity() != null) {
						finish();
						return;
					}
					Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
					// NEW_TASK together with CLEAR_TASK removes every activity in the task,
					// including this one, so Home becomes the root and Back cannot return to
					// login. That is why this path needs no finish().
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(homeIntent);

					getProgressBarView(LoginActivity.this).setVisibility(View.GONE);

				}

				@Override
				public void onError(Throwable throwable) {
					// Records that the failure message was shown, then hides the spinner so the
					// user can retry with the fields still filled in.
					setErrorShown(LoginActivity.this, true);
					getProgressBarView(LoginActivity.this).setVisibility(View.GONE);
					AppUtils.showSnackbar(getLoginLayout(LoginActivity.this), getResources().getString(R.string.please_make_sure_email_or_password));
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward, the Facebook button never learns the outcome, and onSuccess,
		// onCancel and onError below are never called.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Localytics.tagScreen("Login");
	}

	/**
	 * A cancelled Facebook login leaves the screen as it was, with no message.
	 */
	@Override
	public void onCancel() {
	}

	/**
	 * A Facebook error is likewise swallowed here; the email form stays usable.
	 */
	@Override
	public void onError(FacebookException e) {
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// Only the access token string is passed on, and this activity is given as both
		// constructor arguments.
		new FacebookLoginTask(LoginActivity.this, LoginActivity.this).execute(loginResult.getAccessToken().getToken());
	}

	/**
	 * The text argument is not read. Whatever session the login task set up is used to fetch the
	 * current citizen from the server.
	 */
	@Override
	public void onText(String text) {
		((DalvotixApplication) getApplication()).getRestAdapter().createRepository(CitizenRepository.class).findCurrentUser(new ObjectCallback<Citizen>() {

			@Override
			public void onError(Throwable t) {
				// A failed lookup logs out of Facebook, so the next tap on the button starts a
				// fresh Facebook login. No message is shown.
				LoginManager.getInstance().logOut();
			}

			@Override
			public void onSuccess(Citizen citizen) {
				// A missing citizen or one without an email is treated as a failed login, with the
				// same Facebook logout.
				if (citizen == null || citizen.get("email") == null) {
					LoginManager.getInstance().logOut();
				} else {
					SharedPreferences.Editor editor = getSharedPrefs(LoginActivity.this).edit();
					// Each field is written only when present, so a missing gender or phone keeps
					// whatever value was stored before, for example from an earlier native login.
					if (citizen.get("id") != null)
						editor.putString("uid", citizen.get("id").toString());
					if (citizen.get("email") != null)
						editor.putString("email", citizen.get("email").toString());
					if (citizen.get("nama") != null)
						editor.putString("username", citizen.get("nama").toString());
					if (citizen.get("gender") != null)
						editor.putString("gender", citizen.get("gender").toString());
					if (citizen.get("hp") != null)
						editor.putString("hp", citizen.get("hp").toString());
					editor.putBoolean("login_status", true);
					// Marks the session as coming from Facebook, as opposed to "native" from the
					// email path.
					editor.putString("login_from", "facebook-login");
					editor.apply();

					// The Facebook path returns RESULT_OK to a caller waiting for it; from the
					// launcher path it opens HomeActivity like the native path.
					setResult(RESULT_OK);
					if (getCallingActivity() == null)
						startActivity(new Intent(LoginActivity.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					// Unlike the native path, this one finishes in both cases; from the launcher
					// the cleared task would remove it anyway.
					finish();
				}
			}

		});
	}
}
