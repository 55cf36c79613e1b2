package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.repository.PasienRepository;

import com.strongloop.android.remoting.adapters.Adapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the patient area, through the app's own screens, against the server stand-in. */
public class PatientJobsTest extends BackendTestBase {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    /** The state LoginActivity leaves for the seeded accounts: u1 has patients pt1 and pt2, u2 none. */
    static void loggedIn(String uid) {
        prefs().edit().putString("uid", uid).putString("email", uid + "@example.com").putBoolean("login_status", true).commit();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static void clickRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the form's birth-date picker the way a person does: the day, then OK. */
    static void pickBirthDate(BookingDataPasienActivity form, int year, int month, int day) {
        form.findViewById(R.id.txtTanggal).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) form.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onYearSelected(year);
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    /** Fills the required fields of the patient form as a person types them. */
    static void fillForm(BookingDataPasienActivity form) {
        type(form, R.id.edtNama, "Citra Dewi");
        pickBirthDate(form, 1995, 6, 15);
        type(form, R.id.edtBirthPlace, "Bandung");
        form.findViewById(R.id.relPerempuan).performClick();
        type(form, R.id.edtAddress, "jl. dago no. 7");
        type(form, R.id.edtAddressDistrict, "coblong");
        type(form, R.id.edtAddressCity, "bandung");
        type(form, R.id.edtAddressRegion, "jawa barat");
        type(form, R.id.edtAddressPos, "40135");
        type(form, R.id.edtOccupation, "Guru");
    }

    @Test
    public void patientFormSendsEveryFieldAndReturnsThem() {
        loggedIn("u2");
        prefs().edit().putString("hpPemesan", "081298765432").commit();
        BookingDataPasienActivity form = Robolectric.buildActivity(BookingDataPasienActivity.class,
                new Intent().putExtra("id_rs", "rs3")).setup().get();

        fillForm(form);
        assertEquals("15 July 1995", text(form, R.id.txtTanggal));
        form.findViewById(R.id.relBloodB).performClick();
        ((Spinner) form.findViewById(R.id.spinReligion)).setSelection(3);
        idle();
        assertEquals("Budha", text(form, R.id.txtReligion));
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
        assertEquals(2, result.getIntExtra("genderPasien", 0));
        assertEquals("B", result.getStringExtra("blood_type"));
        assertEquals("Budha", result.getStringExtra("religion"));
        assertEquals("Jl. Dago No. 7", result.getStringExtra("address"));
        assertEquals("MR-77", result.getStringExtra("noMr"));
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
        assertEquals("Guru", saved.get().optString("job"));
    }

    @Test
    public void medicalResumesListAndDetail() {
        loggedIn("u1");
        prefs().edit().putBoolean("patientConnected", true).putString("pasienTocId", "pt1").commit();
        ResumeMedicListActivity list = Robolectric.buildActivity(ResumeMedicListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerDoctorList);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        clickRow(rows, 0);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("RS Medika Utama", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("dr.Andi Pratama", ((TextView) first.findViewById(R.id.txtDoctorName)).getText().toString());
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ResumeMedicDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("rm1", open.getStringExtra("id"));

        ResumeMedicDetailActivity detail = Robolectric.buildActivity(ResumeMedicDetailActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.txtRs).length() > 0);
        assertEquals("RS Medika Utama", text(detail, R.id.txtRs));
        assertEquals("Andi Pratama", text(detail, R.id.txtDoctorName));
        assertEquals("Pusing sejak 3 hari, ", text(detail, R.id.txtSubjective));
        assertEquals("Amlodipin 5 mg 1x1, Kontrol 2 minggu, ", text(detail, R.id.txtPlan));
        assertTrue(text(detail, R.id.txtVS).contains("Sistole: 150mmHg"));
        assertTrue(text(detail, R.id.txtMCU).startsWith("Darah lengkap\nHemoglobin -> 14.2 g/dL(normal)\n"));
        assertTrue(text(detail, R.id.txtOrgan).contains("Mulut Gigi: karies"));
        assertEquals("Hipertensi grade 1\nDislipidemia\n", text(detail, R.id.txtKesimpulan));
        assertEquals(View.GONE, detail.findViewById(R.id.progressBusy).getVisibility());
    }

    @Test
    public void bookerFormPrefilledAndSavedOnServer() throws Exception {
        loggedIn("u1");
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
        JSONObject account = ServerCalls.account(server, "budi@example.com", "rahasia123");
        assertEquals("Budi S. Wibowo", account.getString("nama"));
        assertEquals("081311112222", account.getString("hp"));
    }
}
