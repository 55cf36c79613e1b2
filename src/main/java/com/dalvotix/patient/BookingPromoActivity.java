/*
 * Lets the user enter a promo code, checks it with the server and hands the outcome back to the
 * calling screen through setResult. onCreate copies the caller's intent extras into requestParams,
 * then binds views and styles the toolbar. The Apply menu item runs validateInput, which calls
 * applyPromo for non-empty input; applyPromo sends requestParams plus promo_code to
 * PromoRepository.check. A valid code for a "booking" order goes on to applyBookingPromo, which
 * calls BookingRepository2.applyPromo and returns the final price and discount; other valid codes
 * return only promo_code. requestParams is shared by both calls and keeps its keys between
 * retries.
 */
package com.dalvotix.patient;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.BookingRepository2;
import app.repository.PromoRepository;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingPromoActivity extends AppCompatActivity {
    public EditText promoInput;
    public TextView infoText;
    public ProgressBar progressBar;

    public MenuItem applyItem;

    /**
     * Request body for both server calls: readIntentExtras fills the order fields, and each
     * request writes promo_code over the previous value, so a retry sends the latest text.
     */
    public JSONObject requestParams = new JSONObject();

    /**
     * Fallback text for a network failure, or for a rejected code whose errors object has none of
     * the known keys.
     */
    public String expiredMessage;
    public String promoTitle;
    public int sdkVersion;

    public Typeface typeface;

    public Toolbar toolbar;

    @Override
    public void onBackPressed() {
        // An explicit cancelled result lets the caller tell leaving with back from an applied
        // code.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manageaccount_edit);

        sdkVersion = Build.VERSION.SDK_INT;

        getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        expiredMessage = getResources().getString(R.string.sorry_your_promo_code_is_expired);
        promoTitle = getResources().getString(R.string.promo);

        readIntentExtras();
        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        // Kept so the onError callbacks can make Apply visible again; the field stays null until
        // the menu has been created.
        applyItem = menu.findItem(R.id.action_apply);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_apply:
                validateInput();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    public final void readIntentExtras() {
        // Copies only when the bundle has entries; each of the six keys then defaults to an empty
        // string, so requestParams then holds all six even when some extras are absent.
        if (!getIntent().getExtras().isEmpty()) {
            String place = getIntent().getExtras().getString("place") != null ? getIntent().getExtras().getString("place") : "";
            String forData = getIntent().getExtras().getString("for") != null ? getIntent().getExtras().getString("for") : "";
            String room = getIntent().getExtras().getString("room") != null ? getIntent().getExtras().getString("room") : "";
            String doctor = getIntent().getExtras().getString("doctor") != null ? getIntent().getExtras().getString("doctor") : "";
            String practice = getIntent().getExtras().getString("practice") != null ? getIntent().getExtras().getString("practice") : "";
            String bookId = getIntent().getExtras().getString("book_id") != null ? getIntent().getExtras().getString("book_id") : "";

            try {
                requestParams.put("place", place);
                requestParams.put("for", forData);
                requestParams.put("room", room);
                requestParams.put("doctor", doctor);
                requestParams.put("practice", practice);
                requestParams.put("book_id", bookId);
            } catch (JSONException e) {
                e.getMessage();
            }
        }
    }

    public final void bindViews(){
        infoText = (TextView)findViewById(R.id.txtEditInfo);
        promoInput = (EditText)findViewById(R.id.edtEdit);

        toolbar = (Toolbar)findViewById(R.id.toolbarManageEdit);
        progressBar = (ProgressBar)findViewById(R.id.progressBusy);

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        infoText.setTypeface(typeface);
        promoInput.setTypeface(typeface);
        promoInput.setHint(getResources().getString(R.string.promo_code));

        Window window = this.getWindow();
        // Clearing translucency lets the solid status bar colour show; setStatusBarColor exists
        // only from Lollipop (API 21), hence the version check.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    public final void setupToolbar(){
        SpannableString spanTypefaceTitle = new SpannableString(promoTitle);
        // The span runs from 0 to the title's length, so the whole title uses the custom font.
        spanTypefaceTitle.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, spanTypefaceTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setSupportActionBar(toolbar);
        // With no up button, the only ways out are back (cancelled) or a successful apply (OK).
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(spanTypefaceTitle);
    }

    public final void validateInput(){
        // Only a truly empty field is rejected; a code of only spaces, such as " ", is sent to the
        // server unchanged.
        if (promoInput.getText().toString().equalsIgnoreCase("")) {
            infoText.setText(getResources().getString(R.string.text_field_cannot_empty));
        }else{
            applyPromo();
        }
    }

    public final void applyPromo(){
        // Stays visible on the valid paths, since those either finish or start the second request,
        // which shows it again.
        progressBar.setVisibility(View.VISIBLE);
        try {
            requestParams.put("promo_code", promoInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DalvotixApplication application = (DalvotixApplication) getApplication();
        PromoRepository repository = application.getRestAdapter().createRepository(PromoRepository.class);
        repository.check(requestParams, new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optJSONObject("status").optBoolean("valid")){
                    infoText.setText("");
                    // "for" is the caller's extra copied in readIntentExtras; the match ignores
                    // case, so "BOOKING" also takes the second request, while any other value,
                    // empty included, returns at once with just promo_code.
                    if (requestParams.optString("for").equalsIgnoreCase("booking")){
                        applyBookingPromo();
                    }else{
                        // The activity's own launch intent is reused as result data, so the caller
                        // gets its original extras back along with promo_code.
                        getIntent().putExtra("promo_code", promoInput.getText().toString());
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }else{
                    progressBar.setVisibility(View.GONE);
                    // Error keys are tested in a fixed order (for, place, practice, date, usage)
                    // and the first present decides the message; for example errors containing
                    // both place and date show the place message.
                    if (response.optJSONObject("status").optJSONObject("errors").has("for")){
                        infoText.setText(getResources().getString(R.string.promo_not_for_this_order));
                    }else{
                        if (response.optJSONObject("status").optJSONObject("errors").has("place")){
                            infoText.setText(getResources().getString(R.string.promo_not_for_this_place));
                        }else{
                            if (response.optJSONObject("status").optJSONObject("errors").has("practice")){
                                infoText.setText(getResources().getString(R.string.promo_not_for_this_practice));
                            }else{
                                if (response.optJSONObject("status").optJSONObject("errors").has("date")){
                                    infoText.setText(getResources().getString(R.string.promo_not_for_this_date));
                                }else{
                                    if (response.optJSONObject("status").optJSONObject("errors").has("usage")){
                                        infoText.setText(getResources().getString(R.string.promo_not_for_this_max_use));
                                    }else{
                                        infoText.setText(expiredMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                progressBar.setVisibility(View.GONE);
                applyItem.setVisible(true);
                infoText.setText(expiredMessage);
            }
        });
    }

    public final void applyBookingPromo(){
        progressBar.setVisibility(View.VISIBLE);
        try {
            requestParams.put("promo_code", promoInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DalvotixApplication application = (DalvotixApplication) getApplication();
        BookingRepository2 repository = application.getRestAdapter().createRepository(BookingRepository2.class);
        // Sends the same params the check just accepted, promo_code included, so the booking is
        // priced with the verified code.
        repository.applyPromo(requestParams, new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                infoText.setText("");
                getIntent().putExtra("promo_code", promoInput.getText().toString());
                // optDouble gives NaN when the response lacks the key, so the caller can receive
                // NaN for hargaFinal or promoCut.
                getIntent().putExtra("hargaFinal", response.optDouble("hargaFinal"));
                getIntent().putExtra("promoCut", response.optDouble("promoCut"));
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onError(Throwable e) {
                // The user stays on this screen with the fallback message and can edit the code
                // and try again.
                progressBar.setVisibility(View.GONE);
                applyItem.setVisible(true);
                infoText.setText(expiredMessage);
            }
        });

    }

}
