/*
 * Shows bank transfer instructions for a booking and lets the user confirm that the transfer was
 * made. onCreate reads the price, transaction id, booking id and payment method from the launching
 * intent. It then binds and styles the views, sets up the toolbar and fetches the recipient bank
 * details for the payment method. The confirm button sends the transaction id to the booking
 * payment repository, and on success the screen returns to HomeActivity. While resumed, the
 * activity is registered on the MainThreadPoster bus, so countdown events for this booking update
 * the remaining-time label.
 */
package com.dalvotix.patient;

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

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ui.CountdownEvent;
import app.repository.BookingPaymentRepository;
import app.repository.PaymentRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.squareup.otto.Subscribe;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentTransferConfirmActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView transferAmountInfoText, expiredWithinInfoText, recipientBankInfoText, recipientNameInfoText, branchInfoText, accountNumberInfoText
            , confirmPaymentText, progressBookText, bookingIdText, expiredWithinText, confirmAmountText;
    public TextView transferAmountText, recipientBankText, recipientNameText, accountNumberText, branchText;
    public Typeface typeface;
    /**
     * Read from the "hargaFinal" extra and stays 0 when the extras are empty; bindViews shows it
     * formatted by AppUtils.formatRupiah.
     */
    public double finalPrice;
    public ImageView bankTransferImage;
    public LinearLayout confirmPaymentLayout;
    /**
     * Filled from the intent extras. transactionId is sent when confirming, bookingId is shown and
     * matched against countdown events, and paymentMethod selects which bank details to load.
     */
    public String transactionId, bookingId, paymentMethod;
    public Button confirmPaymentButton;
    public Toolbar toolbar;
    public ProgressBar busyProgressBar;

    /**
     * Captured in onCreate before bindViews, which needs it to decide whether the status bar
     * colour can be set.
     */
    public int sdkVersion;

    /**
     * Reports a failed server call to Localytics as a "Response Error" event, with the calling
     * method as the Name attribute and the error text as Message.
     */
    public final void trackError(String method, String error) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("Name", method);
        errorMap.put("Message", error);
        Localytics.tagEvent("Response Error", errorMap);
    }

    public final void initToolbar() {

        // Must run after bindViews, because it hands the toolbar field to setSupportActionBar; the
        // span covers the whole title so all of it renders in HelveticaNeue.
        SpannableString s = new SpannableString(getResources().getString(R.string.complete_transfer));

        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Use the toolbar as the action bar and show the styled title
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected, which returns to
        // HomeActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);

    }

    /**
     * Looks up every view, applies the shared HelveticaNeue typeface and fills in the booking id
     * and amount. It depends on readIntentExtras having run first; otherwise the booking id text
     * ends with "null" and the amount shows zero.
     */
    public final void bindViews() {
        transferAmountInfoText = (TextView) findViewById(R.id.txtTransferAmountInfo);
        transferAmountText = (TextView) findViewById(R.id.txtTransferAmount);

        expiredWithinInfoText = (TextView) findViewById(R.id.txtExpiredWithinInfo);
        expiredWithinText = (TextView) findViewById(R.id.txtExpiredWithin);

        confirmAmountText = (TextView) findViewById(R.id.txtPastikanJumlah);

        recipientBankInfoText = (TextView) findViewById(R.id.txtRecipientBankInfo);
        recipientNameInfoText = (TextView) findViewById(R.id.txtRecipientNameInfo);
        branchInfoText = (TextView) findViewById(R.id.txtBranchInfo);
        accountNumberInfoText = (TextView) findViewById(R.id.txtAccountNumberInfo);

        accountNumberText = (TextView) findViewById(R.id.txtAccountNumber);
        recipientBankText = (TextView) findViewById(R.id.txtRecipientBank);
        recipientNameText = (TextView) findViewById(R.id.txtRecipientName);
        branchText = (TextView) findViewById(R.id.txtBranch);

        confirmPaymentText = (TextView) findViewById(R.id.txtConfirmPayment);
        progressBookText = (TextView) findViewById(R.id.txtProgressBook);
        bookingIdText = (TextView) findViewById(R.id.txtBookingId);

        bankTransferImage = (ImageView) findViewById(R.id.imgBankTransfer);

        confirmPaymentButton = (Button) findViewById(R.id.btnConfirmPayment);
        toolbar =  findViewById(R.id.toolbarConfirmPayment);

        busyProgressBar = (ProgressBar) findViewById(R.id.progressBusy);
        confirmPaymentLayout = (LinearLayout) findViewById(R.id.linConfirmPayment);

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        transferAmountInfoText.setTypeface(typeface);
        transferAmountText.setTypeface(typeface);
        expiredWithinInfoText.setTypeface(typeface);
        expiredWithinText.setTypeface(typeface);
        confirmAmountText.setTypeface(typeface);
        recipientBankInfoText.setTypeface(typeface);
        recipientNameInfoText.setTypeface(typeface);
        branchInfoText.setTypeface(typeface);
        accountNumberInfoText.setTypeface(typeface);

        accountNumberText.setTypeface(typeface);
        recipientBankText.setTypeface(typeface);
        recipientNameText.setTypeface(typeface);
        branchText.setTypeface(typeface);

        confirmPaymentText.setTypeface(typeface);
        bookingIdText.setTypeface(typeface);

        confirmPaymentButton.setTypeface(typeface);
        progressBookText.setTypeface(typeface);

        confirmPaymentButton.setOnClickListener(this);

        bookingIdText.setText(getResources().getString(R.string.booking_id) + bookingId);

        transferAmountText.setText(AppUtils.formatRupiah(finalPrice));

        // Clearing the translucent-status flag lets the explicit status bar colour take effect;
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            w.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    /**
     * Copies the launch extras into fields; when the bundle is empty every field keeps its default
     * of 0 or null.
     */
    public final void readIntentExtras(){
        if (!getIntent().getExtras().isEmpty()) {
            finalPrice = getIntent().getDoubleExtra("hargaFinal", 0);
            getIntent().getStringExtra("tanggalExpire");
            transactionId = getIntent().getStringExtra("id");
            bookingId = getIntent().getStringExtra("bookId");
            paymentMethod = getIntent().getStringExtra("metodePembayaran");
        }
    }

    /**
     * Does not call super, so Back never just closes this screen. It always starts HomeActivity
     * with CLEAR_TOP, which drops the activities above an existing HomeActivity in the task.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PaymentTransferConfirmActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if(id == R.id.btnConfirmPayment) {

            confirmPayment();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paymentconfirm);

        sdkVersion = Build.VERSION.SDK_INT;

        // readIntentExtras must come before bindViews and loadBankDetails, which read bookingId,
        // finalPrice and paymentMethod; bindViews must come before initToolbar, which uses the
        // toolbar that bindViews finds.
        readIntentExtras();
        bindViews();

        initToolbar();

        loadBankDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow navigates the same way Back does; true is returned for every item, so every
        // selection counts as handled here.
        if(item.getItemId() == android.R.id.home){

            Intent intent = new Intent(PaymentTransferConfirmActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }

        return true;

    }

    @Override
    public void onPause() {

        super.onPause();

        // Together with the registration in onResume, this limits ticktock updates to the time the
        // screen is in the foreground.
        MainThreadPoster.getInstance().unregister(this);

    }

    @Override
    public void onResume() {

        super.onResume();

        Localytics.tagScreen("Booking Transfer Confirm");

        MainThreadPoster.getInstance().register(this);

    }

    /**
     * Sends the confirmation for transactionId. The progress bar stays visible and the button
     * stays greyed and disabled for the whole request, so repeated taps cannot send a second
     * confirmation until one of the callbacks restores the button.
     */
    public final void confirmPayment() {

        busyProgressBar.setVisibility(View.VISIBLE);

        confirmPaymentButton.setBackgroundResource(R.color.white1);
        confirmPaymentButton.setEnabled(false);

        DalvotixApplication application = ((DalvotixApplication) getApplication());

        application.getRestAdapter().createRepository(BookingPaymentRepository.class)
                .confirmPayment(transactionId, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        busyProgressBar.setVisibility(View.GONE);

                        confirmPaymentButton.setBackgroundResource(R.drawable.red_clickable);
                        confirmPaymentButton.setEnabled(true);

                        // Every status other than "error" and "timeout" counts as success,
                        // including a missing status, since optString returns an empty string for
                        // an absent key. Success clears the stack back to HomeActivity.
                        if (!response.optString("status").equalsIgnoreCase("error") && !response.optString("status").equalsIgnoreCase("timeout")) {
                            Intent intent = new Intent(PaymentTransferConfirmActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            PaymentTransferConfirmActivity.this.startActivity(intent);
                        }else if (response.optString("status").equalsIgnoreCase("timeout")) {

                            // A "timeout" status in any letter case, e.g. "TIMEOUT", sets the
                            // countdown label to a zero duration and tells the user the
                            // confirmation window has closed. An "error" status matches neither
                            // branch, so the user stays on this screen with the button re-enabled
                            // and no message.
                            expiredWithinText.setText(AppUtils.formatDuration("0"));

                            AppUtils.showSnackbar(confirmPaymentLayout, getResources().getString(R.string.time_to_confirm_payment_has_expired));

                        }

                    }

                    @Override
                    public void onError(Throwable t) {

                        // The failure path logs the error, shows a retry message and restores the
                        // button, so the user can tap confirm again.
                        trackError("confirmPayment", t.getMessage());

                        AppUtils.showSnackbar(confirmPaymentLayout, getResources().getString(R.string.connection_error_please_try_again));

                        busyProgressBar.setVisibility(View.GONE);

                        confirmPaymentButton.setBackgroundResource(R.drawable.red_clickable);
                        confirmPaymentButton.setEnabled(true);

                    }
                });

    }

    /**
     * Fetches the bank account for paymentMethod and fills the recipient labels; optString returns
     * an empty string for an absent key, so missing fields show as blank text instead of failing.
     */
    public final void loadBankDetails() {

        DalvotixApplication application = ((DalvotixApplication) getApplication());

        application.getRestAdapter().createRepository(PaymentRepository.class)
                .getDetail(paymentMethod, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        recipientBankText.setText(response.optString("bank_name"));
                        recipientNameText.setText(response.optString("account_name"));
                        branchText.setText(response.optString("branch"));
                        accountNumberText.setText(response.optString("account_no"));

                        // The logo address is a fixed base followed by the response's "icon"
                        // value; on a load failure the fallback drawable is shown, and the image
                        // fades in with the activityfadein animation.
                        DrawableRequestBuilder<String> imageRequester = Glide.with(PaymentTransferConfirmActivity.this)
                                .load("https://icons.example/" + response.optString("icon"));

                        imageRequester.placeholder(getResources().getColor(R.color.blue3));
                        imageRequester.error(getResources().getDrawable(R.drawable.nopack));
                        imageRequester.animate(R.anim.activityfadein);
                        imageRequester.into(bankTransferImage);

                    }

                    @Override
                    public void onError(Throwable t) {

                        // On failure the recipient labels keep their layout contents and only a
                        // retry message is shown; nothing retries automatically.
                        trackError("getDetail", t.getMessage());

                        AppUtils.showSnackbar(confirmPaymentLayout, getResources().getString(R.string.connection_error_please_try_again));

                    }
                });

    }

    // Shows the remaining time when the countdown belongs to this booking
    @Subscribe
    public void ticktock(CountdownEvent event) {

        // Matching ignores letter case, and a null bookingId makes the comparison false, so the
        // event is ignored. Otto delivers events here only while registered, between onResume and
        // onPause.
        if (event.getId().equalsIgnoreCase(bookingId)) {

            expiredWithinText.setText(AppUtils.formatDuration(event.getTime()));

        }

    }

}
