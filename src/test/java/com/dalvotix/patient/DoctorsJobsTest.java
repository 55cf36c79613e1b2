/*
 * Drives the doctor list, filter, location search, detail, login and booking activities under
 * Robolectric, checking each job against the HTTP server that BackendTestBase starts. A test
 * builds a real activity from an Intent, then waits on that activity's fields until answers from
 * worker threads have run on the main looper. Screens hand off as Android would: the test takes
 * the Intent one activity started, builds the next activity from it, and passes that activity's
 * result code and Intent back with receiveResult. Server data is seeded and read back through
 * http(). The preferences that loggedIn writes choose between the logged-out and logged-in paths.
 */
package com.dalvotix.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The doctor jobs, each through the app's own screens against the server stand-in. */
public class DoctorsJobsTest extends BackendTestBase {
    /**
     * Ids passed as the id, pid and hid extras in andi(), and compared with the extras of the
     * Intents that the screens start.
     */
    static final String ANDI = "5d31288a2368c239a00cf77b", ANDI_PRACTICE = "5d31288b2368c239a00cf77c", MEDIKA = "5d253e404529525333e27415";

    // ---- helpers ------------------------------------------------------------------------------

    static void loggedIn(boolean patientConnected) {
        // Writes the login keys to the same preferences file that BackendTestBase.prefs opens;
        // commit() writes synchronously, so the values are stored before the next activity is
        // built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE).edit()
                .putString("email", "budi@example.com").putString("uid", "u1").putString("hp", "081234567890")
                .putBoolean("login_status", true).putBoolean("patientConnected", patientConnected).commit();
    }

    /**
     * Takes the same extras the list screen is opened with: a location name, its type ("city" or
     * "near") and a specialty.
     */
    static DoctorListActivity list(String nama, String tipe, String specialty) {
        Intent i = new Intent().putExtra("nama", nama).putExtra("tipe", tipe)
                .putExtra("spesialisasi", specialty).putExtra("spesialisasiTipe", "spesialis");
        // setup() takes the activity through create, start and resume before the wait begins.
        DoctorListActivity a = Robolectric.buildActivity(DoctorListActivity.class, i).setup().get();
        // Returns only once the first load has settled: maxPrice must be set and differ from
        // "10000000", no further page may be loading, and then there are rows, the not-found panel
        // is showing, or the activity is finishing because a single match was handed to the detail
        // screen.
        waitFor(() -> a.maxPrice != null && !a.maxPrice.equals("10000000")
                && !a.isLoadingMore
                && (a.doctorListAdapter.getItemCount() > 0 || a.linNotFound.getVisibility() == View.VISIBLE || a.isFinishing()));
        return a;
    }

    static DoctorDetailActivity detail(Intent i) {
        // Builds the detail screen from any Intent, whether a test makes it or a screen starts it.
        DoctorDetailActivity d = Robolectric.buildActivity(DoctorDetailActivity.class, i).setup().get();
        // Waits until the practice has loaded and the progress bar has been hidden, so that every
        // view the tests read has been filled.
        waitFor(() -> d.practiceObject != null && d.progressBar.getVisibility() == View.GONE);
        return d;
    }

    static DoctorDetailActivity andi() {
        // Opens the detail screen by its ids alone, without going through the list first.
        return detail(new Intent().putExtra("id", ANDI).putExtra("pid", ANDI_PRACTICE).putExtra("hid", MEDIKA));
    }

    static String rowText(DoctorListActivity a, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // callers first waitFor the holder at position 0.
        return ((TextView) a.recyclerDoctorList.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static String prices(DoctorListActivity a) {
        StringBuilder b = new StringBuilder();
        // Joins each row's "harga" with spaces; for example, rows priced 75000, 100000 and 200000
        // give "75000 100000 200000". optInt gives 0 for a missing field.
        for (int i = 0; i < a.doctorListAdapter.doctors.length(); i++) b.append(a.doctorListAdapter.doctors.optJSONObject(i).optInt("harga")).append(' ');
        return b.toString().trim();
    }

    /** A finger dragging the list down from its top, as pull to refresh wants. */
    static void pullDown(View v) {
        // Every event shares the down time t, and each event's time grows with its y, so the
        // gesture reads as a single continuous drag.
        long t = android.os.SystemClock.uptimeMillis();
        // The drag starts near the top, at y 20; 30 moves follow in steps of 40 up to y 1200, then
        // the finger lifts, which pulls far enough for the layout to start refreshing.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 1200; y += 40)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1300, android.view.MotionEvent.ACTION_UP, 100, 1200, 0));
        idle();
    }

    /**
     * The cast needs an AlertDialog, since getButton lives only there; BUTTON_POSITIVE and
     * BUTTON_NEUTRAL are used below.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs the work the click posted, such as starting the next activity, before the caller
        // reads it.
        idle();
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void listShowsThePracticesOfALocationPagedAndRefreshed() throws Exception {
        // Adds twelve practices at hospital rs4, priced 50000 to 50011; the assertions below
        // expect 15 Bandung rows in all, ten on the first page and five more once the next page
        // loads.
        for (int n = 0; n < 12; n++)
            http("POST", "/Prakteks", "{\"id\":\"x" + n + "\",\"dokterFkIds\":\"d5\",\"rumahSakitId\":\"rs4\",\"harga\":" + (50000 + n) + ",\"jadwal\":{}}");
        DoctorListActivity a = list("Bandung", "city", "All Doctors");
        assertEquals(10, a.doctorListAdapter.getItemCount());
        waitFor(() -> a.recyclerDoctorList.findViewHolderForAdapterPosition(0) != null);
        assertTrue(rowText(a, 0, R.id.txtNama).contains("Andi Pratama"));
        // The practice line names one hospital and counts the others, here one, with the "more"
        // string.
        assertEquals("RSUD Kota Bandung (+1 " + a.getString(R.string.more) + ")", rowText(a, 0, R.id.txtPraktek));

        // Scrolling far past the last row makes the list request its next page.
        a.recyclerDoctorList.scrollBy(0, 100000);
        waitFor(() -> a.doctorListAdapter.getItemCount() == 15);
        // After the second page is added, the loading flag must be cleared again so that later
        // scrolls can load more.
        assertFalse(a.isLoadingMore);

        // Returns to the top before the drag, because pull to refresh starts only when the list
        // cannot scroll up any further.
        a.recyclerDoctorList.scrollToPosition(0);
        idle();
        pullDown(a.swipeContainer);
        assertTrue(a.swipeContainer.isRefreshing());
        // The spinner's settle animation, which calls the listener, needs drawn frames: call it as its end does.
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(a.swipeContainer, "mListener")).onRefresh();
        // A refresh reloads page zero, so the count falls from 15 back to 10, and both the
        // activity's flag and the spinner end up cleared.
        waitFor(() -> !a.isRefreshing && !a.swipeContainer.isRefreshing() && a.doctorListAdapter.getItemCount() == 10);
        assertEquals(10, a.doctorListAdapter.getItemCount());
    }

    @Test
    public void oneMatchOpensItsDetailAndNoneShowsNotFound() {
        DoctorListActivity one = list("Jakarta Selatan", "city", "Jantung");
        // When a search has exactly one match, the list starts that match's detail screen, with
        // practice p5 and doctor d3, and finishes itself.
        Intent next = shadowOf(one).getNextStartedActivity();
        assertEquals(DoctorDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p5", next.getStringExtra("pid"));
        assertEquals("d3", next.getStringExtra("id"));
        assertTrue(one.isFinishing());

        // With no matches, the not-found panel shows and the adapter stays empty.
        DoctorListActivity none = list("Surabaya", "city", "All Doctors");
        assertEquals(View.VISIBLE, none.linNotFound.getVisibility());
        assertEquals(0, none.doctorListAdapter.getItemCount());
    }

    @Test
    public void sortReloadsPageZeroInTheChosenOrder() {
        DoctorListActivity a = list("Bandung", "city", "All Doctors");
        // The sort dialog hides the nearest option for a city search, because it has no
        // coordinates to measure from.
        a.linSort.performClick();
        assertTrue(a.dialogSort.isShowing());
        assertEquals(View.GONE, a.linNearest.getVisibility());
        // Choosing an order closes the dialog and reloads page zero; the waits check the ascending
        // and then the descending prices of the three Bandung rows.
        a.linASC.performClick();
        assertFalse(a.dialogSort.isShowing());
        waitFor(() -> prices(a).equals("75000 100000 200000"));
        a.linDESC.performClick();
        waitFor(() -> prices(a).equals("200000 100000 75000"));
        a.linRecommend.performClick();
        waitFor(() -> a.doctorListAdapter.doctors.optJSONObject(0).optString("nama").equals("Andi Pratama"));

        // A "near" search passes coordinates as its name. It starts out sorted "NAA", hides price
        // sorting, offers nearest instead, and shows the nearby label in place of the coordinates.
        DoctorListActivity near = list("-6.2615,106.8106", "near", "All Doctors");
        assertEquals("NAA", near.sort);
        assertEquals(View.GONE, near.linASC.getVisibility());
        assertEquals(View.VISIBLE, near.linNearest.getVisibility());
        assertEquals(MEDIKA, near.doctorListAdapter.getHospitalId(0));
        assertEquals(near.getString(R.string.practice_nearby), near.txtLocation.getText().toString());
    }

    @Test
    public void filterAppliesThroughTheFilterRouteAndCancelChangesNothing() {
        DoctorListActivity a = list("Jakarta Selatan", "city", "All Doctors");
        // Three Jakarta Selatan rows before any filter, so the filtered count below shows what the
        // filter removed.
        assertEquals(3, a.doctorListAdapter.getItemCount());

        a.linFilter.performClick();
        // The filter screen is built from the Intent the list started, so it opens with the list's
        // current location and choices.
        Intent open = shadowOf(a).getNextStartedActivity();
        DoctorListFilterOptionActivity f = Robolectric.buildActivity(DoctorListFilterOptionActivity.class, open).setup().get();
        assertEquals("Jakarta Selatan", f.locationText.getText().toString());
        assertTrue(f.maleCheck.isChecked() && f.femaleCheck.isChecked() && f.mondayCheck.isChecked());
        // Unchecking male leaves only female, which the result carries as gender 2.
        f.maleCheck.performClick();
        shadowOf(f).clickMenuItem(R.id.action_apply);
        Intent result = shadowOf(f).getResultIntent();
        assertEquals(DoctorListFilterOptionActivity.RESULT_OK, shadowOf(f).getResultCode());
        assertEquals(2, result.getIntExtra("gender", 0));

        // Handing the result back makes the list mark itself filtered and reload, leaving one row.
        shadowOf(a).receiveResult(open, DoctorListActivity.RESULT_OK, result);
        assertTrue(a.isFiltered);
        waitFor(() -> a.doctorListAdapter.getItemCount() == 1);
        assertEquals("Sari Wulandari", a.doctorListAdapter.doctors.optJSONObject(0).optString("nama"));

        a.linFilter.performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        DoctorListFilterOptionActivity g = Robolectric.buildActivity(DoctorListFilterOptionActivity.class, again).setup().get();
        // When reopened, the filter screen shows the choice applied last time, with male still
        // unchecked.
        assertFalse(g.maleCheck.isChecked());
        g.femaleCheck.performClick();
        // Leaving with back returns RESULT_CANCELED, so the change to the female box is dropped,
        // and gender 2 and the single row stay as they were.
        g.onBackPressed();
        assertEquals(DoctorListFilterOptionActivity.RESULT_CANCELED, shadowOf(g).getResultCode());
        shadowOf(a).receiveResult(again, DoctorListActivity.RESULT_CANCELED, null);
        idle();
        assertEquals(2, a.gender);
        assertEquals(1, a.doctorListAdapter.getItemCount());
    }

    /** Opens the search screen the filter started, types a keyword and taps the matching suggestion. */
    static Intent pick(DoctorListFilterOptionActivity f, String keyword, String name) {
        // Takes the Intent the filter started when its location or doctor text was tapped.
        Intent open = shadowOf(f).getNextStartedActivity();
        SearchLocationActivity s = Robolectric.buildActivity(SearchLocationActivity.class, open).setup().get();
        s.locationEdit.setText(keyword);
        waitFor(() -> s.suggestionAdapter.getItemCount() > 0);
        // A fixed measure and layout make the RecyclerView create and bind its rows; without them,
        // findViewHolderForAdapterPosition returns null.
        s.suggestionRecycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        s.suggestionRecycler.layout(0, 0, 480, 2000);
        for (int i = 0; i < s.suggestionAdapter.getItemCount(); i++)
            if (s.suggestionAdapter.getName(i).equals(name)) s.suggestionRecycler.findViewHolderForAdapterPosition(i).itemView.performClick();
        assertTrue(s.isFinishing());
        // Passes the search result back to the filter, and returns the same Intent so the caller
        // can check its extras.
        shadowOf(f).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return shadowOf(s).getResultIntent();
    }

    @Test
    public void filterPicksLocationAndSpecialistThroughTheSearchScreen() {
        DoctorListActivity a = list("Jakarta Selatan", "city", "All Doctors");
        a.linFilter.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        DoctorListFilterOptionActivity f = Robolectric.buildActivity(DoctorListFilterOptionActivity.class, open).setup().get();
        // The location text opens the search screen; picking a place sets the label and carries
        // the place's type, here "city".
        f.locationText.performClick();
        assertEquals("city", pick(f, "Jakarta P", "Jakarta Pusat").getStringExtra("tipe"));
        assertEquals("Jakarta Pusat", f.locationText.getText().toString());
        f.doctorText.performClick();
        pick(f, "Kandu", "Kandungan");
        assertEquals("Kandungan", f.doctorText.getText().toString());
        shadowOf(f).clickMenuItem(R.id.action_apply);
        // Applying returns both picks to the list, which shows the new location and reloads.
        shadowOf(a).receiveResult(open, DoctorListActivity.RESULT_OK, shadowOf(f).getResultIntent());
        assertEquals("Jakarta Pusat", a.txtLocation.getText().toString());
        // Jakarta Pusat combined with Kandungan leaves one row, whose adapter id is p6.
        waitFor(() -> a.doctorListAdapter.getItemCount() == 1 && a.doctorListAdapter.getDoctorId(0).equals("p6"));
    }

    @Test
    public void detailShowsTheProfileWeekSectionsAndLinks() throws Exception {
        // Gives ANDI six services, so that the detail screen shows four until the see-all tap
        // lists all six.
        http("PUT", "/Dokters/" + ANDI, "{\"Layanans\":[{\"nama\":\"A\"},{\"nama\":\"B\"},{\"nama\":\"C\"},{\"nama\":\"D\"},{\"nama\":\"E\"},{\"nama\":\"F\"}]}");
        loggedIn(true);
        DoctorListActivity l = list("Jakarta Selatan", "city", "All Doctors");
        waitFor(() -> l.recyclerDoctorList.findViewHolderForAdapterPosition(0) != null);
        // Opens the detail screen from the first row, as a user would, so that the later back and
        // result flow starts from the list.
        l.recyclerDoctorList.findViewHolderForAdapterPosition(0).itemView.performClick();
        DoctorDetailActivity d = detail(shadowOf(l).getNextStartedActivity());

        assertTrue(d.nameView.getText().toString().contains("dr. Andi Pratama Sp.PD"));
        assertEquals("Internal Medicine", d.specialtyView.getText().toString());
        assertEquals("RS Medika Utama", d.hospitalNameView.getText().toString());
        assertTrue(d.priceValue.getText().toString().contains("250"));
        assertEquals("021-7654321", d.phoneView.getText().toString());
        // The practice day line starts with the "today" string.
        assertTrue(d.practiceDayView.getText().toString().startsWith(d.getString(R.string.today)));
        // Expanding all practice days shows the times, formatted with the WIB suffix.
        d.seeAllPracticeView.performClick();
        assertTrue(d.practiceTimeView.getText().toString().contains("08:00 WIB"));
        assertEquals(View.VISIBLE, d.educationContainer.getVisibility());

        assertEquals(4, d.serviceList.getAdapter().getCount());
        d.seeAllServiceView.performClick();
        assertEquals(6, d.serviceList.getAdapter().getCount());

        ListView others = d.otherPracticeList;
        // One other practice of the same doctor is listed; tapping it opens p2 and finishes this
        // detail screen.
        assertEquals(1, others.getAdapter().getCount());
        others.getAdapter().getView(0, null, others).performClick();
        Intent other = shadowOf(d).getNextStartedActivity();
        assertEquals("p2", other.getStringExtra("pid"));
        assertTrue(d.isFinishing());

        // A fresh detail screen is used for the hospital, map and share checks, because the first
        // one has finished.
        DoctorDetailActivity d2 = andi();
        d2.hospitalNameView.performClick();
        Intent hospital = shadowOf(d2).getNextStartedActivity();
        assertEquals(HospitalDetailActivity.class.getName(), hospital.getComponent().getClassName());
        assertEquals(MEDIKA, hospital.getStringExtra("id"));

        // onMapClick is called directly with null; the screen then starts the map activity, which
        // gets the hospital name and coordinates.
        d2.onMapClick(null); // the tap Google's map renderer would deliver
        Intent map = shadowOf(d2).getNextStartedActivity();
        HospitalMapsActivity m = Robolectric.buildActivity(HospitalMapsActivity.class, map).setup().get();
        assertEquals("RS Medika Utama", m.getSupportActionBar().getTitle().toString());
        assertEquals(-6.2615, m.latitude, 1e-6);
        assertEquals(106.8106, m.longitude, 1e-6);

        shadowOf(d2).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(d2).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the doctor's path and the hospital's slug, which is read back
        // from the server.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/dokter/andi-pratama/" + new JSONObject(http("GET", "/Rumahsakits/" + MEDIKA, null)).getString("slug")));
    }

    @Test
    public void recommendAsksToLogInThenTogglesAndTheCountReturnsToTheRow() throws Exception {
        // Logged out, tapping recommend shows a dialog whose positive button opens LoginActivity.
        DoctorDetailActivity out = andi();
        out.recommendIcon.performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        loggedIn(true);
        DoctorListActivity l = list("Jakarta Selatan", "city", "All Doctors");
        waitFor(() -> l.recyclerDoctorList.findViewHolderForAdapterPosition(0) != null);
        l.recyclerDoctorList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(l).getNextStartedActivity();
        DoctorDetailActivity d = detail(open);
        // The count changes from 13 to 14 on the tap itself, before the server has confirmed it.
        assertEquals("13", d.recommendCountView.getText().toString());
        d.recommendIcon.performClick();
        assertEquals("14", d.recommendCountView.getText().toString());
        // Polls the server until uid u1 is stored; the checked exception is wrapped because a
        // BooleanSupplier cannot throw it.
        waitFor(() -> {
            try { return new JSONObject(http("GET", "/Dokters/" + ANDI, null)).getJSONArray("rekomendasiUids").toString().contains("u1"); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        // Going back returns the new count as a result, and the list applies it to the row without
        // reloading.
        d.onBackPressed();
        shadowOf(l).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
        assertEquals("14", rowText(l, 0, R.id.txtRekomendasi));
        assertTrue(l.doctorListAdapter.doctors.optJSONObject(0).optBoolean("clickRekomendasi"));
    }

    @Test
    public void reportAndClaimAreStoredAndAnEmptyFieldSendsNothing() throws Exception {
        loggedIn(true);
        DoctorDetailActivity d = andi();
        shadowOf(d).clickMenuItem(R.id.action_report);
        Dialog report = ShadowDialog.getLatestDialog();
        // Submitting an empty report keeps the dialog open, and the server must receive nothing.
        report.findViewById(R.id.txtSubmit).performClick();
        idle();
        assertTrue(report.isShowing());
        ((CheckBox) report.findViewById(R.id.checkWrongData)).setChecked(true);
        ((EditText) report.findViewById(R.id.edtReport)).setText("Wrong opening hours");
        report.findViewById(R.id.txtSubmit).performClick();
        waitFor(() -> !report.isShowing());
        // Reads the stored report back and checks its text, its wrong-data flag and the doctor it
        // is about.
        JSONObject lapor = new JSONArray(http("GET", "/Lapors", null)).getJSONObject(0);
        assertEquals("Wrong opening hours", lapor.getString("detail"));
        assertTrue(lapor.getBoolean("is_problem_data"));
        assertEquals(ANDI, lapor.getString("id_purpose"));

        shadowOf(d).clickMenuItem(R.id.action_claim);
        Dialog claim = ShadowDialog.getLatestDialog();
        // The claim form fills its email field from the stored login; the other fields are typed
        // below.
        assertEquals("budi@example.com", ((EditText) claim.findViewById(R.id.edtEmail)).getText().toString());
        ((EditText) claim.findViewById(R.id.edtEmail)).setText("andi@clinic.example");
        ((EditText) claim.findViewById(R.id.edtHandphone)).setText("0811111111");
        claim.findViewById(R.id.txtSubmit).performClick();
        idle();
        // The claim stays open until its confirmation box is ticked, even though both fields are
        // filled.
        assertTrue(claim.isShowing());
        ((CheckBox) claim.findViewById(R.id.checkClaim)).setChecked(true);
        claim.findViewById(R.id.txtSubmit).performClick();
        waitFor(() -> !claim.isShowing());
        JSONObject klaim = new JSONArray(http("GET", "/Klaims", null)).getJSONObject(0);
        assertEquals("andi@clinic.example", klaim.getString("email"));
        assertEquals("0811111111", klaim.getString("hp"));
        assertEquals("u1", klaim.getString("uid"));
    }

    @Test
    public void bookAsksForLoginThenThePatientFormThenOpensTheAppointment() throws Exception {
        DoctorDetailActivity d = andi();
        // Logged out, the book button is still shown; tapping it leads to the login dialog.
        assertEquals(View.VISIBLE, d.bookLayout.getVisibility());
        d.bookLayout.performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(d).getNextStartedActivity();
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Without a calling activity, LoginActivity would not know it was started for a result.
        shadowOf(la).setCallingActivity(d.getComponentName()); // started for a result
        ((EditText) la.findViewById(R.id.edtEmail)).setText("budi@example.com");
        ((EditText) la.findViewById(R.id.edtPassword)).setText("rahasia123");
        la.findViewById(R.id.btnLogin).performClick();
        waitFor(la::isFinishing);
        shadowOf(d).receiveResult(login, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());

        // After login, a dialog appears whose neutral button opens the patient form.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent form = shadowOf(d).getNextStartedActivity();
        assertEquals(BookingDataPasienActivity.class.getName(), form.getComponent().getClassName());

        BookingDataPasienActivity f = Robolectric.buildActivity(BookingDataPasienActivity.class, form).setup().get();
        // Fills the form through PatientTestBase's helper, so that applying it passes and the form
        // finishes.
        PatientTestBase.fillForm(f);
        shadowOf(f).clickMenuItem(R.id.action_apply);
        waitFor(f::isFinishing);
        shadowOf(d).receiveResult(form, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        // The appointment screen gets the practice, doctor and hospital ids, together with
        // Monday's schedule as JSON whose first slot starts at 800.
        Intent appointment = shadowOf(d).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), appointment.getComponent().getClassName());
        assertEquals(ANDI_PRACTICE, appointment.getStringExtra("id"));
        assertEquals(ANDI, appointment.getStringExtra("dId"));
        assertEquals(MEDIKA, appointment.getStringExtra("hid"));
        assertEquals(800, new JSONArray(appointment.getStringExtra("senin")).getJSONObject(0).getInt("mulai"));
    }
}
