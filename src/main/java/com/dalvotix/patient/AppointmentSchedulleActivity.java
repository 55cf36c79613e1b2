/*
 * Shows the bookable time slots of a schedule passed in as a JSON string: a spinner lists each
 * day, and picking a day rebuilds a radio group of that day's slots. readIntentExtras parses the
 * extra into waktu and the parallel label and holiday arrays, so it has to run before initViews,
 * whose spinner setup reads them and at once selects day 0. selectDay keeps the chosen day's
 * object and slot array in fields, and buildTimeSlots reads selectedDaySlots to draw one button
 * per slot. setupToolbar comes last because the toolbar field is only bound inside initViews.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ui.ColorSpinnerAdapter;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSchedulleActivity extends AppCompatActivity {
    /**
     * _waktu and _holiday run parallel to waktu: entry i holds the spinner label and the halangan
     * flag of waktu's i-th day.
     */
    public String[] _waktu;
    public boolean[] _holiday;
    public int sdkVersion;
    public Toolbar toolbar;
    public LinearLayout layoutTime;
    /**
     * waktu is the parsed schedule; selectedDaySlots is the time array of the day currently picked
     * in the spinner.
     */
    public JSONArray waktu, selectedDaySlots;
    public JSONObject selectedDayDetail;
    public TextView apptDate;
    public Spinner spinDay;
    public Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_schedulle);
        sdkVersion = Build.VERSION.SDK_INT;
        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        readIntentExtras();
        initViews();
        setupToolbar();
    }

    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        String scheduleJSON;
        if (!extras.isEmpty()) {
            scheduleJSON = getIntent().getStringExtra("waktu");
            try {
                waktu = new JSONArray(scheduleJSON);
                _waktu = new String[waktu.length()];
                _holiday = new boolean[waktu.length()];
                for (int i = 0; i < waktu.length(); i++) {
                    // The date is cut at fixed offsets, so it must be laid out as a four-digit
                    // year, a separator, a two-digit month, a separator and a two-digit day:
                    // characters 0–3, 5–6 and 8–9.
                    String dateParam = waktu.optJSONObject(i).optString("date");
                    int year = Integer.valueOf(dateParam.substring(0,4));
                    int month = Integer.valueOf(dateParam.substring(5,7));
                    int day = Integer.valueOf(dateParam.substring(8,10));
                    String datetext = AppUtils.formatDate(year,month,day);
                    _waktu[i] = waktu.optJSONObject(i).optString("day")+", "+datetext;
                    _holiday[i]=waktu.optJSONObject(i).optBoolean("halangan");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to Localytics each time the activity comes to the foreground, not
        // only on first creation.
        Localytics.tagScreen("Appointment Schedulle");
    }

    public final void initViews() {
        apptDate = findViewById(R.id.txtDay);
        spinDay = findViewById(R.id.spinDay);

        LinearLayout topLinearLayout = findViewById(R.id.linAppointmentSchedulle);
        layoutTime = findViewById(R.id.linTime);
        toolbar = findViewById(R.id.toolbarAppointmentSchedulle);
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        apptDate.setTypeface(typeface);

        setupDaySpinner();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Clearing the translucent flag lets the status bar take a solid colour; setStatusBarColor
        // exists only from API 21, hence the version check.
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }


    }

    public final void setupToolbar() {
        SpannableString s = new SpannableString("Choose Time Slot");
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public void setupDaySpinner(){
        Resources resources = getResources();
        // The adapter draws from _waktu and _holiday, so spinner rows line up index for index with
        // the days in waktu.
        ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(this, R.layout.dialog_categoryspinner, _waktu,
                _holiday, resources,1, null);
        // Selecting day 0 fills the date and slots before the spinner is shown; this needs waktu
        // to hold at least one day.
        selectDay(0);
        spinDay.setAdapter(adapter);
        spinDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as the index into waktu, which holds
                // because the adapter was built from the parallel _waktu array.
                selectDay(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public final void selectDay(int position){
        String SelectedDay = _waktu[position];
        selectedDayDetail = waktu.optJSONObject(position);
        // The slot array is kept in a field because buildTimeSlots reads it from there rather than
        // taking a parameter.
        selectedDaySlots = selectedDayDetail.optJSONArray("time");
        String selectedDate = selectedDayDetail.optString("date");
        int year = Integer.valueOf(selectedDate.substring(0,4));
        int month = Integer.valueOf(selectedDate.substring(5,7));
        int day = Integer.valueOf(selectedDate.substring(8,10));
        String date = AppUtils.formatDate(year, month, day);
        apptDate.setText(date);
        buildTimeSlots();
    }

    public final void buildTimeSlots() {
        // Old buttons are removed first so that switching days replaces the slots instead of
        // stacking a second group under the first.
        if (layoutTime.getChildCount() > 0) {
            layoutTime.removeAllViews();
        }
        RadioButton[] rb = new RadioButton[selectedDaySlots.length()];
        RadioGroup rgBookingDaily = new RadioGroup(this); //create the RadioGroup
        rgBookingDaily.setOrientation(RadioGroup.VERTICAL);
        String mulai, selesai, waktu, strMulai, strSelesai;
        for (int i = 0; i < selectedDaySlots.length(); i++) {
            mulai = selectedDaySlots.optJSONObject(i).optString("mulai");
            selesai = selectedDaySlots.optJSONObject(i).optString("selesai");
            // Slot times are four-digit strings split by position, e.g. mulai 0830 and selesai
            // 0900 give the label 08:30-09:00.
            strMulai = mulai.substring(0, 2) + ":" + mulai.substring(2, 4);
            strSelesai = selesai.substring(0, 2) + ":" + selesai.substring(2, 4);
            waktu = strMulai + "-" + strSelesai;

            rb[i] = new RadioButton(this);
            rb[i].setTextColor(getResources().getColor(R.color.black2));
            rb[i].setText(waktu);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            params.gravity=Gravity.CENTER;
            rb[i].setLayoutParams(params);
            // A button's id minus 100 is its index in selectedDaySlots.
            rb[i].setId(i + 100);
            // Every button is checked as it is added; since a RadioGroup keeps only one button
            // checked, the last slot added ends up selected.
            rb[i].setChecked(true);
            rgBookingDaily.addView(rb[i]);
        }

        layoutTime.addView(rgBookingDaily); //you add the whole RadioGroup to the layout
    }

}
