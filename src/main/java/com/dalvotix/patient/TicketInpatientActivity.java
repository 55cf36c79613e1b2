/*
 * Shows one inpatient booking ticket. It reads the ticket id from the launching intent, binds and
 * styles the views, sets up the toolbar, then fetches the ticket and fills the screen in
 * bindTicket. The fields filled there (room id, coordinates, price, check-in date, status) are
 * shared state read later by the click handlers, which open room details, a map or a refund
 * dialog. A refund request goes through a second repository and ends the activity once the result
 * dialog is dismissed, setting RESULT_OK only on success. The order in onCreate matters: bindViews
 * assigns toolbar before setupToolbar uses it, and loadTicket needs ticketId from
 * readIntentExtras.
 */
package com.dalvotix.patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import app.repository.BookingTicketRepository;
import app.repository.BookingRefundRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class TicketInpatientActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Filled by bindTicket from the server response and read by the click handlers; they stay null
     * until a fetch succeeds.
     */
    public String ticketId, bookId, hospitalName, roomName, checkInDate, displayDate, checkInLabel, patientName, birthDate, birthDateText, genderText, address, status, roomId;
    public Toolbar toolbar;
    /**
     * All assigned in bindViews; bindTicket writes their text after the fetch.
     */
    public TextView hospitalView, dateView, statusView, bookIdView, noticeView, bedNameView, dateCheckinView, timeCheckinView, hospitalNameView, addressView, roomLinkView, refundView, refundInfoView, refundLinkView, patientDataView, patientNameView, birthDateView, genderView;
    public Typeface typeface;
    /**
     * Filled from JSON in bindTicket; price feeds the refund dialog and the coordinates feed
     * openMap.
     */
    public Double price,latitude,longitude;
    /**
     * Kept as a field so the cancel listener and the submitRefund callbacks can dismiss it; each
     * showRefundDialog call replaces it with a new dialog.
     */
    public Dialog refundDialog;
    /**
     * Captured once here and checked by bindViews and showRefundDialog for Lollipop-only window
     * and background choices.
     */
    public int sdkVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_inpatient);

        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        // Must be set before bindViews, which reads it to decide whether to colour the status bar.
        sdkVersion = Build.VERSION.SDK_INT;

        readIntentExtras();
        bindViews();
        setupToolbar();
        // The fetch is asynchronous, so the views keep their layout text until bindTicket runs.
        loadTicket();
    }

    @Override
    public void onClick(View v) {
        // Only the address, room link and refund link register this listener, and only inside
        // bindTicket, so these branches can fire only after a successful load.
        switch (v.getId()) {
            case R.id.txtLihatKamar:
                openRoomDetail();
                break;
            case R.id.txtLihatRefund:
                showRefundDialog();
                break;
            case R.id.txtAlamat:
                openMap();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Localytics.tagScreen("Ticket Room");
    }

    /**
     * Stores the "id" extra as ticketId, the key that loadTicket fetches with and submitRefund
     * sends; it is read only when the extras bundle has entries.
     */
    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty()) {
            ticketId = getIntent().getStringExtra("id");
        }
    }

    public final void bindViews() {
        hospitalView = (TextView) findViewById(R.id.txtHospital);
        dateView = (TextView) findViewById(R.id.txtDate);
        statusView = (TextView) findViewById(R.id.txtStatus);
        bookIdView = (TextView) findViewById(R.id.txtBookId);
        noticeView = (TextView) findViewById(R.id.txtNotice);
        bedNameView = (TextView) findViewById(R.id.txtBedName);
        dateCheckinView = (TextView) findViewById(R.id.txtDateCheckin);
        timeCheckinView = (TextView) findViewById(R.id.txtTimeCheckin);
        hospitalNameView = (TextView) findViewById(R.id.txtHospitalName);
        addressView = (TextView) findViewById(R.id.txtAlamat);
        roomLinkView = (TextView) findViewById(R.id.txtLihatKamar);
        refundView = (TextView) findViewById(R.id.txtRefund);
        refundInfoView = (TextView) findViewById(R.id.txtRefundInfo);
        refundLinkView = (TextView) findViewById(R.id.txtLihatRefund);
        patientDataView = (TextView) findViewById(R.id.txtDataPasien);
        patientNameView = (TextView) findViewById(R.id.txtNamaPasien);
        birthDateView = (TextView) findViewById(R.id.txtTanggalLahirPasien);
        genderView = (TextView) findViewById(R.id.txtGenderPasien);

        ImageView hospitalImg = (ImageView) findViewById(R.id.imgHospital);
        ImageView noticeImg = (ImageView) findViewById(R.id.imgNotice);
        ImageView bedImg = (ImageView) findViewById(R.id.imgBed);
        ImageView refundImg = (ImageView) findViewById(R.id.imgRefund);
        LinearLayout searchInfoLayout = (LinearLayout) findViewById(R.id.linSearchInfo);
        toolbar = (Toolbar) findViewById(R.id.toolbarTicketInpatient);

        // One regular face is shared by every view here and by the refund dialog; the bold views
        // add Typeface.BOLD on top of it.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        FontCache.loadTypeface(this, "HelveticaNeueBold");
        hospitalView.setTypeface(typeface);
        dateView.setTypeface(typeface);
        statusView.setTypeface(typeface);
        bookIdView.setTypeface(typeface);
        noticeView.setTypeface(typeface);
        bedNameView.setTypeface(typeface);
        dateCheckinView.setTypeface(typeface);
        timeCheckinView.setTypeface(typeface);
        hospitalNameView.setTypeface(typeface, Typeface.BOLD);
        addressView.setTypeface(typeface);
        roomLinkView.setTypeface(typeface);
        refundView.setTypeface(typeface);
        refundInfoView.setTypeface(typeface, Typeface.BOLD);
        refundLinkView.setTypeface(typeface);
        patientDataView.setTypeface(typeface);
        patientNameView.setTypeface(typeface, Typeface.BOLD);
        birthDateView.setTypeface(typeface);
        genderView.setTypeface(typeface);

        // setStatusBarColor exists only from API 21, which is why the colour is applied only on
        // Lollipop and above.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Fetches the ticket by ticketId; success hands the JSON to bindTicket, and any error finishes
     * the activity without a message.
     */
    public final void loadTicket() {
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(BookingTicketRepository.class)
                .fetchTicket(ticketId, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        bindTicket(response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        finish();
                    }
                });
    }

    public final void bindTicket(JSONObject response) {
        // An empty object returns at once, leaving the fields and views untouched and no click
        // listeners attached.
        if (response.length() == 0) {
            return;
        }

        bookId = response.optString("bookId");
        hospitalName = response.optString("rumahSakit");
        roomName = response.optString("kamar");
        // Keeps the first ten characters, the yyyy-MM-dd prefix of a longer timestamp; the date
        // split below and the parse in showRefundDialog both rely on that shape.
        checkInDate = response.optString("tanggal").substring(0, 10);

        JSONObject patientData = response.optJSONObject("Pasiens");
        patientName = patientData.optString("nama");
        // Only the value "1" maps to the men string; any other value, including a missing one
        // (optString gives ""), maps to women.
        genderText = patientData.optString("gender").equalsIgnoreCase("1") ? getResources().getString(R.string.men) : getResources().getString(R.string.women);
        birthDate = patientData.optString("tanggalLahir").substring(0, 10);
        // Joins five rsAlamat parts with bare commas; optString returns "" for a missing part, so
        // a gap shows as two commas in a row.
        address = response.optJSONObject("rsAlamat").optString("jalan") + "," + response.optJSONObject("rsAlamat").optString("district") + "," + response.optJSONObject("rsAlamat").optString("city") + "," + response.optJSONObject("rsAlamat").optString("region") + "," + response.optJSONObject("rsAlamat").optString("postcode");

        JSONObject hospitalImage = response.optJSONObject("rsGambar");
        hospitalImage.optString("nama");

        status = response.optString("status");
        roomId = response.optString("kamarId");
        // optDouble yields NaN when the key is absent, and that value is what openMap would pass
        // on.
        latitude = response.optJSONObject("rsPosisi").optDouble("latitude");
        longitude = response.optJSONObject("rsPosisi").optDouble("longitude");

        price = response.optDouble("hargaFinal");

        SimpleDateFormat sdfInCode = new SimpleDateFormat("dd MMMM yyyy");
        // Splits year, month and day; the month is reduced by one because GregorianCalendar counts
        // months from zero, so a month part "03" becomes 2, which is March.
        GregorianCalendar calendar = new GregorianCalendar(Integer.valueOf(checkInDate.split("-")[0]), Integer.valueOf(checkInDate.split("-")[1]) - 1, Integer.valueOf(checkInDate.split("-")[2]));
        // Builds the day name from AppUtils, a comma, then the date as "dd MMMM yyyy" in the
        // default locale.
        displayDate = AppUtils.getDayName(checkInDate) + ", " + sdfInCode.format(calendar.getTime());

        calendar = new GregorianCalendar(Integer.valueOf(birthDate.split("-")[0]), Integer.valueOf(birthDate.split("-")[1]) - 1, Integer.valueOf(birthDate.split("-")[2]));
        birthDateText = AppUtils.getDayName(birthDate) + ", " + sdfInCode.format(calendar.getTime());

        // Overwrites bookId with the hashtag prefix, so any later read of the field sees the
        // prefixed form.
        bookId = getResources().getString(R.string.book_id_hashtag) + bookId;
        checkInLabel = getResources().getString(R.string.check_in_at);
        // The underline spans the whole address, from 0 to its length, and marks it as the
        // tappable link handled by openMap.
        SpannableString content = new SpannableString(this.address);
        content.setSpan(new UnderlineSpan(), 0, this.address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        hospitalView.setText(hospitalName);
        dateView.setText(displayDate);
        // getStatusText reads the status field set just above, so it must run after that
        // assignment.
        statusView.setText(getStatusText());
        bookIdView.setText(bookId);
        noticeView.setText(getResources().getString(R.string.please_show_this_ticket_to_admin, hospitalName));
        bedNameView.setText(roomName);
        dateCheckinView.setText(displayDate);
        timeCheckinView.setText(checkInLabel);
        hospitalNameView.setText(hospitalName);
        addressView.setText(content);
        roomLinkView.setText(getResources().getString(R.string.see_room));
        refundView.setText(getResources().getString(R.string.cancellation_policy));
        refundInfoView.setText(getResources().getString(R.string.refundable));
        refundLinkView.setText(getResources().getString(R.string.see_refund_info));
        patientDataView.setText(getResources().getString(R.string.patient_data));
        patientNameView.setText(patientName);
        birthDateView.setText(birthDateText);
        genderView.setText(genderText);

        // Listeners are attached only now, so the handlers always see filled fields.
        addressView.setOnClickListener(this);
        roomLinkView.setOnClickListener(this);
        refundLinkView.setOnClickListener(this);
    }

    /**
     * Styles the title with HelveticaNeue through a span covering the full string, then installs
     * the toolbar as the action bar with an up arrow.
     */
    public final void setupToolbar() {
        SpannableString string = new SpannableString(getResources().getString(R.string.ticket));
        string.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle(string);
    }

    /**
     * Passes roomId and roomName under "id" and "nama", with Purpose "not-book".
     */
    public final void openRoomDetail() {
        Intent roomDetailIntent = new Intent(this, RoomDetailActivity.class);
        roomDetailIntent.putExtra("id", roomId);
        roomDetailIntent.putExtra("nama", roomName);
        roomDetailIntent.putExtra("Purpose","not-book");
        startActivity(roomDetailIntent);
    }

    public final void openMap() {
        Intent intent = new Intent (this, HospitalMapsActivity.class);
        intent.putExtra("nama",hospitalName);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
    }

    /**
     * Builds a new dialog on every call.
     */
    public void showRefundDialog() {
        refundDialog = new Dialog(this);
        refundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        refundDialog.setContentView(R.layout.dialog_refundrequest);

        TextView title = (TextView) refundDialog.findViewById(R.id.txtTitle);
        TextView priceText = (TextView) refundDialog.findViewById(R.id.txtPrice);
        TextView refundPolicyOne = (TextView) refundDialog.findViewById(R.id.txtRefundOne);
        TextView refundPolicyTwo = (TextView) refundDialog.findViewById(R.id.txtRefundTwo);
        TextView refundPolicyThree = (TextView) refundDialog.findViewById(R.id.txtRefundThree);
        TextView submit = (TextView) refundDialog.findViewById(R.id.txtSubmit);
        TextView cancel = (TextView) refundDialog.findViewById(R.id.txtCancel);

        title.setTypeface(typeface, Typeface.BOLD);
        priceText.setTypeface(typeface);
        refundPolicyOne.setTypeface(typeface);
        refundPolicyTwo.setTypeface(typeface);
        refundPolicyThree.setTypeface(typeface);
        submit.setTypeface(typeface);
        cancel.setTypeface(typeface);

        // Shows price, the hargaFinal value, formatted by AppUtils.formatRupiah.
        priceText.setText(AppUtils.formatRupiah(this.price));
        // Uses gray_clickable below Lollipop and the ripple drawable from Lollipop on, for both
        // buttons.
        int backgroundRes = sdkVersion < Build.VERSION_CODES.LOLLIPOP ? R.drawable.gray_clickable : R.drawable.ripple_effect;
        submit.setBackgroundResource(backgroundRes);
        cancel.setBackgroundResource(backgroundRes);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refundDialog.dismiss();
            }
        });

        // Parses the stored yyyy-MM-dd check-in date, giving local midnight of that day as the
        // reference time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date sourceDate = null;
        try {
            sourceDate = dateFormat.parse(checkInDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // A refund can no longer be submitted once about 28 hours have passed since the check-in date
        if (System.currentTimeMillis() > (sourceDate.getTime() + 100000000L)) {
            // Submit is made unclickable, disabled and hidden; the listener set below is still
            // attached but cannot fire.
            submit.setClickable(false);
            submit.setEnabled(false);
            submit.setVisibility(View.GONE);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefund();
            }
        });
        refundDialog.show();
    }

    /**
     * Sends the refund request for ticketId. Both outcomes dismiss the refund dialog and show a
     * one-button dialog whose button finishes the activity; only success sets RESULT_OK, so the
     * caller can tell the two apart.
     */
    public final void submitRefund(){
        final AppCompatActivity activity = this;
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(BookingRefundRepository.class).refundRequestedStatus(ticketId, new JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                refundDialog.dismiss();
                AppUtils.showNeutralDialog(activity, activity.getResources().getString(R.string.connection_error_please_try_again),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                refundDialog.dismiss();
                AppUtils.showNeutralDialog(activity, activity.getResources().getString(R.string.your_refund_request_will_be),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity; every item returns true, marking it consumed.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }


    /**
     * Compares status case-insensitively: "booked" gives ticket_issued, "filled" gives
     * hospitalized, and anything else, including an empty status, gives not_valid_ticket.
     */
    public final String getStatusText() {
        String text;
        if (status.equalsIgnoreCase("booked")) {
            text = getResources().getString(R.string.ticket_issued);
        } else if (status.equalsIgnoreCase("filled")) {
            text = getResources().getString(R.string.hospitalized);
        } else {
            text = getResources().getString(R.string.not_valid_ticket);
        }

        return text;
    }
}
