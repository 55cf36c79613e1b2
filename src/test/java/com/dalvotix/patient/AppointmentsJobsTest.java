package com.dalvotix.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.RadioButton;

import app.repository.JanjiRepository;
import app.repository.JanjiTicketRepository;

import com.strongloop.android.remoting.adapters.Adapter;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The doctor appointment jobs (issue 7) through the app's screens against the server stand-in. */
public class AppointmentsJobsTest extends BackendTestBase {
    // Wednesdays 16:00-20:00 at RS Medika Utama, no appointment yet
    static final String PRACTICE = "p4", DOCTOR = "d2", HOSPITAL = "5d253e404529525333e27415";

    @Before
    public void loggedIn() {
        prefs().edit().putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true)
                .putString("username", "Budi Setiawan").putString("hp", "081234567890").commit();
    }

    @Test
    public void bookAnAppointment() throws Exception {
        AppointmentActivity a = openAppointment();
        // a missing part is marked and refused
        a.searchButton.performClick();
        assertEquals(0, posted());

        pickFirstOpenSlot(a);
        assertFalse(a.timeText.getText().toString().isEmpty());
        assertEquals("Budi Setiawan", a.patientNameText.getText().toString());

        Intent pay = clickFor(a, a.editPaymentMethodText, BookingDataPaymentActivity.class);
        BookingDataPaymentActivity p = Robolectric.buildActivity(BookingDataPaymentActivity.class, pay).setup().get();
        p.relPribadi.performClick();
        returnTo(a, pay, p, menu(p, R.id.action_apply));
        assertEquals("Personal costs", a.paymentInfoText.getText().toString());

        Intent covid = clickFor(a, a.editContactFactorText, BookingDataCovidActivity.class);
        BookingDataCovidActivity c = Robolectric.buildActivity(BookingDataCovidActivity.class, covid).setup().get();
        c.spinRiwayatLN.setSelection(1);
        c.spinKontakSuspek.setSelection(1);
        c.spinKontakKonfirmasi.setSelection(1);
        c.spinHewan.setSelection(1);
        c.spinPetugas.setSelection(1);
        c.spinRiwayatFaskes.setSelection(1);
        c.spinIspa.setSelection(2);
        idle();
        returnTo(a, covid, c, menu(c, R.id.action_apply));
        assertEquals("Tidak", a.probableCovidInfoText.getText().toString());

        a.complaintEdit.setText("Sakit kepala");
        a.searchButton.performClick();
        waitFor(() -> posted() == 1);
        AlertDialog done = latestDialog();
        assertTrue(text(done).contains("Appointment with the doctor made"));
        JSONObject made = myAppointments().getJSONObject(0);
        assertEquals(PRACTICE, made.getJSONObject("Prakteks").getString("id"));
        assertEquals("Langsung", made.getString("payment_method"));
        assertTrue(made.getString("complaint"), made.getString("complaint").startsWith("Sakit kepala\n Dalam 14 hari"));
        assertFalse(made.getString("complaint").contains("probable"));

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    static Intent appointmentIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), AppointmentActivity.class).putExtra("rs", "RS Medika Utama")
                .putExtra("gambar_profil", "andi.jpg").putExtra("nama", "dr. Andi Pratama Sp.PD").putExtra("id", PRACTICE)
                .putExtra("dId", DOCTOR).putExtra("hid", HOSPITAL).putExtra("slug", "rs-medika-utama");
    }

    AppointmentActivity openAppointment() {
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, appointmentIntent()).setup().get();
        waitFor(() -> a.patientArray != null && a.patientBoos != null && a.patientId != null);
        return a;
    }

    /** Opens the schedule dialog and picks the first slot not yet past on a working day. */
    static void pickFirstOpenSlot(AppointmentActivity a) {
        a.editScheduleText.performClick();
        for (int day = 0; day < a.patientArray.length; day++) {
            a.daySpinner.setSelection(day);
            idle();
            if (a.radioButtons == null || a.radioGroup.getChildCount() == 0 || a.timeLayout.getChildAt(0) != a.radioGroup) continue;
            for (RadioButton b : a.radioButtons) {
                if (b.isEnabled()) {
                    b.performClick();
                    a.scheduleDialog.findViewById(R.id.txtSubmit).performClick();
                    return;
                }
            }
        }
        fail("no open slot this week");
    }

    static Intent clickFor(Activity a, android.view.View v, Class<?> screen) {
        v.performClick();
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static MenuItem menu(Activity a, int id) {
        MenuItem item = new RoboMenuItem(id);
        a.onOptionsItemSelected(item);
        return item;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Intent started, Activity done, Object unused) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String text(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    JSONArray myAppointments() {
        AtomicReference<JSONArray> out = new AtomicReference<>();
        ((DalvotixApplication) RuntimeEnvironment.getApplication()).getRestAdapter().createRepository(JanjiRepository.class)
                .listJanjiByUid("u1", 0, "", new Adapter.JsonArrayCallback() {
                    @Override public void onSuccess(JSONArray r) { out.set(r); }
                    @Override public void onError(Throwable t) { out.set(new JSONArray()); }
                });
        waitFor(() -> out.get() != null);
        return out.get();
    }

    /** Appointments made in this test: the seed holds four. */
    int posted() {
        return myAppointments().length() - 4;
    }
}
