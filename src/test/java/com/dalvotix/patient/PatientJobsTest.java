/*
 * Walks through the patient area's tasks: setting up or editing the patient through
 * BookingDataPasienActivity, everything that form returns and stores, the history tab with its
 * ticket link and refresh, medical resumes opened from the profile card, and the booker form.
 * Screens are reached through PatientTestBase helpers such as loggedIn, tab, follow, fillForm and
 * type. A child form's result is handed back to home by hand with receiveResult. Server state is
 * checked by reloading a screen, by querying the repository, or by reading the account.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.booking.HomeHistoryFragment;
import app.booking.PatientProfileFragment;
import app.repository.PasienRepository;

import com.strongloop.android.remoting.adapters.Adapter;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the patient area, through the app's own screens, against the server stand-in. */
public class PatientJobsTest extends PatientTestBase {

    @Test
    public void profileWithoutPatientSetsUpThroughTheForm() {
        // Account u2 has no patient, so the setup panel shows and the QR panel stays hidden.
        loggedIn("u2");
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        waitFor(() -> visibility(profile, R.id.relSetup) == View.VISIBLE);
        assertEquals(View.GONE, visibility(profile, R.id.relQr));

        // btnSettingUp starts the patient form, and follow is given the form class to continue on
        // the screen just started.
        profile.getView().findViewById(R.id.btnSettingUp).performClick();
        BookingDataPasienActivity form = follow(BookingDataPasienActivity.class);
        fillForm(form);
        // Apply saves and then closes the form. Waiting on isFinishing holds the test until both
        // have happened.
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);
        // The form's own Intent serves as the request, and its result code and data are handed to
        // home.
        shadowOf(home).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        waitFor(() -> visibility(profile, R.id.relQr) == View.VISIBLE);
        assertEquals(View.GONE, visibility(profile, R.id.relSetup));
        assertEquals("Citra Dewi", shown(profile, R.id.txtPatientName));
        // The birth date line joins gender and the formatted date.
        assertEquals("Female, 15 July 1995", shown(profile, R.id.txtBirthDate));
        assertEquals("Jl. Dago No. 7, Coblong, Bandung, Jawa Barat, 40135", shown(profile, R.id.txtAddress));
        assertEquals("Unverified patient", shown(profile, R.id.txtVerified));
        profile.getView().findViewById(R.id.linVerified).performClick();
        // Tapping the unverified status shows a dialog whose message is checked here.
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
        // Loading the profile stores the patient id under pasienTocId.
        assertEquals("pt1", prefs().getString("pasienTocId", ""));
        // The QR image decodes to JSON whose address field is itself a JSON string, so it is
        // parsed a second time.
        JSONObject qr = new JSONObject(decodeQr(profile.getView().findViewById(R.id.imgQR)));
        assertEquals("pt1", qr.getString("id"));
        assertEquals("Budi Setiawan", qr.getString("name"));
        assertEquals("1988-05-17", qr.getString("date"));
        assertEquals("Mampang Prapatan", new JSONObject(qr.getString("address")).getString("district"));

        profile.getView().findViewById(R.id.txtEdit).performClick();
        BookingDataPasienActivity form = follow(BookingDataPasienActivity.class);
        // Edit passes the patient id pt1 in the id extra.
        assertEquals("pt1", form.getIntent().getStringExtra("id"));
        // The form loads the patient after opening, so the test waits for the name field to be
        // filled.
        waitFor(() -> text(form, R.id.edtNama).length() > 0);
        assertEquals("Budi Setiawan", text(form, R.id.edtNama));
        assertEquals("17 May 1988", text(form, R.id.txtTanggal));
        assertEquals("Islam", text(form, R.id.txtReligion));
        assertEquals("A", form.bloodType);
        assertEquals("Karyawan swasta", text(form, R.id.edtOccupation));

        type(form, R.id.edtNama, "Budi Santoso");
        type(form, R.id.edtAddress, "Jl. Melati No. 5");
        type(form, R.id.edtAddressCity, "Depok");
        type(form, R.id.edtOccupation, "Wiraswasta");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Wiraswasta", shadowOf(form).getResultIntent().getStringExtra("job"));
        shadowOf(home).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        waitFor(() -> shown(profile, R.id.txtAddress).startsWith("Jl. Melati No. 5, "));
        // After the edit the region reads Dki Jakarta rather than DKI Jakarta, and the assertion
        // pins that casing.
        assertEquals("Jl. Melati No. 5, Mampang Prapatan, Depok, Dki Jakarta, 12730", shown(profile, R.id.txtAddress));
        assertEquals("Budi Santoso", shown(profile, R.id.txtPatientName));
    }

    @Test
    public void patientFormSendsEveryFieldAndReturnsThem() {
        loggedIn("u2");
        prefs().edit().putString("hpPemesan", "081298765432").commit();
        // The form is opened directly with a hospital id rather than from the profile.
        BookingDataPasienActivity form = Robolectric.buildActivity(BookingDataPasienActivity.class,
                new Intent().putExtra("id_rs", "rs3")).setup().get();

        fillForm(form);
        assertEquals("15 July 1995", text(form, R.id.txtTanggal));
        form.findViewById(R.id.relBloodB).performClick();
        ((Spinner) form.findViewById(R.id.spinReligion)).setSelection(3);
        idle();
        assertEquals("Budha", text(form, R.id.txtReligion));
        // The domicile field opens a dialog. Its positive button fills the field from the address
        // in lower case, while the address extra keeps its capitals.
        form.findViewById(R.id.edtDomicile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("jl. dago no. 7", text(form, R.id.edtDomicile));
        type(form, R.id.edtKtp, "3273015507950002");
        type(form, R.id.edtMr, "MR-77");

        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        String id = result.getStringExtra("id");
        assertTrue(id.length() > 0);
        assertEquals("Citra Dewi", result.getStringExtra("nama"));
        assertEquals("1995-07-15", result.getStringExtra("tanggallahir"));
        assertEquals("15 July 1995", result.getStringExtra("tanggallahirview"));
        // genderPasien is 2 for the values from fillForm, which the first test shows as Female.
        assertEquals(2, result.getIntExtra("genderPasien", 0));
        assertEquals("B", result.getStringExtra("blood_type"));
        assertEquals("Budha", result.getStringExtra("religion"));
        assertEquals("Jl. Dago No. 7", result.getStringExtra("address"));
        assertEquals("MR-77", result.getStringExtra("noMr"));
        // Saving also records the new id as pasienTocId and sets patientConnected.
        assertEquals(id, prefs().getString("pasienTocId", ""));
        assertTrue(prefs().getBoolean("patientConnected", false));

        // The server holds the new patient for the account, with the address parts as typed.
        AtomicReference<JSONObject> saved = new AtomicReference<>();
        ((DalvotixApplication) form.getApplication()).getRestAdapter().createRepository(PasienRepository.class)
                .fetchPasienByAccount("u2", new Adapter.JsonObjectCallback() {
                    @Override public void onSuccess(JSONObject response) { saved.set(response); }
                    @Override public void onError(Throwable t) { throw new AssertionError(t); }
                });
        waitFor(() -> saved.get() != null);
        assertEquals(id, saved.get().optString("id"));
        assertEquals(2, saved.get().optInt("gender"));
        assertEquals("Bandung", saved.get().optJSONObject("address").optString("city"));
        assertEquals("40135", saved.get().optJSONObject("address").optString("postcode"));
        // The job value Guru comes from fillForm.
        assertEquals("Guru", saved.get().optString("job"));
    }

    @Test
    public void historyListsAppointmentsOpensTicketAndRefreshes() throws Exception {
        loggedIn("u1");
        // patientConnected and pasienTocId are set so the history loads for patient pt1.
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        HomeHistoryFragment history = tab(HomeHistoryFragment.class);
        RecyclerView rows = history.getView().findViewById(R.id.recyclerHistory);
        // Account u1 has four appointments, and the top-up card stays hidden.
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, visibility(history, R.id.cardTopUp));

        // Clicking row 0 starts TicketDoctorActivity with the appointment id j1 in its id extra.
        clickRow(rows, 0);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Outpatient appointment", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("RS Medika Utama", ((TextView) first.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Andi Pratama", ((TextView) first.findViewById(R.id.txtDoctorName)).getText().toString());
        assertEquals("Sudah Terkonfirmasi", ((TextView) first.findViewById(R.id.txtStatus)).getText().toString());
        // Only the time suffix is checked, because the date part is formatted by the app.
        assertTrue(((TextView) first.findViewById(R.id.txtDate)).getText().toString().endsWith(", 08:15"));
        Intent ticket = shadowOf(home).getNextStartedActivity();
        assertEquals(TicketDoctorActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("j1", ticket.getStringExtra("id"));

        // The short list's layout has asked for the next page, which comes back empty; then a pull reloads.
        waitFor(() -> visibility(history, R.id.progressBusy) == View.GONE);
        SwipeRefreshLayout swipe = history.getView().findViewById(R.id.swipeContainer);
        // After the pull the list again holds the same four appointments.
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(4, rows.getAdapter().getItemCount());
    }

    @Test
    public void medicalResumesFromTheProfileCard() {
        loggedIn("u1");
        PatientProfileFragment profile = tab(PatientProfileFragment.class);
        // The resume card appears once the profile has loaded.
        waitFor(() -> visibility(profile, R.id.cardResumeMedic) == View.VISIBLE);
        profile.getView().findViewById(R.id.cardResumeMedic).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ResumeMedicListActivity.class.getName(), opened.getComponent().getClassName());
        ResumeMedicListActivity list = Robolectric.buildActivity(ResumeMedicListActivity.class, opened).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerDoctorList);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        // Row 0 opens ResumeMedicDetailActivity with id rm1.
        clickRow(rows, 0);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("RS Medika Utama", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        // The list shows the doctor with a dr. prefix, while the detail below shows the bare name.
        assertEquals("dr.Andi Pratama", ((TextView) first.findViewById(R.id.txtDoctorName)).getText().toString());
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ResumeMedicDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("rm1", open.getStringExtra("id"));

        ResumeMedicDetailActivity detail = Robolectric.buildActivity(ResumeMedicDetailActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.txtRs).length() > 0);
        assertEquals("RS Medika Utama", text(detail, R.id.txtRs));
        assertEquals("Andi Pratama", text(detail, R.id.txtDoctorName));
        // Subjective and plan entries are each followed by a comma and space, including the last
        // one.
        assertEquals("Pusing sejak 3 hari, ", text(detail, R.id.txtSubjective));
        assertEquals("Amlodipin 5 mg 1x1, Kontrol 2 minggu, ", text(detail, R.id.txtPlan));
        assertTrue(text(detail, R.id.txtVS).contains("Sistole: 150mmHg"));
        // Each lab line has the form name, then an arrow, then the value with its unit and its
        // flag in parentheses, and each line ends with a newline.
        assertTrue(text(detail, R.id.txtMCU).startsWith("Darah lengkap\nHemoglobin -> 14.2 g/dL(normal)\n"));
        assertTrue(text(detail, R.id.txtOrgan).contains("Mulut Gigi: karies"));
        assertEquals("Hipertensi grade 1\nDislipidemia\n", text(detail, R.id.txtKesimpulan));
        assertEquals(View.GONE, detail.findViewById(R.id.progressBusy).getVisibility());
    }

    @Test
    public void bookerFormPrefilledAndSavedOnServer() throws Exception {
        loggedIn("u1");
        // With namaPemesan set to the literal empty, the name field is filled from username
        // instead, as the next assertion shows.
        prefs().edit().putString("namaPemesan", "empty").putString("username", "Budi Setiawan")
                .putString("emailPemesan", "budi@example.com").putString("hpPemesan", "081234567890").commit();
        BookingDataPemesanActivity form = Robolectric.buildActivity(BookingDataPemesanActivity.class, new Intent()).setup().get();
        assertEquals("Budi Setiawan", text(form, R.id.edtNama));
        assertEquals("budi@example.com", text(form, R.id.edtEmail));
        assertEquals("081234567890", text(form, R.id.edtHandphone));

        type(form, R.id.edtNama, "Budi S. Wibowo");
        type(form, R.id.edtHandphone, "081311112222");
        shadowOf(form).clickMenuItem(R.id.action_apply);
        waitFor(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals("Budi S. Wibowo", result.getStringExtra("namaPemesan"));
        assertEquals("budi@example.com", result.getStringExtra("emailPemesan"));
        assertEquals("081311112222", result.getStringExtra("hpPemesan"));
        // The account read back from the server with the same credentials holds the edited name
        // and phone.
        JSONObject account = account("budi@example.com", "rahasia123");
        assertEquals("Budi S. Wibowo", account.getString("nama"));
        assertEquals("081311112222", account.getString("hp"));
    }
}
