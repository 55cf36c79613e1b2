/*
 * Shows the payment-method choice screen for one booking. onCreate reads the price, expiry, record
 * id and booking id from the launching intent, then fills and styles the header views. It then
 * asks the payment repository for the active options and builds one heading per option type, with
 * a tappable row per entry. Tapping a row opens PaymentPaynowActivity with the same four values
 * plus the chosen method key. While the screen is resumed it is registered with MainThreadPoster,
 * so countdown events for this booking update the remaining-time text. Back and Up both return to
 * HomeActivity.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ui.CountdownEvent;
import app.repository.PaymentRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.MainThreadPoster;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;

/**
 * Handles clicks for the four fixed bank rows itself. The dynamic rows built in
 * buildPaymentOptions carry their own listeners.
 */
public class PaymentSelectionActivity extends AppCompatActivity implements View.OnClickListener {
    //Views
    public Toolbar toolbarView;
    public TextView transferAmountInfoView;
    public TextView transferAmountView;
    public TextView expiredWithinInfoView;
    public TextView expiredWithinView;
    public TextView pleaseCompleteView;
    public TextView bankTransferView;
    public TextView bookingIdView;
    public TextView progressBookView;
    public RelativeLayout bniLayout;
    public RelativeLayout mandiriLayout;
    public RelativeLayout bcaLayout;
    public RelativeLayout briLayout;
    public TextView bniView;
    public TextView mandiriView;
    public TextView bcaView;
    public TextView briView;

    public Typeface typeface;

    /**
     * Read from the "hargaFinal" extra, defaulting to 0. It is shown through AppUtils.formatRupiah
     * and forwarded unchanged to the next screen.
     */
    public double finalPrice;
    /**
     * Holds the raw "tanggalExpire" extra until bindViews overwrites it with the trimmed time
     * part, so every later forward sends the trimmed value.
     */
    public String expireDate;
    public String recordId;
    public String bookingId;
    /**
     * Cached once in onCreate and used only to decide whether the status bar colour can be set.
     */
    public int sdkVersion;

    /**
     * Stays empty until the repository callback replaces it. Each element is expected to be an
     * object holding "type_en"/"type_id" strings and an "info" array.
     */
    public JSONArray paymentOptions = new JSONArray();

    /**
     * Opened in onCreate and read only for the "language" key when option headings are built.
     */
    public SharedPreferences preferences;
    /**
     * Container that receives every dynamically built heading and option row; nothing ever removes
     * them.
     */
    public LinearLayout paymentOptionLayout;



    //Internal Methods
    public final void setupToolbar() {
        // Applies the custom typeface span across the whole title string, so the action bar title
        // uses the same font as the body text.
        String titleName = getResources().getString(R.string.payment_selection);
        SpannableString spannableString = new SpannableString(titleName);
        CustomTypefaceSpan spanCustom = new CustomTypefaceSpan(this,"HelveticaNeue");
        spannableString.setSpan(spanCustom,0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Must precede the getSupportActionBar calls below, because the action bar they configure
        // is the one created from this toolbar.
        setSupportActionBar(toolbarView);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle(spannableString);
    }

    /**
     * Needs readIntentExtras to have run first: it parses expireDate and formats finalPrice, so a
     * null expireDate fails at the split below.
     */
    public final void bindViews(){
        transferAmountInfoView = (TextView) findViewById(R.id.txtTransferAmountInfo);
        transferAmountView = (TextView) findViewById(R.id.txtTransferAmount);
        expiredWithinInfoView = (TextView) findViewById(R.id.txtExpiredWithinInfo);
        expiredWithinView = (TextView) findViewById(R.id.txtExpiredWithin);
        pleaseCompleteView = (TextView) findViewById(R.id.txtPleaseComplete);
        bankTransferView = (TextView) findViewById(R.id.txtBankTransfer);
        bookingIdView = (TextView) findViewById(R.id.txtBookingId);
        bniView = (TextView) findViewById(R.id.txtBNI);
        mandiriView = (TextView) findViewById(R.id.txtMandiri);
        bcaView = (TextView) findViewById(R.id.txtBCA);
        briView = (TextView) findViewById(R.id.txtBRI);
        progressBookView = (TextView) findViewById(R.id.txtProgressBook);
        paymentOptionLayout = findViewById(R.id.linPaymentOption);

        bniLayout = (RelativeLayout) findViewById(R.id.relBNI);
        bcaLayout = (RelativeLayout) findViewById(R.id.relBCA);
        mandiriLayout = (RelativeLayout) findViewById(R.id.relMandiri);
        briLayout = (RelativeLayout) findViewById(R.id.relBRI);

        toolbarView = (Toolbar) findViewById(R.id.toolbarPaymentSelection);
        ProgressBar progressBusy = (ProgressBar) findViewById(R.id.progressBusy);

        //Use Helvetica Neue Font
        typeface = FontCache.loadTypeface(this,"HelveticaNeue");
        transferAmountInfoView.setTypeface(typeface);
        transferAmountView.setTypeface(typeface);
        expiredWithinInfoView.setTypeface(typeface);
        expiredWithinView.setTypeface(typeface);
        pleaseCompleteView.setTypeface(typeface);
        bankTransferView.setTypeface(typeface);
        bookingIdView.setTypeface(typeface);
        bniView.setTypeface(typeface);
        mandiriView.setTypeface(typeface);
        bcaView.setTypeface(typeface);
        briView.setTypeface(typeface);
        progressBookView.setTypeface(typeface);


        bniLayout.setOnClickListener(this);
        mandiriLayout.setOnClickListener(this);
        bcaLayout.setOnClickListener(this);
        briLayout.setOnClickListener(this);

        // Keeps only the second space-separated token and drops its last three characters, e.g. "X
        // 14:30:00" becomes "14:30:00", then "14:30". Input without a space throws
        // ArrayIndexOutOfBoundsException.
        String[] time = expireDate.split(" ");
        expireDate = time[1];
        expireDate = expireDate.substring(0,expireDate.length()-3);

        //Strings for TextView
        String bookingId_string = getResources().getString(R.string.booking_id)+bookingId;
        // Appends the trimmed time to whatever text the layout already gives this view.
        String pleaseComplete_string = pleaseCompleteView.getText().toString()+ " "+expireDate;

        //Setting text for views
        bookingIdView.setText(bookingId_string);
        transferAmountView.setText(AppUtils.formatRupiah(finalPrice));
        pleaseCompleteView.setText(pleaseComplete_string);

        // Hides the four fixed bank rows; the options shown come from buildPaymentOptions instead,
        // so the matching onClick cases only run if these rows become visible again.
        mandiriLayout.setVisibility(View.GONE);
        bniLayout.setVisibility(View.GONE);
        briLayout.setVisibility(View.GONE);
        bcaLayout.setVisibility(View.GONE);

        //Changing color of the statusbar for API 21 and up
        Window window = getWindow();
        // Clearing the translucent flag lets the colour set below take effect on the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Window.setStatusBarColor exists only from API 21, hence the check against the cached SDK
        // level.
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP){
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    public final void readIntentExtras() {
        // Fields are filled only when extras are present and non-empty; otherwise they keep their
        // defaults (0 and null).
        if(!getIntent().getExtras().isEmpty()){
            finalPrice = getIntent().getDoubleExtra("hargaFinal",0);
            expireDate = getIntent().getStringExtra("tanggalExpire");
            recordId = getIntent().getStringExtra("id");
            bookingId = getIntent().getStringExtra("bookId");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished here. CLEAR_TOP removes any
        // activities above an existing HomeActivity in the task before it is shown.
        Intent homeIntent = new Intent(this,HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    //Overridden Methods
    @Override
    public void onClick(View v) {
        Intent transferIntent = null;
        String metode = null;
        // Every case builds the same four extras; only the method name differs. Any other view id
        // returns without starting anything.
        switch (v.getId()) {
            case R.id.relBNI:
                transferIntent = new Intent(this,PaymentPaynowActivity.class);
                transferIntent.putExtra("hargaFinal",finalPrice);
                transferIntent.putExtra("tanggalExpire",expireDate);
                transferIntent.putExtra("id",recordId);
                transferIntent.putExtra("bookId",bookingId);
                metode = "transferBni";
                break;
            case R.id.relMandiri:
                transferIntent = new Intent(this,PaymentPaynowActivity.class);
                transferIntent.putExtra("hargaFinal",finalPrice);
                transferIntent.putExtra("tanggalExpire",expireDate);
                transferIntent.putExtra("id",recordId);
                transferIntent.putExtra("bookId",bookingId);
                metode = "transferMandiri";
                break;
            case R.id.relBCA:
                transferIntent = new Intent(this,PaymentPaynowActivity.class);
                transferIntent.putExtra("hargaFinal",finalPrice);
                transferIntent.putExtra("tanggalExpire",expireDate);
                transferIntent.putExtra("id",recordId);
                transferIntent.putExtra("bookId",bookingId);
                metode = "transferBca";
                break;
            case R.id.relBRI:
                transferIntent = new Intent(this,PaymentPaynowActivity.class);
                transferIntent.putExtra("hargaFinal",finalPrice);
                transferIntent.putExtra("tanggalExpire",expireDate);
                transferIntent.putExtra("id",recordId);
                transferIntent.putExtra("bookId",bookingId);
                metode = "transferBri";
                break;
            default:
                return;
        }

        // The method name travels under the same "metodePembayaran" key that the dynamic rows use
        // for their option key.
        transferIntent.putExtra("metodePembayaran",metode);
        startActivity(transferIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymentselection);

        // Read before bindViews, which checks it for the status-bar colour.
        sdkVersion = Build.VERSION.SDK_INT;

        preferences = getSharedPreferences("DalvotixPreference",MODE_PRIVATE);

        // Order matters: extras feed bindViews, bindViews finds the toolbar that setupToolbar
        // installs, and loadPaymentOptions fills the layout that bindViews located.
        readIntentExtras();

        bindViews();

        setupToolbar();

        loadPaymentOptions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only Up navigation starts HomeActivity, but true is returned for every item, so any item
        // counts as handled.
        if(id == android.R.id.home){
            Intent homeIntent = new Intent(this,HomeActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume, so countdown events are delivered only while the screen
        // is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view with the analytics library each time the screen resumes.
        Localytics.tagScreen("Booking Pay Selection");
        MainThreadPoster.getInstance().register(this);
    }

    //External Methods and Listeners
    public final void loadPaymentOptions() {
        ((DalvotixApplication)getApplication())
                .getRestAdapter()
                .createRepository(PaymentRepository.class)
                .getActive(new Adapter.JsonArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        // Replaces the stored options and builds their views. Each successful call
                        // appends views to the container without clearing earlier ones.
                        paymentOptions = response;
                        buildPaymentOptions();
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
    }

    public final void buildPaymentOptions() {
        // Raised once per heading and four times per option, but only the logo and arrow use it as
        // an id. For the first option of the first type: heading 1, row 2, logo 3, name 4, arrow
        // 5, so the name is laid out right of id 3.
        int viewIdCounter = 0;

        for(int i = 0;i<paymentOptions.length();i++){
            viewIdCounter++;
            String typeKey;
            String typeValue;
            // The language preference defaults to "en"; any other value reads the "type_id" field.
            // The lowercased prefix makes the keys "type_en" and "type_id".
            if(preferences.getString("language","en").equalsIgnoreCase("en")){
                typeKey = "Type".toLowerCase()+"_en";
                typeValue = paymentOptions.optJSONObject(i).optString(typeKey);
            } else {
                typeKey = "Type".toLowerCase()+"_id";
                typeValue = paymentOptions.optJSONObject(i).optString(typeKey);
            }
            TextView paymentType = new TextView(PaymentSelectionActivity.this);
            LinearLayout.LayoutParams paymentTypeLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and converted to pixels by screen density; at density 2.0,
            // 10 dp becomes 20 px. The int cast truncates fractional results.
            paymentTypeLayout.setMargins(
                    (int)(10 * getResources().getDisplayMetrics().density),
                    (int)(20 * getResources().getDisplayMetrics().density),
                    (int)(10 * getResources().getDisplayMetrics().density),
                    0);
            paymentType.setLayoutParams(paymentTypeLayout);
            paymentType.setBackgroundResource(R.drawable.border_black2_bg_white);
            paymentType.setText(typeValue);
            paymentType.setAllCaps(true);
            paymentType.setTextColor(getResources().getColor(R.color.black2));
            paymentType.setTextSize(14);

            paymentOptionLayout.addView(paymentType,paymentTypeLayout);

            // Each option type must carry an "info" array; optJSONArray returns null when it is
            // missing, and the length call would then throw.
            JSONArray info = paymentOptions.optJSONObject(i).optJSONArray("info");
            for(int j=0;j<info.length();j++){
                viewIdCounter++;
                RelativeLayout paymentOption = new RelativeLayout(PaymentSelectionActivity.this);
                paymentOption.setLayoutParams(new RelativeLayout
                        .LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                paymentOption.setBackgroundResource(R.drawable.gray_clickable);

                viewIdCounter++;
                ImageView paymentOptionImage = new ImageView(PaymentSelectionActivity.this);
                RelativeLayout.LayoutParams paymentOptionImageLayout = new RelativeLayout.LayoutParams(
                        (int)(80 * getResources().getDisplayMetrics().density),
                        (int)(30 * getResources().getDisplayMetrics().density)

                );
                paymentOptionImageLayout.setMargins(
                        (int)(15 * getResources().getDisplayMetrics().density),
                        (int)(10 * getResources().getDisplayMetrics().density),
                        (int)(10 * getResources().getDisplayMetrics().density),
                        (int)(15 * getResources().getDisplayMetrics().density)
                );
                paymentOptionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                paymentOptionImage.setId(viewIdCounter);
                paymentOptionImage.setImageResource(R.drawable.bca);

                // The image path is built from the entry's "icon" field. Glide shows a colour
                // placeholder while loading, an error drawable on failure, and fades the image in.
                DrawableRequestBuilder<String> imageRequest = Glide.with(PaymentSelectionActivity.this).load("https://s3-us-west-2.amazonaws.com/general-icon/"+info.optJSONObject(j).optString("icon"));
                imageRequest.placeholder(PaymentSelectionActivity.this.getResources().getColor(R.color.blue3));
                imageRequest.error(getResources().getDrawable(R.drawable.nopack));
                imageRequest.animate(R.anim.activityfadein);
                imageRequest.into(paymentOptionImage);


                paymentOption.addView(paymentOptionImage,paymentOptionImageLayout);

                // Declared final so the anonymous listener below can capture it. It is sent as the
                // payment method key.
                final String optionKey = info.optJSONObject(j).optString("key");
                info.optJSONObject(j);

                paymentOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fields are read at click time, so the trimmed expireDate from bindViews
                        // is what gets forwarded.
                        Intent paymentIntent = new Intent(PaymentSelectionActivity.this,PaymentPaynowActivity.class);
                        paymentIntent.putExtra("hargaFinal",finalPrice);
                        paymentIntent.putExtra("tanggalExpire",expireDate);
                        paymentIntent.putExtra("id",recordId);
                        paymentIntent.putExtra("bookId",bookingId);
                        paymentIntent.putExtra("metodePembayaran",optionKey);
                        startActivity(paymentIntent);
                    }
                });

                viewIdCounter++;
                TextView bankName = new TextView(PaymentSelectionActivity.this);
                RelativeLayout.LayoutParams bankNameLayout = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                // A value of -1 is RelativeLayout.TRUE for verb-only rules. The name is centred in
                // the row and placed right of the logo through the logo's id.
                bankNameLayout.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
                bankNameLayout.addRule(RelativeLayout.RIGHT_OF,paymentOptionImage.getId());
                bankName.setLayoutParams(bankNameLayout);
                bankName.setText(info.optJSONObject(j).optString("bank_name"));
                bankName.setTextColor(PaymentSelectionActivity.this.getResources().getColor(R.color.black2));
                bankName.setTextSize(15);
                paymentOption.addView(bankName,bankNameLayout);


                viewIdCounter++;
                ImageView rightArrow = new ImageView(PaymentSelectionActivity.this);
                RelativeLayout.LayoutParams rightArrowLayout = new RelativeLayout.LayoutParams(
                        (int)(24 * getResources().getDisplayMetrics().density),
                        (int)(24 * getResources().getDisplayMetrics().density)
                );
                rightArrowLayout.setMargins(0,
                        0,
                        (int)(10 * getResources().getDisplayMetrics().density),
                        0
                );
                // Pins the arrow to the row's right edge, centred vertically, 10 dp in from the
                // side.
                rightArrowLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
                rightArrowLayout.addRule(RelativeLayout.CENTER_VERTICAL,-1);
                rightArrow.setLayoutParams(rightArrowLayout);
                rightArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                rightArrow.setId(viewIdCounter);
                rightArrow.setImageResource(R.drawable.ic_caretright_blue2_24dp);

                paymentOption.addView(rightArrow,rightArrowLayout);

                // Reuses the container's own layout params object for every row, so each row
                // receives the same instance with 10 dp side and top margins.
                LinearLayout.LayoutParams optionLayout = (LinearLayout.LayoutParams) paymentOptionLayout.getLayoutParams();
                optionLayout.setMargins(
                        (int)(10 * getResources().getDisplayMetrics().density),
                        (int)(10 * getResources().getDisplayMetrics().density),
                        (int)(10 * getResources().getDisplayMetrics().density),
                        0
                );

                paymentOptionLayout.addView(paymentOption,optionLayout);


            }
        }


    }

    /**
     * Otto calls this only between onResume and onPause, while the activity is registered.
     */
    @Subscribe
    public void ticktock(CountdownEvent event){
        // Countdown events for other bookings are ignored; the match is case-insensitive. The
        // event time is shown through AppUtils.formatDuration.
        if(event.getId().equalsIgnoreCase(bookingId)){
            expiredWithinView.setText(AppUtils.formatDuration(event.getTime()));
        }
    }
}
