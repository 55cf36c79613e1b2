/*
 * The activity shows the pay-now terms for a booking and, when the pay button is tapped, asks the
 * server whether the room can still be booked, then places a hold on it, then opens the transfer
 * confirmation screen. onCreate copies the booking values from the launching intent into fields,
 * binds and styles the views, and sets up the toolbar. The two server calls are chained through
 * callbacks and share the application's rest adapter. During each call the progress bar is shown
 * and the button disabled, and both callbacks of each call restore them.
 */
package com.dalvotix.patient;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.BookingHoldRepository;
import app.repository.RoomRepository2;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentPaynowActivity extends AppCompatActivity implements View.OnClickListener {

    public Toolbar toolbar;
    public TextView termsText;
    public TextView oneText;
    public TextView termsOneText;
    public TextView twoText;
    public TextView termsTwoText;
    public TextView threeText;
    public TextView termsThreeText;
    public TextView fourText;
    public TextView termsFourText;
    public TextView fiveText;
    public TextView termsFiveText;
    public TextView sixText;
    public TextView termsSixText;
    public TextView bankTransferText;
    public TextView progressBookText;
    public LinearLayout payLayout;
    public Button payButton;
    public Typeface typeface;
    public ProgressBar progressBar;
    /**
     * Cached in onCreate and read by bindViews to decide whether the status bar colour can be set.
     */
    public int sdkVersion;

    /**
     * Booking values filled by readIntentExtras and passed on unchanged to the confirmation
     * screen; recordId is also the id sent to both server calls.
     */
    public double finalPrice;
    public String expireDate;
    public String recordId;
    public String bookId;
    public String paymentMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_paynow );

        // Must be set before bindViews runs, because bindViews compares it with Lollipop; left at
        // 0 the status bar colour would be skipped.
        sdkVersion = Build.VERSION.SDK_INT;

        readIntentExtras();
        // bindViews has to run before setupToolbar, since it assigns the toolbar field that
        // setupToolbar hands to setSupportActionBar.
        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so any menu selection counts as handled here, while only
        // the home arrow closes the screen.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Booking Pay Now");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The pay button is the only view bindViews registers with this listener, so this branch
        // is what starts the booking chain.
        if (id == R.id.btnSearch) {
            checkRoomAvailability();
        }
    }

    public final void setupToolbar() {

        SpannableString s = new SpannableString( getResources().getString( R.string.bank_transfer ) );
        // The span runs from 0 to the full length, so the whole title is drawn in the custom font.
        s.setSpan( new CustomTypefaceSpan( this, "HelveticaNeue" ), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle(s);
    }

    public final void bindViews() {
        this.termsText = findViewById( R.id.txtTerms );
        this.oneText = findViewById( R.id.txtOne );
        this.termsOneText = findViewById( R.id.txtTermsOne );
        this.twoText = findViewById( R.id.txtTwo );
        this.termsTwoText = findViewById( R.id.txtTermsTwo );
        this.threeText = findViewById( R.id.txtThree );
        this.termsThreeText = findViewById( R.id.txtTermsThree );
        this.fourText = findViewById( R.id.txtFour );
        this.termsFourText = findViewById( R.id.txtTermsFour );
        this.fiveText = findViewById( R.id.txtFive );
        this.termsFiveText = findViewById( R.id.txtTermsFive );
        this.sixText = findViewById( R.id.txtSix );
        this.termsSixText = findViewById( R.id.txtTermsSix );
        TextView sevenText = findViewById( R.id.txtSeven );
        TextView termsSevenText = findViewById( R.id.txtTermsSeven );
        this.bankTransferText = findViewById( R.id.txtBankTransfer );
        this.progressBookText = findViewById( R.id.txtProgressBook );

        this.payButton = findViewById( R.id.btnSearch );

        this.progressBar = findViewById( R.id.progressBusy );
        this.payLayout = findViewById( R.id.linPayNow );
        this.toolbar = findViewById(R.id.toolbarPaymentSelection);

        this.typeface = FontCache.loadTypeface( this, "HelveticaNeue" );

        this.termsText.setTypeface(this.typeface);
        this.oneText.setTypeface(this.typeface);
        this.termsOneText.setTypeface(this.typeface);
        this.twoText.setTypeface(this.typeface);
        this.termsTwoText.setTypeface(this.typeface);
        this.threeText.setTypeface(this.typeface);
        this.termsThreeText.setTypeface(this.typeface);
        this.fourText.setTypeface(this.typeface);
        this.termsFourText.setTypeface(this.typeface);
        this.fiveText.setTypeface(this.typeface);
        this.termsFiveText.setTypeface(this.typeface);
        this.sixText.setTypeface(this.typeface);
        this.termsSixText.setTypeface(this.typeface);
        this.bankTransferText.setTypeface(this.typeface);
        this.progressBookText.setTypeface(this.typeface);

        this.payButton.setTypeface(this.typeface);
        this.payButton.setOnClickListener( this );


        // The translucent flag is cleared so the colour set below shows as a solid status bar;
        // setStatusBarColor only exists from Lollipop on, hence the version check.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if( this.sdkVersion >= Build.VERSION_CODES.LOLLIPOP ) {
            window.setStatusBarColor( getResources().getColor( R.color.blue2 ) );
        }

    }

    public final void readIntentExtras() {
        // Values are read only when the intent carries extras; otherwise the fields keep their
        // defaults of null and 0.0.
        if ( !getIntent().getExtras().isEmpty() ) {
            // A missing price extra gives 0.0.
            this.finalPrice = getIntent().getDoubleExtra( "hargaFinal", 0.0d );
            this.expireDate = getIntent().getStringExtra( "tanggalExpire" );
            this.recordId = getIntent().getStringExtra( "id" );
            this.bookId = getIntent().getStringExtra( "bookId" );
            this.paymentMethod = getIntent().getStringExtra( "metodePembayaran" );
            getIntent().getStringExtra("detail");
        }
    }

    /**
     * Sends one analytics event named Response Error with the step name and the throwable's
     * message as parameters.
     */
    public final void trackError( String errorName, String errorMessage ) {
        Map< String, String > params = new HashMap<>();
        params.put( "Name", errorName );
        params.put( "Message", errorMessage );

        Localytics.tagEvent( "Response Error", params );

    }

    // Checks that the room can still be booked before holding it
    public final void checkRoomAvailability() {

        // Showing progress and disabling the button keeps a second tap from starting another
        // request while this one is pending.
        this.progressBar.setVisibility( View.VISIBLE );
        this.payButton.setEnabled( false );
        RoomRepository2 roomRepository = (( DalvotixApplication ) getApplication()).getRestAdapter().createRepository( RoomRepository2.class );
        roomRepository.checkRoomAvailable(this.recordId, new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                PaymentPaynowActivity.this.progressBar.setVisibility( View.GONE );
                PaymentPaynowActivity.this.payButton.setEnabled( true );

                // optBoolean gives false when the key is absent or not a boolean, so a reply of
                // {"available": true} goes on to holdRoom, while {} or {"available": "yes"} shows
                // the cannot-book dialog.
                if( !response.optBoolean( "available" ) ) {
                    AppUtils.showNeutralDialog(PaymentPaynowActivity.this, PaymentPaynowActivity.this.getResources().getString(R.string.sorry_this_room_cannot_book), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // holdRoom disables the button again straight after the lines above enabled
                    // it, so it stays inactive through the hold request.
                    holdRoom();
                }
            }

            @Override
            public void onError(Throwable t) {
                // A failed availability check is only logged and the button re-enabled; unlike
                // holdRoom, no message is shown to the user here.
                trackError( "checkBookRoomAvailable", t.getMessage() );
                PaymentPaynowActivity.this.progressBar.setVisibility( View.GONE );
                PaymentPaynowActivity.this.payButton.setEnabled( true );
            }
        });
    }

    // Holds the room for the chosen payment method, then opens the transfer confirmation
    public final void holdRoom() {
        this.progressBar.setVisibility( View.VISIBLE );
        // The button turns white while the hold is pending; both callbacks set it back to the red
        // clickable background.
        this.payButton.setBackgroundResource( R.color.white1 );
        this.payButton.setEnabled( false );

        BookingHoldRepository holdRoomRepository = (( DalvotixApplication ) getApplication()).getRestAdapter().createRepository( BookingHoldRepository.class );
        // The hold is requested for the record id together with the payment method, both taken
        // from the launching intent.
        holdRoomRepository.holdRoom( this.recordId, paymentMethod, new JsonObjectCallback() {
            @Override
            public void onSuccess( JSONObject response ) {
                // The extras use the same keys that readIntentExtras reads, so the confirmation
                // screen gets price, expiry, ids and payment method under identical names.
                Intent intent = new Intent(PaymentPaynowActivity.this, PaymentTransferConfirmActivity.class);
                intent.putExtra("hargaFinal", finalPrice);
                intent.putExtra("tanggalExpire", expireDate);
                intent.putExtra("id", recordId);
                intent.putExtra( "bookId", bookId );
                intent.putExtra("metodePembayaran", paymentMethod);

                // This activity is not finished, so after going back the restored button lets the
                // user start the chain again.
                PaymentPaynowActivity.this.startActivity( intent );
                PaymentPaynowActivity.this.progressBar.setVisibility( View.GONE );
                PaymentPaynowActivity.this.payButton.setBackgroundResource( R.drawable.red_clickable );
                PaymentPaynowActivity.this.payButton.setEnabled( true );
            }

            @Override
            public void onError(Throwable t) {
                // The snackbar is attached to the pay layout, and the failure is then logged under
                // the step name holdRoom.
                AppUtils.showSnackbar( PaymentPaynowActivity.this.payLayout, PaymentPaynowActivity.this.getResources().getString( R.string.connection_error_please_try_again ) );
                PaymentPaynowActivity.this.trackError( "holdRoom", t.getMessage() );
                PaymentPaynowActivity.this.progressBar.setVisibility( View.GONE );
                PaymentPaynowActivity.this.payButton.setBackgroundResource( R.drawable.red_clickable );
                PaymentPaynowActivity.this.payButton.setEnabled( true );
            }
        });
    }

}
