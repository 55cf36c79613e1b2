package com.dalvotix.patient;

import static com.dalvotix.patient.PatientJobsTest.dialogMessage;
import static com.dalvotix.patient.PatientJobsTest.loggedIn;
import static com.dalvotix.patient.PatientJobsTest.prefs;
import static com.dalvotix.patient.PatientJobsTest.text;
import static com.dalvotix.patient.PatientJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules, branches and error paths the patient jobs rest on. */
public class PatientRulesTest extends BackendTestBase {

    static BookingDataPasienActivity filledForm() {
        BookingDataPasienActivity form = Robolectric.buildActivity(BookingDataPasienActivity.class).setup().get();
        PatientJobsTest.fillForm(form);
        return form;
    }

    @Test
    public void patientFormNamesEachMissingRequiredField() {
        loggedIn("u2");
        BookingDataPasienActivity form = filledForm();
        type(form, R.id.edtNama, "");
        type(form, R.id.edtAddressCity, "");
        type(form, R.id.edtAddressPos, "");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        assertEquals("Please fill Full name without punctuation,City,Postcode,Address domicile", dialogMessage());
        assertFalse(form.isFinishing());

        // Domicile, KTP and MR code are optional: filling the rest saves.
        type(form, R.id.edtNama, "Citra Dewi");
        type(form, R.id.edtAddressCity, "Bandung");
        type(form, R.id.edtAddressPos, "40135");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);
    }

    @Test
    public void patientFormSaveFailureShowsDialogAndStopsSpinner() {
        loggedIn("nobody");
        BookingDataPasienActivity form = filledForm();
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(() -> form.findViewById(R.id.progressBusy).getVisibility() == View.GONE);
        assertEquals("Update failed", dialogMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void resumeListWithoutResumesShowsNotFound() {
        loggedIn("u1");
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt2").commit();
        ResumeMedicListActivity list = Robolectric.buildActivity(ResumeMedicListActivity.class).setup().get();
        waitFor(() -> list.findViewById(R.id.linNotFound).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerDoctorList)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.swipeContainer).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.progressBusy).getVisibility());
    }

    @Test
    public void unknownResumeShowsNoConnectionAndRetries() {
        ResumeMedicDetailActivity detail = Robolectric.buildActivity(ResumeMedicDetailActivity.class,
                new Intent().putExtra("id", "rm-none")).setup().get();
        waitFor(() -> detail.findViewById(R.id.linNoConnection).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.progressBusy).getVisibility());
        assertEquals("", text(detail, R.id.txtRs));

        detail.findViewById(R.id.btnNoConnection).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.linNoConnection).getVisibility());
        waitFor(() -> detail.findViewById(R.id.linNoConnection).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bookerFormRefusesEmptyFieldAndKeepsUnsavedChangesAfterError() {
        loggedIn("nobody");
        prefs().edit().putString("namaPemesan", "Budi").putString("emailPemesan", "budi@example.com").putString("hpPemesan", "0812").commit();
        BookingDataPemesanActivity form = Robolectric.buildActivity(BookingDataPemesanActivity.class, new Intent()).setup().get();
        type(form, R.id.edtEmail, "");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        assertEquals("Please fill all data", dialogMessage());
        assertEquals(View.GONE, form.findViewById(R.id.progressBusy).getVisibility());

        type(form, R.id.edtEmail, "budi@example.com");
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
        assertTrue(shadowOf(form).getResultIntent() == null);
    }
}
