/*
 * Holds the shared steps of the patient tests: writing login preferences, typing and reading
 * fields, picking dates, opening a home tab, following started screens, pulling lists, and
 * reaching the server directly. The home field links tab() with follow() and with the tests'
 * started-activity checks. tab() must therefore run before anything that reads home.
 * bookAppointments and account put data on the server outside the screens. bookAppointments uses
 * the app's own rest adapter, and account uses a plain HTTP POST.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.repository.JanjiRepository2;

import com.google.android.material.tabs.TabLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.strongloop.android.remoting.adapters.Adapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the patient tests do the way a person does: log in, open a tab, type, pick, pull, follow a started screen. */
public abstract class PatientTestBase extends BackendTestBase {

    /**
     * tab() sets home, and tests may also set it themselves. It is null until one of them runs,
     * and it must be set before follow() is called.
     */
    HomeActivity home;

    /** The state LoginActivity leaves for the seeded accounts: u1 has patients pt1 and pt2, u2 none. */
    static void loggedIn(String uid) {
        prefs().edit().putString("uid", uid).putString("email", uid + "@example.com").putBoolean("login_status", true).commit();
    }

    static String text(Activity a, int id) {
        // EditText extends TextView, so this also reads form fields.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's TextWatchers just as typing does, so any input listeners see the
     * change.
     */
    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static void clickRow(RecyclerView list, int position) {
        // RecyclerView binds holders only after a layout pass. The list is measured and laid out
        // at 480 by 2000 pixels so that the wanted row exists. A position outside that area has no
        // holder, and the click below would fail.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String dialogMessage() {
        // Returns the last AlertDialog shown in the test, however old. Tests reset
        // ShadowAlertDialog when they need a new one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Picks a date in the form's birth-date picker the way a person does: the day, then OK. */
    static void pickBirthDate(BookingDataPasienActivity form, int year, int month, int day) {
        // The click opens the picker as a fragment tagged "Datepickerdialog" in the framework
        // FragmentManager, and idle() lets that commit run.
        form.findViewById(R.id.txtTanggal).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) form.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The year is set before the day, matching a person's order.
        picker.onYearSelected(year);
        // The month is zero-based here (pickDate passes getMonthValue() - 1), so fillForm's 6
        // means July 15, 1995.
        picker.onDayOfMonthSelected(year, month, day);
        // The day alone does not apply a date; OK must be pressed for the form to get its
        // callback.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    /** Fills the required fields of the patient form as a person types them. */
    static void fillForm(BookingDataPasienActivity form) {
        type(form, R.id.edtNama, "Citra Dewi");
        pickBirthDate(form, 1995, 6, 15);
        type(form, R.id.edtBirthPlace, "Bandung");
        // A click on relPerempuan picks that option the way a tap does.
        form.findViewById(R.id.relPerempuan).performClick();
        type(form, R.id.edtAddress, "jl. dago no. 7");
        type(form, R.id.edtAddressDistrict, "coblong");
        type(form, R.id.edtAddressCity, "bandung");
        type(form, R.id.edtAddressRegion, "jawa barat");
        type(form, R.id.edtAddressPos, "40135");
        type(form, R.id.edtOccupation, "Guru");
    }

    /** Opens the home and taps through its tabs to the one showing a fragment of that type. */
    <F extends Fragment> F tab(Class<F> type) {
        // Each call builds a fresh HomeActivity and replaces home, so intents started by an
        // earlier home are no longer read.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = find(home.getWindow().getDecorView(), TabLayout.class);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // idle() runs the tab change so the selected fragment is attached and resumed before
            // the check.
            idle();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Other tabs' fragments can also be resumed in the manager, and requiring menu
                // visibility picks the one the selected tab shows.
                if (type.isInstance(f) && f.isResumed() && f.isMenuVisible()) return type.cast(f);
            }
        }
        // No tab showed the fragment, so the test fails here instead of getting null.
        throw new AssertionError("no tab of the home shows " + type.getSimpleName());
    }

    /**
     * Searches depth first in child order and returns the first view of that type. It returns null
     * when none is found.
     */
    static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads a fragment's TextView by id from its inflated view.
     */
    static String shown(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static int visibility(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility();
    }

    /** Builds the screen the tab started for a result, with the intent it was started with. */
    <A extends Activity> A follow(Class<A> type) {
        // Consumes the next intent started for a result, so a second call sees the one after it.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Builds the new screen with the very intent home sent, so its extras reach the screen.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * The ImageView must hold a BitmapDrawable.
     */
    static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, which is what RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white. decode throws when it finds no QR
        // code, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Books appointments for Budi's patient with the clinic open on weekdays, through the app's repository. */
    void bookAppointments(int count) throws Exception {
        // Uses the app's own rest adapter, so these requests reach the same server the screens
        // use.
        JanjiRepository2 repo = ((DalvotixApplication) RuntimeEnvironment.getApplication()).getRestAdapter().createRepository(JanjiRepository2.class);
        int made = 0;
        // Tries each day from tomorrow up to day 29 and stops as soon as count bookings are made.
        // Days the clinic refuses are skipped. For example, a count of 8 needs 8 accepted days out
        // of 29.
        for (int day = 1; made < count && day < 30; day++) {
            AtomicReference<JSONObject> answer = new AtomicReference<>();
            repo.postAppointment(new JSONObject().put("id_patient", "pt1").put("uid", "u1").put("praktekFkId", "p7")
                    .put("date", LocalDate.now().plusDays(day).toString()).put("estimateTime", "0"), new Adapter.JsonObjectCallback() {
                @Override public void onSuccess(JSONObject response) { answer.set(response); }
                // An error is stored as an empty object, so the wait ends and the day counts as
                // not booked.
                @Override public void onError(Throwable t) { answer.set(new JSONObject()); }
            });
            waitFor(() -> answer.get() != null);
            // A booking counts only with an id and a status other than "failed".
            if (answer.get().has("id") && !"failed".equals(answer.get().optString("status"))) made++;
        }
        // Fails if fewer than count days were accepted by day 29.
        assertEquals(count, made);
    }

    /** A pull on the list: the swipe layout shows its spinner and tells its listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The refresh listener is in SwipeRefreshLayout's private field mListener, so reflection
        // is needed to reach it.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // setRefreshing(true) shows the spinner but does not notify the listener, so the listener
        // is called directly next.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** The account as its owner sees it on the server after logging in. */
    JSONObject account(String email, String password) throws Exception {
        // The include=user query asks the login reply to carry the user object that the method
        // returns.
        HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/Masyarakats/login?include=user").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = login.getOutputStream()) {
            out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole reply body and returns its "user" object.
        return new JSONObject(read(login.getInputStream())).getJSONObject("user");
    }

    private static String read(InputStream in) {
        // The "\\A" delimiter makes the whole stream a single token, and an empty stream gives "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
