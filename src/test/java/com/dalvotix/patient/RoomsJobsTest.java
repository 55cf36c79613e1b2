package com.dalvotix.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ui.TimerRegistry;
import app.repository.BookingDetailRepository;
import app.repository.BookingHoldRepository;
import app.repository.BookingRepository2;
import app.repository.BookingTickRepository;

import com.strongloop.android.remoting.adapters.Adapter;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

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
        TimerRegistry.instance = new TimerRegistry();
        prefs().edit().putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true).commit();
    }

    // ---- payment (issue 10)

    @Test
    public void chooseMethodCountsDownAndOpensPayNow() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        PaymentSelectionActivity a = Robolectric.buildActivity(PaymentSelectionActivity.class, paymentIntent(tick)).setup().get();
        waitFor(() -> a.paymentOptionLayout.getChildCount() > 0);

        assertEquals("Rp 125.000", a.transferAmountView.getText().toString().replace('\u00a0', ' '));
        assertEquals("Booking id" + tick.getString("bookId"), a.bookingIdView.getText().toString());
        assertEquals("Please complete the payment before " + tick.getString("tanggal").substring(11, 16), a.pleaseCompleteView.getText().toString());
        String shown = texts(a.paymentOptionLayout);
        assertTrue(shown, shown.contains("Bank Transfer") && shown.contains("BCA") && shown.contains("Permata VA") && !shown.contains("OVO"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.expiredWithinView.getText().toString(), a.expiredWithinView.getText().toString().matches("00:5\\d:\\d\\d"));

        rowWith(a.paymentOptionLayout, "BCA").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentPaynowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("transferBca", next.getStringExtra("metodePembayaran"));

        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }


    @Test
    public void payNowHoldsTheRoomWithTheMethod() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        PaymentPaynowActivity a = Robolectric.buildActivity(PaymentPaynowActivity.class,
                paymentIntent(tick).putExtra("metodePembayaran", "transferBca")).setup().get();
        assertTrue(a.termsOneText.getText().length() > 0);

        a.payButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentTransferConfirmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("transferBca", next.getStringExtra("metodePembayaran"));
        JSONObject b = detail(tick.getString("id"));
        assertEquals("holded", b.getString("status"));
        assertEquals("transferBca", b.getString("metodeBayar"));
    }

    @Test
    public void confirmTransferMarksThePaymentAndGoesHome() throws Exception {
        JSONObject tick = tickedBooking("k3", 2);
        hold(tick.getString("id"), "transferBca");
        PaymentTransferConfirmActivity a = Robolectric.buildActivity(PaymentTransferConfirmActivity.class,
                paymentIntent(tick).putExtra("metodePembayaran", "transferBca")).setup().get();
        waitFor(() -> a.accountNumberText.getText().length() > 0);
        assertEquals("BCA", a.recipientBankText.getText().toString());
        assertEquals("5270123456", a.accountNumberText.getText().toString());
        assertEquals("PT Dalvotix Sehat", a.recipientNameText.getText().toString());

        a.confirmPaymentButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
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
        assertNotEquals(first, a.expiredWithinText.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("00:00:00", a.expiredWithinText.getText().toString());
    }

    // ---- helpers


    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    static DalvotixApplication app() {
        return (DalvotixApplication) RuntimeEnvironment.getApplication();
    }

    /** Books a room for patient pt1 of user u1 in days from today, through the app's repository. */
    static JSONObject book(String kamarId, int days) throws Exception {
        JSONObject o = new JSONObject().put("namaPe", "Budi Setiawan").put("emailPe", "budi@example.com").put("hpPe", "081234567890")
                .put("uid", "u1").put("tanggal", LocalDate.now().plusDays(days).toString()).put("id_patient", "pt1")
                .put("kamarId", kamarId);
        AtomicReference<JSONObject> r = new AtomicReference<>();
        app().getRestAdapter().createRepository(BookingRepository2.class).bookRoom(o, callback(r));
        waitFor(() -> r.get() != null);
        return r.get();
    }

    /** A booking that went to payment (startTick), as the order detail does. */
    static JSONObject tickedBooking(String kamarId, int days) throws Exception {
        JSONObject b = book(kamarId, days);
        AtomicReference<JSONObject> r = new AtomicReference<>();
        app().getRestAdapter().createRepository(BookingTickRepository.class).startTick(b.getString("id"), callback(r));
        waitFor(() -> r.get() != null);
        TimerRegistry.getInstance().addTimer(r.get().getString("tanggal"), b.getString("bookId"));
        return r.get().put("id", b.getString("id")).put("bookId", b.getString("bookId"));
    }

    static JSONObject detail(String id) {
        AtomicReference<JSONObject> r = new AtomicReference<>();
        app().getRestAdapter().createRepository(BookingDetailRepository.class).getBookingDetail(id, callback(r));
        waitFor(() -> r.get() != null);
        return r.get();
    }

    static void hold(String id, String method) {
        AtomicReference<JSONObject> r = new AtomicReference<>();
        app().getRestAdapter().createRepository(BookingHoldRepository.class).holdRoom(id, method, callback(r));
        waitFor(() -> r.get() != null);
    }

    static Intent paymentIntent(JSONObject tick) throws Exception {
        return new Intent().putExtra("hargaFinal", Double.valueOf(tick.getDouble("hargaFinal"))).putExtra("tanggalExpire", tick.getString("tanggal"))
                .putExtra("id", tick.getString("id")).putExtra("bookId", tick.getString("bookId"));
    }

    static Adapter.JsonObjectCallback callback(AtomicReference<JSONObject> r) {
        return new Adapter.JsonObjectCallback() {
            @Override public void onSuccess(JSONObject response) { r.set(response); }
            @Override public void onError(Throwable t) { throw new AssertionError(t); }
        };
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View rowWith(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c instanceof ViewGroup && texts(c).contains(text)) return c;
        }
        throw new AssertionError("no row with " + text);
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }
}
