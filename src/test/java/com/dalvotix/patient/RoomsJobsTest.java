/*
 * Runs the inpatient room jobs and their payment through the app's screens. The jobs covered are
 * the room list and detail, booking a room, the order detail with promo, the booking history with
 * its status routing and paging, the ticket and refund, and payment choice, hold, confirm and
 * countdown. The @Before method resets TimerRegistry and logs in u1. Helpers call the app's
 * repositories directly to move a booking through its states: book gives marked, tickedBooking
 * gives ticked, hold gives holded, and detail reads the result. Screens are built from intents
 * with the extras the app passes, and next() checks each screen an activity starts.
 */
package com.dalvotix.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ui.TimerRegistry;
import app.repository.BookingDetailRepository;
import app.repository.BookingHoldRepository;
import app.repository.BookingRepository2;
import app.repository.BookingTickRepository;

import com.strongloop.android.remoting.adapters.Adapter;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the inpatient rooms and their payment, through the app's screens against the server stand-in. */
public class RoomsJobsTest extends BackendTestBase {

    @Before
    public void loggedIn() {
        // A fresh registry stops countdowns that earlier tests registered through tickedBooking
        // from carrying over.
        TimerRegistry.instance = new TimerRegistry();
        // Every test here runs as u1 unless it clears these preferences itself.
        prefs().edit().putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true).commit();
    }


    // ---- rooms

    static final String RS = "5d253e404529525333e27415";
    /**
     * Room ids mapped to the names the screens show. These fill the "Kamar" and "nama" extras.
     */
    static final java.util.Map<String, String> NAMES = java.util.Map.of("k1", "Paviliun Anggrek", "k2", "Ruang Melati", "k3", "Ruang Mawar");

    @Test
    public void roomListSortsPicksADateAndOpensTheRoom() throws Exception {
        HospitalDetailActivity hospital = HospitalsJobsTest.openDetail(RS);
        // Page 2 of the hospital pager holds the inpatient fragment, and idling lets it bind
        // before its room button is clicked.
        hospital.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((HospitalDetailInpatientFragment) hospital.inpatientFragment).roomButton.performClick();
        // Builds the room list from the intent the hospital started, so it gets the hospital's
        // extras.
        RoomListActivity a = Robolectric.buildActivity(RoomListActivity.class, shadowOf(hospital).getNextStartedActivity()).setup().get();
        waitFor(() -> a.roomAdapter.getCount() == 3);
        assertEquals("RS Medika Utama", a.hospitalText.getText().toString());
        assertEquals("[Paviliun Anggrek, Ruang Melati, Ruang Mawar]", names(a));
        // sorted[i] is the order expected after choosing choices[i], which is ascending,
        // descending, then default. Descending and default give the same order for these rooms.
        String[] sorted = {"[Ruang Mawar, Ruang Melati, Paviliun Anggrek]", "[Paviliun Anggrek, Ruang Melati, Ruang Mawar]", "[Paviliun Anggrek, Ruang Melati, Ruang Mawar]"};
        View[] choices = {a.ascLayout, a.descLayout, a.defaultLayout};
        for (int i = 0; i < 3; i++) {
            shadowOf(a).clickMenuItem(R.id.action_sort);
            choices[i].performClick();
            // c is an effectively final copy of i so the lambda can read it.
            int c = i;
            // The wait also requires the sort dialog to close, so the next menu click opens a new
            // one.
            waitFor(() -> names(a).equals(sorted[c]) && !a.sortDialog.isShowing());
        }
        // The last choice was default, so the stored order is "Default".
        assertEquals("Default", a.sortOrder);

        LocalDate day = LocalDate.now().plusDays(3);
        shadowOf(a).clickMenuItem(R.id.action_date);
        pickDate(a, day);
        // The chosen date shows in "dd MMM yyyy" format (see display).
        assertEquals(display(day), a.dateText.getText().toString());

        // Gets row 0 straight from the adapter with no convertView, so it can be read without a
        // layout pass.
        View row = a.roomAdapter.getView(0, null, a.roomListView);
        // The price uses a dot as the thousands separator, for example 850000 shows as "Rp 850.000
        // /Night".
        assertEquals("Rp 850.000 /Night", ((TextView) row.findViewById(R.id.txtRoomPrice)).getText().toString());
        row.findViewById(R.id.relRoomList).performClick();
        // A row click opens the detail with the chosen date and room id k1. Its book button goes
        // straight to BookingActivity with the same date.
        Intent detail = next(a, RoomDetailActivity.class);
        assertEquals(day.toString(), detail.getStringExtra("tanggal"));
        assertEquals("k1", detail.getStringExtra("id"));
        row.findViewById(R.id.btnRoomBook).performClick();
        assertEquals(day.toString(), next(a, BookingActivity.class).getStringExtra("tanggal"));

        RoomDetailActivity d = Robolectric.buildActivity(RoomDetailActivity.class, detail).setup().get();
        TextView facility4 = d.findViewById(R.id.txtFasilitasFour);
        // The facilities and the title fill at different times, so the wait covers both before the
        // checks.
        waitFor(() -> facility4.getText().length() > 0 && d.getSupportActionBar().getTitle().toString().contains("VIP"));
        assertEquals("Paviliun Anggrek (VIP)", d.getSupportActionBar().getTitle().toString());
        assertEquals("Rp 850.000 /Night", text(d, R.id.txtRoomPrice));
        assertEquals("Free cancellation until one day before.", text(d, R.id.txtRoomCancelationDetail).trim());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnRoomBook).getVisibility());

        d.findViewById(R.id.imgRoomDetail).performClick();
        Intent photos = next(d, PhotoViewerActivity.class);
        // The photos go as a JSON array string in the "gambar" extra. This room has two.
        assertEquals(2, new JSONArray(photos.getStringExtra("gambar")).length());
        d.findViewById(R.id.txtSeeAllFasilitas).performClick();
        RoomDetailFacilityActivity f = Robolectric.buildActivity(RoomDetailFacilityActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // The facilities screen lists all six, while the detail shows only the first few.
        assertEquals(6, ((android.widget.ListView) f.findViewById(R.id.listFacility)).getAdapter().getCount());
    }

    @Test
    public void bookAFreeRoomOpensTheBookingATakenOneCannotBook() throws Exception {
        // Room k3 is free two days from now.
        RoomDetailActivity d = Robolectric.buildActivity(RoomDetailActivity.class, roomIntent("k3", 2)).setup().get();
        waitFor(() -> text(d, R.id.txtRoomPrice).length() > 0);
        d.findViewById(R.id.btnRoomBook).performClick();
        Intent booking = next(d, BookingActivity.class);
        assertEquals("k3", booking.getStringExtra("kamarId"));
        assertEquals(LocalDate.now().plusDays(2).toString(), booking.getStringExtra("tanggal"));

        // Ticking a booking for k1 on the same day makes it taken. Its book button then shows a
        // refusal and starts nothing.
        tickedBooking("k1", 2);
        RoomDetailActivity taken = Robolectric.buildActivity(RoomDetailActivity.class, roomIntent("k1", 2)).setup().get();
        waitFor(() -> text(taken, R.id.txtRoomPrice).length() > 0);
        taken.findViewById(R.id.btnRoomBook).performClick();
        // dialogMessage is null until any AlertDialog exists, so this waits for the refusal.
        waitFor(() -> dialogMessage() != null);
        assertEquals("Sorry this room cannot book", dialogMessage());
        assertNull(shadowOf(taken).getNextStartedActivity());
    }

    @Test
    public void bookLoggedOutGoesThroughLogin() {
        // With the preferences cleared there is no uid, so the book button prompts for login
        // instead of booking.
        prefs().edit().clear().commit();
        RoomDetailActivity d = Robolectric.buildActivity(RoomDetailActivity.class, roomIntent("k1", 2)).setup().get();
        waitFor(() -> text(d, R.id.txtRoomPrice).length() > 0);
        d.findViewById(R.id.btnRoomBook).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent loginIntent = next(d, LoginActivity.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // Marking the login as started for a result by d lets it finish with RESULT_OK instead of
        // opening the home.
        shadowOf(login).setCallingActivity(d.getComponentName());
        login.emailField.setText("budi@example.com");
        login.passwordField.setText("rahasia123");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not pass results between activities, so the result is handed to d by
        // hand, and d then opens the booking.
        shadowOf(d).receiveResult(loginIntent, Activity.RESULT_OK, null);
        next(d, BookingActivity.class);
    }

    @Test
    public void bookingFormTakesBookerAndPatientAndCreatesTheBooking() throws Exception {
        LocalDate day = LocalDate.now().plusDays(2);
        BookingActivity a = Robolectric.buildActivity(BookingActivity.class, bookingIntent("k3", day)).setup().get();
        assertEquals("Ruang Mawar", text(a, R.id.txtKamar));
        // The check-in text is the full day name, a comma, then display(day).
        assertEquals(dayName(day) + ", " + display(day), text(a, R.id.txtCheckin));

        a.findViewById(R.id.imgEditPemesan).performClick();
        BookingDataPemesanActivity booker = Robolectric.buildActivity(BookingDataPemesanActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        booker.edtNama.setText("Budi S");
        booker.edtEmail.setText("budi@example.com");
        booker.edtHandphone.setText("081234567890");
        shadowOf(booker).clickMenuItem(R.id.action_apply);
        waitFor(booker::isFinishing);
        // The booker's result intent is passed back so the booking screen shows the new name.
        shadowOf(a).receiveResult(booker.getIntent(), shadowOf(booker).getResultCode(), shadowOf(booker).getResultIntent());
        assertEquals("Budi S", text(a, R.id.txtNamaPemesan));

        // u1 has two patients, and the chooser below needs them loaded.
        waitFor(() -> a.patientsArray.length() == 2);
        a.findViewById(R.id.imgEditPasien).performClick();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) chooser.findViewById(R.id.spinDay)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.txtSubmit).performClick();
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals("pt1", form.getStringExtra("id"));
        BookingDataPasienActivity patient = Robolectric.buildActivity(BookingDataPasienActivity.class, form).setup().get();
        // The form loads the patient asynchronously, so applying before the name arrives would
        // fail validation.
        waitFor(() -> text(patient, R.id.edtNama).length() > 0);
        shadowOf(patient).clickMenuItem(R.id.action_apply);
        waitFor(patient::isFinishing);
        shadowOf(a).receiveResult(form, shadowOf(patient).getResultCode(), shadowOf(patient).getResultIntent());
        assertEquals("Budi Setiawan", text(a, R.id.txtNamaPasien));

        android.text.Spanned terms = (android.text.Spanned) ((TextView) a.findViewById(R.id.txtTermsCondition)).getText();
        // The terms text carries a ClickableSpan, and calling its onClick stands for a tap on the
        // link.
        terms.getSpans(0, terms.length(), android.text.style.ClickableSpan.class)[0].onClick(a.findViewById(R.id.txtTermsCondition));
        assertEquals("terms_condition", shadowOf(a).getNextStartedActivity().getStringExtra("Purpose"));

        a.findViewById(R.id.btnSearch).performClick();
        Intent order = next(a, BookingDetailPesananActivity.class);
        // The started order detail carries the new booking's id, which is read back from the
        // server.
        JSONObject b = detail(order.getStringExtra("id"));
        // A freshly made booking is "marked"; it becomes "ticked" only when the order detail
        // continues.
        assertEquals("marked", b.getString("status"));
        assertEquals(day.toString(), b.getString("tanggal"));
        assertEquals("pt1", b.getJSONObject("Pasiens").getString("id"));
        assertEquals("Budi S", b.getString("namaPe"));
    }

    @Test
    public void orderDetailShowsTheOrderAndContinuesToPayment() throws Exception {
        BookingDetailPesananActivity d = Robolectric.buildActivity(BookingDetailPesananActivity.class, orderIntent(book("k3", 1), 1)).setup().get();
        // available turns true once the order detail has loaded the booking and checked it.
        waitFor(() -> d.available);
        LocalDate day = LocalDate.now().plusDays(1);
        assertEquals("RS Medika Utama", d.hospitalInfoText.getText().toString());
        assertEquals("Ruang Mawar", d.roomInfoText.getText().toString());
        // The check-in line adds a fixed "(14:00 WIB)" to the day and date.
        assertEquals(dayName(day) + ", " + display(day) + " (14:00 WIB)", d.checkinInfoText.getText().toString());
        assertEquals("Budi Setiawan", d.patientInfoText.getText().toString());
        assertEquals("Rp 150.000", d.roomPriceText.getText().toString());
        assertEquals("-Rp 25.000", d.feePriceText.getText().toString());
        // Total = 150.000 room price minus the 25.000 fee, which gives 125.000. The fee is shown
        // as a negative amount.
        assertEquals("Rp 125.000", d.totalPriceText.getText().toString());

        d.promoImage.performClick();
        Intent promoIntent = shadowOf(d).getNextStartedActivity();
        BookingPromoActivity promo = Robolectric.buildActivity(BookingPromoActivity.class, promoIntent).setup().get();
        promo.promoInput.setText("SEHATINAP");
        shadowOf(promo).clickMenuItem(R.id.action_apply);
        waitFor(promo::isFinishing);
        shadowOf(d).receiveResult(promoIntent, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        // Promo SEHATINAP takes 15.000, so the total becomes 125.000 - 15.000 = 110.000.
        assertEquals("-Rp 15.000", d.promoFeeText.getText().toString());
        assertEquals("Rp 110.000", d.totalPriceText.getText().toString());

        // Continue ticks the booking on the server and opens payment with the final price and
        // expiry.
        d.continueButton.performClick();
        Intent pay = next(d, PaymentSelectionActivity.class);
        assertEquals(110000.0, pay.getDoubleExtra("hargaFinal", 0), 0.1);
        assertEquals("ticked", detail(d.orderId).getString("status"));
        // The expiry passed to payment is the server's tanggalPesan for the ticked booking.
        assertEquals(detail(d.orderId).getString("tanggalPesan"), pay.getStringExtra("tanggalExpire"));
    }

    @Test
    public void editGoesBackToTheBookingAndLeavingCancelsIt() throws Exception {
        BookingDetailPesananActivity d = Robolectric.buildActivity(BookingDetailPesananActivity.class, orderIntent(book("k3", 2), 2)).setup().get();
        waitFor(() -> d.available);
        d.editButton.performClick();
        // Edit goes back to BookingActivity with extras for the same order.
        Intent edit = next(d, BookingActivity.class);

        BookingActivity a = Robolectric.buildActivity(BookingActivity.class, edit).setup().get();
        a.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Searching from the edited booking reopens the same order id instead of making a new
        // booking.
        assertEquals(d.orderId, shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        BookingActivity again = Robolectric.buildActivity(BookingActivity.class, edit).setup().get();
        // A second booking screen with the same intent tests leaving the order.
        again.onBackPressed();
        assertEquals("Leaving this page will cancel your order", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // Confirming the leave cancels the booking on the server and finishes with RESULT_OK.
        assertEquals("canceled", detail(d.orderId).getString("status"));
    }

    @Test
    public void inpatientBookingsRouteByStatusAndRefresh() throws Exception {
        // Adds three bookings in different states: marked (k3 in 3 days), ticked (k2 in 4 days),
        // and ticked then held (k3 in 6 days). With the three seeded ones this gives 6 rows.
        JSONObject marked = book("k3", 3), ticked = tickedBooking("k2", 4), holded = tickedBooking("k3", 6);
        hold(holded.getString("id"), "transferBni");
        BookingHistoryActivity h = Robolectric.buildActivity(BookingHistoryActivity.class, new Intent().putExtra("Purpose", "inpatient")).setup().get();
        app.booking.InpatientBookingFragment f = h.inpatientFragment;
        waitFor(() -> f.adapter.getItemCount() == 6);
        // Purpose "inpatient" opens the history on page 1.
        assertEquals(1, h.viewPager.getCurrentItem());
        assertEquals("Ticket issued", status(f, "700101"));
        assertEquals("Book expired", status(f, "700102"));
        assertEquals("Waiting room notification", status(f, marked.getString("bookId")));
        // After one second, highlightBookId names one of the two bookings with running timers. Its
        // timer shows under an hour left, for example "00:59:59".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String counting = f.adapter.highlightBookId;
        assertTrue(counting.equals(ticked.getString("bookId")) || counting.equals(holded.getString("bookId")));
        assertTrue(row(f, counting).txtTimer.getText().toString().matches("00:5\\d:\\d\\d"));

        // Each status opens its own screen: marked opens the order detail, ticked opens payment,
        // holded opens the transfer confirm, and the issued 700101 opens the ticket.
        String[] rows = {marked.getString("bookId"), ticked.getString("bookId"), holded.getString("bookId"), "700101"};
        Class<?>[] screens = {BookingDetailPesananActivity.class, PaymentSelectionActivity.class, PaymentTransferConfirmActivity.class, TicketInpatientActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(f, rows[i]);
            next(h, screens[i]);
        }
        tap(f, "700102");
        // An expired booking opens nothing and explains why in a dialog.
        assertEquals("Your book already expired", dialogMessage());

        book("k1", 7);
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(f.swipeRefresh)).onRefresh();
        // The refresh must both add the row and turn its spinner off.
        waitFor(() -> f.adapter.getItemCount() == 7 && !f.swipeRefresh.isRefreshing());
    }

    @Test
    public void ticketShowsTheStayAndSendsTheRefundRequest() throws Exception {
        BookingHistoryActivity h = Robolectric.buildActivity(BookingHistoryActivity.class, new Intent().putExtra("Purpose", "inpatient")).setup().get();
        app.booking.InpatientBookingFragment f = h.inpatientFragment;
        // u1 starts with three seeded inpatient bookings.
        waitFor(() -> f.adapter.getItemCount() == 3);
        tap(f, "700101");
        Intent ticketIntent = next(h, TicketInpatientActivity.class);
        TicketInpatientActivity t = Robolectric.buildActivity(TicketInpatientActivity.class, ticketIntent).setup().get();
        // The ticket text ends with the book id once the ticket has loaded.
        waitFor(() -> t.bookIdView.getText().toString().endsWith("700101"));
        LocalDate day = LocalDate.now().plusDays(5);
        assertEquals("RS Medika Utama", t.hospitalView.getText().toString());
        // The ticket date uses the full month name ("dd MMMM yyyy"), unlike display's short one.
        assertEquals(dayName(day) + ", " + day.format(DateTimeFormatter.ofPattern("dd MMMM yyyy")), t.dateView.getText().toString());
        assertEquals("Ticket issued", t.statusView.getText().toString());
        assertEquals("Ruang Melati", t.bedNameView.getText().toString());
        assertEquals("Budi Setiawan", t.patientNameView.getText().toString());
        assertTrue(t.addressView.getText().toString().startsWith("Jl."));

        t.roomLinkView.performClick();
        Intent room = shadowOf(t).getNextStartedActivity();
        // From a ticket the room opens with Purpose "not-book", and the detail then hides its book
        // button.
        assertEquals("not-book", room.getStringExtra("Purpose"));
        RoomDetailActivity r = Robolectric.buildActivity(RoomDetailActivity.class, room).setup().get();
        waitFor(() -> text(r, R.id.txtRoomPrice).length() > 0);
        assertEquals(View.GONE, r.findViewById(R.id.btnRoomBook).getVisibility());
        t.addressView.performClick();
        Intent map = next(t, HospitalMapsActivity.class);
        // The latitude is sent as a serializable Double and compared as an object.
        assertEquals(t.latitude, (Double) map.getSerializableExtra("latitude"));

        t.refundLinkView.performClick();
        // Submitting the refund dialog sends the request.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txtSubmit).performClick();
        waitFor(() -> "Your refund request will be processed after the hospital has checked it.".equals(dialogMessage()));
        // The neutral button of the success alert closes the ticket with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // Passing that result to the history makes it reload, and 700101 then shows the refund
        // status.
        shadowOf(h).receiveResult(ticketIntent, Activity.RESULT_OK, null);
        waitFor(() -> f.adapter.getItemCount() == 3 && "Awaiting refund verification".equals(status(f, "700101")));
    }

    @Test
    public void inpatientBookingsPageOnScrollAndBadgeNewOnes() throws Exception {
        // Nine bookings on days 11 to 19, with k3 on even days and k2 on odd days. With the three
        // seeded ones that makes 12, of which the first page shows 10.
        for (int d = 1; d <= 9; d++) book(d % 2 == 0 ? "k3" : "k2", 10 + d);
        // This preference entry is set before the history is built. The tab badge then reads "1"
        // and row 700105 shows its new marker.
        app.util.AppUtils.markBookCounted(prefs(), "I700105");
        BookingHistoryActivity h = Robolectric.buildActivity(BookingHistoryActivity.class, new Intent()).setup().get();
        app.booking.InpatientBookingFragment f = h.inpatientFragment;
        waitFor(() -> f.adapter.getItemCount() == 10 && h.inpatientCounter.getVisibility() == View.VISIBLE);
        assertEquals("1", h.inpatientCounter.getText().toString());
        // Clicking the inpatient tab header selects pager page 1.
        h.findViewById(R.id.relInpatient).performClick();
        assertEquals(1, h.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, row(f, "700105").txtNew.getVisibility());

        f.bookingRecycler.scrollToPosition(9);
        // Scrolling past the last row triggers loading the next page, which has 2 more rows.
        f.bookingRecycler.scrollBy(0, 500);
        waitFor(() -> f.adapter.getItemCount() == 12);
        tap(f, "700105");
        // Tapping the new booking clears the badge.
        assertEquals(View.GONE, h.inpatientCounter.getVisibility());
    }

    // ---- payment

    @Test
    public void chooseMethodCountsDownAndOpensPayNow() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        PaymentSelectionActivity a = Robolectric.buildActivity(PaymentSelectionActivity.class, paymentIntent(tick)).setup().get();
        // The payment options arrive from the server, so the test waits for the first one.
        waitFor(() -> a.paymentOptionLayout.getChildCount() > 0);

        // The currency formatter may put a non-breaking space after "Rp", so it is replaced before
        // comparing.
        assertEquals("Rp 125.000", a.transferAmountView.getText().toString().replace('\u00a0', ' '));
        assertEquals("Booking ID: " + tick.getString("bookId"), a.bookingIdView.getText().toString());
        // For a tanggal shaped "YYYY-MM-DDTHH:MM:SS", characters 11 to 15 are the "HH:MM"
        // deadline.
        assertEquals("Please complete the payment before " + tick.getString("tanggal").substring(11, 16), a.pleaseCompleteView.getText().toString());
        String shown = texts(a.paymentOptionLayout);
        // Only the methods the server offers are listed; OVO is not among them.
        assertTrue(shown, shown.contains("Bank Transfer") && shown.contains("BCA") && shown.contains("Permata VA") && !shown.contains("OVO"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after opening, the countdown shows under an hour left.
        assertTrue(a.expiredWithinView.getText().toString(), a.expiredWithinView.getText().toString().matches("00:5\\d:\\d\\d"));

        // rowWith returns the first option row whose text has "BCA".
        rowWith(a.paymentOptionLayout, "BCA").performClick();
        Intent next = next(a, PaymentPaynowActivity.class);
        assertEquals("transferBca", next.getStringExtra("metodePembayaran"));

        a.onBackPressed();
        // Back from payment returns to the home with FLAG_ACTIVITY_CLEAR_TOP, dropping the screens
        // in between.
        Intent home = next(a, HomeActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void payNowHoldsTheRoomWithTheMethod() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        PaymentPaynowActivity a = Robolectric.buildActivity(PaymentPaynowActivity.class,
                paymentIntent(tick).putExtra("metodePembayaran", "transferBca")).setup().get();
        // The pay screen shows its terms as soon as it is created.
        assertTrue(a.termsOneText.getText().length() > 0);

        // Pay holds the booking on the server with the chosen method before it opens the transfer
        // confirm.
        a.payButton.performClick();
        Intent next = next(a, PaymentTransferConfirmActivity.class);
        assertEquals("transferBca", next.getStringExtra("metodePembayaran"));
        JSONObject b = detail(tick.getString("id"));
        assertEquals("holded", b.getString("status"));
        assertEquals("transferBca", b.getString("metodeBayar"));
    }

    @Test
    public void confirmTransferMarksThePaymentAndGoesHome() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        // The booking is held first, as pay now would, so the confirm screen can load the bank
        // account for the method.
        hold(tick.getString("id"), "transferBca");
        PaymentTransferConfirmActivity a = Robolectric.buildActivity(PaymentTransferConfirmActivity.class,
                paymentIntent(tick).putExtra("metodePembayaran", "transferBca")).setup().get();
        waitFor(() -> a.accountNumberText.getText().length() > 0);
        assertEquals("BCA", a.recipientBankText.getText().toString());
        assertEquals("5270123456", a.accountNumberText.getText().toString());
        assertEquals("PT Dalvotix Sehat", a.recipientNameText.getText().toString());

        // Confirming marks the payment and goes home, and the booking becomes "booked".
        a.confirmPaymentButton.performClick();
        next(a, HomeActivity.class);
        assertEquals("booked", detail(tick.getString("id")).getString("status"));
    }

    @Test
    public void countdownRunsToZero() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        PaymentTransferConfirmActivity a = Robolectric.buildActivity(PaymentTransferConfirmActivity.class,
                paymentIntent(tick).putExtra("metodePembayaran", "transferBca")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String first = a.expiredWithinText.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The countdown text changes between two one-second ticks.
        assertNotEquals(first, a.expiredWithinText.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        // After 61 more minutes the countdown stops at "00:00:00" and never goes below zero.
        assertEquals("00:00:00", a.expiredWithinText.getText().toString());
    }

    // ---- helpers

    static DalvotixApplication app() {
        return (DalvotixApplication) RuntimeEnvironment.getApplication();
    }

    /** Books a room for patient pt1 of user u1 in days from today, through the app's repository. */
    static JSONObject book(String kamarId, int days) throws Exception {
        // The same fields BookingActivity sends: booker name, email and phone, user, date and
        // patient pt1.
        JSONObject o = new JSONObject().put("namaPe", "Budi Setiawan").put("emailPe", "budi@example.com").put("hpPe", "081234567890")
                .put("uid", "u1").put("tanggal", LocalDate.now().plusDays(days).toString()).put("id_patient", "pt1")
                .put("kamarId", kamarId);
        AtomicReference<JSONObject> r = new AtomicReference<>();
        // The callback throws on error, so a refused booking fails the test instead of waiting.
        app().getRestAdapter().createRepository(BookingRepository2.class).bookRoom(o, callback(r));
        waitFor(() -> r.get() != null);
        return r.get();
    }

    /** A booking that went to payment (startTick), as the order detail does. */
    static JSONObject tickedBooking(String kamarId, int days) throws Exception {
        JSONObject b = book(kamarId, days);
        AtomicReference<JSONObject> r = new AtomicReference<>();
        // startTick moves the booking to payment, as the order detail's continue does.
        app().getRestAdapter().createRepository(BookingTickRepository.class).startTick(b.getString("id"), callback(r));
        waitFor(() -> r.get() != null);
        // The deadline is registered under the book id so screens built later find a running
        // timer.
        TimerRegistry.getInstance().addTimer(r.get().getString("tanggal"), b.getString("bookId"));
        // Returns the tick reply (with tanggal and hargaFinal, read by paymentIntent) plus the
        // booking's id and bookId.
        return r.get().put("id", b.getString("id")).put("bookId", b.getString("bookId"));
    }

    static int position(app.booking.InpatientBookingFragment f, String bookId) {
        // Searches the adapter's bookings in order, and a missing book id fails the test.
        for (int i = 0; i < f.adapter.getItemCount(); i++) if (f.adapter.getBooking(i).optString("bookId").equals(bookId)) return i;
        throw new AssertionError("no booking " + bookId);
    }

    static app.booking.BookingAdapter.BookingHolder row(app.booking.InpatientBookingFragment f, String bookId) {
        // A fresh holder is created and bound to the booking's position, so its texts can be read
        // even when the row is off screen.
        app.booking.BookingAdapter.BookingHolder holder = f.adapter.onCreateViewHolder(f.bookingRecycler, 0);
        f.adapter.onBindViewHolder(holder, position(f, bookId));
        return holder;
    }

    static String status(app.booking.InpatientBookingFragment f, String bookId) {
        return row(f, bookId).txtStatus.getText().toString();
    }

    static void tap(app.booking.InpatientBookingFragment f, String bookId) {
        int p = position(f, bookId);
        // The row must be scrolled into view and laid out before findViewHolderForAdapterPosition
        // can return its holder.
        f.bookingRecycler.scrollToPosition(p);
        shadowOf(Looper.getMainLooper()).idle();
        f.bookingRecycler.findViewHolderForAdapterPosition(p).itemView.performClick();
    }

    static Intent bookingIntent(String kamarId, LocalDate day) {
        // Also stores the user name and phone in the preferences before it builds the extras
        // BookingActivity starts with.
        prefs().edit().putString("username", "Budi Setiawan").putString("hp", "081234567890").commit();
        return new Intent().putExtra("Rumahsakit", "RS Medika Utama").putExtra("Kamar", NAMES.get(kamarId)).putExtra("tanggal", day.toString())
                .putExtra("TanggalRuangans", display(day)).putExtra("rsId", RS).putExtra("kamarId", kamarId).putExtra("harga", "150000").putExtra("bpjs", false);
    }

    /** The extras BookingActivity sends to the order detail once the booking is made. */
    static Intent orderIntent(JSONObject booked, int days) throws Exception {
        LocalDate day = LocalDate.now().plusDays(days);
        return new Intent().putExtra("Rumahsakit", "RS Medika Utama").putExtra("Kamar", "Ruang Mawar").putExtra("tanggal", day.toString())
                .putExtra("TanggalRuangans", "17 May 1988").putExtra("namaPasien", "Budi Setiawan").putExtra("checkin", display(day))
                .putExtra("harga", "150000").putExtra("id", booked.getString("id")).putExtra("convinience", booked.getString("convinience"))
                .putExtra("bookId", booked.getString("bookId"));
    }

    /** Taps a day in the shown date picker, then OK. */
    static void pickDate(Activity a, LocalDate day) {
        // Idling lets the picker fragment opened by the menu click commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) a.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The picker's month is zero-based, so java.time's 1 to 12 is reduced by one.
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    static String dayName(LocalDate day) {
        // Uses the default locale, so the expected text matches what the screens format.
        return day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.getDefault());
    }

    static Intent roomIntent(String kamarId, int days) {
        LocalDate day = LocalDate.now().plusDays(days);
        return new Intent().putExtra("Rumahsakit", "RS Medika Utama").putExtra("tanggal", day.toString()).putExtra("TanggalRuangans", display(day))
                .putExtra("rsId", RS).putExtra("id", kamarId).putExtra("nama", NAMES.get(kamarId)).putExtra("level_inpatient", true).putExtra("Purpose", "book");
    }

    static String display(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
    }

    static String names(RoomListActivity a) {
        List<String> n = new ArrayList<>();
        // Names in the adapter's current row order, which is what the sort checks compare.
        for (int i = 0; i < a.roomAdapter.rooms.length(); i++) n.add(a.roomAdapter.rooms.optJSONObject(i).optString("nama"));
        return n.toString();
    }

    /** The next screen the activity starts (waiting for it), which must be of that class. */
    static Intent next(Activity a, Class<?> screen) {
        // Waits for a started screen, then consumes it, so the next call sees the one after it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JSONObject detail(String id) {
        AtomicReference<JSONObject> r = new AtomicReference<>();
        // Reads the booking as the server holds it now, and any error fails the test.
        app().getRestAdapter().createRepository(BookingDetailRepository.class).getBookingDetail(id, callback(r));
        waitFor(() -> r.get() != null);
        return r.get();
    }

    static void hold(String id, String method) {
        AtomicReference<JSONObject> r = new AtomicReference<>();
        app().getRestAdapter().createRepository(BookingHoldRepository.class).holdRoom(id, method, callback(r));
        // Waits for the hold reply, so the booking is held before the test goes on.
        waitFor(() -> r.get() != null);
    }

    static Intent paymentIntent(JSONObject tick) throws Exception {
        // Builds the extras the payment screens start with: final price, expiry, booking id and
        // book id.
        return new Intent().putExtra("hargaFinal", Double.valueOf(tick.getDouble("hargaFinal"))).putExtra("tanggalExpire", tick.getString("tanggal"))
                .putExtra("id", tick.getString("id")).putExtra("bookId", tick.getString("bookId"));
    }

    static Adapter.JsonObjectCallback callback(AtomicReference<JSONObject> r) {
        return new Adapter.JsonObjectCallback() {
            @Override public void onSuccess(JSONObject response) { r.set(response); }
            // Any repository error fails the test, since these helpers expect the server to accept
            // each call.
            @Override public void onError(Throwable t) { throw new AssertionError(t); }
        };
    }

    static String texts(View v) {
        // Each TextView adds its text and a newline, collected depth first across nested groups.
        if (v instanceof TextView) return ((TextView) v).getText().toString() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View rowWith(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            // Checks only direct children that are ViewGroups and returns the first whose text
            // contains the given string.
            if (c instanceof ViewGroup && texts(c).contains(text)) return c;
        }
        throw new AssertionError("no row with " + text);
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null instead of failing when no dialog has been shown yet, so a wait can poll
        // it.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }
}
