/*
 * Shows the signed-in account's patient profile and switches between three panels: a setup prompt,
 * a QR card with the patient's details, and a no-connection notice. loadPatientProfile fetches the
 * patient linked to the stored uid. Depending on the reply, it either fills the QR card and
 * records the link in shared preferences, or shows setup. It runs when the view is created, on
 * retry and setup clicks, after the booking or edit screen returns RESULT_OK, and when a non-empty
 * LogEntry arrives on the bus. A fetch error other than a network failure logs out, clears the
 * saved session, re-registers the push installation and restarts at the splash screen.
 */
package app.booking;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.core.ui.LogEntry;
import app.core.ui.TextHolder;
import app.core.ui.ValuePair;
import app.repository.CitizenRepository;
import app.repository.PasienRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.localytics.android.Localytics;
import com.dalvotix.patient.BookingDataPasienActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.QRCheckInActivity;
import com.dalvotix.patient.R;
import com.dalvotix.patient.ResumeMedicListActivity;
import com.dalvotix.patient.SplashActivity;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.io.IOException;

import org.json.JSONObject;

public class PatientProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, which the platform calls before onCreate, so onCreate and every later
     * callback can use it as the context.
     */
    public Activity activity;
    /**
     * Holds the session keys that clearSession blanks and the patientConnected and pasienTocId
     * link that loadPatientProfile writes.
     */
    public SharedPreferences prefs;

    public Button settingUpButton;
    public Button noConnectionButton;
    public RelativeLayout setupLayout;
    public LinearLayoutCompat noConnectionLayout;
    public RelativeLayout qrLayout;
    public ImageView qrImage;
    public LinearLayoutCompat verifiedLayout;
    public TextView scanText;
    public TextView patientNameText;
    public TextView birthDateText;
    public TextView addressText;
    public CardView resumeMedicCard;
    public TextView resumeMedicText;
    public CardView registeredClinicCard;
    public TextView registeredClinicText;
    public TextView noticeText;
    public TextView verifiedText;
    public TextView editText;
    public TextView titleNoConnectionText;
    public TextView infoNoConnectionText;
    public TextView tipsNoConnectionText;

    public Typeface regularTypeface;
    public Typeface boldTypeface;

    /**
     * Request codes for startActivityForResult. onActivityResult reloads the profile for either
     * code when the result is RESULT_OK.
     */
    public static int REQUEST_EDIT = 2;
    public static int REQUEST_BOOKING = 1;

    /**
     * Set only when a fetch reply contains "id". The edit click passes it to the booking data
     * screen as the "id" extra.
     */
    public String patientId;
    /**
     * Copies the last loaded "isVerified" flag. The verified-row click shows its dialog only while
     * this is false.
     */
    public boolean isVerified = false;

    public PatientProfileFragment() {
        // Required empty public constructor
    }

    public static PatientProfileFragment newInstance() {
        return new PatientProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = activity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_profile, container, false);

        // Must run before loadPatientProfile, because the fetch callback writes into the views
        // this call assigns.
        bindViews(view);
        loadPatientProfile();
        return view;
    }

    /**
     * Looks up the views in the inflated layout and applies the regular or bold typeface to each.
     * It also routes the two cards, the verified row, the scan and edit links and both buttons to
     * this fragment's onClick.
     */
    public final void bindViews(View v) {
        scanText = (TextView) v.findViewById(R.id.txtScan);
        patientNameText = (TextView) v.findViewById(R.id.txtPatientName);
        birthDateText = (TextView) v.findViewById(R.id.txtBirthDate);
        addressText = (TextView) v.findViewById(R.id.txtAddress);
        resumeMedicText = (TextView) v.findViewById(R.id.txtResumeMedic);
        registeredClinicText = (TextView) v.findViewById(R.id.txtRegistedClinic);
        noticeText = (TextView) v.findViewById(R.id.txtNotice);
        verifiedText = (TextView) v.findViewById(R.id.txtVerified);
        editText = (TextView) v.findViewById(R.id.txtEdit);
        titleNoConnectionText = (TextView) v.findViewById(R.id.txtTitleNoConnection);
        infoNoConnectionText = (TextView) v.findViewById(R.id.txtInfoNoConnection);
        tipsNoConnectionText = (TextView) v.findViewById(R.id.txtTipsNoConnection);

        qrImage = (ImageView) v.findViewById(R.id.imgQR);
        ImageView verifiedImage = (ImageView) v.findViewById(R.id.imgVerified);

        verifiedLayout = (LinearLayoutCompat) v.findViewById(R.id.linVerified);
        noConnectionLayout = (LinearLayoutCompat) v.findViewById(R.id.linNoConnection);

        resumeMedicCard = (CardView) v.findViewById(R.id.cardResumeMedic);
        registeredClinicCard = (CardView) v.findViewById(R.id.cardRegisteredClinic);

        setupLayout = (RelativeLayout) v.findViewById(R.id.relSetup);
        qrLayout = (RelativeLayout) v.findViewById(R.id.relQr);

        settingUpButton = (Button) v.findViewById(R.id.btnSettingUp);
        noConnectionButton = (Button) v.findViewById(R.id.btnNoConnection);

        regularTypeface = FontCache.loadTypeface(activity, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(activity, "HelveticaNeueBold");

        scanText.setTypeface(boldTypeface);
        patientNameText.setTypeface(regularTypeface);
        birthDateText.setTypeface(regularTypeface);
        addressText.setTypeface(regularTypeface);
        verifiedText.setTypeface(boldTypeface);
        noticeText.setTypeface(boldTypeface);
        editText.setTypeface(boldTypeface);
        resumeMedicText.setTypeface(boldTypeface);
        registeredClinicText.setTypeface(boldTypeface);
        titleNoConnectionText.setTypeface(boldTypeface);
        infoNoConnectionText.setTypeface(regularTypeface);
        tipsNoConnectionText.setTypeface(regularTypeface);
        settingUpButton.setTypeface(boldTypeface);
        noConnectionButton.setTypeface(boldTypeface);

        // onClick dispatches by view id, and a view with no matching case there falls to the
        // default branch and does nothing.
        resumeMedicCard.setOnClickListener(this);
        registeredClinicCard.setOnClickListener(this);
        verifiedLayout.setOnClickListener(this);
        scanText.setOnClickListener(this);
        editText.setOnClickListener(this);
        settingUpButton.setOnClickListener(this);
        noConnectionButton.setOnClickListener(this);
    }

    /**
     * Builds a push installation on the application's shared RestAdapter. It tags the installation
     * with the stored uid when AppUtils.isLoggedIn accepts the preferences, and with a fixed "not
     * available" user otherwise. logout calls it only after clearSession, so it reads preferences
     * that are already cleared.
     */
    public final void registerInstallation() {
        com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(activity);

        final DalvotixApplication app = (DalvotixApplication) activity.getApplication();
        RestAdapter loopback = app.getRestAdapter();

        final LocalInstallation currentInstallation =
                new LocalInstallation(activity, loopback);

        currentInstallation.setAppId("YOUR_APP_ID");
        if (AppUtils.isLoggedIn(prefs)) {
            currentInstallation.setUserId(prefs.getString("uid", "not available"));
        } else {
            currentInstallation.setUserId("not available");
        }

        // Reuse an existing push token, otherwise request one first
        if (currentInstallation.getDeviceToken() != null) {
            saveInstallation(currentInstallation);
        } else {
            registerDevice(currentInstallation);
        }
    }

    /**
     * Fetches a registration token on an AsyncTask worker thread, because InstanceID.getToken
     * blocks on the network, and stores it on the installation. onPostExecute runs on the main
     * thread once the background step ends and passes the installation to saveInstallation. After
     * an IOException the device token stays unset.
     */
    public final void registerDevice(final LocalInstallation installation) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                String msg = "";
                try {
                    com.google.android.gms.iid.InstanceID instanceId = com.google.android.gms.iid.InstanceID.getInstance(activity);
                    String regId = instanceId.getToken("YOUR_GCM_SENDER_ID", "GCM");
                    msg = "Device registered, registration ID=" + regId;
                    installation.setDeviceToken(regId);

                } catch (IOException ex) {
                    msg = "Cannot register with GCM:" + ex.getMessage();
                }
                return msg;
            }

            @Override
            public void onPostExecute(String msg) {
                saveInstallation(installation);
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the installation to the server through LoopBack's Model.save. Both callbacks only read
     * the assigned id, so the outcome changes no state in this fragment.
     */
    public final void saveInstallation(final LocalInstallation installation) {
        installation.save(new Model.Callback() {
            @Override
            public void onSuccess() {
                String id = installation.getId();
            }

            @Override
            public void onError(Throwable t) {
                String id = installation.getId();
            }
        });
    }

    /**
     * Returns true only for status 0. A nonzero status that passes the isUserRecoverableError check also shows a dialog
     * with request code 9000. Every nonzero status returns false.
     */
    public final boolean checkPlayServices() {
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != 0) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(status)) {
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(status, activity, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Ends the session in three stages. First comes a Facebook SDK logout when "login_from"
     * matches "facebook-login" in any letter case, then a server logout through CitizenRepository,
     * then local cleanup. The call returns before the server replies.
     */
    public final void logout() {
        String loginFrom = prefs.getString("login_from", "");
        if (loginFrom.equalsIgnoreCase("facebook-login")) {
            com.facebook.login.LoginManager.getInstance().logOut();
        }
        final DalvotixApplication app = (DalvotixApplication) activity.getApplication();
        final RestAdapter loopback = app.getRestAdapter();
        CitizenRepository repository = loopback.createRepository(CitizenRepository.class);
        repository.logout(new VoidCallback() {
            @Override
            public void onSuccess() {
                // onSuccess and onError run identical steps, so the adapter's access token and the
                // saved session are cleared even when the server logout fails. The token is
                // cleared first, so the installation save that follows goes out without the old
                // session's token.
                loopback.clearAccessToken();
                clearSession();
                // Re-registration is skipped whenever checkPlayServices returns false.
                if (checkPlayServices()) {
                    registerInstallation();
                }
            }

            @Override
            public void onError(Throwable e) {
                loopback.clearAccessToken();
                clearSession();
                if (checkPlayServices()) {
                    registerInstallation();
                }
            }
        });
    }

    /**
     * Blanks every stored account, booker and patient string, and resets patientConnected and
     * login_status to false and genderPasien to 0. commit() writes synchronously, so the cleared
     * values are persisted before logout moves on to registerInstallation.
     */
    public final void clearSession() {
        AppUtils.clearCounterEntry(prefs, "I");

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
        editor.putInt("genderPasien", 0);
        editor.putString("noMr", "");
        editor.putBoolean("login_status", false);
        editor.commit();
    }

    /**
     * Looks up the patient linked to the stored uid, which is "" when none has been saved. The
     * presence of an "id" key in the reply decides between the QR card and the setup prompt.
     * Errors are handled separately in onError.
     */
    public final void loadPatientProfile() {
        DalvotixApplication app = (DalvotixApplication) activity.getApplication();
        RestAdapter adapter = app.getRestAdapter();
        final PasienRepository pasienRepository = adapter.createRepository(PasienRepository.class);

        pasienRepository.fetchPasienByAccount(prefs.getString("uid", ""), new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Posted before the id check, so bus subscribers receive an empty string when the
                // account has no linked patient.
                MainThreadPoster.getInstance().post(new TextHolder(response.optString("id")));
                if (response.has("id")) {
                    patientId = response.optString("id");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("patientConnected", true);
                    editor.putString("pasienTocId", patientId);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background. onClick reads patientConnected back to choose between reloading
                    // and opening the setup screen.
                    editor.apply();

                    setupLayout.setVisibility(View.GONE);
                    qrLayout.setVisibility(View.VISIBLE);
                    noConnectionLayout.setVisibility(View.GONE);
                    resumeMedicCard.setVisibility(View.VISIBLE);

                    // Patient data encoded into the QR code
                    JSONObject data = new JSONObject();
                    try {
                        // "Name".toLowerCase() yields the key "name". optString turns an object
                        // value into its JSON text, so an "address" object is embedded as text.
                        data.put("Name".toLowerCase(), response.optString("nama"));
                        data.put("gender", response.optString("gender"));
                        data.put("date", response.optString("tanggalLahir"));
                        data.put("address", response.optString("address"));
                        data.put("id", response.optString("id"));
                    } catch (Exception e) {
                        // do nothing
                    }
                    // QRGen renders the JSON text into a bitmap with no size given, and the bitmap
                    // goes straight into the QR image view.
                    net.glxn.qrgen.android.QRCode encoder = net.glxn.qrgen.android.QRCode.from(data.toString());
                    Bitmap bitmap = encoder.bitmap();

                    qrImage.setImageBitmap(bitmap);

                    String gender = "";
                    // optInt returns 0 when "gender" is missing or not numeric, so any value other
                    // than 1 is shown as female.
                    if (response.optInt("gender") == 1) {
                        gender = activity.getResources().getString(R.string.male);
                    } else {
                        gender = activity.getResources().getString(R.string.female);
                    }

                    // Reads a yyyy-MM-dd prefix. For example, "1990-05-17T00:00:00Z" gives year
                    // 1990, month index 4 (05 minus 1, since the month is zero-based) and day 17.
                    // Values shorter than 10 characters show an empty date. A longer value with
                    // non-digits in those slots makes Integer.valueOf throw NumberFormatException.
                    String tanggalLahir = response.optString("tanggalLahir");
                    String date = tanggalLahir.length() < 10 ? "" : AppUtils.formatDate(
                            Integer.valueOf(tanggalLahir.substring(0, 4)),
                            Integer.valueOf(tanggalLahir.substring(5, 7)) - 1,
                            Integer.valueOf(tanggalLahir.substring(8, 10)));

                    // A missing or non-object "address" falls back to an empty object. Each part
                    // then becomes "", and the line reads ", , , , " in the order street,
                    // district, city, region, postcode.
                    JSONObject addressObj = response.optJSONObject("address") != null
                            ? response.optJSONObject("address") : new JSONObject();
                    String address =
                            addressObj.optString("jalan") +
                            ", " +
                            addressObj.optString("district") +
                            ", " +
                            addressObj.optString("city") +
                            ", " +
                            addressObj.optString("region") +
                            ", " +
                            addressObj.optString("postcode");

                    patientNameText.setText(response.optString("nama"));
                    birthDateText.setText(gender + ", " + date);
                    addressText.setText(address);
                    // optBoolean is false when the key is missing, so an absent flag shows the
                    // unverified text in red2.
                    if (response.optBoolean("isVerified")) {
                        isVerified = true;
                        verifiedText.setText(activity.getResources().getString(R.string.verified_patient));
                        verifiedText.setTextColor(activity.getResources().getColor(R.color.blue2));
                    } else {
                        isVerified = false;
                        verifiedText.setText(activity.getResources().getString(R.string.unverified_patient));
                        verifiedText.setTextColor(activity.getResources().getColor(R.color.red2));
                    }

                    // The edit link is shown after every successful load, once patientId is set.
                    editText.setVisibility(View.VISIBLE);
                } else {
                    // No linked patient. The setup panel is shown and the stored link is cleared,
                    // so the setup button opens the booking data screen instead of reloading.
                    setupLayout.setVisibility(View.VISIBLE);
                    qrLayout.setVisibility(View.GONE);
                    noConnectionLayout.setVisibility(View.GONE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("patientConnected", false);
                    editor.putString("pasienTocId", "");
                    editor.apply();

                    resumeMedicCard.setVisibility(View.GONE);
                }
            }

            // A request that never reached the server shows the no-connection panel with its
            // retry button. Any other fetch error is treated as a broken session: the user is
            // logged out and the app restarts at the splash screen with "from" set to "inside".
            @Override
            public void onError(Throwable t) {
                setupLayout.setVisibility(View.GONE);
                qrLayout.setVisibility(View.GONE);

                // Socket timeouts are an InterruptedIOException subclass, so timeouts also land on
                // the no-connection panel.
                if (t instanceof java.net.SocketException || t instanceof java.net.UnknownHostException
                        || t instanceof java.io.InterruptedIOException) {
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // logout only starts the server call, so the splash screen usually opens before
                // that call completes.
                logout();

                Intent splashIntent = new Intent(activity, SplashActivity.class);
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                splashIntent.putExtra("from", "inside");
                startActivity(splashIntent);
                activity.finish();
            }
        });
    }

    @com.squareup.otto.Subscribe
    public void notify(LogEntry entry) {
        if (!entry.getData().equalsIgnoreCase("")) {
            loadPatientProfile();
        }
    }

    @com.squareup.otto.Subscribe
    public void notify(ValuePair vp) {
        if (vp.getKey().equalsIgnoreCase("Doctor".toLowerCase())) {
            AppUtils.markBookCounted(prefs, vp.getValue());
            AppUtils.removeCounterEntry(prefs, vp.getValue());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This reference is what onCreate, bindViews and every network callback use for context,
        // resources and starting screens.
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Booking Detail Doctor");
        MainThreadPoster.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            activity.finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BOOKING) {
            if (resultCode == Activity.RESULT_OK) {
                loadPatientProfile();
            }
        } else if (requestCode == REQUEST_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                loadPatientProfile();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNoConnection:
                loadPatientProfile();
                break;
            case R.id.btnSettingUp:
                // patientConnected false means no patient is linked yet, so the booking data
                // screen opens under REQUEST_BOOKING. When a patient is already linked, the click
                // just reloads.
                if (!prefs.getBoolean("patientConnected", false)) {
                    Intent intent = new Intent(activity, BookingDataPasienActivity.class);
                    startActivityForResult(intent, REQUEST_BOOKING);
                } else {
                    loadPatientProfile();
                }
                break;
            case R.id.txtScan:
                Intent intent = new Intent(activity, QRCheckInActivity.class);
                startActivity(intent);
                break;
            case R.id.txtEdit:
                // Opens the same screen as setup, but carries the current patientId as "id" and
                // uses REQUEST_EDIT.
                intent = new Intent(activity, BookingDataPasienActivity.class);
                intent.putExtra("id", patientId);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case R.id.cardResumeMedic:
                intent = new Intent(activity, ResumeMedicListActivity.class);
                startActivity(intent);
                break;
            case R.id.linVerified:
                // The dialog appears only for unverified patients, and its single button just
                // dismisses it.
                if (!isVerified) {
                    AppUtils.showNeutralDialog(activity, "Verifikasi Pasien hanya dapat dilakukan oleh Faskes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
