/*
 * Drives the hospital detail screen and the screens it opens (facilities, payments, description,
 * photo gallery, doctor and inpatient tabs) through Robolectric. Each activity is built from an
 * Intent whose extras carry the hospital id or the content to show, and the test then asserts on
 * the activity's public view fields. Loads from the server behind BackendTestBase are awaited with
 * waitFor on a condition rather than read at once. The DalvotixPreference shared preferences carry
 * language and login state, so language and login must run before the activity that reads them is
 * built. Started activities are checked through the activity's shadow, which records the next
 * Intent instead of launching it.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.dalvotix.patient.utensil.LoopViewPager;

import app.booking.HospitalDetailFragment;
import app.util.AppUtils;

/** The hospitals area's jobs, through its screens, against the server stand-in. */
public class HospitalsJobsTest extends BackendTestBase {

    /**
     * Every Intent and preference write in this class goes through this Robolectric application
     * context.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Uses commit rather than apply, so the value is written before the next activity is built and
     * reads it. The facility test depends on this when it switches between en and id between two
     * builds.
     */
    static void language(String lang) {
        app().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE).edit().putString("language", lang).commit();
    }

    /**
     * Asks the adapter for a fresh row view at position, passing no recycled view, and reads the
     * TextView with the given id. This reads a row's text without the ListView having laid out any
     * children. An id that is not a TextView fails with ClassCastException.
     */
    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void facilityAndPaymentListsShowTheHospitalsEntriesInTheChosenLanguage() {
        // The same intent i is reused after the language switch. Only the preference changes, so a
        // different first row shows that the text is chosen by language when the list loads.
        language("en");
        Intent i = new Intent(app(), HospitalDetailFacilityActivity.class).putExtra("id", "rs2");
        HospitalDetailFacilityActivity facilities = Robolectric.buildActivity(HospitalDetailFacilityActivity.class, i).setup().get();
        // The hospital rs2 has four facilities, and the condition keeps the adapter from being
        // read before that load has filled it.
        waitFor(() -> facilities.adapter.getCount() == 4);
        assertEquals("24h Emergency", rowText(facilities.listView, 0, R.id.txtFasilitas));
        assertEquals(View.GONE, facilities.progressBar.getVisibility());

        language("id");
        HospitalDetailFacilityActivity facilitiesId = Robolectric.buildActivity(HospitalDetailFacilityActivity.class, i).setup().get();
        waitFor(() -> facilitiesId.adapter.getCount() == 4);
        assertEquals("IGD 24 Jam", rowText(facilitiesId.listView, 0, R.id.txtFasilitas));

        Intent p = new Intent(app(), HospitalDetailPaymentActivity.class).putExtra("id", "rs2");
        HospitalDetailPaymentActivity payments = Robolectric.buildActivity(HospitalDetailPaymentActivity.class, p).setup().get();
        waitFor(() -> payments.adapter.getCount() == 3);
        // Position 2 is the last of the three payment entries, and its name and type sit in
        // separate views of the same row.
        assertEquals("Asuransi Swasta", rowText(payments.listView, 2, R.id.txtNama));
        assertEquals("Asuransi", rowText(payments.listView, 2, R.id.txtTipe));
    }

    @Test
    public void photoGalleryLoopsWithItsCounterAndCaptions() {
        // Two photos, each with a file name and a caption, passed as a JSON array in the gambar
        // extra.
        String gambar = "[{\"nama\":\"a.jpg\",\"deskripsi_id\":\"Gedung utama\"},{\"nama\":\"b.jpg\",\"deskripsi_id\":\"Lobi\"}]";
        Intent i = new Intent(app(), PhotoViewerActivity.class).putExtra("gambar", gambar);
        PhotoViewerActivity a = Robolectric.buildActivity(PhotoViewerActivity.class, i).setup().get();
        LoopViewPager pager = a.viewPager;
        // With two photos the first one sits at pager item 1, not 0. Items 0 and 3 are the
        // wrap-around slots, so the real pages are items 1 and 2.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pageShows(pager, "1/2", "Gedung utama"));

        // Past the last photo comes the first again, and before the first the last.
        pager.setCurrentItem(3, false);
        // Idling the main looper runs any work posted on the main thread, so the jump from the
        // wrap slot back to a real page has happened before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pageShows(pager, "2/2", "Lobi"));
    }

    /**
     * Finds the page currently in view and compares its counter and caption. The pager is measured
     * and laid out by hand at 480 by 800 so that its children get real left edges. The page in
     * view is the child whose left edge equals the pager's scroll offset. With full-width 480 px
     * pages, item 2 sits at scroll 960.
     */
    static boolean pageShows(LoopViewPager pager, String counter, String caption) {
        shadowOf(Looper.getMainLooper()).idle();
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        for (int c = 0; c < pager.getChildCount(); c++) {
            android.view.ViewGroup page = (android.view.ViewGroup) pager.getChildAt(c);
            if (page.getLeft() != pager.getScrollX()) continue;
            // Relies on child 1 of a page being the counter and child 2 the caption. A change to
            // the order of views in the page layout breaks this check.
            return ((TextView) page.getChildAt(1)).getText().toString().equals(counter)
                    && ((TextView) page.getChildAt(2)).getText().toString().equals(caption);
        }
        // Reached when no child lines up with the scroll offset, for example before any layout has
        // placed the pages.
        return false;
    }

    @Test
    public void descriptionScreenShowsTheHtmlDescription() {
        // The description arrives as HTML in the deskripsi extra. The assertion shows the tags are
        // rendered away, and trim drops the line breaks a rendered paragraph can end with.
        Intent i = new Intent(app(), HospitalDetailDescriptionActivity.class).putExtra("deskripsi", "<p>Rumah sakit <b>umum</b></p>");
        HospitalDetailDescriptionActivity a = Robolectric.buildActivity(HospitalDetailDescriptionActivity.class, i).setup().get();
        assertEquals("Rumah sakit umum", a.policyView.getText().toString().trim());
        assertEquals(a.getString(R.string.hospitals_description), a.getSupportActionBar().getTitle().toString());
    }

    /**
     * Builds the detail screen and blocks until dataLoaded is set, so callers can read fields
     * filled from the server response.
     */
    static HospitalDetailActivity openDetail(String id) {
        Intent i = new Intent(app(), HospitalDetailActivity.class).putExtra("id", id);
        HospitalDetailActivity a = Robolectric.buildActivity(HospitalDetailActivity.class, i).setup().get();
        waitFor(() -> a.dataLoaded);
        return a;
    }

    /**
     * Writes email, uid and login_status in one commit. Tests call it before openDetail when an
     * action on the detail needs an account.
     */
    static void login() {
        app().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE).edit()
                .putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true).commit();
    }

    @Test
    public void hospitalDetailShowsTheHospitalAndOpensItsGalleryAndShare() {
        HospitalDetailActivity a = openDetail("rs2");
        assertEquals("RS Bunda Kasih", a.nameUnscrollView.getText().toString());
        assertEquals("18", a.recommendCountView.getText().toString());
        assertEquals(View.GONE, a.progressBar.getVisibility());

        // The cover image opens the gallery, and its gambar extra is the photo JSON that
        // PhotoViewerActivity reads.
        a.coverImage.performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getStringExtra("gambar").contains("bunda_1.jpg"));

        // The share item starts an ACTION_SEND whose text ends with the hospital's slug path.
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/rumah-sakit/rs-bunda-kasih"));
    }

    @Test
    public void profileTabShowsAddressDescriptionAndStripsWhoseSeeAllOpenTheLists() {
        HospitalDetailActivity a = openDetail("rs2");
        HospitalDetailFragment profile = a.profileFragment;
        // startsWith is used because the location text may continue after the street, district and
        // city.
        assertTrue(profile.locationText.getText().toString().startsWith("Jl. Cikini Raya No. 5, Menteng, Jakarta Pusat"));
        assertEquals("Rumah sakit ibu dan anak di pusat kota.", profile.descriptionText.getText().toString().trim());
        // The profile strips hold the same four facilities and three payments as the full lists in
        // the first test.
        assertEquals(4, profile.facilityAdapter.getItemCount());
        assertEquals(3, profile.paymentAdapter.getItemCount());

        // Each see-all tap records one started Intent, and getNextStartedActivity takes them off
        // in the order they were started.
        profile.seeAllDescriptionText.performClick();
        Intent description = shadowOf(a).getNextStartedActivity();
        assertEquals(HospitalDetailDescriptionActivity.class.getName(), description.getComponent().getClassName());
        assertTrue(description.getStringExtra("deskripsi").contains("pusat kota"));

        profile.seeAllFacilitiesText.performClick();
        Intent facilities = shadowOf(a).getNextStartedActivity();
        assertEquals(HospitalDetailFacilityActivity.class.getName(), facilities.getComponent().getClassName());
        assertEquals("rs2", facilities.getStringExtra("id"));

        profile.seeAllPaymentText.performClick();
        Intent payments = shadowOf(a).getNextStartedActivity();
        assertEquals(HospitalDetailPaymentActivity.class.getName(), payments.getComponent().getClassName());
        assertEquals("rs2", payments.getStringExtra("id"));

        // A tap on the map opens the map screen at the hospital's position, titled with its name.
        profile.onMapClick(null);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals("RS Bunda Kasih", map.getStringExtra("nama"));
        // The latitude is compared with a tolerance of 1e-9, since it travels as a double extra.
        assertEquals(-6.1862, map.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void dokterTabListsTheHospitalsDoctorsAndARowOpensTheDoctor() {
        HospitalDetailActivity a = openDetail("rs2");
        // Tab 1 holds the doctor list.
        a.viewPager.setCurrentItem(1);
        HospitalDetailDoctorFragment doctors = a.doctorFragment;
        // The null check keeps the condition from throwing while the fragment's adapter field is
        // still unset.
        waitFor(() -> doctors.adapter != null && doctors.adapter.getCount() == 2);
        assertEquals("Sari Wulandari", rowText(doctors.listView, 0, R.id.txtNama));

        // Clicks position 1, the second doctor, with no view and id 0. The resulting Intent
        // carries the doctor id, the pid and the hospital id.
        doctors.listView.performItemClick(null, 1, 0);
        Intent doctor = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dalvotix.patient.DoctorDetailActivity", doctor.getComponent().getClassName());
        assertEquals("d4", doctor.getStringExtra("id"));
        assertEquals("p6", doctor.getStringExtra("pid"));
        assertEquals("rs2", doctor.getStringExtra("hid"));
    }

    @Test
    public void inpatientTabLeadsToTheRoomsOnlyWhenTheHospitalTakesInpatients() {
        HospitalDetailActivity a = openDetail("rs2");
        // Tab 2 is the inpatient tab. Idling lets its fragment view be created before roomButton
        // is read.
        a.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        HospitalDetailInpatientFragment inpatient = (HospitalDetailInpatientFragment) a.inpatientFragment;
        assertEquals(View.VISIBLE, inpatient.roomButton.getVisibility());
        inpatient.roomButton.performClick();
        Intent rooms = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dalvotix.patient.RoomListActivity", rooms.getComponent().getClassName());
        assertEquals("rs2", rooms.getStringExtra("id"));
        assertEquals("RS Bunda Kasih", rooms.getStringExtra("nama"));
        assertTrue(rooms.getBooleanExtra("level_inpatient", false));

        // For rs4 the room button stays hidden, which is the case where the hospital takes no
        // inpatients.
        HospitalDetailActivity clinic = openDetail("rs4");
        clinic.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((HospitalDetailInpatientFragment) clinic.inpatientFragment).roomButton.getVisibility());
    }

    @Test
    public void recommendLogsInFirstThenCountsAndReturnsTheNewCount() {
        HospitalDetailActivity a = openDetail("rs2");
        // While logged out, the recommend tap shows a dialog, and its positive button starts
        // LoginActivity instead of recommending.
        a.recommendIcon.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent loginIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        // LoginActivity is built from the exact Intent the detail started, and it logs in against
        // the test server with the account's password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.emailField.setText("budi@example.com");
        login.passwordField.setText("rahasia123");
        login.loginButton.performClick();
        // The login writes the shared preferences, so the detail's own preferences show when it
        // has finished.
        waitFor(() -> AppUtils.isLoggedIn(a.preferences));
        // Delivers RESULT_OK to the detail as if the login screen had returned, which is what
        // sends the recommendation. The shown count is asserted at once, while the recommendCount
        // field is awaited.
        shadowOf(a).receiveResult(loginIntent, Activity.RESULT_OK, null);

        assertEquals("19", a.recommendCountView.getText().toString());
        waitFor(() -> a.recommendCount == 19);
        // A freshly opened detail for rs2 reports isRecommended, so the server kept the
        // recommendation.
        assertTrue(openDetail("rs2").isRecommended);
        // Back press sets the result that the list screen reads: the new count as the rekomendasi
        // string, plus is_recommend.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("19", shadowOf(a).getResultIntent().getStringExtra("rekomendasi"));
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("is_recommend", false));
    }

    @Test
    public void reportIsStoredWithTheDialogsFields() throws Exception {
        // Logs in first so the report is sent with an account.
        login();
        HospitalDetailActivity a = openDetail("rs3");
        // The report menu item opens reportDialog. Only the wrong-data box is checked, so the
        // experience flag should be stored as false.
        shadowOf(a).clickMenuItem(R.id.action_report);
        ((CheckBox) a.reportDialog.findViewById(R.id.checkWrongData)).setChecked(true);
        ((EditText) a.reportDialog.findViewById(R.id.edtReport)).setText("Nomor telepon salah");
        a.reportDialog.findViewById(R.id.txtSubmit).performClick();
        // The dialog closing marks that the submission has returned.
        waitFor(() -> !a.reportDialog.isShowing());

        // Reads the stored reports back and matches JSON substrings. The checks depend on the
        // server writing keys and values with no spaces around the colon.
        String reports = get("/Lapors");
        assertTrue(reports.contains("\"id_purpose\":\"rs3\""));
        assertTrue(reports.contains("\"is_problem_data\":true"));
        assertTrue(reports.contains("\"is_problem_experience\":false"));
        assertTrue(reports.contains("Nomor telepon salah"));
    }

    /**
     * Reads the whole body from the test server's base URL plus path as UTF-8, and
     * try-with-resources closes the stream. A response code of 400 or above makes openStream throw
     * an IOException instead of returning a body.
     */
    String get(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anUnknownHospitalLeavesNoSpinnerOnTheDetailOrItsLists() {
        // The id nope matches no hospital on the server.
        Intent i = new Intent(app(), HospitalDetailActivity.class).putExtra("id", "nope");
        HospitalDetailActivity detail = Robolectric.buildActivity(HospitalDetailActivity.class, i).setup().get();
        // Waits on the hidden spinner because dataLoaded never becomes true here, so openDetail
        // would never return.
        waitFor(() -> detail.progressBar.getVisibility() == View.GONE);
        assertTrue(!detail.dataLoaded);

        Intent f = new Intent(app(), HospitalDetailFacilityActivity.class).putExtra("id", "nope");
        HospitalDetailFacilityActivity facilities = Robolectric.buildActivity(HospitalDetailFacilityActivity.class, f).setup().get();
        waitFor(() -> facilities.progressBar.getVisibility() == View.GONE);
        // An unknown id leaves the list empty and the spinner hidden, with no error row added.
        assertEquals(0, facilities.adapter.getCount());

        Intent p = new Intent(app(), HospitalDetailPaymentActivity.class).putExtra("id", "nope");
        HospitalDetailPaymentActivity payments = Robolectric.buildActivity(HospitalDetailPaymentActivity.class, p).setup().get();
        waitFor(() -> payments.progressBar.getVisibility() == View.GONE);
        assertEquals(0, payments.adapter.getCount());
    }
}
