/*
 * Robolectric tests that drive the doctor-appointment screens from start to finish: booking, promo
 * codes, ticket actions, QR check-in, booking history and card-photo uploads. Each test builds
 * activities with Robolectric, clicks through them, and then reads the outcome back from the
 * backend through the app's own repositories (myAppointments, ticket) or through raw HTTP calls. A
 * screen started for a result is always handled in the same order: clickFor captures the launch
 * intent, the child activity is built from it and made to finish, and returnTo delivers its result
 * to the caller. The @Before method logs in user u1, so the appointment queries filter by that
 * uid. The @After method clears the S3 URL and scanner-frame system properties.
 */
package com.dalvotix.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

/** The doctor appointment jobs through the app's screens against the server stand-in. */
public class AppointmentsJobsTest extends BackendTestBase {
    // Wednesdays 16:00-20:00 at RS Medika Utama, no appointment yet
    static final String PRACTICE = "p4", DOCTOR = "d2", HOSPITAL = "5d253e404529525333e27415";

    /**
     * Runs before each test. It writes the login keys with commit(), which writes synchronously,
     * so the activities built afterwards read a logged-in u1.
     */
    @Before
    public void loggedIn() {
        prefs().edit().putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true)
                .putString("username", "Budi Setiawan").putString("hp", "081234567890").commit();
    }

    /**
     * Fills every part of the booking form in the order the screen offers them, then books and
     * follows the success dialog home.
     */
    @Test
    public void bookAnAppointment() throws Exception {
        AppointmentActivity a = openAppointment();
        // a missing part is marked and refused
        a.searchButton.performClick();
        // Clicking book on an empty form must not post anything. posted() stays at 0 because the
        // appointment count still equals the four seeded ones.
        assertEquals(0, posted());

        pickFirstOpenSlot(a);
        // The picked slot's time must show, and the patient name comes from the username stored at
        // login.
        assertFalse(a.timeText.getText().toString().isEmpty());
        assertEquals("Budi Setiawan", a.patientNameText.getText().toString());

        Intent booker = clickFor(a, a.editBookerText, BookingDataPemesanActivity.class);
        BookingDataPemesanActivity b = Robolectric.buildActivity(BookingDataPemesanActivity.class, booker).setup().get();
        b.edtHandphone.setText("081299990000");
        shadowOf(b).clickMenuItem(R.id.action_apply);
        // The apply item may save before finishing, so the test waits for isFinishing before
        // handing the result back.
        waitFor(b::isFinishing);
        // The last argument is null because the apply click already happened through clickMenuItem
        // above.
        returnTo(a, booker, b, null);
        assertEquals("081299990000", a.bookerPhoneText.getText().toString());

        Intent pay = clickFor(a, a.editPaymentMethodText, BookingDataPaymentActivity.class);
        BookingDataPaymentActivity p = Robolectric.buildActivity(BookingDataPaymentActivity.class, pay).setup().get();
        p.relPribadi.performClick();
        // menu(...) is an argument, so Java evaluates it before returnTo's body runs. The payment
        // screen is therefore finishing before returnTo asserts it.
        returnTo(a, pay, p, menu(p, R.id.action_apply));
        assertEquals("Personal costs", a.paymentInfoText.getText().toString());

        Intent covid = clickFor(a, a.editContactFactorText, BookingDataCovidActivity.class);
        BookingDataCovidActivity c = Robolectric.buildActivity(BookingDataCovidActivity.class, covid).setup().get();
        // Sets six spinners to position 1 and the last one to position 2. idle() then lets the
        // selection listeners run before the result is taken.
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
        waitFor(() -> latestDialog() != null);
        AlertDialog done = latestDialog();
        assertTrue(text(done).contains("Appointment with the doctor made"));
        // The first entry of the u1 list is the appointment just made, because the seed holds none
        // for this practice.
        JSONObject made = myAppointments().getJSONObject(0);
        assertEquals(PRACTICE, made.getJSONObject("Prakteks").getString("id"));
        assertEquals("Langsung", made.getString("payment_method"));
        assertEquals("081299990000", made.getString("hp"));
        // The complaint sent to the server starts with the typed text and has the answers from the
        // COVID screen appended after a newline. The whole complaint is used as the failure
        // message.
        assertTrue(made.getString("complaint"), made.getString("complaint").startsWith("Sakit kepala\n Dalam 14 hari"));
        assertFalse(made.getString("complaint").contains("probable"));

        // The positive button of the success dialog leaves for HomeActivity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }


    /**
     * Uses practice p3 at rs2. HABIS is refused with the max-use reason, while KONSUL20 is
     * accepted and carried into the booking.
     */
    @Test
    public void promoCodeAppliesOrShowsItsReason() {
        AppointmentActivity a = openAppointment(new Intent(appointmentIntent()).putExtra("id", "p3").putExtra("hid", "rs2").putExtra("slug", "rs-bunda-kasih"));
        Intent promo = clickFor(a, a.editPromoText, BookingPromoActivity.class);
        BookingPromoActivity p = Robolectric.buildActivity(BookingPromoActivity.class, promo).setup().get();
        p.promoInput.setText("HABIS");
        menu(p, R.id.action_apply);
        // The reason text is filled only when the reply arrives. By then the progress bar must be
        // hidden again.
        waitFor(() -> p.infoText.getText().length() > 0);
        assertEquals("Promo not for this max use", p.infoText.getText().toString());
        assertEquals(android.view.View.GONE, p.progressBar.getVisibility());

        p.promoInput.setText("KONSUL20");
        menu(p, R.id.action_apply);
        waitFor(p::isFinishing);
        returnTo(a, promo, p, null);
        assertEquals("KONSUL20", a.promoCodeText.getText().toString());
        pickFirstOpenSlot(a);
        // Sets the payment method field directly, so the payment screen is not needed for this
        // booking.
        a.paymentMethod = "Langsung";
        a.searchButton.performClick();
        waitFor(() -> latestDialog() != null);
        // A KONSUL20 booking is stored with a promoCut of 20000. optInt yields 0 if the field is
        // missing, so a missing cut fails the test.
        assertEquals(20000, myAppointments().optJSONObject(0).optInt("promoCut"));
    }

    /**
     * Each code is tried on a fresh promo screen for practice p4. KONSUL20, accepted for p3 above,
     * must be refused here as not for this practice. The code itself is the failure message, so a
     * failing case names itself.
     */
    @Test
    public void promoReasons() {
        String[][] cases = {{"SEHATINAP", "Promo not for this order"}, {"KONSUL20", "Promo not for this practice"},
                {"AKHIRTAHUN", "Promo not for this date"}, {"LAMA", "Sorry your promo code is expired"}};
        for (String[] c : cases) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), BookingPromoActivity.class).putExtra("place", HOSPITAL)
                    .putExtra("for", "appointment").putExtra("doctor", DOCTOR).putExtra("practice", PRACTICE);
            BookingPromoActivity p = Robolectric.buildActivity(BookingPromoActivity.class, i).setup().get();
            p.promoInput.setText(c[0]);
            menu(p, R.id.action_apply);
            waitFor(() -> p.infoText.getText().length() > 0);
            assertEquals(c[0], c[1], p.infoText.getText().toString());
        }
    }

    /**
     * Opens ticket j3 and checks its fields. Confirming must finish the screen with RESULT_OK and
     * leave the ticket booked and confirmed.
     */
    @Test
    public void ticketShowsAndConfirms() {
        Activity t = openTicket("j3");
        assertEquals("RS Bunda Kasih", textOf(t, R.id.txtHospital));
        assertEquals("dr. Sari Wulandari Sp.A", textOf(t, R.id.txtDoctor).trim());
        // endsWith is used because the booking-id view shows more text before the id.
        assertTrue(textOf(t, R.id.txtBookId).endsWith("DLV20261201-200103"));
        assertEquals("Confirm appointment now", textOf(t, R.id.txtStatus));
        assertEquals("Ani Setiawan", textOf(t, R.id.txtPatientName));
        assertEquals("09:00 - 12:00", textOf(t, R.id.txtEstimate));
        t.findViewById(R.id.relConfirm).performClick();
        waitFor(t::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        JSONObject j = ticket("j3");
        assertEquals("booked", j.optString("status"));
        assertTrue(j.optBoolean("confirmed"));
    }

    /**
     * The first cancel is declined, so the status stays booked. The second cancel shows a new
     * dialog, which latestDialog now returns, and accepting it cancels the ticket.
     */
    @Test
    public void ticketCancelsAfterYes() {
        Activity t = openTicket("j1");
        t.findViewById(R.id.relCancel).performClick();
        AlertDialog ask = latestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("booked", ticket("j1").optString("status"));
        t.findViewById(R.id.relCancel).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(t::isFinishing);
        assertEquals("canceled", ticket("j1").optString("status"));
    }

    /**
     * For ticket j4 the confirm area starts a new AppointmentActivity instead of confirming. It
     * passes practice p7 as id and the old ticket as last_id.
     */
    @Test
    public void ticketReschedulesCallsAndShowsTheWay() {
        Activity t = openTicket("j4");
        t.findViewById(R.id.relConfirm).performClick();
        Intent again = shadowOf(t).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("p7", again.getStringExtra("id"));
        assertEquals("j4", again.getStringExtra("last_id"));
        AppointmentActivity a = openAppointment(again);
        assertEquals("Klinik Sehat Sentosa", a.hospitalText.getText().toString());
        // The reopened booking screen builds seven day labels for its schedule.
        assertTrue(a.dayLabels.length == 7);

        // Each remaining action starts an intent that is checked by type only: a dial intent with
        // a tel: URI, a map URL carrying daddr=, and the QR check-in screen.
        t.findViewById(R.id.relCall).performClick();
        Intent dial = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
        t.findViewById(R.id.relMap).performClick();
        assertTrue(shadowOf(t).getNextStartedActivity().getData().toString().contains("daddr="));
        t.findViewById(R.id.relQR).performClick();
        assertEquals(QRCheckInActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Seeds a confirmed appointment for today at rs4. A scan of rs4's QR checks it in, and a
     * second scan of the same code fails.
     */
    @Test
    public void qrCheckInChecksInOrFails() throws Exception {
        server("POST", "/Janjis", new JSONObject().put("uid", "u1").put("pasienTocId", "pt1").put("praktekFkId", "p7").put("rumahSakitId", "rs4")
                .put("date", java.time.LocalDate.now().toString()).put("status", "booked").put("confirmed", true)
                .put("mulai", "800").put("selesai", "1400").put("estimateTime", "820"));
        grantCamera();
        QRCheckInActivity c = Robolectric.buildActivity(QRCheckInActivity.class).setup().get();
        // The list fills asynchronously. Two rows are expected once the seeded appointment is
        // included.
        waitFor(() -> c.appointmentAdapter.getItemCount() == 2);
        // A RecyclerView creates no child views until it is measured and laid out. Without these
        // two calls getChildCount() would be 0 and rows would stay empty.
        c.appointmentList.measure(0, 0);
        c.appointmentList.layout(0, 0, 1000, 2000);
        String rows = "";
        for (int i = 0; i < c.appointmentList.getChildCount(); i++)
            rows += ((android.widget.TextView) c.appointmentList.getChildAt(i).findViewById(R.id.txtClinic)).getText() + ";";
        assertTrue(rows, rows.contains("Klinik Sehat Sentosa;"));

        // The QR's receiverId is rs4, the same id as the seeded appointment's rumahSakitId.
        QRScannerActivity s = scan(c, "{\"receiverId\":\"rs4\"}");
        waitFor(s::isFinishing);
        // scan() only peeked at the for-result launch, so it is still queued here and can be taken
        // to pair the scanner's result with it.
        returnTo(c, shadowOf(c).getNextStartedActivityForResult().intent, s, null);
        assertTrue(text(latestDialog()), text(latestDialog()).contains("berhasil check-in") && text(latestDialog()).contains("Klinik Sehat Sentosa")
                && text(latestDialog()).contains("dr. Rudi Hartono"));
        // A successful check-in moves the appointment's status from booked to waiting.
        assertEquals("waiting", myAppointments().getJSONObject(0).getString("status"));

        QRScannerActivity again = scan(c, "{\"receiverId\":\"rs4\"}");
        waitFor(again::isFinishing);
        returnTo(c, shadowOf(c).getNextStartedActivityForResult().intent, again, null);
        // The same appointment is now waiting, so scanning the same QR again ends in the failure
        // dialog.
        assertTrue(text(latestDialog()).contains("gagal check-in"));
    }

    /**
     * A company QR read by a connected patient starts the booking screen with the package, the
     * hours and the company payment already filled in.
     */
    @Test
    public void companyQrOpensThePrefilledAppointment() {
        prefs().edit().putBoolean("patientConnected", true).commit();
        grantCamera();
        // The frame property is set before the scanner is built, so the scanner reads this QR when
        // it starts.
        System.setProperty(com.budiyev.android.codescanner.CodeScanner.FRAME_PROPERTY, qrFrame("{\"receiverId\":\"5e2eb6b2a976d4377354dd92\"}"));
        ActivityController<QRScannerActivity> sc = Robolectric.buildActivity(QRScannerActivity.class).setup();
        // peek does not consume the launch, so the getNext call below still returns it.
        waitFor(() -> shadowOf(sc.get()).peekNextStartedActivity() != null);
        Intent booking = shadowOf(sc.get()).getNextStartedActivity();
        assertEquals("company", booking.getStringExtra("payment_method"));
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, booking).setup().get();
        assertEquals("MCU A Maret 2020", a.packageText.getText().toString());
        assertEquals("10:00-18:00", a.timeText.getText().toString());
        assertEquals("Company", a.paymentInfoText.getText().toString());
    }

    @Test
    public void historyListsAppointmentsAndOpensTheTicket() throws Exception {
        // The stored counter-book holds one seen doctor entry under D and one inpatient entry
        // under I.
        prefs().edit().putString("counter-book", "{\"D\":{\"DLV20261201-200103\":true},\"I\":{\"700101\":true}}").commit();
        BookingHistoryActivity h = Robolectric.buildActivity(BookingHistoryActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = h.doctorFragment.getView().findViewById(R.id.recyclerBookingHistoryInpatient);
        // Four rows match the four seeded appointments.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // opening the history counts the doctor entries as seen; the inpatient badge stays
        assertEquals(android.view.View.GONE, h.doctorCounter.getVisibility());
        assertEquals("1", h.inpatientCounter.getText().toString());
        // The list is measured and laid out so that its rows exist as child views and can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        android.view.View row = null;
        java.util.List<String> records = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            records.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.txtMrPasien)).getText().toString());
            // The row showing the unconfirmed status is kept for the click below. If several rows
            // match, the last one wins.
            if (((android.widget.TextView) list.getChildAt(i).findViewById(R.id.txtStatus)).getText().toString().equals("Confirm appointment now"))
                row = list.getChildAt(i);
        }
        assertNotNull(row);
        // Budi's record number at RS Medika Utama
        assertTrue(records.toString(), records.contains("MR-0012345"));
        assertEquals("RS Bunda Kasih", ((android.widget.TextView) row.findViewById(R.id.txtHospital)).getText().toString());
        row.performClick();
        Intent ticket = shadowOf(h).getNextStartedActivity();
        assertEquals(TicketDoctorActivity.class.getName(), ticket.getComponent().getClassName());
        // Clicking the row opens TicketDoctorActivity with the ticket id and the patient's birth
        // date already formatted for display.
        assertEquals("j3", ticket.getStringExtra("id"));
        // Ani's birth date, 2016-02-03
        assertEquals("03 February 2016", ticket.getStringExtra("tanggallahir"));
        // the older home sends "inpatient book" for the inpatient tab; the server stand-in answers
        // only once that screen is left, and the late replies land on the closed screen without a crash
        whileServerWaits(() -> {
            // An intent whose Purpose is "inpatient book" selects tab index 1. The screen is then
            // torn down with pause, stop and destroy while the requests are still unanswered.
            org.robolectric.android.controller.ActivityController<BookingHistoryActivity> older =
                    Robolectric.buildActivity(BookingHistoryActivity.class, new Intent().putExtra("Purpose", "inpatient book")).setup();
            assertEquals(1, older.get().viewPager.getCurrentItem());
            older.pause().stop().destroy();
        });
    }

    @Test
    public void bpjsUploadsTheCardAndReferralPhotos() throws Exception {
        // Points S3 uploads at the test server's /s3 path. clearSettings removes this property
        // again after the test.
        System.setProperty("s3.url", server.host() + "/s3");
        AppointmentActivity a = openAppointment();
        // Waits until the booking screen has flagged the BPJS option as selected. Only then is the
        // payment screen opened.
        waitFor(() -> a.bpjsSelected);
        Intent pay = clickFor(a, a.editPaymentMethodText, BookingDataPaymentActivity.class);
        BookingDataPaymentActivity p = Robolectric.buildActivity(BookingDataPaymentActivity.class, pay).setup().get();
        // The payment screen fetches an s3Id asynchronously. Photos are picked only after it is
        // set.
        waitFor(() -> !p.s3Id.isEmpty());
        p.relBpjs.performClick();
        // For the card slot and then the first referral slot: open the picker dialog, choose the
        // gallery, check that an ACTION_PICK is started, and answer it with a new 64 by 40 PNG
        // file.
        for (android.view.View slot : new android.view.View[]{p.relBpjsCard, p.relBpjsReferral1}) {
            slot.performClick();
            p.dialog.findViewById(R.id.linGallery).performClick();
            Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            java.io.File photo = java.io.File.createTempFile("card", ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
            shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        }

        menu(p, R.id.action_apply);
        // Robolectric only records started services, so each upload's TransferService is built and
        // given startCommand by hand. The loop runs once for each of the two photos.
        for (int n = 0; n < 2; n++) { // the card, then the referral letter
            Intent[] upload = {null};
            // A one-element array holds the polled intent because a lambda can only capture
            // effectively final locals. Every poll consumes a started service, so services other
            // than TransferService are dropped on the way.
            waitFor(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                    && upload[0].getComponent() != null && upload[0].getComponent().getClassName().endsWith("TransferService"));
            Robolectric.buildService(com.amazonaws.mobileconnectors.s3.transferutility.TransferService.class, upload[0]).create().startCommand(0, 1);
        }
        waitFor(p::isFinishing);
        // The result intent lists one stored name for each uploaded photo.
        assertEquals(2, shadowOf(p).getResultIntent().getStringArrayListExtra("gambar").size());
        for (String stored : shadowOf(p).getResultIntent().getStringArrayListExtra("gambar"))
            assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(server.host() + "/s3/bpjs.health-app.example/" + stored).openConnection()).getResponseCode());
        String name = shadowOf(p).getResultIntent().getStringArrayListExtra("gambar").get(0);
        returnTo(a, pay, p, null);
        assertEquals("BPJS", a.paymentInfoText.getText().toString());
        // The first stored name is carried back into the booking screen's pictureData.
        assertEquals(name, a.pictureData.getString(0));
    }

    /**
     * Adds eight more appointments on top of the four seeded ones, 12 in all. The first page shows
     * 10, and scrolling past the end loads the other 2.
     */
    @Test
    public void historyPagesOnScroll() throws Exception {
        // The days run from 2 to 9 ahead of today, which gives eight bookings with distinct id_ext
        // values.
        for (int d = 2; d <= 9; d++)
            server("POST", "/Janjis", new JSONObject().put("uid", "u1").put("pasienTocId", "pt1").put("praktekFkId", "p7").put("rumahSakitId", "rs4")
                    .put("date", java.time.LocalDate.now().plusDays(d).toString()).put("status", "booked").put("mulai", "800").put("selesai", "1400")
                    .put("estimateTime", "800").put("id_ext", "DLV2026-" + d));
        BookingHistoryActivity h = Robolectric.buildActivity(BookingHistoryActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = h.doctorFragment.getView().findViewById(R.id.recyclerBookingHistoryInpatient);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Scrolling to the last row and then 500 pixels further reaches the end of the list. That
        // is where the next page is requested, taking the count from 10 to 12.
        list.scrollToPosition(9);
        list.scrollBy(0, 500);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // pull to refresh reloads page 0; a failed one stops the spinner and shows the retry panel
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = h.doctorFragment.getView().findViewById(R.id.swipeContainer);
        // The refresh listener, obtained through HospitalsListTest.listener, is called directly.
        // The reload shows page 0 only, so the count falls back to 10.
        HospitalsListTest.listener(pull).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Once the server is stopped, the next refresh cannot load.
        server.stop();
        // Sets the spinner on first, so assertFalse below proves that the failure path turns it
        // off.
        pull.setRefreshing(true);
        HospitalsListTest.listener(pull).onRefresh();
        waitFor(() -> h.doctorFragment.getView().findViewById(R.id.linNoConnection).getVisibility() == android.view.View.VISIBLE);
        assertFalse(pull.isRefreshing());
    }

    // ---- rules

    @Test
    public void aPickedPatientReplacesTheShownOne() {
        AppointmentActivity a = openAppointment();
        a.editPatientText.performClick();
        // Picks spinner position 2 when the first list entry has id pt1, and position 1 otherwise.
        int other = a.patientList.optJSONObject(0).optString("id").equals("pt1") ? 2 : 1;
        a.patientSpinner.setSelection(other);
        idle();
        a.patientDialog.findViewById(R.id.txtSubmit).performClick();
        Intent form = shadowOf(a).getNextStartedActivityForResult().intent;
        // The for-result launch is also recorded as a plain started activity. Popping it keeps the
        // queue clear of this launch.
        shadowOf(a).getNextStartedActivity();
        assertEquals(BookingDataPasienActivity.class.getName(), form.getComponent().getClassName());
        BookingDataPasienActivity f = Robolectric.buildActivity(BookingDataPasienActivity.class, form).setup().get();
        // The form loads the patient asynchronously. Waiting for a non-empty name keeps the edit
        // below from being overwritten by the load.
        waitFor(() -> textOf(f, R.id.edtNama).length() > 0);
        ((android.widget.EditText) f.findViewById(R.id.edtNama)).setText("Ani Setiawati");
        shadowOf(f).clickMenuItem(R.id.action_apply);
        waitFor(f::isFinishing);
        returnTo(a, form, f, null);
        assertEquals("Ani Setiawati", a.patientNameText.getText().toString());
        assertEquals(shadowOf(f).getResultIntent().getStringExtra("id"), a.patientId);
    }

    /**
     * For practice p3 the calendar field is moved forward a year before the schedule dialog opens.
     * Day index 2 must then be marked unavailable with its message, and no shown slot may be
     * enabled.
     */
    @Test
    public void offDaysAndPastSlotsCannotBePicked() {
        AppointmentActivity a = openAppointment(new Intent(appointmentIntent()).putExtra("id", "p3").putExtra("hid", "rs2").putExtra("slug", "rs-bunda-kasih"));
        a.calendar.add(java.util.Calendar.YEAR, 1);
        a.editScheduleText.performClick();
        a.daySpinner.setSelection(2);
        idle();
        // p3's doctor is away the day after tomorrow
        assertTrue(a.dayUnavailable[2]);
        assertEquals("Doctor unavailable or no schedule", ((android.widget.TextView) a.timeLayout.getChildAt(0)).getText().toString());
        for (int day = 0; day < 7; day++) {
            a.daySpinner.setSelection(day);
            idle();
            // The time area's first child is the radio group only on days with slots. On other
            // days it holds the unavailable message, and that day is skipped.
            if (a.timeLayout.getChildAt(0) == a.radioGroup)
                for (RadioButton b : a.radioButtons) assertFalse(b.getText().toString(), b.isEnabled());
        }
    }

    /**
     * After a slot is picked, the schedule dialog is reopened and a different day is only viewed.
     * Submitting without a new pick must keep the originally picked date.
     */
    @Test
    public void aDayOnlyLookedAtKeepsThePickedSlotsDay() throws Exception {
        AppointmentActivity a = openAppointment();
        pickFirstOpenSlot(a);
        String picked = a.scheduleDay.getString("date");
        a.editScheduleText.performClick();
        // Moves to day 1 only when day 0 is the picked date, so the day now viewed always differs
        // from the picked one.
        if (a.scheduleDays.getJSONObject(0).getString("date").equals(picked)) a.daySpinner.setSelection(1);
        idle();
        a.scheduleDialog.findViewById(R.id.txtSubmit).performClick();
        a.paymentMethod = "Langsung";
        a.searchButton.performClick();
        waitFor(() -> latestDialog() != null);
        // The first ten characters of the stored date are its yyyy-MM-dd part, compared with the
        // picked date.
        assertEquals(picked, myAppointments().getJSONObject(0).getString("date").substring(0, 10));
    }

    /**
     * Logs in as u2, whose account has no patient of its own. The screen must still open, with an
     * empty patient name.
     */
    @Test
    public void anAccountWithoutItsOwnPatientOpensTheAppointment() {
        prefs().edit().putString("email", "citra@example.com").putString("uid", "u2").commit();
        AppointmentActivity a = openAppointment();
        assertEquals("", a.patientNameText.getText().toString());
    }

    /**
     * Books once and declines the dialog through its negative button. This shares the booking and
     * then goes home.
     */
    @Test
    public void theSameDayIsNotBookedTwiceAndANetworkErrorClearsTheSlot() {
        AppointmentActivity a = openAppointment();
        pickFirstOpenSlot(a);
        a.paymentMethod = "Langsung";
        a.searchButton.performClick();
        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
        // The share launch appears both as a for-result launch and as a plain started activity
        // carrying ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A second booking of the same slot is refused, and posted() shows that only one
        // appointment was added.
        a.searchButton.performClick();
        waitFor(() -> text(latestDialog()).equals("This appointment already made"));
        assertEquals(1, posted());

        ((DalvotixApplication) a.getApplication()).restAdapter = new com.strongloop.android.loopback.RestAdapter(a, "http://127.0.0.1:1/api");
        // The REST adapter now points at loopback port 1, so the booking request fails. The screen
        // then reports a full slot and clears the picked time.
        a.searchButton.performClick();
        waitFor(() -> text(latestDialog()).equals("Your selected time slot is already full"));
        assertEquals("", a.timeText.getText().toString());
    }

    /**
     * For Company and then Insurance: apply the choice, then reopen the payment screen and apply
     * it without touching anything. The shown choice must stay the same.
     */
    @Test
    public void aReopenedPaymentScreenKeepsTheChoice() {
        AppointmentActivity a = openAppointment();
        waitFor(() -> a.bpjsSelected);
        for (String shown : new String[]{"Company", "Insurance"}) {
            Intent pay = clickFor(a, a.editPaymentMethodText, BookingDataPaymentActivity.class);
            BookingDataPaymentActivity p = Robolectric.buildActivity(BookingDataPaymentActivity.class, pay).setup().get();
            if (shown.equals("Company")) p.relPerusahaan.performClick(); else p.relAsuransi.performClick();
            returnTo(a, pay, p, menu(p, R.id.action_apply));
            Intent again = clickFor(a, a.editPaymentMethodText, BookingDataPaymentActivity.class);
            BookingDataPaymentActivity q = Robolectric.buildActivity(BookingDataPaymentActivity.class, again).setup().get();
            returnTo(a, again, q, menu(q, R.id.action_apply));
            assertEquals(shown, a.paymentInfoText.getText().toString());
        }
    }

    /**
     * Starts the COVID screen with answers passed as extras. Applying must return the same values,
     * and the follow-up field for strRiwayatLN stays hidden for the given "Tidak".
     */
    @Test
    public void covidAnswersComeBackAsGiven() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BookingDataCovidActivity.class).putExtra("strRiwayatLN", "Tidak")
                .putExtra("strInfoRiwayatLN", "").putExtra("strKontakSuspek", "Tidak Tahu").putExtra("strKontakKonfirmasi", "Tidak")
                .putExtra("strLabelHewan", "Tidak").putExtra("strLabelPetugas", "Iya").putExtra("strFaskes", "Tidak").putExtra("strIspa", "Tidak");
        BookingDataCovidActivity c = Robolectric.buildActivity(BookingDataCovidActivity.class, i).setup().get();
        idle();
        assertEquals(android.view.View.GONE, c.infoRiwayatLNLayout.getVisibility());
        menu(c, R.id.action_apply);
        Intent back = shadowOf(c).getResultIntent();
        assertEquals("Tidak", back.getStringExtra("strRiwayatLN"));
        assertEquals("Tidak Tahu", back.getStringExtra("strKontakSuspek"));
        assertEquals("Iya", back.getStringExtra("strLabelPetugas"));
    }

    /**
     * A QR whose text is "hello" carries no receiverId, and the scanner shows its not-registered
     * message.
     */
    @Test
    public void anUnknownQrIsNotRegistered() {
        grantCamera();
        System.setProperty(com.budiyev.android.codescanner.CodeScanner.FRAME_PROPERTY, qrFrame("hello"));
        Robolectric.buildActivity(QRScannerActivity.class).setup();
        waitFor(() -> latestDialog() != null);
        assertEquals("Maaf, QR code yang di scan tidak terdaftar", text(latestDialog()));
    }

    // ---- helpers

    @org.junit.After
    public void clearSettings() {
        // System properties are shared by the whole JVM. Clearing both after each test keeps a
        // frame or S3 URL set by one test from reaching the next.
        System.clearProperty("s3.url");
        System.clearProperty(com.budiyev.android.codescanner.CodeScanner.FRAME_PROPERTY);
    }

    /**
     * Builds the default booking intent for practice p4, doctor d2 and the HOSPITAL id, with the
     * display extras the booking screen reads.
     */
    static Intent appointmentIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), AppointmentActivity.class).putExtra("rs", "RS Medika Utama")
                .putExtra("gambar_profil", "andi.jpg").putExtra("nama", "dr. Andi Pratama Sp.PD").putExtra("id", PRACTICE)
                .putExtra("dId", DOCTOR).putExtra("hid", HOSPITAL).putExtra("slug", "rs-medika-utama");
    }

    AppointmentActivity openAppointment() {
        return openAppointment(appointmentIntent());
    }

    AppointmentActivity openAppointment(Intent i) {
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, i).setup().get();
        // The day labels, patient labels and patient id are filled asynchronously. Every test
        // reads at least one of them right after opening, so all three must be non-null before the
        // activity is returned.
        waitFor(() -> a.dayLabels != null && a.patientLabels != null && a.patientId != null);
        return a;
    }

    /** Opens the schedule dialog and picks the first slot not yet past on a working day. */
    static void pickFirstOpenSlot(AppointmentActivity a) {
        // Tries each day in order. A day is skipped when it has no radio buttons, when its group
        // is empty, or when its time area shows something other than the group, such as the
        // unavailable message.
        a.editScheduleText.performClick();
        for (int day = 0; day < a.dayLabels.length; day++) {
            a.daySpinner.setSelection(day);
            idle();
            if (a.radioButtons == null || a.radioGroup.getChildCount() == 0 || a.timeLayout.getChildAt(0) != a.radioGroup) continue;
            for (RadioButton b : a.radioButtons) {
                if (b.isEnabled()) {
                    // The first enabled button is clicked and the dialog submitted, so the pick
                    // takes effect. Reaching the end without a pick fails the test.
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
        // The click must start the screen for a result. The same launch is also queued as a plain
        // started activity, and popping it keeps later getNextStartedActivity checks, such as the
        // one for HomeActivity, from seeing it.
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static MenuItem menu(Activity a, int id) {
        // A RoboMenuItem with just the id is enough, because onOptionsItemSelected is called
        // directly without an inflated menu. The item is returned so that the call can sit inside
        // returnTo's argument list.
        MenuItem item = new RoboMenuItem(id);
        a.onOptionsItemSelected(item);
        return item;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Intent started, Activity done, Object unused) {
        // The child must already be finishing. The original intent is passed back so that the
        // caller's onActivityResult gets the matching request code along with the child's result
        // code and data.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static AlertDialog latestDialog() {
        // Returns the most recently shown dialog, or null when none has been shown, which is why
        // the tests wait for a non-null value.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(AlertDialog d) {
        // String.valueOf turns a null message into the text "null". contains and equals checks on
        // it then fail instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    Activity openTicket(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TicketDoctorActivity.class).putExtra("id", id);
        Activity t = Robolectric.buildActivity(TicketDoctorActivity.class, i).setup().get();
        // The ticket screen hides progressBusy once its data has loaded, so fields can be read as
        // soon as this returns.
        waitFor(() -> t.findViewById(R.id.progressBusy).getVisibility() == android.view.View.GONE);
        return t;
    }

    static String textOf(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    JSONObject ticket(String id) {
        // The repository answers through a callback. The AtomicReference carries the reply to the
        // waiting test thread. An error stores an empty object, so the wait still ends and
        // optString reads "".
        AtomicReference<JSONObject> out = new AtomicReference<>();
        ((DalvotixApplication) RuntimeEnvironment.getApplication()).getRestAdapter().createRepository(JanjiTicketRepository.class)
                .fetchTicket(id, new Adapter.JsonObjectCallback() {
                    @Override public void onSuccess(JSONObject r) { out.set(r); }
                    @Override public void onError(Throwable t) { out.set(new JSONObject()); }
                });
        waitFor(() -> out.get() != null);
        return out.get();
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A camera frame (binary PGM) showing a QR code of the given text, made with zxing. */
    static String qrFrame(String text) {
        try {
            // Encodes the text as a QR matrix of 300 by 300 modules.
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            java.io.File f = java.io.File.createTempFile("frame", ".pgm");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                // Writes the binary PGM header: magic P5, width and height, and a maximum gray of
                // 255. For a 300 by 300 matrix the header is followed by 90 000 pixel bytes.
                out.write(("P5\n" + m.getWidth() + " " + m.getHeight() + "\n255\n").getBytes("US-ASCII"));
                // Rows are written top to bottom, and each row left to right. A set module becomes
                // 0, which is black, and an unset one 255, which is white.
                for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) out.write(m.get(x, y) ? 0 : 255);
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            // The checked exceptions from encoding and file writing become an AssertionError, so
            // callers need no throws clause and a failure shows up as a test failure.
            throw new AssertionError(e);
        }
    }

    /** Opens the scanner from the check-in screen with the given QR in front of the camera. */
    static QRScannerActivity scan(QRCheckInActivity c, String qr) {
        // The frame must be set before the scanner activity is built, since the scanner reads it
        // at startup.
        System.setProperty(com.budiyev.android.codescanner.CodeScanner.FRAME_PROPERTY, qrFrame(qr));
        menu(c, R.id.action_add);
        // Only peeked, so that the test can later take the same launch with
        // getNextStartedActivityForResult and pair the scanner's result with it. The plain copy is
        // popped on the next line.
        Intent i = shadowOf(c).peekNextStartedActivityForResult().intent;
        shadowOf(c).getNextStartedActivity();
        return Robolectric.buildActivity(QRScannerActivity.class, i).setup().get();
    }

    /** Arranges data on the server stand-in through its plain model routes. */
    void server(String method, String path, JSONObject body) throws Exception {
        // Sends a raw request to the server's model route with the JSON body.
        java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        h.setRequestMethod(method);
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        // The body has to be written before getResponseCode, because that call sends the request
        // and reads the reply. The assertion requires status 200.
        h.getOutputStream().write(body.toString().getBytes("UTF-8"));
        assertEquals(200, h.getResponseCode());
    }

    JSONArray myAppointments() {
        // Lists u1's appointments through the app's repository. An error yields an empty array, so
        // posted() would then return -4.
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
        // Counts the appointments added during the test by subtracting the four seeded ones. For
        // example, five listed gives 1.
        return myAppointments().length() - 4;
    }
}
