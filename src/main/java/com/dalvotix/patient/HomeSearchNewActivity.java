/*
 * Runs the home screen: two collapsible panels, one to book an inpatient room by hospital location
 * and room class and one to find a doctor by practice location and specialty, plus a drawer of
 * account screens. onCreate reads deep-link extras, starts location tracking and binds views, then
 * fills labels and restores saved choices; every label step needs the views bound first. Location
 * readings go into shared preferences as latitude and longitude strings, and both searches turn a
 * "near" choice into "lat,lng". Pickers return through onActivityResult, which saves each choice;
 * resume, login and logout refresh the drawer, check the app version and register for push.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.localytics.android.Localytics;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import app.booking.BannerPagerAdapter;
import app.core.ui.ColorSpinnerAdapter;
import app.model.LocationHelper;
import app.repository.AppVersionRepository;
import app.repository.CitizenRepository;
import app.repository.PromoRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;
import app.util.MainThreadPoster;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSearchNewActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Request codes for startActivityForResult, matched with == in onActivityResult. Each picker
     * or screen has its own value from 1 to 10. Permission requests come back through
     * onRequestPermissionsResult instead, so the literal 1 passed to requestPermissions never
     * meets hospitalLocationRequest in the same callback.
     */
    public static int hospitalLocationRequest = 1;
    public static int locationSettingsRequest = 2;
    public static int loginRequest = 3;
    public static int accountRefreshRequest = 4;
    public static int settingsRequest = 5;
    public static int specialistLocationRequest = 6;
    public static int doctorLocationRequest = 7;
    public static int inpatientLocationRequest = 8;
    public static int roomTypeRequest = 9;
    public static int qrCodeRequest = 10;
    /**
     * Both location permissions, asked for together with request code 1. Location counts as usable
     * when either one is granted: every check below bails out only when both are denied.
     */
    public static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Replaced with a new adapter on each banner load result and installed on viewPager at the
     * same time.
     */
    public BannerPagerAdapter bannerAdapter;

    /**
     * Read once in onCreate; bindViews uses it to decide whether the status bar can be colored.
     */
    public int sdkVersion;

    /**
     * The one private preferences file that holds this screen's search choices, coordinates, login
     * data and counters.
     */
    public SharedPreferences preferences;

    /**
     * Sum of the stored counters keyed "D" and "I", computed once in onCreate and shown by
     * loadDefaults. For example, 2 and 3 show "5". It is not recomputed on resume.
     */
    public int notificationCount = 0;

    public TextView inpatientTitleTxt;
    public TextView inpatientInfoTxt;
    public TextView locationHospitalTxt;
    public TextView roomTypeTxt;
    public TextView doctorTitleTxt;
    public TextView doctorInfoTxt;
    public TextView locationDoctorTxt;
    public TextView specialistTxt;
    public TextView loginTxt;
    public TextView manageAccountTxt;
    public TextView bookingsTxt;
    public TextView qrcodeTxt;
    public TextView settingTxt;
    public TextView faqsTxt;
    public TextView logoutTxt;
    public TextView counterTxt;
    public TextView nameInpatientTxt;
    public TextView typeNameTxt;
    public TextView locationDoctorNameTxt;
    public TextView spesialisasiNameTxt;
    public TextView versionTxt;
    public Button searchInpatientBtn;
    public Button searchDoctorBtn;
    public ImageView imgInpatient;
    public ImageView imgDoctor;
    public ImageView imgBack;
    public Typeface boldFont;
    public Typeface normalFont;
    public View line1;
    public View line2;
    public View line4;
    public View line5;
    public View line6;
    public Spinner spinRoomType;
    public LinearLayout inpatientLinLayout;
    public ViewPager viewPager;
    public LinearLayout doctorLinLayout;
    public LinearLayout linNavDrawer;
    public RelativeLayout relHomeSearch;
    public RelativeLayout inpatientRelLayout;
    public RelativeLayout doctorRelLayout;
    public LinearLayout linBookings;
    public DrawerLayout drawerLayout;
    public ImageView imgMenu;

    /**
     * After any toggleSegment call at most one of these is true, because expanding a panel
     * collapses the other first. onCreate ends with the doctor panel open.
     */
    public boolean inpatientExpand = false;
    public boolean doctorExpand = false;

    /**
     * Doctor search location: the name shown in locationDoctorTxt and a type that is "near" for
     * the nearby option, or the "tipe" the picker returned. loadDefaults restores them and
     * onActivityResult updates and saves them.
     */
    public String doctorLocationName;
    public String doctorLocationType;
    /**
     * Specialty shown in specialistTxt. Its type is "spesialis" for the all-doctors option, or the
     * picker's "tipe" otherwise.
     */
    public String specialistName;
    public String specialistType;
    public String hospitalLocationName;
    /**
     * Starts as "near" but is always overwritten by loadDefaults in onCreate.
     */
    public String hospitalLocationType = "near";
    /**
     * One of the five labels "VVIP", "VIP", "Kelas 1", "Kelas 2" and "Kelas 3". The room dialog
     * compares against them to choose its highlight, and searchHospital sends this value as
     * "kelas".
     */
    public String roomType;
    /**
     * Taken from the launching intent and forwarded by readIntentExtras to the verify or
     * password-reset screen.
     */
    public String token;
    public String email;

    public LocationManager locationManager;
    /**
     * The single listener registered with locationManager. startLocationUpdates removes the old
     * one before creating a new one, and onDestroy removes it.
     */
    public android.location.LocationListener locationListener;
    /**
     * Set while an update dialog is open so that repeated onResume calls do not stack dialogs. The
     * dialog's dismiss listener clears it.
     */
    public boolean updateDialogIsShowing = false;

    /**
     * Chooses the picker that startSearchLocation(0) opens: 1 is hospital location, 2 is doctor
     * location and 3 is inpatient location. onClick sets it right before the call.
     */
    public int searchPurpose = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homesearch_new);

        sdkVersion = Build.VERSION.SDK_INT;

        this.preferences = this.getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Counters are read from preferences through AppUtils. For example, "D" holding 4 and "I"
        // holding 1 gives a count of 5.
        this.notificationCount = AppUtils.getCounterSize(this.preferences, "D") + AppUtils.getCounterSize(this.preferences, "I");

        // Runs before the UI is built, so a deep-link purpose starts its target screen on top of
        // this one at once.
        this.readIntentExtras();
        // Seeds coordinates from cached readings so a nearby search can work before GPS reports.
        // Both location steps return early without permission, and startLocationUpdates is the
        // step that asks for it.
        this.updateLastLocation();
        this.startLocationUpdates();
        // Must come before the remaining steps, which all write to the bound views.
        this.bindViews();
        this.showVersion();
        // Runs before loadDefaults, so its all-doctors check sees the layout's text and
        // loadDefaults then puts the saved name in place.
        this.updateLabels();
        this.loadDefaults();
        this.loadBanners();
        // The inpatient panel keeps its layout state until the user toggles it.
        this.expandDoctorSegment();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the register call in onResume, so this activity stays registered with
        // MainThreadPoster only while it is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        // Without this, the location service would keep calling a listener that refers to this
        // destroyed activity.
        if (this.locationListener != null)
        {
            this.locationManager.removeUpdates(this.locationListener);
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tags the screen on every resume, including returns from the screens started here.
        Localytics.tagScreen("Home Search Menu");

        MainThreadPoster.getInstance().register(this);

        // Also restores the greeting after updateLabels has reset loginTxt to the plain login
        // text. onResume follows both onCreate and a return from settings, so the drawer ends up
        // showing the right state.
        this.updateLoginState();
        // Asks the server on every resume. updateDialogIsShowing keeps a second dialog from
        // opening while one is already up.
        this.checkAppVersion();
        // The result is ignored here. The call is made so the recovery dialog appears when the
        // user can resolve a Play services problem.
        this.checkPlayServices();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cases that return leave the drawer as it is. Cases that break reach closeDrawer after
     * starting their screen. The login case closes the drawer itself and does nothing when already
     * logged in. Logout closes it inside logout's callbacks.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        // Every id handled here belongs to a view that bindViews wires to this listener. Any other
        // id falls to default and does nothing.
        switch (view.getId())
        {
            case R.id.imgMenu:
                this.openNavDrawer();
                return;

            case R.id.relInpatient:
                this.toggleSegment(1);
                return;

            case R.id.relDoctor:
                this.toggleSegment(2);
                return;

            case R.id.imgBack:
                // Has no screen of its own; the break only leads to closeDrawer.
                break;

            case R.id.txtLocationInpatient:
                // Set before startSearchLocation(0), because that method reads searchPurpose to
                // choose the picker and its request code.
                this.searchPurpose = 1;
                this.startSearchLocation(0);
                return;

            case R.id.txtLocationDoctor:
                this.searchPurpose = 2;
                this.startSearchLocation(0);
                return;

            case R.id.txtRoomInpatient:
                this.showRoomTypeDialog();
                return;

            case R.id.txtSpesialisasi:
                // Code 4 ignores searchPurpose and opens the specialty picker with
                // specialistLocationRequest.
                this.startSearchLocation(4);
                return;

            case R.id.linBookings:
                this.trackLeftMenu("Booking History");
                // Opened without a Purpose extra, unlike the deep-link route in readIntentExtras.
                intent = new Intent(this, BookingHistoryActivity.class);
                this.startActivity(intent);
                break;

            case R.id.btnSearchInpatient:
                this.searchHospital();
                return;

            case R.id.btnSearchDoctor:
                this.searchDoctor();
                return;

            case R.id.txtLogin:
                if (!AppUtils.isLoggedIn(this.preferences))
                {
                    this.closeDrawer();
                    this.trackLeftMenu("Login");
                    this.startActivityForResult(new Intent(this, LoginActivity.class), loginRequest);
                }
                return;

            case R.id.txtManageAccount:
                this.trackLeftMenu("Manage Account");
                intent = new Intent(this, ManageAccountActivity.class);
                this.startActivity(intent);
                break;

            case R.id.txtQrcode:
                this.trackLeftMenu("QR Code");
                intent = new Intent(this, QRCheckInActivity.class);
                // Started for a result, but qrCodeRequest falls to the else branch of
                // onActivityResult and changes nothing on this screen.
                this.startActivityForResult(intent, qrCodeRequest);
                break;

            case R.id.txtSetting:
                this.trackLeftMenu("Setting");
                intent = new Intent(this, SettingLanguageActivity.class);
                this.startActivityForResult(intent, settingsRequest);
                break;

            case R.id.txtFaqs:
                this.trackLeftMenu("FAQs");
                intent = new Intent(this, FaqsActivity.class);
                this.startActivity(intent);
                break;

            case R.id.txtLogout:
                this.trackLeftMenu("Logout");
                this.logout();
                return;

            default:
                return;
        }

        this.closeDrawer();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Only replaces the stored intent. readIntentExtras runs from onCreate alone, so Purpose
        // extras in a later intent are not routed by this activity.
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        String prefKey;
        String prefValue;
        SharedPreferences.Editor editor;

        // The three picker branches share a tail. Each puts the name key on a fresh editor and
        // leaves prefKey and prefValue holding the type, and the single putString and apply after
        // the chain write both values. Every other branch returns before reaching that tail.
        if (requestCode == hospitalLocationRequest)
        {
            // A cancelled pick leaves the current choice and preferences untouched. The intent's
            // extras are read only after this check.
            if (resultCode != Activity.RESULT_OK)
            {
                return;
            }

            // The picker's "nama" is compared, ignoring case, with the localized nearby label. A
            // match forces the type to "near" whatever "tipe" says. Picking any other row stores
            // that row's name and "tipe".
            if (intent.getStringExtra("nama").equalsIgnoreCase(this.getResources().getString(R.string.hospital_nearby)))
            {
                this.hospitalLocationName = intent.getStringExtra("nama");
                this.hospitalLocationType = "near";

                this.locationHospitalTxt.setText(intent.getStringExtra("nama"));

                editor = this.preferences.edit();
                // Saves the resource string rather than the extra, since the extra only matched it
                // ignoring case.
                editor.putString("DefaultLokasiNama", this.getResources().getString(R.string.hospital_nearby));
            }
            else
            {
                this.hospitalLocationName = intent.getStringExtra("nama");
                this.hospitalLocationType = intent.getStringExtra("tipe");

                this.locationHospitalTxt.setText(this.hospitalLocationName);

                editor = this.preferences.edit();
                editor.putString("DefaultLokasiNama", this.hospitalLocationName);
            }

            prefKey = "DefaultLokasiTipe";
            prefValue = this.hospitalLocationType;
        }
        else if (requestCode == locationSettingsRequest)
        {
            // The result code is ignored. startLocationUpdates checks permission again and
            // registers the GPS listener only if permission is there.
            this.startLocationUpdates();
            return;
        }
        else if (requestCode == loginRequest)
        {
            // Runs on any result code, so the drawer reflects the login state even after a
            // cancelled login. Push registration follows so that the installation carries the new
            // uid.
            this.updateLoginState();

            if (this.checkPlayServices())
            {
                this.registerDevice();
            }

            return;
        }
        else if (requestCode == accountRefreshRequest)
        {
            this.updateLoginState();
            return;
        }
        else if (requestCode == settingsRequest)
        {
            // Reapplies strings after a language change; the onResume that follows puts the login
            // greeting back.
            this.updateLabels();
            return;
        }
        else if (requestCode == specialistLocationRequest)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                return;
            }

            // Same pattern as the hospital branch. Here the all-doctors label forces the type to
            // "spesialis".
            if (intent.getStringExtra("nama").equalsIgnoreCase(this.getResources().getString(R.string.all_doctors)))
            {
                this.specialistName = intent.getStringExtra("nama");
                this.specialistType = "spesialis";

                this.specialistTxt.setText(intent.getStringExtra("nama"));

                editor = this.preferences.edit();
                editor.putString("DefaultLokasiNamaSpesialis", this.getResources().getString(R.string.all_doctors));
            }
            else
            {
                this.specialistName = intent.getStringExtra("nama");
                this.specialistType = intent.getStringExtra("tipe");

                this.specialistTxt.setText(this.specialistName);

                editor = this.preferences.edit();
                editor.putString("DefaultLokasiNamaSpesialis", this.specialistName);
            }

            prefKey = "DefaultLokasiTipeSpesialis";
            prefValue = this.specialistType;
        }
        else if (requestCode == doctorLocationRequest)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                return;
            }

            // Same pattern again. The practice-nearby label forces the type to "near".
            if (intent.getStringExtra("nama").equalsIgnoreCase(this.getResources().getString(R.string.practice_nearby)))
            {
                this.doctorLocationName = intent.getStringExtra("nama");
                this.doctorLocationType = "near";

                this.locationDoctorTxt.setText(intent.getStringExtra("nama"));

                editor = this.preferences.edit();
                editor.putString("DefaultLokasiNamaDokter", this.getResources().getString(R.string.practice_nearby));
            }
            else
            {
                this.doctorLocationName = intent.getStringExtra("nama");
                this.doctorLocationType = intent.getStringExtra("tipe");

                this.locationDoctorTxt.setText(this.doctorLocationName);

                editor = this.preferences.edit();
                editor.putString("DefaultLokasiNamaDokter", this.doctorLocationName);
            }

            prefKey = "DefaultLokasiTipeDokter";
            prefValue = this.doctorLocationType;
        }
        else
        {
            // All other codes make no change here. These include inpatientLocationRequest,
            // roomTypeRequest and qrCodeRequest, and the 9000 used by checkPlayServices. The
            // results of the home tabs' fragments go on to the fragment that asked.
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Runs after the branch's name putString, so name and type are saved by one apply.
        editor.putString(prefKey, prefValue);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 1 is the code that startLocationUpdates and its listener pass to requestPermissions.
        // Only the first grant result is checked, and it belongs to ACCESS_FINE_LOCATION, the
        // first entry of locationPermissions.
        if (requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // With permission granted, GPS updates start now. On denial only an explanatory
                // dialog is shown and nothing is retried.
                this.startLocationUpdates();
            }
            else
            {
                AppUtils.showNeutralDialog
                        (this, this.getResources().getString(R.string.you_need_to_allow_access_location), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        });
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores the six search values from preferences, then shows them and the notification count.
     * When a key is absent it falls back to the localized nearby and all-doctors labels and to
     * "near", "spesialis" and "VIP". It needs bindViews to have run first.
     */
    public final void loadDefaults()
    {
        this.hospitalLocationName = this.preferences.getString("DefaultLokasiNama", this.getResources().getString(R.string.hospital_nearby));
        this.hospitalLocationType = this.preferences.getString("DefaultLokasiTipe", "near");

        this.doctorLocationName = this.preferences.getString("DefaultLokasiNamaDokter", this.getResources().getString(R.string.practice_nearby));
        this.doctorLocationType = this.preferences.getString("DefaultLokasiTipeDokter", "near");

        this.specialistName = this.preferences.getString("DefaultLokasiNamaSpesialis", this.getResources().getString(R.string.all_doctors));
        this.specialistType = this.preferences.getString("DefaultLokasiTipeSpesialis", "spesialis");

        // DefaultRoomType is read here, but this class never writes it. A room chosen in the
        // dialog or spinner lives only in the field and the label.
        this.roomType = this.preferences.getString("DefaultRoomType", "VIP");

        this.locationHospitalTxt.setText(this.hospitalLocationName);
        this.locationDoctorTxt.setText(this.doctorLocationName);
        this.roomTypeTxt.setText(this.roomType);
        this.specialistTxt.setText(this.specialistName);
        this.counterTxt.setText(this.notificationCount + "");

        // Resets the stored "message" entry to an empty JSON array each time this screen is
        // created.
        this.preferences.edit().putString("message", "[]").apply();
    }

    /**
     * Reads the email, token and Purpose extras, each defaulting to an empty string, and opens a
     * follow-up screen by Purpose, ignoring case. "verify" and "resetpassword" forward email and
     * token. "doctor" and "inpatient" open booking history with the Purpose passed along. Any
     * other Purpose, or none, opens nothing.
     */
    public final void readIntentExtras()
    {
        String purpose = "";

        if (this.getIntent().getExtras() != null)
        {
            this.email = this.getIntent().hasExtra("email") ? this.getIntent().getStringExtra("email") : "";
            this.token = this.getIntent().hasExtra("token") ? this.getIntent().getStringExtra("token") : "";
            purpose = this.getIntent().hasExtra("Purpose") ? this.getIntent().getStringExtra("Purpose") : "";

            // Debug-logs each extra's key, value and value class.
            for (String key : this.getIntent().getExtras().keySet())
            {
                Object value = this.getIntent().getExtras().get(key);
                // the verification / reset token is a secret and stays out of the log
                String loggedValue = key.equalsIgnoreCase("token") ? "<hidden>" : value.toString();
                Logger.debug(String.format("%s %s (%s)", key, loggedValue, value.getClass().getName()));
            }
        }

        Intent intent = null;

        if (purpose.equalsIgnoreCase("verify"))
        {
            intent = new Intent(this, VerifyActivity.class);
            intent.putExtra("email", this.email);
            intent.putExtra("token", this.token);
        }
        else if (purpose.equalsIgnoreCase("resetpassword"))
        {
            intent = new Intent(this, ForgetPasswordActivity.class);
            intent.putExtra("token", this.token);
            intent.putExtra("email", this.email);
        }
        else if (purpose.equalsIgnoreCase("doctor") || purpose.equalsIgnoreCase("inpatient"))
        {
            intent = new Intent(this, BookingHistoryActivity.class);
            intent.putExtra("Purpose", purpose);
        }

        if (intent != null)
        {
            this.startActivity(intent);
        }
    }

    /**
     * Loads active banners asynchronously from the promo repository. An error, an empty list and a
     * filled list each install a new adapter on viewPager, so the pager has an adapter once the
     * call answers.
     */
    public final void loadBanners()
    {
        DalvotixApplication dalvotixApplication = (DalvotixApplication) this.getApplication();
        RestAdapter restAdapter = dalvotixApplication.getRestAdapter();
        PromoRepository promoRepository = restAdapter.createRepository(PromoRepository.class);

        promoRepository.getActive(new Adapter.JsonArrayCallback()
        {
            @Override
            public void onError(Throwable throwable)
            {
                bannerAdapter = new BannerPagerAdapter(HomeSearchNewActivity.this, new JSONArray());
                viewPager.setAdapter(bannerAdapter);
            }

            @Override
            public void onSuccess(JSONArray jsonArray)
            {
                // An empty result is handled like an error: the adapter gets a fresh empty array.
                if(jsonArray.length() != 0)
                {
                    bannerAdapter = new BannerPagerAdapter(HomeSearchNewActivity.this, jsonArray);
                }
                else
                {
                    bannerAdapter = new BannerPagerAdapter(HomeSearchNewActivity.this, new JSONArray());
                }
                viewPager.setAdapter(bannerAdapter);
            }
        });
    }

    public final void showVersion()
    {
        // A literal label. It does not follow the installed versionCode that checkAppVersion
        // compares against.
        this.versionTxt.setText("Healthbook v.1.3.0");
    }

    /**
     * Shown by the searches when a nearby search has no stored coordinates and the GPS provider is
     * off. It cannot be cancelled, so the user must choose. Yes opens the system location settings
     * with locationSettingsRequest, whose return restarts location updates; no just closes the
     * dialog.
     */
    public final void showGpsDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(this.getResources().getString(R.string.gps_is_disabled_in_your_device));
        dialog.setCancelable(false);
        dialog.setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(callGPSSettingIntent, locationSettingsRequest);
            }
        });
        dialog.setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.cancel();
            }
        });

        dialog.create().show();
    }

    /**
     * The local part of logout. It clears counter "I" but leaves "D", blanks the stored account,
     * booker and patient fields, zeroes genderPasien and sets login_status to false. apply writes
     * to disk in the background, but later reads through this SharedPreferences object see the new
     * values at once.
     */
    public final void clearPreferences()
    {
        AppUtils.clearCounterEntry(this.preferences, "I");

        SharedPreferences.Editor editor = this.preferences.edit();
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
        editor.putInt("genderPasien", 0);
        editor.putString("noMr", "");
        editor.putBoolean("login_status", false);
        editor.apply();
    }

    /**
     * Builds a dialog without a title that lists the five room classes. The current roomType is
     * shown in blue2 and the others in black2. If roomType matches none of the five labels,
     * ignoring case, every row keeps its layout color. Tapping a row sets roomType and roomTypeTxt
     * and closes the dialog.
     */
    public void showRoomTypeDialog()
    {
        final Dialog dialog;
        final TextView txtVvip;
        final TextView txtVip;
        final TextView txtKelas1;
        final TextView txtKelas2;
        final TextView txtKelas3;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_roomtype);

        TextView txtTitle = dialog.findViewById(R.id.txtRoomType);
        txtVvip = dialog.findViewById(R.id.txtVVIP);
        txtVip = dialog.findViewById(R.id.txtVIP);
        txtKelas1 = dialog.findViewById(R.id.txtKelas1);
        txtKelas2 = dialog.findViewById(R.id.txtKelas2);
        txtKelas3 = dialog.findViewById(R.id.txtKelas3);

        // normalFont comes from bindViews, so the dialog must not open before bindViews has run.
        txtTitle.setTypeface(this.normalFont, Typeface.BOLD);
        txtVvip.setTypeface(this.normalFont);
        txtVip.setTypeface(this.normalFont);
        txtKelas1.setTypeface(this.normalFont);
        txtKelas2.setTypeface(this.normalFont);
        txtKelas3.setTypeface(this.normalFont);

        // Lollipop and later get the ripple drawable; older versions get the gray clickable one.
        txtVvip.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ripple_effect : R.drawable.gray_clickable);
        txtVip.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ripple_effect : R.drawable.gray_clickable);
        txtKelas1.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ripple_effect : R.drawable.gray_clickable);
        txtKelas2.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ripple_effect : R.drawable.gray_clickable);
        txtKelas3.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ripple_effect : R.drawable.gray_clickable);

        if (this.roomType.equalsIgnoreCase("VVIP"))
        {
            txtVvip.setTextColor(this.getResources().getColor(R.color.blue2));
            txtVip.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas1.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas2.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas3.setTextColor(this.getResources().getColor(R.color.black2));
        }
        else if (this.roomType.equalsIgnoreCase("VIP"))
        {
            txtVvip.setTextColor(this.getResources().getColor(R.color.black2));
            txtVip.setTextColor(this.getResources().getColor(R.color.blue2));
            txtKelas1.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas2.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas3.setTextColor(this.getResources().getColor(R.color.black2));
        }
        else if (this.roomType.equalsIgnoreCase("Kelas 1"))
        {
            txtVvip.setTextColor(this.getResources().getColor(R.color.black2));
            txtVip.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas1.setTextColor(this.getResources().getColor(R.color.blue2));
            txtKelas2.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas3.setTextColor(this.getResources().getColor(R.color.black2));
        }
        else if (this.roomType.equalsIgnoreCase("Kelas 2"))
        {
            txtVvip.setTextColor(this.getResources().getColor(R.color.black2));
            txtVip.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas1.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas2.setTextColor(this.getResources().getColor(R.color.blue2));
            txtKelas3.setTextColor(this.getResources().getColor(R.color.black2));
        }
        else if (this.roomType.equalsIgnoreCase("Kelas 3"))
        {
            txtVvip.setTextColor(this.getResources().getColor(R.color.black2));
            txtVip.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas1.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas2.setTextColor(this.getResources().getColor(R.color.black2));
            txtKelas3.setTextColor(this.getResources().getColor(R.color.blue2));
        }

        txtVvip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                txtVvip.setTextColor(getResources().getColor(R.color.blue2));
                txtVip.setTextColor(getResources().getColor(R.color.black2));
                txtKelas1.setTextColor(getResources().getColor(R.color.black2));
                txtKelas2.setTextColor(getResources().getColor(R.color.black2));
                txtKelas3.setTextColor(getResources().getColor(R.color.black2));

                // These literals must match the equalsIgnoreCase checks above and the spinner's
                // array, or the next opening highlights nothing.
                roomType = "VVIP";
                roomTypeTxt.setText(roomType);
                dialog.dismiss();
            }
        });
        txtVip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                txtVvip.setTextColor(getResources().getColor(R.color.black2));
                txtVip.setTextColor(getResources().getColor(R.color.blue2));
                txtKelas1.setTextColor(getResources().getColor(R.color.black2));
                txtKelas2.setTextColor(getResources().getColor(R.color.black2));
                txtKelas3.setTextColor(getResources().getColor(R.color.black2));

                roomType = "VIP";
                roomTypeTxt.setText(roomType);
                dialog.dismiss();
            }
        });
        txtKelas1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                txtVvip.setTextColor(getResources().getColor(R.color.black2));
                txtVip.setTextColor(getResources().getColor(R.color.black2));
                txtKelas1.setTextColor(getResources().getColor(R.color.blue2));
                txtKelas2.setTextColor(getResources().getColor(R.color.black2));
                txtKelas3.setTextColor(getResources().getColor(R.color.black2));

                roomType = "Kelas 1";
                roomTypeTxt.setText(roomType);
                dialog.dismiss();
            }
        });
        txtKelas2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                txtVvip.setTextColor(getResources().getColor(R.color.black2));
                txtVip.setTextColor(getResources().getColor(R.color.black2));
                txtKelas1.setTextColor(getResources().getColor(R.color.black2));
                txtKelas2.setTextColor(getResources().getColor(R.color.blue2));
                txtKelas3.setTextColor(getResources().getColor(R.color.black2));

                roomType = "Kelas 2";
                roomTypeTxt.setText(roomType);
                dialog.dismiss();
            }

        });
        txtKelas3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                txtVvip.setTextColor(getResources().getColor(R.color.black2));
                txtVip.setTextColor(getResources().getColor(R.color.black2));
                txtKelas1.setTextColor(getResources().getColor(R.color.black2));
                txtKelas2.setTextColor(getResources().getColor(R.color.black2));
                txtKelas3.setTextColor(getResources().getColor(R.color.blue2));

                roomType = "Kelas 3";
                roomTypeTxt.setText(roomType);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A second room picker over the same five labels. Selecting position p sets roomType to
     * roomTypeArray[p]; position 2, for example, gives "Kelas 1". collapseInpatientSegment hides
     * this spinner and expandInpatientSegment does not show it again.
     */
    public final void setupRoomTypeSpinner()
    {
        final String[] roomTypeArray = { "VVIP", "VIP", "Kelas 1", "Kelas 2", "Kelas 3" };

        Resources res = this.getResources();
        ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(this, R.layout.dialog_categoryspinner, roomTypeArray, null, res, 2, null);

        this.spinRoomType.setAdapter(adapter);
        this.spinRoomType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                roomType = roomTypeArray[position];
                roomTypeTxt.setText(roomType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
    }

    /**
     * For a logged-in user the drawer shows a greeting in blue2 and makes the account entries and
     * their divider lines visible. When logged out it shows the login prompt in red1 and sets
     * those entries to GONE. FAQs and its listener are left alone in both states.
     */
    public void updateLoginState()
    {
        int visibility;

        if (AppUtils.isLoggedIn(this.preferences))
        {
            String text;

            visibility = View.VISIBLE;

            // A stored username of "empty" means there is no display name, so the email is shown
            // instead. Otherwise the greeting is the localized "hi", a comma and the username.
            text = this.getResources().getString(R.string.hi)
                    + ", "
                    + ((this.preferences.getString("username", "").equalsIgnoreCase("empty")) ?
                    this.preferences.getString("email", "") : this.preferences.getString("username", ""));

            this.loginTxt.setText(text);
            this.loginTxt.setTextColor(this.getResources().getColor(R.color.blue2));
        }
        else
        {
            visibility = View.GONE;

            this.loginTxt.setText(this.getResources().getString(R.string.login));
            this.loginTxt.setTextColor(this.getResources().getColor(R.color.red1));
        }

        this.manageAccountTxt.setVisibility(visibility);
        this.line1.setVisibility(visibility);
        this.linBookings.setVisibility(visibility);
        this.bookingsTxt.setVisibility(visibility);
        this.line2.setVisibility(visibility);
        this.qrcodeTxt.setVisibility(visibility);
        this.line4.setVisibility(visibility);
        this.settingTxt.setVisibility(visibility);
        this.line5.setVisibility(visibility);
        this.logoutTxt.setVisibility(visibility);
        this.line6.setVisibility(visibility);
    }

    /**
     * Seeds coordinates from cached readings without waiting for a new one. The best enabled
     * provider for fine accuracy is tried first, then the network provider. The first non-null
     * reading goes to LocationHelper and to the latitude and longitude preference strings. It
     * returns before reading anything when both permissions are denied, and changes nothing when
     * no reading is cached.
     */
    public void updateLastLocation()
    {
        Criteria criteria;
        String provider;

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        provider = this.locationManager.getBestProvider(criteria, true);

        if ((PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            return;
        }

        Location lastGPSLocation = this.locationManager.getLastKnownLocation(provider);
        Location lastNetworkLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        SharedPreferences.Editor editor;

        if (lastGPSLocation != null)
        {
            LocationHelper.getInstance().setLatitude(lastGPSLocation.getLatitude());
            LocationHelper.getInstance().setLongitude(lastGPSLocation.getLongitude());

            editor = this.preferences.edit();
            // Stored with String.valueOf, so -6.25 becomes "-6.25". The searches parse it back
            // with Double.valueOf.
            editor.putString("latitude", String.valueOf(lastGPSLocation.getLatitude()));
            editor.putString("longitude", String.valueOf(lastGPSLocation.getLongitude()));
            editor.apply();
        }
        else if (lastNetworkLocation != null)
        {
            LocationHelper.getInstance().setLatitude(lastNetworkLocation.getLatitude());
            LocationHelper.getInstance().setLongitude(lastNetworkLocation.getLongitude());

            editor = this.preferences.edit();
            editor.putString("latitude", String.valueOf(lastNetworkLocation.getLatitude()));
            editor.putString("longitude", String.valueOf(lastNetworkLocation.getLongitude()));
            editor.apply();
        }
    }

    /**
     * Prepares the push installation with the stored uid, or "not available" when logged out. If
     * the installation already has a device token it is saved at once. Otherwise
     * registerInstallation fetches a token off the main thread and then saves.
     */
    public final void registerDevice()
    {
        final DalvotixApplication dalvotixApplication;
        final RestAdapter restAdapter;
        final LocalInstallation localInstallation;

        GoogleCloudMessaging.getInstance(this);

        dalvotixApplication = (DalvotixApplication) this.getApplication();
        restAdapter = dalvotixApplication.getRestAdapter();

        localInstallation = new LocalInstallation(this, restAdapter);
        localInstallation.setAppId("YOUR_APP_ID");
        localInstallation.setUserId((AppUtils.isLoggedIn(this.preferences)) ? this.preferences.getString("uid", "not available") : "not available");

        if (localInstallation.getDeviceToken() != null)
        {
            this.saveInstallation(localInstallation);
        }
        else
        {
            this.registerInstallation(localInstallation);
        }
    }

    /**
     * A result of 0 is the only one treated as available. For any other code, a dialog is shown
     * only when GooglePlayServicesUtil.isUserRecoverableError(resultCode) is true, and false is returned either way.
     */
    public final boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != 0)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Registers a GPS listener meant for a single reading. On its first reading it stores
     * coordinates the same way updateLastLocation does, then unregisters itself if permission is
     * present. Updates come at most every 2000 ms and 10 m. Without either permission nothing is
     * registered. On Android 6 and later the prompt appears only while the stored latitude is
     * missing or still "0.0".
     */
    public final void startLocationUpdates()
    {
        // Removing the previous listener keeps only one registered when this runs again after
        // settings or a permission result.
        if (this.locationListener != null)
        {
            this.locationManager.removeUpdates(this.locationListener);
        }

        this.locationListener = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                LocationHelper.getInstance().setLatitude(location.getLatitude());
                LocationHelper.getInstance().setLongitude(location.getLongitude());

                SharedPreferences.Editor editor = HomeSearchNewActivity.this.preferences.edit();
                editor.putString("latitude", String.valueOf(location.getLatitude()));
                editor.putString("longitude", String.valueOf(location.getLongitude()));
                editor.apply();

                // Coordinates are stored before this check. If both permissions are now denied,
                // the listener returns without unregistering and keeps receiving readings.
                if ((PermissionChecker.checkSelfPermission(HomeSearchNewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (PermissionChecker.checkSelfPermission(HomeSearchNewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (HomeSearchNewActivity.this.preferences.getString("latitude", "0.0").equalsIgnoreCase("0.0"))
                        {
                            HomeSearchNewActivity.this
                                    .requestPermissions(locationPermissions, 1);
                        }
                    }

                    return;
                }

                // One reading is enough, so the listener removes itself after storing it.
                HomeSearchNewActivity.this.locationManager.removeUpdates(HomeSearchNewActivity.this.locationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };

        if ((PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (this.preferences.getString("latitude", "0.0").equalsIgnoreCase("0.0"))
                {
                    this.requestPermissions(locationPermissions, 1);
                }
            }

            return;
        }

        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this.locationListener);
    }

    /**
     * Fetches the latest Android version from the server and offers an update when its integer
     * "version" is greater than the installed versionCode. Server 14 against installed 12 opens
     * the dialog. A missing "version" reads as 0 and opens nothing. Request errors are ignored.
     */
    public final void checkAppVersion()
    {
        DalvotixApplication dalvotixApplication = (DalvotixApplication) this.getApplication();
        RestAdapter restAdapter = dalvotixApplication.getRestAdapter();
        AppVersionRepository appVersionRepository = restAdapter.createRepository(AppVersionRepository.class);

        appVersionRepository.fetchLatestVersion("android", new Adapter.JsonObjectCallback()
        {
            @Override
            public void onError(Throwable throwable)
            {
            }

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                PackageInfo packageInfo;
                try
                {
                    final String url = jsonObject.optString("url");

                    packageInfo = HomeSearchNewActivity.this.getPackageManager()
                            .getPackageInfo(HomeSearchNewActivity.this.getPackageName(), 0);

                    if (jsonObject.optInt("version") > packageInfo.versionCode)
                    {
                        // Skipped while the activity is finishing or while a dialog from an
                        // earlier resume is still open.
                        if (!HomeSearchNewActivity.this.isFinishing() && !updateDialogIsShowing)
                        {
                            updateDialogIsShowing = true;

                            AlertDialog.Builder updateDialog = new AlertDialog.Builder(HomeSearchNewActivity.this);
                            updateDialog.setTitle(HomeSearchNewActivity.this.getString(R.string.app_update_title));
                            updateDialog.setMessage(jsonObject.getString("messages"));
                            updateDialog.setCancelable(true);
                            updateDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        // Opens the server's "url" with ACTION_VIEW. An exception
                                        // from startActivity, such as no app to handle the link,
                                        // is caught here.
                                        HomeSearchNewActivity.this
                                                .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                                        updateDialogIsShowing = true;
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                            });

                            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    // Clears the guard on any dismissal, so a later resume can
                                    // show the dialog again if the app is still older.
                                    updateDialogIsShowing = false;
                                }
                            });

                            updateDialog.show();
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.getCause();
                }
            }
        });
    }

    /**
     * Fetches a token from InstanceID in doInBackground, since getToken blocks on the network,
     * then saves the installation on the main thread in onPostExecute. The save runs whether or
     * not the token fetch succeeded; after an IOException no token is set.
     */
    public final void registerInstallation(final LocalInstallation localInstallation)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            public String doInBackground(Void... params)
            {
                String msg;

                try
                {
                    String registrationID = InstanceID.getInstance(HomeSearchNewActivity.this).getToken("YOUR_GCM_SENDER_ID", "GCM");

                    localInstallation.setDeviceToken(registrationID);

                    msg = "Device registered, registration ID=" + registrationID;
                }
                catch (IOException ex)
                {
                    msg = "Cannot register with GCM:" + ex.getMessage();
                }

                return msg;
            }

            @Override
            public void onPostExecute(String msg)
            {
                // Saves through the activity that started the task.
                persistInstallation(HomeSearchNewActivity.this, localInstallation);
            }
        }.execute(null, null, null);
    }

    public final void saveInstallation(final LocalInstallation localInstallation)
    {
        // Saves asynchronously through the LoopBack model API; the callbacks do not change this
        // screen.
        localInstallation.save(new Model.Callback()
        {
            @Override
            public void onError(Throwable throwable)
            {
                localInstallation.getId();
            }

            @Override
            public void onSuccess()
            {
                localInstallation.getId();
            }
        });
    }

    public final void openNavDrawer()
    {
        this.drawerLayout.openDrawer(this.linNavDrawer);
    }

    public final void closeDrawer()
    {
        this.drawerLayout.closeDrawer(this.linNavDrawer);
    }

    /**
     * Signs out of Facebook when the stored login_from is "facebook-login", then calls the server
     * logout. Success and error run the same local steps, so the app signs out locally even when
     * the server call fails. Those steps clear the access token, clear preferences, close the
     * drawer, refresh the drawer state and register the device again.
     */
    public final void logout()
    {
        DalvotixApplication dalvotixApplication;
        final RestAdapter restAdapter;

        if (this.preferences.getString("login_from", "").equalsIgnoreCase("facebook-login"))
        {
            LoginManager.getInstance().logOut();
        }

        dalvotixApplication = (DalvotixApplication) HomeSearchNewActivity.this.getApplication();
        restAdapter = dalvotixApplication.getRestAdapter();

        restAdapter.createRepository(CitizenRepository.class)
                .logout(new VoidCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        restAdapter.clearAccessToken();

                        clearPreferences();
                        closeDrawer();
                        updateLoginState();

                        if (checkPlayServices())
                        {
                            // Runs after clearPreferences, so registerDevice reads the cleared
                            // login state when it picks the user id.
                            registerDevice();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        restAdapter.clearAccessToken();

                        clearPreferences();
                        closeDrawer();
                        updateLoginState();

                        if (checkPlayServices())
                        {
                            registerDevice();
                        }
                    }
                });
    }


    /**
     * Reapplies strings that depend on language after the settings screen. The specialist label is
     * translated again only when it shows one of the two literal all-doctors texts. A chosen
     * specialty and both location labels keep their current text.
     */
    public final void updateLabels()
    {
        Resources resources = this.getResources();

        this.inpatientTitleTxt.setText(this.getResources().getString(R.string.book_inpatient_room));
        this.inpatientInfoTxt.setText(this.getResources().getString(R.string.book_inpatient_room_that_suit));
        this.doctorTitleTxt.setText(this.getResources().getString(R.string.make_appointment_with_doctor));
        this.doctorInfoTxt.setText(this.getResources().getString(R.string.immediately_make_an_appointment));
        this.searchInpatientBtn.setText(resources.getString(R.string.search));
        this.searchDoctorBtn.setText(resources.getString(R.string.search));

        if (this.specialistTxt.getText().toString().equalsIgnoreCase("All Doctors")
                || this.specialistTxt.getText().toString().equalsIgnoreCase("Semua Dokter"))
        {
            this.specialistTxt.setText(this.getResources().getString(R.string.all_doctors));
            this.specialistName = this.getResources().getString(R.string.all_doctors);
        }

        // Resets loginTxt to the plain login text even when a user is logged in. The onResume that
        // follows calls updateLoginState, which restores the greeting.
        this.loginTxt.setText(resources.getString(R.string.login));
        this.manageAccountTxt.setText(resources.getString(R.string.manage_account));
        this.bookingsTxt.setText(resources.getString(R.string.booking_history));
        this.qrcodeTxt.setText(resources.getString(R.string.qr_code_checkin));
        this.settingTxt.setText(resources.getString(R.string.setting));
        this.faqsTxt.setText(resources.getString(R.string.faqs));
        this.logoutTxt.setText(resources.getString(R.string.logout));
    }

    /**
     * purpose 1 is the inpatient panel and 2 is the doctor panel; any other value does nothing.
     * Tapping an open panel closes it and leaves both closed. Tapping a closed panel first closes
     * the other, so at most one is open.
     */
    public final void toggleSegment(int purpose)
    {
        if (purpose == 1)
        {
            if (this.inpatientExpand)
            {
                this.collapseInpatientSegment();
            }
            else
            {
                if (this.doctorExpand)
                {
                    this.collapseDoctorSegment();
                }

                this.expandInpatientSegment();
            }
        }
        else if (purpose == 2)
        {
            if (this.doctorExpand)
            {
                this.collapseDoctorSegment();
            }
            else
            {
                if (this.inpatientExpand)
                {
                    this.collapseInpatientSegment();
                }

                this.expandDoctorSegment();
            }
        }
    }

    /**
     * Shows the panel's header in blue1 with a white icon and title, and shows its fields and
     * search button. The room spinner keeps whatever visibility it has.
     */
    public final void expandInpatientSegment()
    {
        this.inpatientLinLayout.setBackgroundColor(this.getResources().getColor(R.color.blue1));
        this.imgInpatient.setImageResource(R.drawable.ic_bed_white_24dp);
        this.inpatientTitleTxt.setTextColor(this.getResources().getColor(R.color.white));
        this.inpatientInfoTxt.setVisibility(View.VISIBLE);
        this.locationHospitalTxt.setVisibility(View.VISIBLE);
        this.roomTypeTxt.setVisibility(View.VISIBLE);
        this.nameInpatientTxt.setVisibility(View.VISIBLE);
        this.typeNameTxt.setVisibility(View.VISIBLE);
        this.searchInpatientBtn.setVisibility(View.VISIBLE);

        this.inpatientExpand = true;
    }

    /**
     * Turns the header back to white with blue2 text and hides the fields, the spinner and the
     * button.
     */
    public final void collapseInpatientSegment()
    {
        this.inpatientLinLayout.setBackgroundColor(this.getResources().getColor(R.color.white));
        this.imgInpatient.setImageResource(R.drawable.ic_bed_blue2_24dp);
        this.inpatientTitleTxt.setTextColor(this.getResources().getColor(R.color.blue2));
        this.inpatientInfoTxt.setVisibility(View.GONE);
        this.locationHospitalTxt.setVisibility(View.GONE);
        this.roomTypeTxt.setVisibility(View.GONE);
        this.nameInpatientTxt.setVisibility(View.GONE);
        this.typeNameTxt.setVisibility(View.GONE);
        this.spinRoomType.setVisibility(View.GONE);
        this.searchInpatientBtn.setVisibility(View.GONE);

        this.inpatientExpand = false;
    }

    /**
     * The doctor panel counterpart of expandInpatientSegment, using the stethoscope icons.
     */
    public final void expandDoctorSegment()
    {
        this.doctorLinLayout.setBackgroundColor(this.getResources().getColor(R.color.blue1));
        this.imgDoctor.setImageResource(R.drawable.ic_stetoskoop_white_24dp);
        this.doctorTitleTxt.setTextColor(this.getResources().getColor(R.color.white));
        this.doctorInfoTxt.setVisibility(View.VISIBLE);
        this.locationDoctorTxt.setVisibility(View.VISIBLE);
        this.specialistTxt.setVisibility(View.VISIBLE);
        this.locationDoctorNameTxt.setVisibility(View.VISIBLE);
        this.spesialisasiNameTxt.setVisibility(View.VISIBLE);
        this.searchDoctorBtn.setVisibility(View.VISIBLE);

        this.doctorExpand = true;
    }

    /**
     * Hides the doctor fields and button and turns the header back to white.
     */
    public final void collapseDoctorSegment()
    {
        this.doctorLinLayout.setBackgroundColor(this.getResources().getColor(R.color.white));
        this.imgDoctor.setImageResource(R.drawable.ic_stetoskoop_blue2_24dp);
        this.doctorTitleTxt.setTextColor(this.getResources().getColor(R.color.blue2));
        this.doctorInfoTxt.setVisibility(View.GONE);
        this.locationDoctorTxt.setVisibility(View.GONE);
        this.specialistTxt.setVisibility(View.GONE);
        this.locationDoctorNameTxt.setVisibility(View.GONE);
        this.spesialisasiNameTxt.setVisibility(View.GONE);
        this.searchDoctorBtn.setVisibility(View.GONE);

        this.doctorExpand = false;
    }

    /**
     * Binds the views, applies the two fonts and routes every tappable view to onClick. It then
     * fills the room spinner, sets the drawer state from login and colors the status bar, all of
     * which need the bound views.
     */
    public final void bindViews()
    {
        this.inpatientTitleTxt = (TextView) findViewById(R.id.txtInpatient);
        this.inpatientInfoTxt = (TextView) findViewById(R.id.txtInpatientInfo);
        this.locationHospitalTxt = (TextView) findViewById(R.id.txtLocationInpatient);
        this.roomTypeTxt = (TextView) findViewById(R.id.txtRoomInpatient);
        this.doctorTitleTxt = (TextView) findViewById(R.id.txtDoctor);
        this.doctorInfoTxt = (TextView) findViewById(R.id.txtDoctorInfo);
        this.locationDoctorTxt = (TextView) findViewById(R.id.txtLocationDoctor);
        this.specialistTxt = (TextView) findViewById(R.id.txtSpesialisasi);
        this.loginTxt = (TextView) findViewById(R.id.txtLogin);
        this.manageAccountTxt = (TextView) findViewById(R.id.txtManageAccount);
        this.bookingsTxt = (TextView) findViewById(R.id.txtBookings);
        this.qrcodeTxt = (TextView) findViewById(R.id.txtQrcode);
        this.settingTxt = (TextView) findViewById(R.id.txtSetting);
        this.faqsTxt = (TextView) findViewById(R.id.txtFaqs);
        this.logoutTxt = (TextView) findViewById(R.id.txtLogout);
        this.counterTxt = (TextView) findViewById(R.id.txtCounter);
        this.nameInpatientTxt = (TextView) findViewById(R.id.txtInpatientName);
        this.typeNameTxt = (TextView) findViewById(R.id.txtTypeName);
        this.locationDoctorNameTxt = (TextView) findViewById(R.id.txtLocationDoctorName);
        this.spesialisasiNameTxt = (TextView) findViewById(R.id.txtSpesialisasiName);
        this.versionTxt = (TextView) findViewById(R.id.txtVersion);
        this.searchInpatientBtn = (Button) findViewById(R.id.btnSearchInpatient);
        this.searchDoctorBtn = (Button) findViewById(R.id.btnSearchDoctor);
        this.spinRoomType = (Spinner) findViewById(R.id.spinRoomType);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.line1 = (View) findViewById(R.id.line1);
        this.line2 = (View) findViewById(R.id.line2);
        findViewById(R.id.line3);
        this.line4 = (View) findViewById(R.id.line4);
        this.line5 = (View) findViewById(R.id.line5);
        this.line6 = (View) findViewById(R.id.line6);
        this.imgMenu = findViewById(R.id.imgMenu);
        this.imgInpatient = findViewById(R.id.imgInpatient);
        this.imgDoctor = findViewById(R.id.imgDoctor);
        this.imgBack = findViewById(R.id.imgBack);
        this.inpatientLinLayout = (LinearLayout) findViewById(R.id.linInpatient);
        this.doctorLinLayout = (LinearLayout) findViewById(R.id.linDoctor);
        this.linNavDrawer = (LinearLayout) findViewById(R.id.linNavDrawer);
        this.relHomeSearch = (RelativeLayout) findViewById(R.id.relHomeSearch);
        RelativeLayout relLogo = (RelativeLayout) findViewById(R.id.relLogo);
        this.inpatientRelLayout = (RelativeLayout) findViewById(R.id.relInpatient);
        this.doctorRelLayout = (RelativeLayout) findViewById(R.id.relDoctor);
        this.linBookings = (LinearLayout) findViewById(R.id.linBookings);
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawerLayoutHomeSearch);

        // Loaded by asset name through FontCache. showRoomTypeDialog also uses normalFont.
        this.normalFont = FontCache.loadTypeface(this, "HelveticaNeue");
        this.boldFont = FontCache.loadTypeface(this, "HelveticaNeueBold");

        this.inpatientTitleTxt.setTypeface(this.boldFont);
        this.inpatientInfoTxt.setTypeface(this.normalFont);
        this.locationHospitalTxt.setTypeface(this.normalFont);
        this.roomTypeTxt.setTypeface(this.normalFont);
        this.doctorTitleTxt.setTypeface(this.boldFont);
        this.doctorInfoTxt.setTypeface(this.normalFont);
        this.locationDoctorTxt.setTypeface(this.normalFont);
        this.specialistTxt.setTypeface(this.normalFont);
        this.loginTxt.setTypeface(this.boldFont);
        this.manageAccountTxt.setTypeface(this.normalFont);
        this.bookingsTxt.setTypeface(this.normalFont);
        this.qrcodeTxt.setTypeface(this.normalFont);
        this.settingTxt.setTypeface(this.normalFont);
        this.faqsTxt.setTypeface(this.normalFont);
        this.logoutTxt.setTypeface(this.normalFont);
        this.counterTxt.setTypeface(this.normalFont);
        this.versionTxt.setTypeface(this.boldFont);
        this.nameInpatientTxt.setTypeface(this.boldFont);
        this.typeNameTxt.setTypeface(this.boldFont);
        this.locationDoctorNameTxt.setTypeface(this.boldFont);
        this.spesialisasiNameTxt.setTypeface(this.boldFont);
        this.searchInpatientBtn.setTypeface(this.boldFont);
        this.searchDoctorBtn.setTypeface(this.boldFont);

        this.locationHospitalTxt.setOnClickListener(this);
        this.roomTypeTxt.setOnClickListener(this);
        this.locationDoctorTxt.setOnClickListener(this);
        this.specialistTxt.setOnClickListener(this);
        this.loginTxt.setOnClickListener(this);
        this.settingTxt.setOnClickListener(this);
        this.manageAccountTxt.setOnClickListener(this);

        this.faqsTxt.setOnClickListener(this);
        this.qrcodeTxt.setOnClickListener(this);
        this.logoutTxt.setOnClickListener(this);
        this.searchInpatientBtn.setOnClickListener(this);
        this.searchDoctorBtn.setOnClickListener(this);
        this.inpatientRelLayout.setOnClickListener(this);
        this.doctorRelLayout.setOnClickListener(this);
        this.linBookings.setOnClickListener(this);
        this.imgMenu.setOnClickListener(this);
        this.imgBack.setOnClickListener(this);

        this.drawerLayout.setClickable(true);
        // Unlocked, so the drawer opens by swipe as well as from imgMenu.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        this.setupRoomTypeSpinner();
        this.updateLoginState();

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Window.setStatusBarColor exists only from Lollipop onward; earlier versions keep the
        // theme's bar.
        if (this.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.setStatusBarColor(this.getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Opens the doctor list with the location, its type, and the specialty's name and type. When
     * the location is the nearby label or the type is "near", stored coordinates are sent instead.
     * Latitude "1.5" and longitude "2.5", for example, become "1.5,2.5" with type "near".
     */
    public final void searchDoctor()
    {
        if (this.doctorLocationName == null && this.doctorLocationType == null && this
                .specialistName == null && this.specialistType == null)
        {
            AppUtils.showSnackbar(this.relHomeSearch, this.getResources().getString(R.string.you_must_fill_all_field));
        }
        else
        {
            String location = this.doctorLocationName;
            String locationType = this.doctorLocationType;
            String specialist = this.specialistName;
            Intent intent;

            if (location.equalsIgnoreCase(this.getResources().getString(R.string.practice_nearby)) || "near".equalsIgnoreCase(locationType))
            {
                // A latitude still at the "0.0" default means no position has been stored yet. If
                // GPS is off and the label shows the nearby option, the GPS dialog is offered;
                // otherwise the user is told to wait. In both cases no search starts.
                if (Double.valueOf(this.preferences.getString("latitude", "0.0")) == 0.0)
                {
                    if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && this.locationDoctorTxt.getText().toString().equalsIgnoreCase(this.getResources().getString(R.string.practice_nearby)))
                    {
                        this.showGpsDialog();
                    }
                    else
                    {
                        AppUtils.showSnackbar(this.relHomeSearch, this.getResources().getString(R.string.please_wait_searching_gps));
                    }

                    return;
                }
                else
                {
                    location = this.preferences.getString("latitude", "0.0") + "," + this.preferences.getString("longitude", "0.0");
                    locationType = "near";
                }
            }

            // The analytics event is sent before the list opens, with coordinates reduced to
            // "near".
            this.trackDoctorSearch(location, locationType, specialist);

            intent = new Intent(this, DoctorListActivity.class);
            intent.putExtra("nama", location);
            intent.putExtra("tipe", locationType);
            intent.putExtra("spesialisasi", specialist);
            intent.putExtra("spesialisasiTipe", this.specialistType);
            this.startActivity(intent);
        }
    }

    /**
     * Same flow as searchDoctor but for the hospital list, sending roomType as "kelas" and
     * checking hospital_nearby and locationHospitalTxt.
     */
    public final void searchHospital()
    {
        if (this.hospitalLocationName == null && this.hospitalLocationType == null)
        {
            AppUtils.showSnackbar(this.relHomeSearch, this.getResources().getString(R.string.you_must_fill_all_field));
        }
        else
        {
            String location = this.hospitalLocationName;
            String locationType = this.hospitalLocationType;
            Intent intent;

            if (location.equalsIgnoreCase(this.getResources().getString(R.string.hospital_nearby)) || "near".equalsIgnoreCase(locationType))
            {
                if (Double.valueOf(this.preferences.getString("latitude", "0.0")) == 0.0)
                {
                    if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && this.locationHospitalTxt.getText().toString().equalsIgnoreCase(this.getResources().getString(R.string.hospital_nearby)))
                    {
                        this.showGpsDialog();
                    }
                    else
                    {
                        AppUtils.showSnackbar(this.relHomeSearch, this.getResources().getString(R.string.please_wait_searching_gps));
                    }

                    return;
                }
                else
                {
                    location = this.preferences.getString("latitude", "0.0") + "," + this.preferences.getString("longitude", "0.0");
                    locationType = "near";
                }
            }

            this.trackInpatientSearch(location, locationType, this.roomType);

            intent = new Intent(this, HospitalListActivity.class);
            intent.putExtra("nama", location);
            intent.putExtra("tipe", locationType);
            intent.putExtra("kelas", this.roomType);
            this.startActivity(intent);
        }
    }

    /**
     * Maps the call to the picker's "purpose" extra and a request code. Code 0 with searchPurpose
     * 1, 2 or 3 picks hospital, doctor or inpatient location; 4 picks specialty; 5 picks room
     * type. Any other combination starts nothing. The request code decides which onActivityResult
     * branch handles the pick.
     */
    public final void startSearchLocation(int purposeCd)
    {
        Intent intent = new Intent(this, SearchLocationActivity.class);

        int requestCode;

        if (this.searchPurpose == 2 && purposeCd == 0)
        {
            intent.putExtra("purpose", searchPurpose);

            requestCode = doctorLocationRequest;
        }
        else if (this.searchPurpose == 3 && purposeCd == 0)
        {
            intent.putExtra("purpose", searchPurpose);

            requestCode = inpatientLocationRequest;
        }
        else if (this.searchPurpose == 1 && purposeCd == 0)
        {
            intent.putExtra("purpose", searchPurpose);

            requestCode = hospitalLocationRequest;
        }
        else if (purposeCd == 4)
        {
            intent.putExtra("purpose", purposeCd);

            requestCode = specialistLocationRequest;
        }
        else if (purposeCd == 5)
        {
            intent.putExtra("purpose", purposeCd);

            requestCode = roomTypeRequest;
        }
        else
        {
            return;
        }

        this.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends one Localytics "Left Menu" event per drawer tap, with the entry's name under "Menu".
     */
    public final void trackLeftMenu(String menuName)
    {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Menu", menuName);

        Localytics.tagEvent("Left Menu", attributes);
    }

    /**
     * For nearby searches the coordinate string is replaced by "near", so the event records the
     * option and not the position. ("1.5,2.5", "near", "VIP") is sent with Location Name "near"
     * and Room "VIP".
     */
    public final void trackInpatientSearch(String locationName, String locationType, String room)
    {
        String location = locationName;

        if (locationType.equalsIgnoreCase("near"))
        {
            location = "near";
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put("Location Name", location);
        attributes.put("Location Type", locationType);
        attributes.put("Room", room);

        Localytics.tagEvent("Inpatient Search", attributes);
    }

    /**
     * Same reduction as trackInpatientSearch, with the specialty under "Speciality".
     */
    public final void trackDoctorSearch(String locationName, String locationType, String speciality)
    {
        String location = locationName;

        if (locationType.equalsIgnoreCase("near"))
        {
            location = "near";
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put("Location Name", location);
        attributes.put("Location Type", locationType);
        attributes.put("Speciality", speciality);

        Localytics.tagEvent("Doctor Search", attributes);
    }

    /**
     * Returns the field's current value; the field is not final.
     */
    public static int getLocationSettingsRequest()
    {
        return locationSettingsRequest;
    }

    public static String[] getLocationPermissions()
    {
        return locationPermissions;
    }

    /**
     * Called from registerInstallation's onPostExecute so the save runs on the same activity that
     * started the token fetch.
     */
    public static void persistInstallation(HomeSearchNewActivity homeSearchNewActivity, LocalInstallation localInstallation)
    {
        homeSearchNewActivity.saveInstallation(localInstallation);
    }

    /**
     * Returns the value passed in, so it can be used inside a condition.
     */
    public static boolean setUpdateDialogShowing(HomeSearchNewActivity homeSearchNewActivity, boolean showing)
    {
        homeSearchNewActivity.updateDialogIsShowing = showing;

        return showing;
    }

    public static boolean isUpdateDialogShowing(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.updateDialogIsShowing;
    }

    /**
     * Also shows the recovery dialog in the same cases as checkPlayServices.
     */
    public static boolean isPlayServicesAvailable(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.checkPlayServices();
    }

    public static void triggerDeviceRegistration(HomeSearchNewActivity homeSearchNewActivity)
    {
        homeSearchNewActivity.registerDevice();
    }

    /**
     * Clears local session data only; no server logout or token clearing happens here.
     */
    public static void clearSession(HomeSearchNewActivity homeSearchNewActivity)
    {
        homeSearchNewActivity.clearPreferences();
    }

    public static void closeDrawerFrom(HomeSearchNewActivity homeSearchNewActivity)
    {
        homeSearchNewActivity.closeDrawer();
    }

    public static ViewPager getViewPager(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.viewPager;
    }

    public static SharedPreferences getPreferences(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.preferences;
    }

    public static LocationListener getLocationListener(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.locationListener;
    }

    public static LocationManager getLocationManager(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.locationManager;
    }

    public static String getRoomType(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.roomType;
    }

    public static TextView getRoomTypeView(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.roomTypeTxt;
    }

    public static BannerPagerAdapter getBannerAdapter(HomeSearchNewActivity homeSearchNewActivity)
    {
        return homeSearchNewActivity.bannerAdapter;
    }

    /**
     * Sets the field only; viewPager keeps its current adapter until setAdapter is called.
     */
    public static BannerPagerAdapter setBannerAdapter(HomeSearchNewActivity homeSearchNewActivity, BannerPagerAdapter bannerPagerAdapter)
    {
        homeSearchNewActivity.bannerAdapter = bannerPagerAdapter;

        return bannerPagerAdapter;
    }

    /**
     * Sets the field only. roomTypeTxt is not updated here, unlike the room dialog and the
     * spinner.
     */
    public static String setRoomType(HomeSearchNewActivity homeSearchNewActivity, String roomType)
    {
        homeSearchNewActivity.roomType = roomType;

        return roomType;
    }
}
