/*
 * Drives the patient screens through Robolectric the way a person uses them and checks the
 * branches a normal run skips. These include form validation, failed saves, a missing connection,
 * an account the server rejects, an empty patient, paging and retry. Each test first writes the
 * login preferences with loggedIn and then builds or opens the screen. Several tests stop the
 * server partway through so that the next request fails at the connection. The uid picks what the
 * server answers: u1 has patients, u2 has none, "nobody" gets "Update failed" on save, and "gone"
 * is logged out.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import app.booking.HomeHistoryFragment;
import app.booking.PatientProfileFragment;



import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules, branches and error paths the patient jobs rest on. */
public class PatientRulesTest extends PatientTestBase {

    /**
     * setup() takes the activity through create, start and resume, and fillForm then sets every
     * required field. A test can therefore clear only the fields it checks and know the rest are
     * valid.
     */
    static BookingDataPasienActivity filledForm() {
        BookingDataPasienActivity form = Robolectric.buildActivity(BookingDataPasienActivity.class).setup().get();
        fillForm(form);
        return form;
    }

    @Test
    public void patientFormNamesEachMissingRequiredField() {
        loggedIn("u2");
        BookingDataPasienActivity form = filledForm();
        // Three required fields are emptied, so the validation must list exactly these three.
        type(form, R.id.edtNama, "");
        type(form, R.id.edtAddressCity, "");
        type(form, R.id.edtAddressPos, "");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        // The message is "Please fill " followed by the labels of the empty fields, joined by
        // commas with no spaces, in the form's check order. The form must not close.
        assertEquals("Please fill Full name without punctuation,City,Postcode", dialogMessage());
        assertFalse(form.isFinishing());

        // Domicile, KTP and MR code are optional: filling the rest saves.
        type(form, R.id.edtNama, "Citra Dewi");
        type(form, R.id.edtAddressCity, "Bandung");
        type(form, R.id.edtAddressPos, "40135");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        // isFinishing turning true is the only sign here that the save succeeded.
        waitFor(form::isFinishing);
    }

    @Test
    public void patientFormSaveFailureShowsDialogAndStopsSpinner() {
        // A save for "nobody" fails on the server, which is the failure branch this test needs.
        loggedIn("nobody");
        BookingDataPasienActivity form = filledForm();
        shadowOf(form).clickMenuItem(R.id.action_apply);
        // The failure dialog arrives with the asynchronous reply, so the test waits for the
        // spinner to hide before it reads the dialog.
        waitFor(() -> form.findViewById(R.id.progressBusy).getVisibility() == View.GONE);
        assertEquals("Update failed", dialogMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void profileLoadWithoutConnectionKeepsTheSessionAndOffersRetry() {
        loggedIn("u1");
        // Stopping the server before the tab opens makes the profile request fail at the
        // connection rather than with an error reply.
        server.stop();
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        waitFor(() -> visibility(profile, R.id.linNoConnection) == View.VISIBLE);
        // A connection failure must keep uid, unlike the error reply in
        // profileLoadErrorLogsOutToSplash, and the home stays open to offer a retry.
        assertEquals("u1", prefs().getString("uid", ""));
        assertFalse(home.isFinishing());
    }

    @Test
    public void profileArrivingAfterTheHomeClosedDoesNotCrash() throws Exception {
        loggedIn("u1");
        // the server stand-in answers only once the home is closed
        whileServerWaits(() -> {
            // Inside whileServerWaits, a second HomeActivity is built, every tab is selected so
            // each fragment sends its request, and the activity is destroyed. The test passes if
            // the reply arriving after destroy throws nothing.
            org.robolectric.android.controller.ActivityController<HomeActivity> closing = Robolectric.buildActivity(HomeActivity.class).setup();
            TabLayout tabs = find(closing.get().getWindow().getDecorView(), TabLayout.class);
            for (int i = 0; i < tabs.getTabCount(); i++) tabs.getTabAt(i).select();
            // pause, stop and destroy are called in lifecycle order, as the framework would call
            // them.
            closing.pause().stop().destroy();
        });
    }

    @Test
    public void profileLoadErrorLogsOutToSplash() {
        // an account the server no longer knows
        loggedIn("gone");
        // Opening the profile tab starts the load, which fails for "gone".
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        waitFor(home::isFinishing);
        Intent splash = shadowOf(home).getNextStartedActivity();
        // The home may start other screens first, so started intents are skipped until the one
        // naming SplashActivity.
        while (splash != null && !splash.getComponent().getClassName().equals(SplashActivity.class.getName())) {
            splash = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("inside", splash.getStringExtra("from"));
        // The default "x" means a missing key does not count; the key must be present and set to
        // the empty string.
        waitFor(() -> prefs().getString("uid", "x").isEmpty());
        // The default is true, so this passes only if login_status was stored as false.
        assertTrue(!prefs().getBoolean("login_status", true));
    }

    @Test
    public void historyWithoutPatientShowsSetupCard() {
        loggedIn("u2");
        // u2 has no patient, so the history shows the setup card instead of the list.
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        waitFor(() -> visibility(history, R.id.progressBusy) == View.GONE);
        assertEquals(View.VISIBLE, visibility(history, R.id.cardTopUp));
        assertEquals(View.GONE, visibility(history, R.id.swipeContainer));
        // The setup button must start the patient form for a result, which the home then receives.
        history.getView().findViewById(R.id.btnSettingUp).performClick();
        assertEquals(BookingDataPasienActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void historyLoadsTheNextPageAtTheEnd() throws Exception {
        loggedIn("u1");
        // These are committed before any home is built, so the history lists pt1's appointments
        // from its first load.
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // pt1 starts with 4 appointments (see historyErrorShowsNoConnectionAndStopsTheSpinner), so
        // 8 more make 12. The first page shows 10, and reaching row 9 loads the other 2.
        bookAppointments(8);
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        RecyclerView rows = history.getView().findViewById(R.id.recyclerHistory);
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        rows.scrollToPosition(9);
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        // Row 11 is the last of the 12. Its tap starts the appointment screen with id "j2".
        clickRow(rows, 11);
        assertEquals("j2", shadowOf(home).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void historyErrorShowsNoConnectionAndStopsTheSpinner() throws Exception {
        loggedIn("u1");
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        RecyclerView rows = history.getView().findViewById(R.id.recyclerHistory);
        // Four rows is pt1's seeded history, loaded while the server is still up.
        waitFor(() -> rows.getAdapter().getItemCount() == 4);

        server.stop();
        SwipeRefreshLayout swipe = history.getView().findViewById(R.id.swipeContainer);
        // pull shows the spinner and calls the refresh listener, and the request fails because the
        // server is stopped.
        pull(swipe);
        waitFor(() -> visibility(history, R.id.linNoConnection) == View.VISIBLE);
        // The failed refresh empties the list rather than keeping the old rows.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void resumeListWithoutResumesShowsNotFound() throws Exception {
        loggedIn("u1");
        // pt2 has no resumes, so the list loads empty instead of failing.
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt2").commit();
        ResumeMedicListActivity list = Robolectric.buildActivity(ResumeMedicListActivity.class).setup().get();
        waitFor(() -> list.findViewById(R.id.linNotFound).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerDoctorList)).getAdapter().getItemCount());
        // The swipe container stays visible over the empty list, so a pull can still retry.
        assertEquals(View.VISIBLE, list.findViewById(R.id.swipeContainer).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.progressBusy).getVisibility());

        server.stop();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeContainer);
        pull(swipe);
        waitFor(() -> list.findViewById(R.id.linNoConnection).getVisibility() == View.VISIBLE);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void unknownResumeShowsNoConnectionAndRetries() {
        // No login is written, and the unknown id gets an error reply that the screen treats like
        // a lost connection.
        ResumeMedicDetailActivity detail = Robolectric.buildActivity(ResumeMedicDetailActivity.class,
                new Intent().putExtra("id", "rm-none")).setup().get();
        waitFor(() -> detail.findViewById(R.id.linNoConnection).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.progressBusy).getVisibility());
        // txtRs stays empty because no resume data ever arrived.
        assertEquals("", text(detail, R.id.txtRs));

        detail.findViewById(R.id.btnNoConnection).performClick();
        // The retry hides the panel at once, before its request returns.
        assertEquals(View.GONE, detail.findViewById(R.id.linNoConnection).getVisibility());
        // The retry fails the same way, so the panel comes back.
        waitFor(() -> detail.findViewById(R.id.linNoConnection).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bookerFormRefusesEmptyFieldAndKeepsUnsavedChangesAfterError() {
        loggedIn("nobody");
        // These preferences prefill the booker form.
        prefs().edit().putString("namaPemesan", "Budi").putString("emailPemesan", "budi@example.com").putString("hpPemesan", "0812").commit();
        BookingDataPemesanActivity form = Robolectric.buildActivity(BookingDataPemesanActivity.class, new Intent()).setup().get();
        type(form, R.id.edtEmail, "");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        // Any empty field gives the single "Please fill all data" message and starts no request,
        // so the spinner stays hidden.
        assertEquals("Please fill all data", dialogMessage());
        assertEquals(View.GONE, form.findViewById(R.id.progressBusy).getVisibility());

        type(form, R.id.edtEmail, "budi@example.com");
        // The name is changed in the form. The save then fails because the account is "nobody".
        type(form, R.id.edtNama, "Budi Baru");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(() -> form.findViewById(R.id.progressBusy).getVisibility() == View.GONE);
        assertEquals("Update failed", dialogMessage());

        // The name was not saved, so applying again sends it again instead of returning it as saved.
        ShadowAlertDialog.reset();
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Update failed", dialogMessage());
        assertFalse(form.isFinishing());
        // Only a successful save sets a result, so none is set after two failures.
        assertTrue(shadowOf(form).getResultIntent() == null);
    }
}
