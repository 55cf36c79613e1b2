/*
 * Exercises HomeActivity as a whole under Robolectric: its banners, booking badge, drawer, doctor
 * and hospital search forms, tab fragments, location permission and fixes, the update prompt and
 * the routing of Purpose extras. Screens that home starts are read back with
 * getNextStartedActivity. When one of them must answer, such as SearchLocationActivity or
 * LoginActivity, it is built from that same intent and driven, and its result is handed to home
 * with receiveResult, as if it had returned from startActivityForResult. Session data lives in the
 * preferences from prefs(), which tests seed before building home, and server state is read or
 * changed through http().
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.booking.AccountFragment;
import app.booking.HomeFragment;
import app.util.AppUtils;

/** The home screen (HomeActivity), its tabs and the location picker, against the server stand-in. */
public class HomeScreensTest extends BackendTestBase {

    /** Logs budi in on the server and stores the session the way the login screen does. */
    void loginBudi() throws Exception {
        // The id field of the login response is the access token. It is stored in preferences and
        // also set on the application's rest adapter, so calls the screens make through that
        // adapter carry the session.
        String token = new JSONObject(http("POST", "/Masyarakats/login", "{\"email\":\"budi@example.com\",\"password\":\"rahasia123\"}")).getString("id");
        prefs().edit().putString("email", "budi@example.com").putString("uid", "u1").putString("username", "Budi Setiawan")
                .putString("hp", "081234567890").putString("token", token).putBoolean("login_status", true).commit();
        ((DalvotixApplication) RuntimeEnvironment.getApplication()).getRestAdapter().setAccessToken(token);
    }

    /**
     * Measures and lays out the whole window at 1080x1920, so views inside the tabs, including
     * RecyclerView rows, have a size and holders before they are clicked.
     */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * RecyclerView rows have no view holders until the list is measured and laid out. Without this
     * step, findViewHolderForAdapterPosition returns null and the click throws.
     */
    static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    HomeActivity home(Intent intent) {
        // Grants fine location before setup, so home does not start a permission request;
        // homeWithoutPermission leaves it out to test that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return homeWithoutPermission(intent);
    }

    HomeActivity homeWithoutPermission(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so whatever home
        // starts during those steps has begun when this returns.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        layout(home);
        return home;
    }

    /** Clicks the view of that id in the search home or its drawer (the tabs reuse some ids). */
    /** Shows that tab of the home and returns its fragment. */
    static <F> F tab(HomeActivity home, int position, Class<F> type) {
        ((ViewPager) home.findViewById(R.id.vpHome)).setCurrentItem(position);
        // After the page changes, the layout pass gives the tab's views a size before tests click
        // them; the first attached fragment of the asked class is returned.
        layout(home);
        for (Object f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // No attached fragment has that class, so the test fails here and not later with a null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    Intent clickAndGetStarted(Activity activity, int id) {
        // The id is looked up in the drawer first and then in the search area, because the same id
        // can appear in both. A view found in neither throws NullPointerException.
        // getNextStartedActivity returns and removes the intent the click started, or null if the
        // click started nothing.
        View view = activity.findViewById(R.id.linNavDrawer).findViewById(id);
        (view != null ? view : activity.findViewById(R.id.relHomeSearch).findViewById(id)).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the started picker with its intent, lets it pick, and hands its result back to home. */
    Intent pickIn(SearchLocationActivity picker) {
        // The picker answers by setting a result and finishing; the shadow keeps the code and
        // intent readable after finish().
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void homeOpensWithBannersBadgeAndDrawerScreens() throws Exception {
        loginBudi();
        // Two booking codes are marked as counted, and the badge txtCounter must then read "2".
        AppUtils.markBookCounted(prefs(), "D200101");
        AppUtils.markBookCounted(prefs(), "I700101");
        HomeActivity home = home(new Intent());

        // The banner count is compared with what the active-promos endpoint returns now, so the
        // check does not rely on a fixed number of promos.
        int promos = new JSONArray(http("GET", "/Promos/active", null)).length();
        ViewPager banners = home.findViewById(R.id.viewPager);
        waitFor(() -> banners.getAdapter() != null);
        assertTrue(promos > 0);
        assertEquals(promos, banners.getAdapter().getCount());
        assertEquals("2", ((TextView) home.findViewById(R.id.txtCounter)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnSearchDoctor).getVisibility());
        assertTrue(((TextView) home.findViewById(R.id.txtLogin)).getText().toString().endsWith(" Budi Setiawan"));

        // Opens the drawer before its rows are clicked; each click is checked by the class of the
        // activity it starts.
        home.findViewById(R.id.imgMenu).performClick();
        assertEquals(ManageAccountActivity.class.getName(), clickAndGetStarted(home, R.id.txtManageAccount).getComponent().getClassName());
        assertEquals(BookingHistoryActivity.class.getName(), clickAndGetStarted(home, R.id.linBookings).getComponent().getClassName());
        assertEquals(QRCheckInActivity.class.getName(), clickAndGetStarted(home, R.id.txtQrcode).getComponent().getClassName());
        assertEquals(SettingLanguageActivity.class.getName(), clickAndGetStarted(home, R.id.txtSetting).getComponent().getClassName());
        assertEquals(FaqsActivity.class.getName(), clickAndGetStarted(home, R.id.txtFaqs).getComponent().getClassName());

        // Logout clears the session asynchronously. login_status becomes false and uid an empty
        // string, the logout row hides, and the home tab's clinic list empties.
        home.logoutTxt.performClick();
        waitFor(() -> !prefs().getBoolean("login_status", true));
        assertEquals("", prefs().getString("uid", null));
        assertEquals(View.GONE, home.logoutTxt.getVisibility());
        assertEquals(0, tab(home, 0, HomeFragment.class).registeredClinicAdapter.getItemCount());

        // logging in again from the drawer returns here, and the tabs load the new session
        Intent toLogin = clickAndGetStarted(home, R.id.txtLogin);
        // The login screen is built from the intent home started and given home as its caller, so
        // its finishing result can be passed back with receiveResult. The home tab then reloads
        // its clinics for the new session.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        shadowOf(login).setCallingActivity(home.getComponentName());
        login.emailField.setText("budi@example.com");
        login.passwordField.setText("rahasia123");
        login.loginButton.performClick();
        waitFor(login::isFinishing);
        shadowOf(home).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        HomeFragment tab = tab(home, 0, HomeFragment.class);
        waitFor(() -> tab.registeredClinicAdapter.getItemCount() > 0);
    }

    @Test
    public void searchDoctorsByPickedLocationAndSpecialist() {
        HomeActivity home = home(new Intent());

        Intent pick = clickAndGetStarted(home, R.id.txtLocationDoctor);
        // Purpose 2 is the doctor-location mode of the picker; the inpatient location uses 1 and
        // the specialist uses 4.
        assertEquals(2, pick.getIntExtra("purpose", 0));
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, pick).setup().get();
        RecyclerView suggestions = picker.findViewById(R.id.recyclerSuggestion);
        ((EditText) picker.findViewById(R.id.edtLocation)).setText("Bandung");
        waitFor(() -> suggestions.getAdapter().getItemCount() > 0);
        clickRow(suggestions, 0);
        Intent location = pickIn(picker);
        assertEquals("Bandung", location.getStringExtra("nama"));
        // receiveResult delivers the picker's intent to home together with the original request
        // intent, which Robolectric uses to find the matching request code.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, location);
        assertEquals("Bandung", ((TextView) home.findViewById(R.id.txtLocationDoctor)).getText().toString());

        pick = clickAndGetStarted(home, R.id.txtSpesialisasi);
        assertEquals(4, pick.getIntExtra("purpose", 0));
        picker = Robolectric.buildActivity(SearchLocationActivity.class, pick).setup().get();
        // Row 3 of the specialist list is expected to be Pediatrics, which is picked without
        // typing.
        clickRow(picker.findViewById(R.id.recyclerSpecialist), 3);
        Intent specialist = pickIn(picker);
        assertEquals("Pediatrics", specialist.getStringExtra("nama"));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, specialist);

        // The search intent carries the location as nama and tipe, and the specialist as
        // spesialisasi with spesialisasiTipe "spesialis". tipe is compared with the picker's own
        // answer instead of a fixed value.
        Intent search = clickAndGetStarted(home, R.id.btnSearchDoctor);
        assertEquals(DoctorListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Bandung", search.getStringExtra("nama"));
        assertEquals(location.getStringExtra("tipe"), search.getStringExtra("tipe"));
        assertEquals("Pediatrics", search.getStringExtra("spesialisasi"));
        assertEquals("spesialis", search.getStringExtra("spesialisasiTipe"));

        // the pick is kept as a recent search of that purpose
        picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 2)).setup().get();
        ListView recent = picker.findViewById(R.id.listLastSearched);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("Bandung", recent.getAdapter().getItem(0));
    }

    @Test
    public void searchHospitalsByLocationAndRoomClass() {
        HomeActivity home = home(new Intent());
        // Switches the search area to the inpatient form, whose location, room class and search
        // views are clicked next.
        home.findViewById(R.id.relInpatient).performClick();

        Intent pick = clickAndGetStarted(home, R.id.txtLocationInpatient);
        assertEquals(1, pick.getIntExtra("purpose", 0));
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, pick).setup().get();
        ListView popular = picker.findViewById(R.id.listPopularSearched);
        // Row 1 of the popular list is expected to be Bandung. performItemClick with a null view
        // is enough to reach the list's item listener.
        popular.performItemClick(null, 1, 0);
        Intent location = pickIn(picker);
        assertEquals("Bandung", location.getStringExtra("nama"));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, location);

        home.findViewById(R.id.txtRoomInpatient).performClick();
        // The room-class dialog is the newest dialog shown; picking txtKelas1 makes the search
        // send kelas "Kelas 1".
        ShadowDialog.getLatestDialog().findViewById(R.id.txtKelas1).performClick();

        Intent search = clickAndGetStarted(home, R.id.btnSearchInpatient);
        assertEquals(HospitalListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Bandung", search.getStringExtra("nama"));
        assertEquals("city", search.getStringExtra("tipe"));
        assertEquals("Kelas 1", search.getStringExtra("kelas"));
    }

    @Test
    public void purposeExtrasAreRouted() {
        // Each case builds a new home whose Purpose extra makes it start the matching screen,
        // passing on email and token where given; that route is the first intent started.
        Intent verify = shadowOf(home(new Intent().putExtra("Purpose", "verify").putExtra("email", "a@b.c").putExtra("token", "t1"))).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("a@b.c", verify.getStringExtra("email"));
        assertEquals("t1", verify.getStringExtra("token"));

        Intent reset = shadowOf(home(new Intent().putExtra("Purpose", "resetpassword").putExtra("email", "a@b.c").putExtra("token", "t2"))).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("t2", reset.getStringExtra("token"));

        Intent history = shadowOf(home(new Intent().putExtra("Purpose", "inpatient"))).getNextStartedActivity();
        assertEquals(BookingHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("inpatient", history.getStringExtra("Purpose"));
    }

    @Test
    public void updatePromptOpensTheStoreWhenTheServerIsNewer() throws Exception {
        // Raises the server's android version to 2 with a message and a store URL, so home must
        // show an AlertDialog with that message.
        http("PUT", "/AppVersions/v1", "{\"version\":2,\"messages\":\"Please update\",\"url\":\"https://store.example/app\"}");
        HomeActivity home = home(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to an ACTION_VIEW intent for the URL. The dialog's button
        // click is handled through a posted message, so the main looper is idled before the
        // started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app", store.getDataString());
    }

    @Test
    public void noUpdatePromptWhenTheVersionIsEqual() throws Exception {
        // Confirms the server still reports version 1, the equal case in which no prompt may
        // appear.
        assertTrue(http("GET", "/AppVersions/getLatestVersion?platform=android", null).contains("\"version\":1"));
        home(new Intent());
        // Fifty rounds of waitFor and a short sleep give the version check time to answer, because
        // the absence of a prompt can only be shown by waiting long enough.
        for (int i = 0; i < 50; i++) {
            waitFor(() -> true);
            Thread.sleep(10);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void homeTabShowsRegisteredClinicsAndShortcuts() throws Exception {
        loginBudi();
        // Stored coordinates drive the "near" shortcuts, which send them joined as "-6.2,106.8" in
        // nama.
        prefs().edit().putString("latitude", "-6.2").putString("longitude", "106.8").commit();
        HomeActivity home = home(new Intent());
        HomeFragment tab = tab(home, 0, HomeFragment.class);
        // The expected clinic count comes from the same endpoint for uid u1, so it follows the
        // server data.
        int clinics = new JSONArray(http("GET", "/PasienTocs/getRegisteredClinic?uid=u1", null)).length();
        assertTrue(clinics > 0);
        waitFor(() -> tab.registeredClinicAdapter.getItemCount() == clinics);

        clickRow(tab.recyclerRegisteredClinic, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent's id must equal the clinic id the adapter holds for row 0.
        assertEquals(tab.registeredClinicAdapter.getClinicId(0), detail.getStringExtra("id"));

        tab.cardDoctor.performClick();
        Intent doctors = shadowOf(home).getNextStartedActivity();
        assertEquals(DoctorListActivity.class.getName(), doctors.getComponent().getClassName());
        assertEquals("-6.2,106.8", doctors.getStringExtra("nama"));
        assertEquals("near", doctors.getStringExtra("tipe"));
        tab.cardClinic.performClick();
        Intent clinicsList = shadowOf(home).getNextStartedActivity();
        assertEquals(HospitalListActivity.class.getName(), clinicsList.getComponent().getClassName());
        assertEquals("-6.2,106.8", clinicsList.getStringExtra("nama"));
        tab.linLocation.performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(2, pick.getIntExtra("purpose", 0));
        // A location picked from the home tab updates its label and stores the type under
        // DefaultLokasiTipeDokter.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("nama", "Bandung").putExtra("tipe", "city"));
        assertEquals("Bandung", tab.txtLocation.getText().toString());
        assertEquals("city", prefs().getString("DefaultLokasiTipeDokter", ""));
        tab.txtScan.performClick();
        assertEquals(QRScannerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountTabShowsTheUserOpensItsScreensAndLogsOut() throws Exception {
        loginBudi();
        // The token is read before sign-out so the server can be asked afterwards whether it still
        // accepts it.
        String token = prefs().getString("token", "");
        HomeActivity home = home(new Intent());
        AccountFragment tab = tab(home, 3, AccountFragment.class);
        assertEquals("Budi Setiawan", tab.txtName.getText().toString());
        assertEquals("budi@example.com", tab.txtEmail.getText().toString());
        assertEquals("081234567890", tab.txtPhone.getText().toString());

        tab.txtManageAccount.performClick();
        assertEquals(ManageAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tab.relLanguage.performClick();
        assertEquals(SettingLanguageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tab.relChangePassword.performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tab.relFaq.performClick();
        assertEquals(FaqsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tab.relTermsCondition.performClick();
        assertEquals("terms_condition", shadowOf(home).getNextStartedActivity().getStringExtra("Purpose"));
        tab.relPolicy.performClick();
        assertEquals("privacy_policy", shadowOf(home).getNextStartedActivity().getStringExtra("Purpose"));
        // Share starts ACTION_SEND, while the rate row and the following row start intents bound
        // to particular app packages.
        tab.relShare.performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(home).getNextStartedActivity().getAction());
        tab.relRate.performClick();
        assertEquals("com.android.vending", shadowOf(home).getNextStartedActivity().getPackage());
        tab.relWa.performClick();
        assertEquals("com.whatsapp", shadowOf(home).getNextStartedActivity().getPackage());

        // Sign-out starts nothing at first. Once home is finishing, the session is cleared (email
        // reset to empty), the splash screen is started, and the old token is refused.
        tab.relSignOut.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        waitFor(() -> home.isFinishing());
        assertFalse(prefs().getBoolean("login_status", true));
        assertEquals("", prefs().getString("email", null));
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        try {
            http("POST", "/Masyarakats/logout?access_token=" + token, "{}");
            fail("the token still works");
        } catch (java.io.IOException refused) {
            // http() reports a refused call as an IOException whose message holds the status code.
            assertTrue(refused.getMessage().contains("401"));
        }
    }

    @Test
    public void aLocationFixIsStoredAndUsedForNearbySearch() {
        HomeActivity home = home(new Intent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.9);
        fix.setLongitude(107.6);
        // The simulated GPS fix is stored as the strings "-6.9" and "107.6", and the doctor search
        // then sends them as "-6.9,107.6" with tipe "near".
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> prefs().getString("latitude", "").equals("-6.9"));
        assertEquals("107.6", prefs().getString("longitude", ""));

        Intent search = clickAndGetStarted(home, R.id.btnSearchDoctor);
        assertEquals("-6.9,107.6", search.getStringExtra("nama"));
        assertEquals("near", search.getStringExtra("tipe"));
    }

    @Test
    public void deniedLocationShowsTheMessage() {
        HomeActivity home = homeWithoutPermission(new Intent());
        // Without the permission, home asks for it during setup, and Robolectric records that
        // request as a started activity with the REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        // Request code 1 with both location permissions denied makes home show the
        // you_need_to_allow_access_location message in a dialog.
        home.onRequestPermissionsResult(1, HomeSearchNewActivity.locationPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.you_need_to_allow_access_location),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void nearbySearchWithoutAFixWaitsOrAsksToTurnOnGps() {
        HomeActivity home = home(new Intent());
        // With the permission granted, no fix and GPS on, the search click starts nothing and
        // shows no AlertDialog.
        assertNull(clickAndGetStarted(home, R.id.btnSearchDoctor));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // With GPS turned off, the same click shows the gps_is_disabled dialog instead, and its
        // positive button opens the location source settings after the looper runs the posted
        // click.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNull(clickAndGetStarted(home, R.id.btnSearchDoctor));
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.gps_is_disabled_in_your_device), ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void allDoctorsSearchesEverySpecialist() {
        // The all-doctors answer is built by hand with the same label and tipe "all" that the
        // picker returns in purpose 4.
        Intent all = new Intent().putExtra("nama", RuntimeEnvironment.getApplication().getString(R.string.all_doctors)).putExtra("tipe", "all");
        HomeActivity home = home(new Intent());
        Intent pick = clickAndGetStarted(home, R.id.txtSpesialisasi);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, all);
        prefs().edit().putString("latitude", "-6.2").putString("longitude", "106.8").commit();
        Intent search = clickAndGetStarted(home, R.id.btnSearchDoctor);
        // All doctors is sent as the spesialisasi label with type "spesialis", with the stored
        // coordinates as the near location.
        assertEquals(home.getString(R.string.all_doctors), search.getStringExtra("spesialisasi"));
        assertEquals("spesialis", search.getStringExtra("spesialisasiTipe"));
        assertEquals("-6.2,106.8", search.getStringExtra("nama"));
    }
}
