/*
 * Shows the signed-in user's account screen: profile text read from shared preferences, plus rows
 * that open settings, help, legal pages, sharing, store rating, a chat intent and sign-out. The
 * lifecycle sets up shared state in order: onAttach keeps the host activity, onCreate opens the
 * preferences from it, and onCreateView hands both to bindViews for fonts and profile text.
 * Sign-out goes through logout, whose server callback clears the access token and the preference
 * session, re-registers the device installation for push messages, then restarts at the splash
 * screen. While resumed, the fragment is registered on MainThreadPoster and receives ValuePair
 * events through notify.
 */
package app.booking;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.repository.CitizenRepository;
import app.core.ui.EndlessScrollListener;
import app.core.ui.ValuePair;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.localytics.android.Localytics;
import com.squareup.otto.Subscribe;
import com.dalvotix.patient.ChangePasswordActivity;
import com.dalvotix.patient.FaqsActivity;
import com.dalvotix.patient.HTMLWindowActivity;
import com.dalvotix.patient.ManageAccountActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.R;
import com.dalvotix.patient.SettingLanguageActivity;
import com.dalvotix.patient.SplashActivity;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.io.IOException;

public class AccountFragment extends Fragment implements View.OnClickListener {

    /**
     * notify calls this for every event it receives, so it must be non-null whenever the fragment
     * is registered on MainThreadPoster.
     */
    public EndlessScrollListener scrollListener;
    /**
     * Set by onAttach and used as the Context for intents, fonts, preferences, Play services
     * checks and the rest adapter, so every method here that touches it works only after
     * attachment.
     */
    public Activity activity;
    /**
     * Opened in onCreate from the "DalvotixPreference" file; it holds the profile and session keys
     * that bindViews reads and clearPreferences blanks.
     */
    public SharedPreferences prefs;
    public Typeface regularFont, boldFont;
    // UI References
    public TextView txtName, txtEmail, txtPhone, txtManageAccount, txtLanguage,
            txtChangePassword, txtFaq, txtTermsCondition, txtPolicy, txtShare,
            txtRate, txtAppVersion, txtSignOut, txtWhatsApp;
    public RelativeLayout relLanguage, relChangePassword,
            relFaq, relTermsCondition, relPolicy, relShare, relRate,
            relSignOut, relWa;
    /**
     * Builds one send intent aimed at the chat app's package: the component and "jid" extra are
     * set first, then setAction replaces MAIN with ACTION_SEND and setPackage limits resolution to
     * that package, so the text goes out as plain text. Any failure, such as no activity handling
     * the intent, is caught and shown as a short toast with the exception text instead of
     * crashing.
     */
    public static void openWhatsApp(Activity activity) {
        try {
            String whatsAppNumber = "6280000000000"; //without '+'
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", whatsAppNumber + "@s.whatsapp.net");//phone number without "+" prefix

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Halo admin, ada yang ingin saya tanyakan mengenai aplikasi Caremate");
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(activity, "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This wrapper and the static ones below only forward to the instance methods of the given
     * fragment; the logout callbacks call them with AccountFragment.this.
     */
    public static void clearSession(AccountFragment fragment) {
        fragment.clearPreferences();
    }

    public static void saveInstallation(AccountFragment fragment, LocalInstallation installation) {
        fragment.saveInstallation(installation);
    }

    public static boolean checkPlayServices(AccountFragment fragment) {
        return fragment.checkPlayServices();
    }

    public static void registerDevice(AccountFragment fragment) {
        fragment.registerDevice();
    }

    public static Activity getHostActivity(AccountFragment fragment) {
        return fragment.activity;
    }

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /**
     * Needs activity and prefs already set, so it must run after onAttach and onCreate, as
     * onCreateView ensures. Among the text views, only txtManageAccount gets a click listener; the
     * other rows are clickable through their RelativeLayout parents, whose ids onClick switches
     * on.
     */
    public final void bindViews(View rootView) {
        // Find view by id for all text views
        txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtEmail = (TextView) rootView.findViewById(R.id.txtEmail);
        txtPhone = (TextView) rootView.findViewById(R.id.txtPhone);
        txtManageAccount = (TextView) rootView.findViewById(R.id.txtEditAccount);
        txtLanguage = (TextView) rootView.findViewById(R.id.txtLanguage);
        txtChangePassword = (TextView) rootView.findViewById(R.id.txtPassword);
        txtFaq = (TextView) rootView.findViewById(R.id.txtFaq);
        txtTermsCondition = (TextView) rootView.findViewById(R.id.txtTermCondition);
        txtPolicy = (TextView) rootView.findViewById(R.id.txtPrivacy);
        txtShare = (TextView) rootView.findViewById(R.id.txtShare);
        txtRate = (TextView) rootView.findViewById(R.id.txtRate);
        txtAppVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        txtSignOut = (TextView) rootView.findViewById(R.id.txtLogout);
        txtWhatsApp = (TextView) rootView.findViewById(R.id.txtWa);

        // Find view by id fon all relative layout
        relWa = (RelativeLayout) rootView.findViewById(R.id.relWa);
        relLanguage = (RelativeLayout) rootView.findViewById(R.id.relLanguage);
        relChangePassword = (RelativeLayout) rootView.findViewById(R.id.relPassword);
        relFaq = (RelativeLayout) rootView.findViewById(R.id.relFaq);
        relTermsCondition = (RelativeLayout) rootView.findViewById(R.id.relTermCondition);
        relPolicy = (RelativeLayout) rootView.findViewById(R.id.relPrivacy);
        relShare = (RelativeLayout) rootView.findViewById(R.id.relShare);
        relRate = (RelativeLayout) rootView.findViewById(R.id.relRate);
        relSignOut = (RelativeLayout) rootView.findViewById(R.id.relLogout);

        // Create all fonts
        regularFont = FontCache.loadTypeface(activity, "HelveticaNeue");
        boldFont = FontCache.loadTypeface(activity, "HelveticaNeueBold");

        // Set fonts to text views
        txtName.setTypeface(boldFont);
        txtEmail.setTypeface(regularFont);
        txtPhone.setTypeface(regularFont);

        txtManageAccount.setTypeface(boldFont);
        txtLanguage.setTypeface(regularFont);
        txtChangePassword.setTypeface(regularFont);
        txtFaq.setTypeface(regularFont);
        txtTermsCondition.setTypeface(regularFont);
        txtPolicy.setTypeface(regularFont);
        txtShare.setTypeface(regularFont);
        txtRate.setTypeface(regularFont);
        txtAppVersion.setTypeface(regularFont);
        txtSignOut.setTypeface(regularFont);
        txtWhatsApp.setTypeface(regularFont);

        // Bind all relative layout to onClick action
        txtManageAccount.setOnClickListener(this);
        relLanguage.setOnClickListener(this);
        relChangePassword.setOnClickListener(this);
        relFaq.setOnClickListener(this);
        relTermsCondition.setOnClickListener(this);
        relPolicy.setOnClickListener(this);
        relShare.setOnClickListener(this);
        relRate.setOnClickListener(this);
        relSignOut.setOnClickListener(this);
        relWa.setOnClickListener(this);

        // Set name, email, and phone number that we get from shared pref
        txtName.setText(prefs.getString("username", "-"));
        txtEmail.setText(prefs.getString("email", "-"));
        txtPhone.setText(prefs.getString("hp", "08..-....-...."));
    }

    // Method that gets a GCM token and then saves the installation using strongloop api
    public final void registerGcm(final LocalInstallation installation) {
        // The token request does network I/O, so it runs in doInBackground; onPostExecute then
        // runs on the main thread and saves the installation whether or not a token was obtained,
        // because the returned status string is not used.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Get the registration id
                    String regId = InstanceID.getInstance(
                            AccountFragment.getHostActivity(AccountFragment.this))
                            .getToken("YOUR_GCM_SENDER_ID", "GCM");
                    installation.setDeviceToken(regId);
                    return "Device registered, registration ID=" + regId;
                } catch (IOException e) {
                    // On failure the device token is left unset, and onPostExecute still saves the
                    // installation.
                    return "Cannot register with GCM:" + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // Save installation
                AccountFragment.this.saveInstallation(installation);
            }
        }.execute(null, null, null);
    }

    // Save installation to remote server
    public final void saveInstallation(final LocalInstallation installation) {

        // Both callbacks only read the id, so a failed save is neither reported nor retried.
        installation.save(new Model.Callback() {
            @Override
            public void onSuccess() {
                installation.getId();
            }

            @Override
            public void onError(Throwable t) {
                installation.getId();
            }
        });
    }

    // Check device playservice
    public final boolean checkPlayServices() {
        // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when services are
        // usable, and only that case yields true.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != 0) {
            // A user-recoverable error shows the platform dialog with request code 9000 and still
            // returns false, so device registration is skipped this time; the dialog's result
            // reaches onActivityResult, which does nothing.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    // Logout, including 3rd party login
    public final void logout() {
        // A Facebook session is ended in the SDK first, so the old user is not left logged in
        // there once the app session is cleared.
        if (prefs.getString("login_from", "").equalsIgnoreCase("facebook-login")) {
            LoginManager.getInstance().logOut();
        }

        // get the api instance
        final RestAdapter restAdapter = ((DalvotixApplication) activity.getApplication()).getRestAdapter();
        // get the citizen repository
        CitizenRepository repo = restAdapter.createRepository(CitizenRepository.class);
        // logout from the api
        repo.logout(new VoidCallback() {
            @Override
            public void onSuccess() {
                restAdapter.clearAccessToken();
                AccountFragment.clearSession(AccountFragment.this);
                // Register the device again after clearing the session
                if (checkPlayServices(AccountFragment.this)) {
                    registerDevice(AccountFragment.this);
                }
                openSplash();
            }

            @Override
            public void onError(Throwable t) {
                restAdapter.clearAccessToken();
                AccountFragment.clearSession(AccountFragment.this);
                if (checkPlayServices(AccountFragment.this)) {
                    registerDevice(AccountFragment.this);
                }
                openSplash();
            }
        });
    }

    // Opens the splash once the session is cleared
    public final void openSplash() {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishing the host activity after starting the splash removes the account screen, so
        // back does not return to it.
        activity.finish();
    }

    // Clear preferences
    public final void clearPreferences() {
        // Clear the session data in shared preferences

        AppUtils.clearCounterEntry(prefs, "I");
        // commit writes synchronously, so the cleared values are stored before openSplash starts
        // the next activity. Keys are overwritten with empty strings, false or 0 rather than
        // removed, so later getString defaults no longer apply.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", "");
        editor.putString("password", "");
        editor.putString("uid", "");
        editor.putString("username", "");
        editor.putString("hp", "");
        editor.putString("namaPemesan", "");
        editor.putString("emailPemesan", "");
        editor.putString("hpPemesan", "");
        editor.putString("namaPasien", "");
        editor.putString("tanggallahir", "");
        editor.putString("tanggallahirview", "");
        editor.putString("pasienTocId", "");
        editor.putBoolean("patientConnected", false);
        // set gender to 0
        editor.putInt("genderPasien", 0);
        editor.putString("noMr", "");
        editor.putBoolean("login_status", false);
        editor.commit();
    }

    // Register device
    public final void registerDevice() {
        GoogleCloudMessaging.getInstance(activity);

        // get the api instance
        RestAdapter restAdapter = ((DalvotixApplication) activity.getApplication()).getRestAdapter();
        // create installation instance
        final LocalInstallation installation = new LocalInstallation(activity, restAdapter);
        // set app id
        installation.setAppId("YOUR_LOOPBACK_APP_ID");
        // set userid
        installation.setUserId(AppUtils.isLoggedIn(prefs) ? prefs.getString("uid", "not available") : "not available");

        // An installation that already carries a token is saved directly; otherwise a token is
        // fetched asynchronously first and saving happens afterwards.
        if (installation.getDeviceToken() != null) {
            saveInstallation(installation);
        } else {
            registerGcm(installation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Receives posted events; only results of a doctor's booking are counted
    @Subscribe
    public void notify(ValuePair value) {
        // The page counter is reset for every event, whatever its key.
        scrollListener.setCurrentPage(0);
        // The comparison ignores case, so keys such as "Doctor" or "DOCTOR" both match; the
        // event's value is passed to both AppUtils helpers.
        if (value.getKey().equalsIgnoreCase("Doctor".toLowerCase())) {
            AppUtils.markBookCounted(prefs, value.getValue());
            AppUtils.removeCounterEntry(prefs, value.getValue());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreate runs, which relies on it to open the preferences.
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent i;
        // Ids are those given listeners in bindViews; a click on any other view falls through the
        // switch and does nothing.
        switch (v.getId()) {
            // When clicked on manage account text, it will move to ManageAccountActivity
            case R.id.txtEditAccount:
                i = new Intent(activity,
                        ManageAccountActivity.class);
                startActivity(i);
                break;
            // When clicked on language layout, it will move to SettingLanguageActivity
            case R.id.relLanguage:
                i = new Intent(activity,
                        SettingLanguageActivity.class);
                startActivity(i);
                break;
            case R.id.relWa:
                openWhatsApp(activity);
                break;
            // When clicked on change password layout, it will move to ChangePasswordActivity
            case R.id.relPassword:
                i = new Intent(activity,
                        ChangePasswordActivity.class);
                startActivity(i);
                break;
            // When clicked on faq layout, it will move to FaqsActivity
            case R.id.relFaq:
                i = new Intent(activity,
                        FaqsActivity.class);
                startActivity(i);
                break;
            // When clicked on term and condition layout, it will move to HTMLWindowActivity
            case R.id.relTermCondition:
                i = new Intent(activity,
                        HTMLWindowActivity.class);
                // Set purpose to terms and condition
                i.putExtra("Purpose", "terms_condition");
                startActivity(i);
                break;
            // When clicked on policy layout, it will move to HTMLWindowActivity
            case R.id.relPrivacy:
                i = new Intent(activity,
                        HTMLWindowActivity.class);
                // Set purpose to privacy policy
                i.putExtra("Purpose", "privacy_policy");
                startActivity(i);
                break;
            // When clicked on share this app layout, it will share this app to another app (sharing)
            case R.id.relShare:
                String baseUrl = "https://api.caremate.example";
                String sharingText = "Eh tau nggak, Sekarang terhubung dengan dokter lebih mudah pakai " + baseUrl + " lho :)";
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                sharingIntent.setType("text/plain");
                // Started for a result with request code 4, which onActivityResult receives and
                // ignores; no chooser is forced, so the system picks or asks for a target app.
                startActivityForResult(sharingIntent, 4);
                break;
            // When clicked on rate layout, it will move to playstore
            case R.id.relRate:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.patient"));
                // setPackage limits this view intent to the Play Store app rather than a browser.
                i.setPackage("com.android.vending");
                startActivity(i);
                break;
            // When clicked on sign out layout, it will call method logout and move to splash activity
            case R.id.relLogout:
                // logout returns before the server replies. Its callbacks clear the session prefs
                // and only then open the splash, so the splash sees the user logged out.
                logout();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_PRIVATE keeps the file readable only by this app; activity is already set here
        // because onAttach runs before onCreate.
        prefs = activity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_account, container, false);
        // The view fields are reassigned each time the view is recreated, since inflation happens
        // on every onCreateView.
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item, so menu events are consumed here even when they
        // are not home; home finishes the host activity.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            activity.finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so notify only receives events between onResume and
        // onPause.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags the analytics screen each time the fragment resumes.
        Localytics.tagScreen("Booking Detail Doctor");
        MainThreadPoster.getInstance().register(this);
    }
}
