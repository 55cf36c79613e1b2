/*
 * Robolectric tests that drive the booking, room detail, payment and inpatient ticket screens
 * against the backend from BackendTestBase, and check the refusals, branches and error paths those
 * screens show. The @Before method gives every test a fresh TimerRegistry and a logged-in user.
 * Each test builds an activity, clicks its views and waits with waitFor for the asynchronous
 * result. It then reads the dialog or snackbar text, the next started intent and the booking
 * status stored on the server. The helpers at the end build the intent for the lapsed seed order
 * b2, drive the patient chooser and read the snackbar text.
 */
package com.dalvotix.patient;

import static com.dalvotix.patient.RoomsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.core.ui.TimerRegistry;


import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules, branches and error paths the rooms and payment jobs rest on. */
public class RoomsRulesTest extends BackendTestBase {

    /**
     * Runs before every test. It replaces the shared TimerRegistry instance so each test has its
     * own. It writes the login keys with commit() rather than apply(), so the write finishes
     * before any activity is built.
     */
    @Before
    public void loggedIn() {
        TimerRegistry.instance = new TimerRegistry();
        prefs().edit().putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true).commit();
    }

    /**
     * An order two days ahead must be refused with the "already marked" message and left in status
     * "marked". An order dated yesterday must be refused with the cannot-continue message. Neither
     * case may start an activity.
     */
    @Test
    public void orderDetailContinuesOnlyForTodayOrTomorrow() throws Exception {
        JSONObject later = book("k3", 2);
        BookingDetailPesananActivity d = Robolectric.buildActivity(BookingDetailPesananActivity.class, orderIntent(later, 2)).setup().get();
        waitFor(() -> d.available);
        // Three taps check that the refusal repeats each time and that tapping again neither
        // advances the screen nor changes the stored status.
        for (int tap = 0; tap < 3; tap++) {
            d.continueButton.performClick();
            assertTrue(dialogMessage(), dialogMessage().startsWith("You already marked this hospital"));
        }
        assertNull(shadowOf(d).getNextStartedActivity());
        assertEquals("marked", detail(later.getString("id")).getString("status"));

        // This reuses the same order but overrides "tanggal" with yesterday in ISO form
        // (yyyy-MM-dd, the LocalDate.toString format). Only the date differs from the first case.
        Intent past = orderIntent(later, 2).putExtra("tanggal", LocalDate.now().minusDays(1).toString());
        BookingDetailPesananActivity old = Robolectric.buildActivity(BookingDetailPesananActivity.class, past).setup().get();
        old.continueButton.performClick();
        assertEquals("This book cannot continued", dialogMessage());
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    /**
     * The three refusals are checked in this order: no patient chosen, then a room already taken
     * on that date, then a patient who is already registered.
     */
    @Test
    public void bookingFormRefusesMissingDataAFullRoomAndADoubleBooking() throws Exception {
        LocalDate day = LocalDate.now().plusDays(3);
        // No patient is picked here, so the search must stop at the fill-all-data snackbar.
        BookingActivity empty = Robolectric.buildActivity(BookingActivity.class, bookingIntent("k3", day)).setup().get();
        empty.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> snackbar(empty) != null);
        assertEquals("Please fill all data", snackbar(empty));

        // A ticked k1 booking three days out, held with transferBca, takes k1 for that day before
        // the second form searches it.
        JSONObject other = tickedBooking("k1", 3);
        hold(other.getString("id"), "transferBca");
        BookingActivity full = Robolectric.buildActivity(BookingActivity.class, bookingIntent("k1", day)).setup().get();
        choosePatient(full, 2, "Ani Setiawan");
        full.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> snackbar(full) != null);
        assertEquals("Room on this date is full", snackbar(full));

        BookingActivity twice = Robolectric.buildActivity(BookingActivity.class, bookingIntent("k3", day)).setup().get();
        choosePatient(twice, 1, "Budi Setiawan");
        twice.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> snackbar(twice) != null);
        assertEquals("Patients are already registered", snackbar(twice));
    }

    /**
     * Clearing prefs logs the user out. The booking click must then lead through login, and after
     * a RESULT_OK it must ask about payment. Answering negative must open BookingActivity.
     */
    @Test
    public void kelasRoomAsksAboutPaymentAfterLogin() {
        prefs().edit().clear().commit();
        RoomDetailActivity d = Robolectric.buildActivity(RoomDetailActivity.class, roomIntent("k2", 2)).setup().get();
        waitFor(() -> text(d, R.id.txtRoomPrice).length() > 0);
        d.findViewById(R.id.btnRoomBook).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog click, so the login intent has
        // started before it is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The login keys are written before the result is delivered, so the activity sees a
        // logged-in user when it handles RESULT_OK.
        prefs().edit().putString("email", "budi@example.com").putBoolean("login_status", true).commit();
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Are you going pay", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(d, BookingActivity.class);
    }

    @Test
    public void paymentMethodsFollowTheLanguage() throws Exception {
        // The language is set before the activity is built, and the options must show the
        // Indonesian label in place of the English one.
        prefs().edit().putString("language", "in").commit();
        PaymentSelectionActivity a = Robolectric.buildActivity(PaymentSelectionActivity.class, paymentIntent(tickedBooking("k3", 2))).setup().get();
        waitFor(() -> a.paymentOptionLayout.getChildCount() > 0);
        assertTrue(texts(a.paymentOptionLayout).contains("Transfer Bank"));
        assertFalse(texts(a.paymentOptionLayout).contains("Bank Transfer"));
    }

    @Test
    public void payNowForAnOrderThatLapsedShowsCannotBook() throws Exception {
        // b2's window has passed, so paying must show the cannot-book dialog, start nothing and
        // leave b2 "expired".
        PaymentPaynowActivity a = Robolectric.buildActivity(PaymentPaynowActivity.class, lapsedOrder()).setup().get();
        a.payButton.performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("Sorry this room cannot book", dialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("expired", detail("b2").getString("status"));
    }

    @Test
    public void confirmOfALapsedOrderShowsTheExpiryAndANetworkErrorShowsTheSnackbar() throws Exception {
        PaymentTransferConfirmActivity a = Robolectric.buildActivity(PaymentTransferConfirmActivity.class, lapsedOrder()).setup().get();
        a.confirmPaymentButton.performClick();
        // With a lapsed order the confirm click shows the expiry snackbar, zeroes the countdown to
        // 00:00:00 and marks b2 "expired".
        waitFor(() -> snackbar(a) != null);
        assertEquals("Time to confirm payment has expired", snackbar(a));
        assertEquals("00:00:00", a.expiredWithinText.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("expired", detail("b2").getString("status"));

        // Stopping the server makes the next confirm fail at the network level.
        server.stop();
        a.confirmPaymentButton.performClick();
        // The wait matches the exact text, because the expiry snackbar from the first click may
        // still be showing.
        waitFor(() -> "Connection error please try again".equals(snackbar(a)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void roomDetailLoggedOutHidesThePriceAndReadsTheLanguage() {
        // Prefs are cleared and only the language is kept, so the screen is logged out but in
        // Indonesian.
        prefs().edit().clear().putString("language", "in").commit();
        RoomDetailActivity d = Robolectric.buildActivity(RoomDetailActivity.class, roomIntent("k2", 2)).setup().get();
        waitFor(() -> text(d, R.id.txtRoomPrice).length() > 0);
        assertEquals("Login to see price", text(d, R.id.txtRoomPrice));
        assertEquals("Pembatalan gratis hingga H-1.", text(d, R.id.txtRoomCancelationDetail).trim());
    }

    @Test
    public void checkInDateChangesOnlyBeforeTheBookingExists() throws Exception {
        LocalDate day = LocalDate.now().plusDays(4);
        // The booking intent starts two days ahead. Picking day+4 from the edit icon must rewrite
        // the check-in line as day name, comma, display date.
        BookingActivity a = Robolectric.buildActivity(BookingActivity.class, bookingIntent("k3", LocalDate.now().plusDays(2))).setup().get();
        a.findViewById(R.id.imgEditPesanan).performClick();
        pickDate(a, day);
        assertEquals(dayName(day) + ", " + display(day), text(a, R.id.txtCheckin));

        JSONObject booked = book("k3", 2);
        // Passing the id of an existing booking must hide the edit icon, so the date can no longer
        // change.
        BookingActivity made = Robolectric.buildActivity(BookingActivity.class, bookingIntent("k3", day).putExtra("id", booked.getString("id"))).setup().get();
        assertEquals(View.GONE, made.findViewById(R.id.imgEditPesanan).getVisibility());
    }

    @Test
    public void refundIsOfferedOnlyUntilAboutADayAfterCheckIn() {
        TicketInpatientActivity t = Robolectric.buildActivity(TicketInpatientActivity.class, new Intent().putExtra("id", "b3")).setup().get();
        // The wait ends once the ticket has loaded seed booking b3, whose book id ends in 700103.
        waitFor(() -> t.bookIdView.getText().toString().endsWith("700103"));
        assertEquals("Hospitalized", t.statusView.getText().toString());
        t.refundLinkView.performClick();
        // For b3 the refund dialog opens but its submit button is hidden.
        assertEquals(View.GONE, org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txtSubmit).getVisibility());
    }

    // ---- helpers

    /** Seed booking b2: held with BNI, its payment window already passed. */
    static Intent lapsedOrder() {
        // The extras copy seed order b2: a final price of 825000, expiry time "10:00", book id
        // 700102 and payment by transferBni.
        return new Intent().putExtra("hargaFinal", Double.valueOf(825000)).putExtra("tanggalExpire", "10:00").putExtra("id", "b2")
                .putExtra("bookId", "700102").putExtra("metodePembayaran", "transferBni");
    }

    /** Picks a saved patient in the chooser; the patient form hands it back as saved. */
    static void choosePatient(BookingActivity a, int position, String name) {
        // Waits until both saved patients have loaded, so the chooser has its entries before a
        // position is selected.
        waitFor(() -> a.patientsArray.length() == 2);
        a.findViewById(R.id.imgEditPasien).performClick();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) chooser.findViewById(R.id.spinDay)).setSelection(position);
        // Idling lets the spinner's selection reach the activity before submit is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.txtSubmit).performClick();
        // Submit starts the patient form. Its "id" extra is echoed in the result so the activity
        // matches the returned patient.
        Intent form = shadowOf(a).getNextStartedActivity();
        Intent data = new Intent().putExtra("id", form.getStringExtra("id")).putExtra("nama", name).putExtra("tanggallahir", "1988-05-17")
                .putExtra("tanggallahirview", "17 May 1988").putExtra("genderPasien", 1);
        // Delivers a RESULT_OK with birth date, display date and gender, as the form would after
        // saving.
        shadowOf(a).receiveResult(form, Activity.RESULT_OK, data);
    }

    /**
     * Returns null while no snackbar is attached to the window, which lets the waitFor loops keep
     * polling until one appears.
     */
    static String snackbar(Activity a) {
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }
}
