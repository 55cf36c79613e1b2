package com.dalvotix.patient;

import static com.dalvotix.patient.PatientJobsTest.dialogMessage;
import static com.dalvotix.patient.PatientJobsTest.idle;
import static com.dalvotix.patient.PatientJobsTest.loggedIn;
import static com.dalvotix.patient.PatientJobsTest.prefs;
import static com.dalvotix.patient.PatientJobsTest.text;
import static com.dalvotix.patient.PatientJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.booking.HomeHistoryFragment;
import app.booking.PatientProfileFragment;
import app.repository.JanjiRepository2;

import com.strongloop.android.remoting.adapters.Adapter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The profile and history tabs of the home, against the server stand-in. */
public class PatientTabsTest extends BackendTestBase {

    HomeActivity home;

    /** Opens the home and the tab that holds a fragment of that type (added to the screen if no tab holds it). */
    <F extends Fragment> F tab(Class<F> type) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = find(home.getWindow().getDecorView(), ViewPager.class);
        for (int i = 0; pager != null && pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && i == pager.getCurrentItem()) return type.cast(f);
            }
        }
        try {
            F fragment = type.newInstance();
            home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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

    static String shown(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static int visibility(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility();
    }

    /** Follows a screen the tab started for a result, returning its result to the tab. */
    <A extends Activity> A follow(Class<A> type) {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void profileWithoutPatientSetsUpThroughTheForm() {
        loggedIn("u2");
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        waitFor(() -> visibility(profile, R.id.relSetup) == View.VISIBLE);
        assertEquals(View.GONE, visibility(profile, R.id.relQr));

        profile.getView().findViewById(R.id.btnSettingUp).performClick();
        BookingDataPasienActivity form = follow(BookingDataPasienActivity.class);
        PatientJobsTest.fillForm(form);
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);
        shadowOf(home).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        waitFor(() -> visibility(profile, R.id.relQr) == View.VISIBLE);
        assertEquals(View.GONE, visibility(profile, R.id.relSetup));
        assertEquals("Citra Dewi", shown(profile, R.id.txtPatientName));
        assertEquals("Female, 15 July 1995", shown(profile, R.id.txtBirthDate));
        assertEquals("Jl. Dago No. 7, Coblong, Bandung, Jawa Barat, 40135", shown(profile, R.id.txtAddress));
        assertEquals("Unverified patient", shown(profile, R.id.txtVerified));
        profile.getView().findViewById(R.id.linVerified).performClick();
        assertEquals("Verifikasi Pasien hanya dapat dilakukan oleh Faskes", dialogMessage());
    }

    @Test
    public void profileWithPatientShowsCardQrAndSavesEdits() throws Exception {
        loggedIn("u1");
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        waitFor(() -> visibility(profile, R.id.relQr) == View.VISIBLE);
        assertEquals("Budi Setiawan", shown(profile, R.id.txtPatientName));
        assertEquals("Male, 17 May 1988", shown(profile, R.id.txtBirthDate));
        assertEquals("Jl. Kemang Raya No. 10, Mampang Prapatan, Jakarta Selatan, DKI Jakarta, 12730", shown(profile, R.id.txtAddress));
        assertEquals("Verified patient", shown(profile, R.id.txtVerified));
        assertEquals("pt1", prefs().getString("pasienTocId", ""));
        JSONObject qr = new JSONObject(decodeQr(profile.getView().findViewById(R.id.imgQR)));
        assertEquals("pt1", qr.getString("id"));
        assertEquals("Budi Setiawan", qr.getString("name"));
        assertEquals("1988-05-17", qr.getString("date"));
        assertEquals("Mampang Prapatan", new JSONObject(qr.getString("address")).getString("district"));

        profile.getView().findViewById(R.id.txtEdit).performClick();
        BookingDataPasienActivity form = follow(BookingDataPasienActivity.class);
        assertEquals("pt1", form.getIntent().getStringExtra("id"));
        waitFor(() -> text(form, R.id.edtNama).length() > 0);
        assertEquals("Budi Setiawan", text(form, R.id.edtNama));
        assertEquals("17 May 1988", text(form, R.id.txtTanggal));
        assertEquals("Islam", text(form, R.id.txtReligion));
        assertEquals("A", form.bloodType);
        assertEquals("Karyawan swasta", text(form, R.id.edtOccupation));

        type(form, R.id.edtAddress, "Jl. Melati No. 5");
        type(form, R.id.edtOccupation, "Wiraswasta");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Wiraswasta", shadowOf(form).getResultIntent().getStringExtra("job"));
        shadowOf(home).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        waitFor(() -> shown(profile, R.id.txtAddress).startsWith("Jl. Melati No. 5, "));
        assertEquals("Jl. Melati No. 5, Mampang Prapatan, Jakarta Selatan, DKI Jakarta, 12730", shown(profile, R.id.txtAddress));
    }

    @Test
    public void historyListsAppointmentsOpensTicketAndRefreshes() throws Exception {
        loggedIn("u1");
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        RecyclerView rows = history.getView().findViewById(R.id.recyclerHistory);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, visibility(history, R.id.cardTopUp));

        PatientJobsTest.clickRow(rows, 0);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Outpatient appointment", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("RS Medika Utama", ((TextView) first.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Andi Pratama", ((TextView) first.findViewById(R.id.txtDoctorName)).getText().toString());
        assertEquals("Sudah Terkonfirmasi", ((TextView) first.findViewById(R.id.txtStatus)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.txtDate)).getText().toString().endsWith(", 08:15"));
        Intent ticket = shadowOf(home).getNextStartedActivity();
        assertEquals(TicketDoctorActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("j1", ticket.getStringExtra("id"));

        SwipeRefreshLayout swipe = history.getView().findViewById(R.id.swipeContainer);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(4, rows.getAdapter().getItemCount());
    }

    /** Books appointments for Budi's patient with the clinic open on weekdays, through the app's repository. */
    void bookAppointments(int count) throws Exception {
        JanjiRepository2 repo = ((DalvotixApplication) home.getApplication()).getRestAdapter().createRepository(JanjiRepository2.class);
        int made = 0;
        for (int day = 1; made < count && day < 30; day++) {
            AtomicReference<JSONObject> answer = new AtomicReference<>();
            repo.postAppointment(new JSONObject().put("id_patient", "pt1").put("uid", "u1").put("praktekFkId", "p7")
                    .put("date", LocalDate.now().plusDays(day).toString()).put("estimateTime", "0"), new Adapter.JsonObjectCallback() {
                @Override public void onSuccess(JSONObject response) { answer.set(response); }
                @Override public void onError(Throwable t) { answer.set(new JSONObject()); }
            });
            waitFor(() -> answer.get() != null);
            if (answer.get().has("id") && !"failed".equals(answer.get().optString("status"))) made++;
        }
        assertEquals(count, made);
    }

    @Test
    public void historyLoadsTheNextPageAtTheEnd() throws Exception {
        loggedIn("u1");
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        bookAppointments(8);
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        RecyclerView rows = history.getView().findViewById(R.id.recyclerHistory);
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        rows.scrollToPosition(9);
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        PatientJobsTest.clickRow(rows, 11);
        assertEquals("j2", shadowOf(home).getNextStartedActivity().getStringExtra("id"));
    }

    /** A pull on the list: the swipe layout shows its spinner and tells its listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    @Test
    public void historyWithoutPatientShowsSetupCard() {
        loggedIn("u2");
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        waitFor(() -> visibility(history, R.id.progressBusy) == View.GONE);
        assertEquals(View.VISIBLE, visibility(history, R.id.cardTopUp));
        assertEquals(View.GONE, visibility(history, R.id.swipeContainer));
        history.getView().findViewById(R.id.btnSettingUp).performClick();
        assertEquals(BookingDataPasienActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void historyErrorShowsNoConnectionAndStopsTheSpinner() throws Exception {
        loggedIn("u1");
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        RecyclerView rows = history.getView().findViewById(R.id.recyclerHistory);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);

        server.stop();
        SwipeRefreshLayout swipe = history.getView().findViewById(R.id.swipeContainer);
        pull(swipe);
        waitFor(() -> visibility(history, R.id.linNoConnection) == View.VISIBLE);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void profileLoadErrorLogsOutToSplash() {
        loggedIn("u1");
        server.stop();
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        waitFor(home::isFinishing);
        Intent splash = shadowOf(home).getNextStartedActivity();
        while (splash != null && !splash.getComponent().getClassName().equals(SplashActivity.class.getName())) {
            splash = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("inside", splash.getStringExtra("from"));
        waitFor(() -> prefs().getString("uid", "x").isEmpty());
        assertTrue(!prefs().getBoolean("login_status", true));
    }
}
