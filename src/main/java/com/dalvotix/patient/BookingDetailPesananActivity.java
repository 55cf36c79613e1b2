/*
 * Shows a booking summary before payment and lets the user apply a promo, go back to edit the
 * booking, or continue. Starting values come from the launching Intent and are read before the
 * views are filled. A detail request by orderId then fills in the ids, patient and booker data,
 * the availability flag and the server's final and promo prices. The shared totalPrice is written
 * from the extras, then by the server, then by a promo result, and the last value written is the
 * one sent to payment. Continuing starts a tick request only when the check-in day is today or
 * tomorrow and the server marked it available.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.BookingDetailRepository;
import app.repository.BookingTickRepository;
import app.core.ui.TimerRegistry;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookingDetailPesananActivity extends AppCompatActivity implements View.OnClickListener {
    public int gender;
    /**
     * Set only from the server's isAvailable flag, so it stays false until loadBookingDetail
     * succeeds and no tick can start before then.
     */
    public boolean available;
    public String hospitalName;
    public String checkinTime;
    /**
     * birthDateView is read from the "TanggalRuangans" extra and shown as the patient's birth
     * date.
     */
    public String roomName, birthDateView;
    public String checkinInfo;
    public String bookId;
    public String feeInfo;
    public String patientName;
    public String hospitalId;
    public String bookingDate;
    public String orderId;
    public String price;
    public String roomId;
    public Double convenienceFee;
    public Double bookingPrice;
    /**
     * First computed as harga minus convinience in readIntentExtras, then replaced by the server's
     * hargaFinal, then by a promo result's hargaFinal when it is non-zero; startBookingTick sends
     * whichever value was written last.
     */
    public Double totalPrice;
    public Double promoCut;
    public String promoCode;
    public String birthDate;
    public String bookerName;
    public String bookerEmail;
    public String bookerPhone;
    public String medicalRecordNo;
    public String patientId;
    /**
     * Formatted date of the day before the booking date, used as the argument of the dialog shown
     * for bookings further ahead.
     */
    public String dayBeforeLabel;
    /**
     * bookingCalendar and today are both built from year, month and day only, so both sit at
     * midnight and equals and before compare whole days.
     */
    public Calendar bookingCalendar;
    public Calendar dayBeforeCalendar;
    public Calendar today;

    public Toolbar toolbar;
    public TextView hospitalText;
    public TextView hospitalInfoText;
    public TextView checkinText;
    public TextView checkinInfoText;
    public TextView roomText;
    public TextView roomInfoText;
    public TextView roomExtraText;
    public TextView priceDetailText;
    public TextView orderRoomText;
    public TextView taxText;
    public TextView progressText;
    public TextView feeLabel;
    public TextView roomPriceText;
    public TextView taxPriceText;
    public TextView feePriceText;
    public TextView totalLabel;
    public TextView totalPriceText;
    public TextView patientText;
    public TextView patientInfoText;
    public TextView birthDateText;
    public TextView birthDateInfoText;
    public TextView noticeText;
    public TextView promoLabel;
    public TextView promoInfoText;
    public TextView promoCodeInfoText;
    public TextView promoCodeText;
    public TextView promoCutText;
    public TextView promoFeeText;

    public ImageView promoImage;
    public LinearLayout detailLayout;
    public Button continueButton, editButton;
    public ProgressBar progressBar;

    public int sdkVersion;
    public Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detailpesanan);

        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        sdkVersion = Build.VERSION.SDK_INT;
        Calendar systemCalendar = Calendar.getInstance();
        // Rebuilding from the date fields drops the current time of day, so a booking for today
        // equals this value exactly.
        today = new GregorianCalendar(systemCalendar.get(Calendar.YEAR),
            systemCalendar.get(Calendar.MONTH),
            systemCalendar.get(Calendar.DATE)
        );

        // readIntentExtras must run first because initViews formats bookingDate, checkinTime and
        // the prices it sets. setupToolbar needs the toolbar found by initViews. loadBookingDetail
        // runs last because its callback writes into the views.
        readIntentExtras();
        initViews();
        setupToolbar();
        loadBookingDetail();
    }

    // initialize toolbar to the view
    public final void setupToolbar() {
        SpannableString s = new SpannableString(getResources().getString(R.string.booking));
        // The span covers the whole title, from 0 to its length, so the full text uses the custom
        // font.
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The toolbar must be installed before getSupportActionBar is called, so that the calls
        // below configure this toolbar's bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    // initialize view control
    public final void initViews() {
        hospitalText = (TextView) findViewById(R.id.txtHospital);
        hospitalInfoText = (TextView) findViewById(R.id.txtHospitalInfo);
        checkinText = (TextView) findViewById(R.id.txtCheckin);
        checkinInfoText = (TextView) findViewById(R.id.txtCheckinInfo);
        roomText = (TextView) findViewById(R.id.txtRoom);
        roomInfoText = (TextView) findViewById(R.id.txtRoomInfo);
        roomExtraText = (TextView) findViewById(R.id.txtRoomExtra1);
        priceDetailText = (TextView) findViewById(R.id.txtRincianHarga);
        orderRoomText = (TextView) findViewById(R.id.txtPesananKamar);
        taxText = (TextView) findViewById(R.id.txtPajak);
        progressText = (TextView) findViewById(R.id.txtProgressBook);
        feeLabel = (TextView) findViewById(R.id.txtFee);
        roomPriceText = (TextView) findViewById(R.id.txtHargaPesananKamar);
        taxPriceText = (TextView) findViewById(R.id.txtHargaPajak);
        feePriceText = (TextView) findViewById(R.id.txtHargaFee);
        totalLabel = (TextView) findViewById(R.id.txtTotal);
        totalPriceText = (TextView) findViewById(R.id.txtHargaTotal);
        patientText = (TextView) findViewById(R.id.txtPasien);
        patientInfoText = (TextView) findViewById(R.id.txtPasienInfo);
        birthDateText = (TextView) findViewById(R.id.txtTanggalLahirPasien);
        birthDateInfoText = (TextView) findViewById(R.id.txtTanggalLahirPasienInfo);
        noticeText = (TextView) findViewById(R.id.txtNotice);
        promoLabel = (TextView) findViewById(R.id.txtPromo);
        promoInfoText = (TextView) findViewById(R.id.txtPromoInfo);
        promoCodeInfoText = (TextView) findViewById(R.id.txtPromoCodeInfo);
        promoCodeText = (TextView) findViewById(R.id.txtPromoCode);
        promoCutText = (TextView) findViewById(R.id.txtPromoCut);
        promoFeeText = (TextView) findViewById(R.id.txtPromoFee);
        promoImage = (ImageView) findViewById(R.id.imgPromo);
        detailLayout = (LinearLayout) findViewById(R.id.linDetailPesanan);
        continueButton = (Button) findViewById(R.id.btnLanjutkan);
        editButton = (Button) findViewById(R.id.btnUbah);
        toolbar = (Toolbar) findViewById(R.id.toolbarBookingDetailPesanan);

        // loader
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        // One typeface is loaded once and applied to every label and both buttons below.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        hospitalText.setTypeface(typeface);
        hospitalInfoText.setTypeface(typeface);
        checkinText.setTypeface(typeface);
        checkinInfoText.setTypeface(typeface);
        roomText.setTypeface(typeface);
        roomInfoText.setTypeface(typeface);
        roomExtraText.setTypeface(typeface);
        priceDetailText.setTypeface(typeface);
        orderRoomText.setTypeface(typeface);
        taxText.setTypeface(typeface);
        feeLabel.setTypeface(typeface);
        roomPriceText.setTypeface(typeface);
        taxPriceText.setTypeface(typeface);
        feePriceText.setTypeface(typeface);
        progressText.setTypeface(typeface);
        noticeText.setTypeface(typeface);
        totalLabel.setTypeface(typeface);
        totalPriceText.setTypeface(typeface);
        patientText.setTypeface(typeface);
        patientInfoText.setTypeface(typeface);
        birthDateText.setTypeface(typeface);
        birthDateInfoText.setTypeface(typeface);
        promoLabel.setTypeface(typeface);
        promoInfoText.setTypeface(typeface);
        promoCodeInfoText.setTypeface(typeface);
        promoCodeText.setTypeface(typeface);
        promoCutText.setTypeface(typeface);
        promoFeeText.setTypeface(typeface);
        continueButton.setTypeface(typeface);
        editButton.setTypeface(typeface);

        // All three views share this activity as their listener; onClick tells them apart by view
        // id.
        promoImage.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        // Built from the day name of bookingDate, then checkinTime, then the fixed suffix " (14:00
        // WIB)".
        checkinInfo = AppUtils.getDayName(bookingDate) + ", " + checkinTime + " (14:00 WIB)";
        // The fee is shown as a deduction: a fee of 25000 becomes "-" followed by formatRupiah's
        // text for 25000.
        feeInfo = "-" + AppUtils.formatRupiah(convenienceFee);

        hospitalInfoText.setText(hospitalName);
        checkinInfoText.setText(checkinInfo);
        roomInfoText.setText(roomName);
        roomPriceText.setText(AppUtils.formatRupiah(bookingPrice));
        // This first total comes from the Intent values; loadBookingDetail and onActivityResult
        // later overwrite it.
        totalPriceText.setText(AppUtils.formatRupiah(totalPrice));
        feePriceText.setText(feeInfo);
        patientInfoText.setText(patientName);
        birthDateInfoText.setText(birthDateView);
        orderRoomText.setText(roomName);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }


    public final void backToBooking() {
        // Carries the current booking values back so BookingActivity can show them for editing.
        // The server-filled fields (hospitalId, roomId, patientId, birthDate, gender,
        // medicalRecordNo, booker data) are still null or 0 if loadBookingDetail has not yet
        // succeeded.
        Intent booking = new Intent(this, BookingActivity.class);
        booking.putExtra("Rumahsakit", hospitalName);
        booking.putExtra("Kamar", roomName);
        booking.putExtra("tanggal", bookingDate);
        booking.putExtra("TanggalRuangans", checkinTime);
        booking.putExtra("rsId", hospitalId);
        booking.putExtra("harga", price);
        booking.putExtra("kamarId", roomId);
        booking.putExtra("id", orderId);
        booking.putExtra("bookId", bookId);
        booking.putExtra("id_patient", patientId);
        booking.putExtra("namaPasien", patientName);
        booking.putExtra("tanggallahir", birthDate);
        booking.putExtra("tanggallahirview", birthDateView);
        booking.putExtra("genderPasien", gender);
        booking.putExtra("noMr", medicalRecordNo);
        booking.putExtra("namaPemesan", bookerName);
        booking.putExtra("emailPemesan", bookerEmail);
        booking.putExtra("hpPemesan", bookerPhone);
        booking.putExtra("bpjs", false);
        startActivity(booking);
        // Finishing removes this screen, so BookingActivity does not return to a stale summary.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            backToBooking();
        }
        // Returns true for every item, so no menu item reaches the default handling.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default pop with the same navigation as the edit button; super is not
        // called.
        backToBooking();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPromo:
                Intent promo = new Intent(BookingDetailPesananActivity.this, BookingPromoActivity.class);
                promo.putExtra("book_id", bookId);
                promo.putExtra("for", "booking");
                promo.putExtra("place", hospitalId);
                promo.putExtra("room", roomId);
                // Request code 1 is the value onActivityResult checks before reading the promo
                // result.
                startActivityForResult(promo, 1);
                break;

            case R.id.btnUbah:
                backToBooking();
                break;

            // Outcomes: today or tomorrow and available leads to startBookingTick; a date before
            // today leads to the cannot-continue dialog; any other date while available leads to
            // the dialog naming dayBeforeLabel, then Home; the rest lead to the not-available
            // dialog, then Home. For example, a booking for today that is not available is neither
            // before today nor tomorrow, so it reaches the last dialog.
            case R.id.btnLanjutkan:
                // check whether the check-in day can still be booked
                if (bookingCalendar.equals(today) && available) {
                    // selected day is on current day, proceed booking
                    startBookingTick();
                } else if (bookingCalendar.before(today)) {
                    // selected day is before current day
                    AppUtils.showNeutralDialog(this, getResources().getString(R.string.this_book_cannot_continued),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                    );
                } else {
                    // A copy of today moved one day forward, so the next comparison checks
                    // tomorrow and the today field stays as it is.
                    Calendar tomorrow = (Calendar) today.clone();
                    // add carries into larger fields, so on the last day of a year tomorrow
                    // becomes the first day of the next year.
                    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                    if (bookingCalendar.equals(tomorrow) && available) {
                        // selected day is the day after current day
                        startBookingTick();
                    } else if (available) {
                        // dayBeforeLabel fills the format argument of this string resource.
                        AppUtils.showNeutralDialog(this, getResources().getString(R.string.you_already_marked_this_hospital, dayBeforeLabel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent i = new Intent(BookingDetailPesananActivity.this, HomeActivity.class);
                                    // With CLEAR_TOP, an existing HomeActivity in the task is
                                    // brought forward and the activities above it, this one
                                    // included, are cleared.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            }
                        );
                    } else {
                        AppUtils.showNeutralDialog(this, getResources().getString(R.string.you_already_marked_this_hospital_available),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent i = new Intent(BookingDetailPesananActivity.this, HomeActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            }
                        );
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if activity's result id same as find promo code
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The code text is set whenever the result is RESULT_OK, even if the prices below
                // are left unchanged.
                promoCodeText.setText(data.getStringExtra("promo_code"));
                // The discount and final price are replaced only when both are non-zero. The promo
                // code text is set in every case. The new total is also what goes to payment.
                if (data.getDoubleExtra("hargaFinal", 0.0) != 0.0 && data.getDoubleExtra("promoCut", 0.0) != 0.0) {
                    // For example, hargaFinal 450000 with promoCut 25000 makes the total 450000
                    // and shows "-" plus 25000. If either value is 0.0 or missing, the previous
                    // total stays.
                    totalPrice = data.getDoubleExtra("hargaFinal", 0.0);
                    promoFeeText.setText("-" + AppUtils.formatRupiah(data.getDoubleExtra("promoCut", 0.0)));
                    totalPriceText.setText(AppUtils.formatRupiah(data.getDoubleExtra("hargaFinal", 0.0)));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Booking Detail Pesanan");
        // Registration here is paired with the unregister in onPause, so the activity is
        // registered only while it is in the foreground.
        MainThreadPoster.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainThreadPoster.getInstance().unregister(this);
    }

    public final void readIntentExtras() {
        // When the extras are empty, every field below keeps its default of null.
        if (!getIntent().getExtras().isEmpty()) {
            hospitalName = getIntent().getStringExtra("Rumahsakit");
            roomName = getIntent().getStringExtra("Kamar");
            birthDateView = getIntent().getStringExtra("TanggalRuangans");
            bookingDate = getIntent().getStringExtra("tanggal");
            patientName = getIntent().getStringExtra("namaPasien");
            checkinTime = getIntent().getStringExtra("checkin");
            price = getIntent().getStringExtra("harga");
            orderId = getIntent().getStringExtra("id");
            bookId = getIntent().getStringExtra("bookId");

            // Parsed with Double.valueOf: harga "500000" and convinience "25000" give a total of
            // 475000.0. A non-numeric string throws NumberFormatException.
            bookingPrice = Double.valueOf(price);
            convenienceFee = Double.valueOf(getIntent().getStringExtra("convinience"));
            totalPrice = bookingPrice - convenienceFee;

            // bookingDate is split on '-' as year, month and day. The month is reduced by one
            // because Calendar months start at 0, so a month part of "03" becomes 2.
            bookingCalendar = new GregorianCalendar(Integer.valueOf(bookingDate.split("-")[0]), Integer.valueOf(bookingDate.split("-")[1]) - 1,
                Integer.valueOf(bookingDate.split("-")[2]));

            dayBeforeCalendar = new GregorianCalendar(Integer.valueOf(bookingDate.split("-")[0]), Integer.valueOf(bookingDate.split("-")[1]) - 1,
                Integer.valueOf(bookingDate.split("-")[2]));
            // add, unlike roll, carries across months and years, so day 1 of a month becomes the
            // last day of the previous month.
            dayBeforeCalendar.add(Calendar.DAY_OF_MONTH, -1);

            // The month passed here is Calendar's zero-based month.
            dayBeforeLabel = AppUtils.formatDate(dayBeforeCalendar.get(Calendar.YEAR), dayBeforeCalendar.get(Calendar.MONTH), dayBeforeCalendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    // load booking detail, retrying on error
    public final void loadBookingDetail() {
        DalvotixApplication application = (DalvotixApplication) getApplication();
        // A repository is created from the application's rest adapter on each call, including each
        // retry.
        BookingDetailRepository repository = application.getRestAdapter().createRepository(BookingDetailRepository.class);

        repository.getBookingDetail(orderId, new JsonObjectCallback() {
            @Override
            public void onError(Throwable e) {
                // The failure is recorded under the event name "updateBook".
                tagResponseError("updateBook", e.getMessage());
                progressBar.setVisibility(View.GONE);
                // The same request is sent again at once after every error, so loading repeats
                // until one response succeeds.
                loadBookingDetail();
            }

            @Override
            public void onSuccess(JSONObject json) {
                hospitalId = json.optString("rsId");
                roomId = json.optString("kamarId");

                // Patient id, birth date, gender and record number come from the nested "Pasiens"
                // object; booker fields come from the top level.
                patientId = json.optJSONObject("Pasiens").optString("id");
                birthDate = json.optJSONObject("Pasiens").optString("tanggalLahir");
                gender = json.optJSONObject("Pasiens").optInt("gender");
                medicalRecordNo = json.optJSONObject("Pasiens").optString("noMr");
                bookerName = json.optString("namaPe");
                bookerEmail = json.optString("emailPe");
                bookerPhone = json.optString("hpPe");
                // promoCode changes only when a Promo object is present; otherwise it keeps its
                // previous value, which is null on the first load.
                if (json.optJSONObject("Promo") != null) {
                    promoCode = json.optJSONObject("Promo").optString("code");
                }
                available = json.optBoolean("isAvailable");
                // The server's final price replaces the Intent-derived total and is shown right
                // below.
                totalPrice = json.optDouble("hargaFinal");
                promoCut = json.optDouble("promoCut");

                // optDouble returns NaN when the key is missing or not numeric, so NaN is turned
                // into 0.0 to show a zero discount.
                if (promoCut.isNaN()) {
                    promoCut = 0.0;
                }

                promoFeeText.setText("-" + AppUtils.formatRupiah(promoCut));
                totalPriceText.setText(AppUtils.formatRupiah(totalPrice));
                promoCodeText.setText(promoCode);
            }
        });
    }

    public final void startBookingTick() {
        // Showing progress and disabling the button stops a second tap from sending another tick
        // while one is pending; both callbacks restore the button.
        progressBar.setVisibility(View.VISIBLE);
        continueButton.setBackgroundResource(R.color.white1);
        continueButton.setEnabled(false);

        DalvotixApplication application = (DalvotixApplication) getApplication();
        BookingTickRepository repository = application.getRestAdapter().createRepository(BookingTickRepository.class);

        repository.startTick(orderId, new JsonObjectCallback() {
            @Override
            public void onError(Throwable e) {
                tagResponseError("startTick", e.getMessage());
                // On failure the user gets a snackbar and the button is restored, so the tick can
                // be retried by tapping again.
                AppUtils.showSnackbar(detailLayout, getResources().getString(R.string.connection_error_please_try_again));
                progressBar.setVisibility(View.GONE);
                continueButton.setBackgroundResource(R.drawable.red_clickable);
                continueButton.setEnabled(true);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Registers a timer keyed by bookId with the server's "tanggal" value, the same
                // value passed to payment as tanggalExpire.
                TimerRegistry.getInstance().addTimer(json.optString("tanggal"), bookId);

                Intent payment = new Intent(BookingDetailPesananActivity.this, PaymentSelectionActivity.class);
                // Sends the latest totalPrice, which may include a promo applied after the detail
                // loaded.
                payment.putExtra("hargaFinal", totalPrice);
                payment.putExtra("tanggalExpire", json.optString("tanggal"));
                payment.putExtra("id", orderId);
                payment.putExtra("bookId", bookId);
                startActivity(payment);

                // This activity is not finished, so returning from payment shows this screen with
                // the button enabled again.
                progressBar.setVisibility(View.GONE);
                continueButton.setBackgroundResource(R.drawable.red_clickable);
                continueButton.setEnabled(true);
            }
        });
    }

    // save response error to localytics event
    public final void tagResponseError(final String pEvent, final String pMessage) {
        // The message is stored as given, so an exception without a message puts a null value
        // under "Message".
        Map<String, String> event = new HashMap<>();
        event.put("Name", pEvent);
        event.put("Message", pMessage);
        Localytics.tagEvent("Response Error", event);
    }
}
