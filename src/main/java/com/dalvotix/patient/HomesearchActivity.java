/*
 * Runs the home search screen. The user picks a mode in a category spinner, picks a location plus
 * a room class or specialist, and the search button opens a list screen with those values as
 * intent extras. Pickers run as child activities. Their results return through onActivityResult,
 * which saves each choice under preference keys kept per mode, so the spinner can restore them
 * when the mode changes. A GPS listener stores the device position in preferences, and "nearby"
 * searches turn it into a "lat,lng" string. The screen also drives a locked navigation drawer for
 * account actions, forced-update prompts and push installation registration with the LoopBack
 * backend.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import com.localytics.android.Localytics;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import app.model.Citizen;
import app.model.LocationHelper;
import app.repository.AppVersionRepository;
import app.repository.CitizenRepository;
import app.core.ui.ColorSpinnerAdapter;
import app.util.AppUtils;
import app.util.FontCache;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every tappable view bound in bindViews registers this activity as its click listener, so all
 * taps arrive in onClick and are told apart by view id; the date picker also reports back here
 * through onDateSet.
 */
public class HomesearchActivity extends AppCompatActivity implements View.OnClickListener,DatePickerDialog.OnDateSetListener
{
    public LocationManager locationManager;
    /**
     * One preferences store serves the whole screen. It holds the login profile, the last GPS fix
     * as strings under "latitude" and "longitude", and the default location, specialist and
     * package choices saved for each mode.
     */
    public SharedPreferences prefs;
    public LinearLayout navDrawer;
    public RelativeLayout homeLayout;
    public DrawerLayout drawerLayout;
    public TextView locationText,roomText,diseaseText,loginText,manageAccountText,bookingsText;
    public TextView settingText,categoryText,specialistText,packageText,faqsText,logoutText;
    public ImageView menuImage,backImage;
    public Button searchButton;
    /**
     * Current search selections. locationName and locationType are shared by every mode, and the
     * category spinner overwrites them from the selected mode's own preference keys whenever the
     * mode changes.
     */
    public String locationName,roomClass,specialistName,specialistType,packageName;
    public Spinner categorySpinner,roomSpinner;
    public Typeface boldTypeface, regularTypeface;
    public String[] categoryItems;
    public LocationListener locationListener;
    /**
     * purpose is the search mode: 1 for inpatient, 2 for doctor, 3 for package. It decides which
     * request code openSearchLocation uses for the location field and which search the button
     * starts.
     */
    public int sdkVersion, purpose = 1;
    /**
     * Holds either "near" for a search around the device or the type string returned by the
     * location picker, and is forwarded as the "tipe" extra.
     */
    public String locationType = "near";
    public View line1, line2, line5, line6;

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on the code alone, so
     * each value must stay distinct from the others.
     */
    public static int REQUEST_SEARCH_LOCATION = 1;
    public static int REQUEST_LOCATION_SETTINGS = 2;
    public static int REQUEST_LOGIN = 3;
    public static int REQUEST_ACCOUNT_REFRESH = 4;
    public static int REQUEST_SETTINGS = 5;
    public static int REQUEST_DOCTOR_SPECIALIST = 6, REQUEST_PRACTICE_SEARCH = 7;
    public static int REQUEST_PACKAGE_SEARCH = 8, REQUEST_HEALTH_PACKAGE = 9;

    public DatePickerDialog datePicker;
    /**
     * Requested together. Every check in startLocationUpdates accepts either one as enough to
     * start listening.
     */
    public static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Keeps update dialogs from stacking, because checkAppVersion runs on every resume. The
     * dialog's dismiss listener sets it back to false.
     */
    public boolean forceUpdateShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homesearch);

        sdkVersion = Build.VERSION.SDK_INT;

        // Must be loaded before anything below, because the login check, the location listener,
        // loadPreferences and updateLoginState all read it.
        prefs = getSharedPreferences("DalvotixPreference",Context.MODE_PRIVATE);

        //force login
        if (!AppUtils.isLoggedIn(prefs))
        {
            // The login screen opens on top, but creation carries on, so this screen is fully
            // built underneath; REQUEST_LOGIN brings control back to onActivityResult to refresh
            // the drawer and the installation.
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        }

        locationManager = (LocationManager)getSystemService(Service.LOCATION_SERVICE);
        // Built before bindViews runs, because bindViews calls setupCategorySpinner, which hands
        // this array to the spinner's adapter.
        categoryItems = new String[] {
                getResources().getString(R.string.inpatient_room),
                getResources().getString(R.string.doctor_practice),
        };

        handleIntentPurpose();
        startLocationUpdates();
        // Order matters here: bindViews must run before loadPreferences, which writes the stored
        // selections into the bound text views. startLocationUpdates can run earlier because its
        // listener touches only preferences and LocationHelper, not views.
        bindViews();
        setupDatePicker();
        loadPreferences();
        if(AppUtils.isLoggedIn(prefs)){
            autoLoginUser();
        }

        Window win = getWindow();
        // setStatusBarColor only takes effect while the translucent-status flag is off, and that
        // method exists only from Lollipop (API 21), hence the version guard.
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            win.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    @Override
    public void onDestroy()
    {
        // Stops GPS delivery when the activity goes away, so the anonymous listener, which refers
        // back to this activity, receives no further fixes.
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Only replaces the stored intent. handleIntentPurpose runs from onCreate alone, so the
        // extras of a redelivered intent are not routed to other screens.
        setIntent(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the literal used by both requestPermissions calls in startLocationUpdates.
            // On a grant the listener is registered again, this time with permission held.
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    // Denial only shows a notice. The next call to startLocationUpdates asks again
                    // as long as no position has been saved.
                    AppUtils.showNeutralDialog(HomesearchActivity.this, getResources().getString(R.string.you_need_to_allow_access_location), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including after child screens close, so the drawer follows logins
        // and logouts made elsewhere; the version check and the Play Services check repeat each
        // time as well.
        updateLoginState();
        checkAppVersion();
        //check play services
        checkPlayServices();
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        if(requestCode == REQUEST_SEARCH_LOCATION)
        {
            if(resultCode == RESULT_OK)
            {
                    // A RESULT_OK reply must carry a "nama" extra, or this comparison throws. When
                    // the picker returns the localized hospital-nearby label (case ignored), the
                    // type is forced to "near" and the resource string itself is saved as the
                    // default name.
                    if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.hospital_nearby))) {
                        locationName = data.getStringExtra("nama");
                        locationType = "near";
                        locationText.setText(data.getStringExtra("nama"));

                        // Written under the inpatient keys that loadPreferences and the spinner's
                        // position 0 read back.
                        prefs.edit()
                                .putString("DefaultLokasiNama", getResources().getString(R.string.hospital_nearby))
                                .putString("DefaultLokasiTipe", locationType)
                                .apply();

                    } else {
                        locationName = data.getStringExtra("nama");
                        // Any other pick keeps the type the picker sent, which searchHospitals
                        // later forwards unchanged as "tipe".
                        locationType = data.getStringExtra("tipe");
                        locationText.setText(locationName);

                        prefs.edit()
                                .putString("DefaultLokasiNama", locationName)
                                .putString("DefaultLokasiTipe", locationType)
                                .apply();

                    }
            }
        }
        else if(requestCode == REQUEST_LOCATION_SETTINGS)
        {
            // The result code is not checked. Updates restart whenever the settings screen
            // returns, so a GPS provider the user switched on is used right away.
            startLocationUpdates();
        }
        else if(requestCode == REQUEST_LOGIN)
        {
            // Whatever the login screen's outcome, the drawer is refreshed and the push
            // installation is saved again, so its user id reflects the new login state.
            updateLoginState();
            if(checkPlayServices()){
                initInstallation();
            }
        } else if (requestCode == REQUEST_ACCOUNT_REFRESH) {
            updateLoginState();
        }
        else if(requestCode == REQUEST_SETTINGS)
        {
            // The settings screen may have switched the app language; refreshLabels reloads the
            // visible strings from resources.
            refreshLabels();
        }
        else if(requestCode == REQUEST_DOCTOR_SPECIALIST)
        {
            if(resultCode == RESULT_OK)
            {
                // Same pattern as the location branch but for the specialist: picking the
                // all-doctors label sets the type "all", which searchDoctors sends as
                // "spesialisasiTipe".
                if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.all_doctors))) {
                    specialistName = data.getStringExtra("nama");
                    specialistType = "all";
                    specialistText.setText(data.getStringExtra("nama"));

                    prefs.edit()
                            .putString("DefaultLokasiNamaSpesialis", getResources().getString(R.string.all_doctors))
                            .putString("DefaultLokasiTipeSpesialis", specialistType)
                            .apply();

                } else {
                    specialistName = data.getStringExtra("nama");
                    specialistType = data.getStringExtra("tipe");
                    specialistText.setText(specialistName);

                    prefs.edit()
                            .putString("DefaultLokasiNamaSpesialis", specialistName)
                            .putString("DefaultLokasiTipeSpesialis", specialistType)
                            .apply();

                }
            }
        }
        else if (requestCode == REQUEST_PRACTICE_SEARCH) {
            if (resultCode == RESULT_OK) {
                // Doctor mode saves its location under the keys ending in Dokter, which the
                // spinner reads back at position 1, so the inpatient and doctor modes remember
                // separate locations.
                if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.practice_nearby))) {
                    locationName = data.getStringExtra("nama");
                    locationType = "near";
                    locationText.setText(data.getStringExtra("nama"));

                    prefs.edit()
                            .putString("DefaultLokasiNamaDokter", getResources().getString(R.string.practice_nearby))
                            .putString("DefaultLokasiTipeDokter", locationType)
                            .apply();

                } else {
                    locationName = data.getStringExtra("nama");
                    locationType = data.getStringExtra("tipe");
                    locationText.setText(locationName);

                    prefs.edit()
                            .putString("DefaultLokasiNamaDokter", locationName)
                            .putString("DefaultLokasiTipeDokter", locationType)
                            .apply();

                }
            }
        } else if (requestCode == REQUEST_PACKAGE_SEARCH) {
            if (resultCode == RESULT_OK) {
                // Package mode saves under the Paket keys, which the spinner reads back at
                // position 2.
                if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.hospital_nearby))) {
                    locationName = data.getStringExtra("nama");
                    locationType = "near";
                    locationText.setText(data.getStringExtra("nama"));

                    prefs.edit()
                            .putString("DefaultLokasiNamaPaket", getResources().getString(R.string.hospital_nearby))
                            .putString("DefaultLokasiTipePaket", locationType)
                            .apply();

                } else {
                    locationName = data.getStringExtra("nama");
                    locationType = data.getStringExtra("tipe");
                    locationText.setText(locationName);

                    prefs.edit()
                            .putString("DefaultLokasiNamaPaket", locationName)
                            .putString("DefaultLokasiTipePaket", locationType)
                            .apply();

                }
            }
        } else if (requestCode == REQUEST_HEALTH_PACKAGE) {
            if (resultCode == RESULT_OK) {
                if (data.getStringExtra("nama").equalsIgnoreCase("all packages")) {
                    packageName = data.getStringExtra("nama");
                    packageText.setText(data.getStringExtra("nama"));

                    prefs.edit()
                            .putString("DefaultLokasiNamaPaketHealth", getResources().getString(R.string.hospital_nearby))
                            .putString("DefaultLokasiTipePaketHealth", locationType)
                            .apply();

                } else {
                    packageName = data.getStringExtra("nama");
                    data.getStringExtra("tipe");
                    packageText.setText(packageName);

                    prefs.edit()
                            .putString("DefaultLokasiNamaPaketHealth", locationName)
                            .putString("DefaultLokasiTipePaketHealth", locationType)
                            .apply();

                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on view id for the views bound with setOnClickListener(this) in bindViews. An
        // id with no case, such as the disease text, does nothing.
        switch(v.getId())
        {
            case R.id.txtLocation:
                openSearchLocation(0);
                break;

            case R.id.txtDate:
                datePicker.show(getFragmentManager(), "Datepickerdialog");
                break;

            case R.id.txtRoom:
                openRoomTypePicker();
                break;

            case R.id.btnSearch:
                // Only modes 1 and 2 start a search. With any other purpose a button press has no
                // effect.
                if(purpose == 1)
                {
                    searchHospitals();
                } else if (purpose == 2) {
                    searchDoctors();
                }
                break;

            case R.id.imgBack:
                closeNavDrawer();
                break;

            case R.id.imgMenu:
                openNavDrawer();
                break;

            case R.id.txtLogin:
                // While logged in, this row shows the greeting instead, and tapping it does
                // nothing.
                if(!AppUtils.isLoggedIn(prefs))
                {
                    closeNavDrawer();

                    logLeftMenu("Login");

                    Intent i = new Intent(this,LoginActivity.class);
                    startActivityForResult(i, REQUEST_LOGIN);
                }

                break;

            case R.id.txtManageAccount:
                logLeftMenu("Manage Account");

                // The variable i declared in this case is in scope for every later case of the
                // switch, and those cases assign to it. Moving this case below them would break
                // compilation.
                Intent i = new Intent(this,ManageAccountActivity.class);
                startActivity(i);
                closeNavDrawer();
                break;

            case R.id.txtBookings:
                logLeftMenu("Booking History");

                i = new Intent(this,BookingHistoryActivity.class);
                startActivity(i);
                closeNavDrawer();
                break;

            case R.id.txtSetting:
                logLeftMenu("Setting");

                i = new Intent(this, SettingLanguageActivity.class);
                // Started for a result so that REQUEST_SETTINGS can refresh the labels when the
                // user comes back.
                startActivityForResult(i, REQUEST_SETTINGS);
                closeNavDrawer();
                break;

            case R.id.txtLogout:
                logLeftMenu("Logout");
                logoutUser();
                break;

            case R.id.txtSpesialisasi:
                // Types 4 and 5 open the same picker activity for a specialist or a health package
                // rather than a location; openSearchLocation maps each one to its own request
                // code.
                openSearchLocation(4);
                break;

            case R.id.txtPaket:
                openSearchLocation(5);
                break;

            case R.id.txtFaqs:
                logLeftMenu("FAQs");

                i = new Intent(this, FaqsActivity.class);
                startActivity(i);
                closeNavDrawer();
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day)
    {
    }

    public final void handleIntentPurpose()
    {
        if (getIntent().getExtras() != null)
        {
            if(getIntent().hasExtra("email")) {
            }
            if(getIntent().hasExtra("token")) {
            }
            // This local String shadows the int field purpose, so the field is left untouched by
            // this method.
            String purpose = getIntent().getStringExtra("Purpose");
            if (purpose == null)
                return;
            // Routes extras sent with the launch intent, compared with case ignored. "verify" and
            // "resetpassword" forward the email and token to their screens. Two booking purposes
            // open the history screen and pass the purpose on. Any other value is ignored.
            if(purpose.equalsIgnoreCase("verify"))
            {
                Intent i = new Intent(this,VerifyActivity.class);
                i.putExtra("email",getIntent().getStringExtra("email"));
                i.putExtra("token",getIntent().getStringExtra("token"));
                startActivity(i);
            }
            else if(purpose.equalsIgnoreCase("resetpassword"))
            {
                Intent i = new Intent(this,ForgetPasswordActivity.class);
                i.putExtra("token",getIntent().getStringExtra("token"));
                i.putExtra("email",getIntent().getStringExtra("email"));
                startActivity(i);
            } else if (purpose.equalsIgnoreCase("dokter history") || purpose.equalsIgnoreCase("inpatient book")) {
                Intent i = new Intent(this, BookingHistoryActivity.class);
                i.putExtra("Purpose", purpose);
                startActivity(i);
            }
        }
    }

    public final void startLocationUpdates()
    {
        // Removing the old listener first keeps repeated calls, such as after a permission grant
        // or a return from settings, from registering several listeners at once.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Each fix goes both to the in-memory helper and to preferences as strings. The
                // search methods read only the preference copy.
                LocationHelper.getInstance().setLatitude(location.getLatitude());
                LocationHelper.getInstance().setLongitude(location.getLongitude());

                prefs.edit()
                        .putString("latitude", String.valueOf(location.getLatitude()))
                        .putString("longitude", String.valueOf(location.getLongitude()))
                        .apply();

                // With permission held, the listener unregisters after its first fix, so each call
                // of startLocationUpdates records a single position.
                if (ContextCompat.checkSelfPermission(HomesearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(HomesearchActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(locationListener);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getString("latitude", "0.0").equalsIgnoreCase("0.0")) {
                        requestPermissions(LOCATION_PERMISSIONS, 1);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Either fine or coarse permission lets this branch run, but updates are always requested
        // from the GPS provider, at most every 2000 ms or every 10 m of movement.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,10,locationListener);
        } else {
            // Runtime permission requests exist from API 23 on. The request is made only while the
            // stored latitude is still the "0.0" default, that is, before any fix has been saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getString("latitude", "0.0").equalsIgnoreCase("0.0")) {
                requestPermissions(LOCATION_PERMISSIONS, 1);
            }
        }
    }

    public final void showGpsDisabledDialog()
    {
        // The dialog cannot be cancelled by tapping outside it, so the user must choose. Yes opens
        // the system location settings for a result, and onActivityResult then restarts updates.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_is_disabled_in_your_device));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,REQUEST_LOCATION_SETTINGS);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    public void showRoomTypeDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_roomtype);

        TextView roomTypeTitle = (TextView) dialog.findViewById(R.id.txtRoomType);
        final TextView vvipText = (TextView) dialog.findViewById(R.id.txtVVIP);
        final TextView vipText = (TextView) dialog.findViewById(R.id.txtVIP);
        final TextView kelas1Text = (TextView) dialog.findViewById(R.id.txtKelas1);
        final TextView kelas2Text = (TextView) dialog.findViewById(R.id.txtKelas2);
        final TextView kelas3Text = (TextView) dialog.findViewById(R.id.txtKelas3);

        roomTypeTitle.setTypeface(regularTypeface, Typeface.BOLD);
        vvipText.setTypeface(regularTypeface);
        vipText.setTypeface(regularTypeface);
        kelas1Text.setTypeface(regularTypeface);
        kelas2Text.setTypeface(regularTypeface);
        kelas3Text.setTypeface(regularTypeface);

        int background;
        // The ripple drawable needs API 21, so older devices get the plain clickable background
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            background = R.drawable.ripple_effect;
        else
            background = R.drawable.gray_clickable;

        vvipText.setBackgroundResource(background);
        vipText.setBackgroundResource(background);
        kelas1Text.setBackgroundResource(background);
        kelas2Text.setBackgroundResource(background);
        kelas3Text.setBackgroundResource(background);

        // If roomClass matches none of the five literals, no row is recoloured and the layout's
        // own text colours remain.
        final int selectedColor = getResources().getColor(R.color.blue2);
        final int normalColor = getResources().getColor(R.color.black2);

        // highlight the currently selected room type
        if (roomClass.equalsIgnoreCase("VVIP"))
        {
            vvipText.setTextColor(selectedColor);
            vipText.setTextColor(normalColor);
            kelas1Text.setTextColor(normalColor);
            kelas2Text.setTextColor(normalColor);
            kelas3Text.setTextColor(normalColor);
        }
        else if (roomClass.equalsIgnoreCase("VIP"))
        {
            vvipText.setTextColor(normalColor);
            vipText.setTextColor(selectedColor);
            kelas1Text.setTextColor(normalColor);
            kelas2Text.setTextColor(normalColor);
            kelas3Text.setTextColor(normalColor);
        }
        else if (roomClass.equalsIgnoreCase("Kelas 1"))
        {
            vvipText.setTextColor(normalColor);
            vipText.setTextColor(normalColor);
            kelas1Text.setTextColor(selectedColor);
            kelas2Text.setTextColor(normalColor);
            kelas3Text.setTextColor(normalColor);
        }
        else if (roomClass.equalsIgnoreCase("Kelas 2"))
        {
            vvipText.setTextColor(normalColor);
            vipText.setTextColor(normalColor);
            kelas1Text.setTextColor(normalColor);
            kelas2Text.setTextColor(selectedColor);
            kelas3Text.setTextColor(normalColor);
        }
        else if (roomClass.equalsIgnoreCase("Kelas 3"))
        {
            vvipText.setTextColor(normalColor);
            vipText.setTextColor(normalColor);
            kelas1Text.setTextColor(normalColor);
            kelas2Text.setTextColor(normalColor);
            kelas3Text.setTextColor(selectedColor);
        }

        // All five handlers follow the same steps: highlight their own row, set roomClass to their
        // literal, update the room label and close the dialog. The choice stays in memory;
        // loadPreferences takes its starting value from DefaultRoomType.
        vvipText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vvipText.setTextColor(selectedColor);
                vipText.setTextColor(normalColor);
                kelas1Text.setTextColor(normalColor);
                kelas2Text.setTextColor(normalColor);
                kelas3Text.setTextColor(normalColor);
                roomClass = "VVIP";
                roomText.setText(roomClass);
                dialog.dismiss();
            }
        });

        vipText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vvipText.setTextColor(normalColor);
                vipText.setTextColor(selectedColor);
                kelas1Text.setTextColor(normalColor);
                kelas2Text.setTextColor(normalColor);
                kelas3Text.setTextColor(normalColor);
                roomClass = "VIP";
                roomText.setText(roomClass);
                dialog.dismiss();
            }
        });

        kelas1Text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vvipText.setTextColor(normalColor);
                vipText.setTextColor(normalColor);
                kelas1Text.setTextColor(selectedColor);
                kelas2Text.setTextColor(normalColor);
                kelas3Text.setTextColor(normalColor);
                roomClass = "Kelas 1";
                roomText.setText(roomClass);
                dialog.dismiss();
            }
        });

        kelas2Text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vvipText.setTextColor(normalColor);
                vipText.setTextColor(normalColor);
                kelas1Text.setTextColor(normalColor);
                kelas2Text.setTextColor(selectedColor);
                kelas3Text.setTextColor(normalColor);
                roomClass = "Kelas 2";
                roomText.setText(roomClass);
                dialog.dismiss();
            }
        });

        kelas3Text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vvipText.setTextColor(normalColor);
                vipText.setTextColor(normalColor);
                kelas1Text.setTextColor(normalColor);
                kelas2Text.setTextColor(normalColor);
                kelas3Text.setTextColor(selectedColor);
                roomClass = "Kelas 3";
                roomText.setText(roomClass);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void trackInpatientSearch(String locationName,String locationType,String roomClass)
    {
        Map<String, String> values = new HashMap<String, String>();
        // For nearby searches the coordinate string is replaced by the word "near" in the event.
        // For example, "-6.2,106.8" with type "near" is recorded as "near", while named locations
        // are recorded as they are.
        values.put("Location Name", locationType.equalsIgnoreCase("near")?"near":locationName);
        values.put("Location Type", locationType);
        values.put("Room", roomClass);

        // Where the Event Name is a String and Event Attributes is a Map<String, String>
        Localytics.tagEvent("Inpatient Search", values);
    }

    public final void trackDoctorSearch(String locationName,String locationType,String specialist)
    {
        Map<String, String> values = new HashMap<String, String>();
        // Same substitution as in trackInpatientSearch; the specialist name is recorded under
        // "Speciality".
        values.put("Location Name", locationType.equalsIgnoreCase("near")?"near":locationName);
        values.put("Location Type", locationType);
        values.put("Speciality", specialist);

        // Where the Event Name is a String and Event Attributes is a Map<String, String>
        Localytics.tagEvent("Doctor Search", values);
    }

    public final void searchHospitals()
    {
        // The GPS prompt appears only when the label still shows the hospital-nearby text and the
        // GPS provider is off. A named location searches without needing GPS.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.hospital_nearby)))
        {
            showGpsDisabledDialog();
        }
        else
        {
            // The search is blocked only when both values are null. loadPreferences supplies
            // non-null defaults when the keys are missing.
            if (locationName == null && locationType == null)
            {
                AppUtils.showSnackbar(homeLayout,getResources().getString(R.string.you_must_fill_all_field));
            }
            else
            {
                String searchLocation = locationName;
                String searchLocationType = locationType;

                if(locationName.equalsIgnoreCase(getResources().getString(R.string.hospital_nearby)))
                {
                    // A stored latitude of exactly 0.0 counts as no fix yet, so the search waits.
                    // The position comes from preferences, not from LocationHelper.
                    if (Double.valueOf(prefs.getString("latitude", "0.0")) == 0.0) {
                        AppUtils.showSnackbar(homeLayout, getResources().getString(R.string.please_wait_searching_gps));
                        return;
                    }

                    // Builds the "lat,lng" string from the two stored strings. For example,
                    // latitude "-6.2" and longitude "106.8" give "-6.2,106.8", which is sent as
                    // nama with tipe "near".
                    searchLocation = prefs.getString("latitude", "0.0") + "," + prefs.getString("longitude", "0.0");
                    searchLocationType = "near";
                }

                trackInpatientSearch(searchLocation,searchLocationType,roomClass);

                // HospitalListActivity receives the extras nama, tipe and kelas. Renaming any of
                // them changes what that screen receives.
                Intent i = new Intent(this,HospitalListActivity.class);
                i.putExtra("nama", searchLocation);
                i.putExtra("tipe", searchLocationType);
                i.putExtra("kelas", roomClass);
                startActivity(i);
            }
        }
    }

    public final void searchDoctors()
    {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.practice_nearby)))
        {
            showGpsDisabledDialog();
        }
        else
        {
            // Blocks only when all four values are null at once.
            if (locationName == null && locationType == null && specialistName == null && specialistType == null)
            {
                AppUtils.showSnackbar(homeLayout,getResources().getString(R.string.you_must_fill_all_field));
            }
            else
            {
                String searchLocation = locationName;
                String searchLocationType = locationType;

                // Doctor mode compares against the practice-nearby label instead, then uses the
                // same stored coordinates as the hospital search.
                if(locationName.equalsIgnoreCase(getResources().getString(R.string.practice_nearby)))
                {
                    if (Double.valueOf(prefs.getString("latitude", "0.0")) == 0.0) {
                        AppUtils.showSnackbar(homeLayout, getResources().getString(R.string.please_wait_searching_gps));
                        return;
                    }

                    searchLocation = prefs.getString("latitude", "0.0") + "," + prefs.getString("longitude", "0.0");
                    searchLocationType = "near";
                }

                trackDoctorSearch(searchLocation, searchLocationType, specialistName);

                // Besides the location, passes the specialist name and type, for example "all"
                // when the all-doctors entry was picked.
                Intent i = new Intent(this, DoctorListActivity.class);
                i.putExtra("nama", searchLocation);
                i.putExtra("tipe", searchLocationType);
                i.putExtra("spesialisasi", specialistName);
                i.putExtra("spesialisasiTipe", specialistType);
                startActivity(i);
            }
        }
    }

    public void setupCategorySpinner()
    {
        Resources resources = getResources();
        ColorSpinnerAdapter dataAdapter = new ColorSpinnerAdapter(this,R.layout.dialog_categoryspinner,categoryItems,null,resources,1,null);
        categorySpinner.setAdapter(dataAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
            {
                // Switching mode changes purpose, shows only that mode's field and loads
                // locationName and locationType from the mode's saved defaults. Any other position
                // returns before the location label is touched.
                if(position == 0)
                {
                    logHomeMenu("Inpatient");
                    purpose = 1;
                    roomText.setVisibility(View.VISIBLE);
                    specialistText.setVisibility(View.GONE);
                    packageText.setVisibility(View.GONE);

                    locationName = prefs.getString("DefaultLokasiNama", getResources().getString(R.string.hospital_nearby));
                    locationType = prefs.getString("DefaultLokasiTipe", "near");
                }
                else if(position == 1)
                {
                    logHomeMenu("Doctor");
                    purpose = 2;
                    roomText.setVisibility(View.GONE);
                    specialistText.setVisibility(View.VISIBLE);
                    packageText.setVisibility(View.GONE);

                    locationName = prefs.getString("DefaultLokasiNamaDokter", getResources().getString(R.string.practice_nearby));
                    locationType = prefs.getString("DefaultLokasiTipeDokter", "near");
                }
                else if(position == 2)
                {
                    logHomeMenu("Package");

                    purpose = 3;
                    roomText.setVisibility(View.GONE);
                    specialistText.setVisibility(View.GONE);
                    packageText.setVisibility(View.VISIBLE);

                    locationName = prefs.getString("DefaultLokasiNamaPaket", getResources().getString(R.string.hospital_nearby));
                    locationType = prefs.getString("DefaultLokasiTipePaket", "near");
                }
                else
                {
                    return;
                }

                // The label follows the restored name, so the text shown matches the value the
                // search will send.
                locationText.setText(locationName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    public final void setupRoomSpinner()
    {
        final String[] roomTypes = {"VVIP","VIP","Kelas 1","Kelas 2","Kelas 3"};
        Resources resources = getResources();

        ColorSpinnerAdapter dataAdapter = new ColorSpinnerAdapter(this,R.layout.dialog_categoryspinner,roomTypes,null,resources,2,null);
        roomSpinner.setAdapter(dataAdapter);

        roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
            {
                // The position indexes roomTypes directly, which works because the adapter was
                // built from this same array in the same order.
                roomClass = roomTypes[position];
                roomText.setText(roomClass);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    public final void openNavDrawer()
    {
        // With the drawer locked closed, swiping does not open it; these explicit calls from the
        // menu and back images still do.
        drawerLayout.openDrawer(navDrawer);
    }

    public final void closeNavDrawer()
    {
        drawerLayout.closeDrawer(navDrawer);
    }

    public final void openRoomTypePicker()
    {
        showRoomTypeDialog();
    }

    public final void setupDatePicker()
    {
        // Both calendars start at the current moment. Adding 12 months moves maxDate into the next
        // year, so the picker offers dates from today through one year ahead.
        Calendar currentDate = Calendar.getInstance();
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.MONTH, 12);

        datePicker = DatePickerDialog.newInstance(this,
                currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH));

        datePicker.setAccentColor(getResources().getColor(R.color.blue1));
        // date range: today up to twelve months ahead
        datePicker.setMinDate(currentDate);
        datePicker.setMaxDate(maxDate);
    }


    public final void loadPreferences()
    {
        // Defaults used when nothing has been saved: the hospital-nearby label with type "near",
        // the all-doctors label with type "spesialis", "All Packages", and room "VIP".
        locationName = prefs.getString("DefaultLokasiNama",getResources().getString(R.string.hospital_nearby));
        locationType = prefs.getString("DefaultLokasiTipe","near");
        specialistName = prefs.getString("DefaultLokasiNamaSpesialis", getResources().getString(R.string.all_doctors));
        specialistType = prefs.getString("DefaultLokasiTipeSpesialis", "spesialis");
        packageName = prefs.getString("DefaultLokasiNamaPaketHealth", "All Packages");

        roomClass = prefs.getString("DefaultRoomType","VIP");

        locationText.setText(locationName);
        roomText.setText(roomClass);
        specialistText.setText(specialistName);
        packageText.setText(packageName);
        // Resets the stored "message" value to an empty JSON array string every time the screen is
        // created.
        prefs.edit().putString("message","[]").apply();
    }

    public final void bindViews()
    {
        locationText = (TextView) findViewById(R.id.txtLocation);
        roomText = (TextView) findViewById(R.id.txtRoom);
        diseaseText = (TextView) findViewById(R.id.txtDisease);

        loginText = (TextView) findViewById(R.id.txtLogin);
        manageAccountText = (TextView) findViewById(R.id.txtManageAccount);
        bookingsText = (TextView) findViewById(R.id.txtBookings);
        settingText = (TextView) findViewById(R.id.txtSetting);
        categoryText = (TextView) findViewById(R.id.txtCategory);
        specialistText = (TextView) findViewById(R.id.txtSpesialisasi);
        packageText = (TextView) findViewById(R.id.txtPaket);
        faqsText = (TextView) findViewById(R.id.txtFaqs);
        logoutText = (TextView) findViewById(R.id.txtLogout);
        searchButton = (Button) findViewById(R.id.btnSearch);

        menuImage = (ImageView) findViewById(R.id.imgMenu);
        backImage = (ImageView) findViewById(R.id.imgBack);

        categorySpinner = (Spinner) findViewById(R.id.spinCategory);
        roomSpinner = (Spinner) findViewById(R.id.spinRoomType);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutHomeSearch);
        navDrawer = (LinearLayout) findViewById(R.id.linNavDrawer);
        homeLayout = (RelativeLayout) findViewById(R.id.relHomeSearch);

        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        findViewById(R.id.line3);
        findViewById(R.id.line4);
        line5 = findViewById(R.id.line5);
        line6 = findViewById(R.id.line6);

        // Both typefaces come from FontCache. In this file the bold one is used for the search
        // button alone.
        regularTypeface = FontCache.loadTypeface(this,"HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(this,"HelveticaNeueBold");

        locationText.setTypeface(regularTypeface);
        roomText.setTypeface(regularTypeface);
        diseaseText.setTypeface(regularTypeface);
        categoryText.setTypeface(regularTypeface);
        specialistText.setTypeface(regularTypeface);

        searchButton.setTypeface(boldTypeface);

        loginText.setTypeface(regularTypeface);
        manageAccountText.setTypeface(regularTypeface);
        bookingsText.setTypeface(regularTypeface);
        settingText.setTypeface(regularTypeface);
        packageText.setTypeface(regularTypeface);
        faqsText.setTypeface(regularTypeface);
        logoutText.setTypeface(regularTypeface);

        locationText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        diseaseText.setOnClickListener(this);
        loginText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        bookingsText.setOnClickListener(this);
        manageAccountText.setOnClickListener(this);
        faqsText.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        specialistText.setOnClickListener(this);
        packageText.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        menuImage.setOnClickListener(this);
        backImage.setOnClickListener(this);

        drawerLayout.setClickable(true);
        // Locking closed disables swipe gestures, so the drawer responds only to openNavDrawer and
        // closeNavDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The spinners are set up after their views and the category array exist. updateLoginState
        // runs last because it needs the divider lines found above.
        setupCategorySpinner();
        setupRoomSpinner();
        updateLoginState();
    }

    public final void autoLoginUser()
    {
        CitizenRepository repo = ((DalvotixApplication)getApplication()).getRestAdapter().createRepository(CitizenRepository.class);

        // Signs in again with the email and password kept in preferences, using empty strings if
        // they are absent.
        repo.loginUser(prefs.getString("email", ""), prefs.getString("password", ""), new CitizenRepository.CitizenLoginCallback() {
            @Override
            public void onSuccess(AccessToken token, Citizen citizen) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    public final void refreshLabels()
    {
        Resources resources = getResources();

        searchButton.setText(resources.getString(R.string.search));

        // If the specialist label holds either literal text, it is replaced by the all-doctors
        // resource string for the current language, and specialistName follows so the search sends
        // the same text. Other specialist names stay as the user chose them.
        if (specialistText.getText().toString().equalsIgnoreCase("All Doctors")|| specialistText.getText().toString().equalsIgnoreCase("Semua Dokter")) {
            specialistText.setText(getResources().getString(R.string.all_doctors));
            specialistName = getResources().getString(R.string.all_doctors);
        }

        resources = getResources();

        // The array is rebuilt from resources and a new adapter is set, because the previous array
        // still holds the strings of the earlier language.
        categoryItems = new String[]{
                getResources().getString(R.string.inpatient_room),
                getResources().getString(R.string.doctor_practice)
        };

        ColorSpinnerAdapter dataAdapter = new ColorSpinnerAdapter(this,R.layout.dialog_categoryspinner,categoryItems,null,resources,1,null);
        categorySpinner.setAdapter(dataAdapter);
        categoryText.setText(getResources().getString(R.string.find));

        loginText.setText(resources.getString(R.string.login));
        manageAccountText.setText(resources.getString(R.string.manage_account));
        bookingsText.setText(resources.getString(R.string.booking_history));
        settingText.setText(resources.getString(R.string.setting));
        faqsText.setText(resources.getString(R.string.faqs));
        logoutText.setText(resources.getString(R.string.logout));
    }

    public final void logoutUser()
    {
        // The Facebook session is closed only when the stored login source is "facebook-login".
        if(prefs.getString("login_from","").equalsIgnoreCase("facebook-login"))
        {
            com.facebook.login.LoginManager.getInstance().logOut();
        }

        CitizenRepository repo = ((DalvotixApplication)getApplication()).getRestAdapter().createRepository(CitizenRepository.class);

        // Both outcomes clear the same local profile fields and set login_status to false, so the
        // device is logged out even when the server call fails. commit writes synchronously,
        // before the drawer is refreshed from preferences.
        repo.logout(new VoidCallback() {
            @Override
            public void onSuccess() {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("email","");
                editor.putString("password","");
                editor.putString("uid","");
                editor.putString("username","");
                editor.putString("hp","");
                editor.putString("namaPemesan","");
                editor.putString("emailPemesan","");
                editor.putString("hpPemesan","");
                editor.putString("namaPasien","");
                editor.putString("tanggallahir","");
                editor.putString("tanggallahirview","");
                editor.putInt("genderPasien",0);
                editor.putString("noMr", "");
                editor.putBoolean("login_status",false);
                editor.commit();

                closeNavDrawer();

                updateLoginState();
                // The installation is saved again. Its user id becomes "not available" unless
                // AppUtils still reports a login.
                if(checkPlayServices()){
                    initInstallation();
                }
            }

            @Override
            public void onError(Throwable t) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("email","");
                editor.putString("password","");
                editor.putString("uid","");
                editor.putString("username","");
                editor.putString("hp","");
                editor.putString("namaPemesan","");
                editor.putString("emailPemesan","");
                editor.putString("hpPemesan","");
                editor.putString("namaPasien","");
                editor.putString("tanggallahir","");
                editor.putString("tanggallahirview","");
                editor.putInt("genderPasien",0);
                editor.putString("noMr", "");
                editor.putBoolean("login_status",false);
                editor.commit();

                closeNavDrawer();

                updateLoginState();
                if(checkPlayServices()){
                    initInstallation();
                }
            }
        });
    }

    public final void logHomeMenu(String value)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Menu", value);

        // Where the Event Name is a String and Event Attributes is a Map<String, String>
        Localytics.tagEvent("Home Search Menu", values);
    }

    public final void logLeftMenu(String value)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Menu", value);

        // Where the Event Name is a String and Event Attributes is a Map<String, String>
        Localytics.tagEvent("Left Menu", values);
    }

    public final void initInstallation() {
        GoogleCloudMessaging.getInstance(this);
        DalvotixApplication app = (DalvotixApplication)getApplication();
        RestAdapter restAdapter = app.getRestAdapter();
        // A new LocalInstallation is tied to the shared REST adapter. Its user id is the stored
        // uid when logged in, and the literal "not available" otherwise.
        final LocalInstallation installation = new LocalInstallation(HomesearchActivity.this, restAdapter);

        String appId = "YOUR_APP_ID";
        installation.setAppId(appId);
        String userId = AppUtils.isLoggedIn(prefs)
                ? prefs.getString("uid", "not available")
                : "not available";
        installation.setUserId(userId);
        // Without a device token, registration runs first and saves afterwards; with one, the
        // installation is saved straight away.
        if (installation.getDeviceToken() == null)
            registerDeviceToken(installation);
        else
            saveInstallation(installation);
    }

    /**
     * Registers the device with Google. On success, the registration ID is
     * assigned to {@code deviceToken}.
     */
    public final void registerDeviceToken(final LocalInstallation installation) {
        // Fetching the token does blocking network I/O, so it runs on a background thread.
        // onPostExecute runs on the main thread and saves the installation whether or not a token
        // was obtained.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                String message, token;
                try {
                    token = InstanceID.getInstance(HomesearchActivity.this).getToken("YOUR_GCM_SENDER_ID", "GCM");
                    installation.setDeviceToken(token);
                    message = "Device registered, registration ID=" + token;
                } catch (IOException e) {
                    message = "Cannot register with GCM:" + e.getMessage();
                }
                return message;
            }

            @Override
            public void onPostExecute(String message) {
                saveInstallation(installation);
            }
        }.execute(null, null, null);
    }

    public final boolean checkPlayServices() {
        // 0 is the success code for Play Services availability. A recoverable error shows the Play
        // Services fix-up dialog with request code 9000; otherwise the activity finishes. Both
        // failures return false, which callers use to skip installation setup.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public final void saveInstallation(final LocalInstallation installation) {
        installation.save(new Model.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable t) {
                installation.getId();
            }
        });
    }

    public void updateLoginState()
    {
        if(AppUtils.isLoggedIn(prefs))
        {
            // Greets the user with the stored username, or with the stored email when the username
            // is the literal "empty".
            loginText.setText(getResources().getString(R.string.hi) + ", " + (prefs.getString("username", "").equalsIgnoreCase("empty")?prefs.getString("email",""):prefs.getString("username","")));
            loginText.setTextColor(getResources().getColor(R.color.blue2));

            manageAccountText.setVisibility(View.VISIBLE);
            line1.setVisibility(View.VISIBLE);
            bookingsText.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
            settingText.setVisibility(View.VISIBLE);
            line5.setVisibility(View.VISIBLE);
            logoutText.setVisibility(View.VISIBLE);
            line6.setVisibility(View.VISIBLE);
        }
        else
        {
            loginText.setText(getResources().getString(R.string.login));
            loginText.setTextColor(getResources().getColor(R.color.red1));

            manageAccountText.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            bookingsText.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            settingText.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
            logoutText.setVisibility(View.GONE);
            line6.setVisibility(View.GONE);
        }
    }

    public final void openSearchLocation(int type)
    {
        locationType.equalsIgnoreCase("near");

        Intent i = new Intent(this,SearchLocationActivity.class);
        // For type 0, the location field, the request code depends on purpose, and so do the
        // preference keys that onActivityResult writes. Types 4 and 5 ignore purpose and pass the
        // type itself as the picker's "purpose" extra. Any other combination starts nothing.
        if (purpose == 2 && type == 0) {
            i.putExtra("purpose", purpose);
            startActivityForResult(i, REQUEST_PRACTICE_SEARCH);
        } else if (purpose == 3 && type == 0) {
            i.putExtra("purpose", purpose);
            startActivityForResult(i, REQUEST_PACKAGE_SEARCH);
        } else if (purpose == 1 && type == 0) {
            i.putExtra("purpose", purpose);
            startActivityForResult(i, REQUEST_SEARCH_LOCATION);
        } else if (type == 4) {
            i.putExtra("purpose", type);
            startActivityForResult(i, REQUEST_DOCTOR_SPECIALIST);
        } else if (type == 5) {
            i.putExtra("purpose", type);
            startActivityForResult(i, REQUEST_HEALTH_PACKAGE);
        }
    }

    public final void checkAppVersion() {
        DalvotixApplication app = (DalvotixApplication)getApplication();
        RestAdapter adapter = app.getRestAdapter();
        AppVersionRepository repo = adapter.createRepository(AppVersionRepository.class);
        repo.fetchLatestVersion("android", new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    PackageInfo pInfo = HomesearchActivity.this.getPackageManager().getPackageInfo(HomesearchActivity.this.getPackageName(), 0);

                    // versionCode is the installed build number that is compared against the
                    // server's "version".
                    final int version = pInfo.versionCode;
                    final String url = response.optString("url");

                    // optInt returns 0 when "version" is missing, so no prompt appears. For
                    // example, installed 41 and server 42 with is_force true shows the dialog;
                    // server 41 does not.
                    int minimumVersion = response.optInt("version");
                    if (minimumVersion > version) {
                        if (response.optBoolean("is_force", false) && !HomesearchActivity.this.isFinishing() && !forceUpdateShown) {
                            forceUpdateShown = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(HomesearchActivity.this);
                            builder.setTitle(HomesearchActivity.this.getString(R.string.app_update_title));
                            // getString throws if "messages" is absent. The catch below then skips
                            // the dialog without any message.
                            builder.setMessage(response.getString("messages"));
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HomesearchActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    forceUpdateShown = true;
                                }
                            });
                            // Every dismissal, including the one that follows tapping Update,
                            // clears the flag, so a later resume can prompt again if the app is
                            // still outdated.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    forceUpdateShown = false;
                                }
                            });
                            builder.show();
                        }
                    }
                } catch (Exception ex) {
                    ex.getCause();
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }
}
