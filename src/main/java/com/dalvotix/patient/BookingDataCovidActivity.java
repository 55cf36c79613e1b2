/*
 * Collects answers to seven screening questions, each a choice from R.array.jawaban such as Iya,
 * Tidak or Tidak Tahu, plus a free-text detail that is shown only while the first answer is Iya.
 * Answers start as Iya, are replaced by any values passed in the launching intent, and set each
 * spinner's initial position through answerPosition. Each spinner's listener writes its choice
 * back into the matching String field. The apply menu action copies all fields and the detail text
 * into the launching intent and returns it as the result, while the Up button returns a cancelled
 * result instead.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.Logger;

public class BookingDataCovidActivity extends AppCompatActivity {

    /**
     * One String per question holds the answer text as shown in the spinner; Iya is the default
     * kept when the intent brings no extras, and infoRiwayatLN starts empty.
     */
    public String riwayatLN="Iya",
                   infoRiwayatLN="",
                   kontakSuspek="Iya",
                   kontakKonfirmasi="Iya",
                   labelHewan="Iya",
                   labelPetugas="Iya",
                   faskes="Iya",
                   ispa="Iya";
    public Typeface typeface;
    public TextView labelRiwayatLN, infoRiwayatLNText, kontakSuspekText, kontakKonfirmasiText, labelHewanText, labelPetugasText, labelFaskesText, labelIspaText;
    public Spinner spinRiwayatLN, spinKontakSuspek, spinKontakKonfirmasi, spinHewan, spinPetugas, spinRiwayatFaskes, spinIspa;
    public Toolbar toolbar;
    public EditText infoRiwayatLNEdit;
    public RelativeLayout infoRiwayatLNLayout;
    public int sdkVersion;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_datacovid);

        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        // sdkVersion is read before setupViews because that method uses it to decide whether the
        // status bar colour can be set.
        sdkVersion = Build.VERSION.SDK_INT;
        // readIntentExtras must come before setupViews so that restored answers choose the initial
        // spinner positions and detail text; setupToolbar must follow setupViews because the
        // toolbar field is bound there.
        readIntentExtras();
        setupViews();
        setupToolbar();
    }

    public final void setupViews() {
        infoRiwayatLNEdit = findViewById(R.id.edtInfoRiwayatLN);
        labelRiwayatLN = findViewById(R.id.txtLabelRiwayatLN);
        infoRiwayatLNText = findViewById(R.id.txtInfoRiwayatLN);
        kontakSuspekText = findViewById(R.id.txtKontakSuspek);
        kontakKonfirmasiText = findViewById(R.id.txtKontakKonfirmasi);
        labelHewanText = findViewById(R.id.txtLabelHewan);
        labelPetugasText = findViewById(R.id.txtLabelPetugas);
        labelFaskesText = findViewById(R.id.txtLabelRiwayatFaskes);
        labelIspaText = findViewById(R.id.txtLabelIspa);

        spinRiwayatLN = findViewById(R.id.spinRiwayatLN);
        spinKontakSuspek = findViewById(R.id.spinKontakSuspek);
        spinKontakKonfirmasi = findViewById(R.id.spinKontakKonfirmasi);
        spinHewan = findViewById(R.id.spinHewan);
        spinPetugas = findViewById(R.id.spinPetugas);
        spinRiwayatFaskes = findViewById(R.id.spinRiwayatFaskes);
        spinIspa = findViewById(R.id.spinIspa);

        infoRiwayatLNLayout = findViewById(R.id.relInfoRiwayatLN);

        toolbar = findViewById(R.id.toolbarBookingDataPemesan);
        LinearLayout dataPemesanView = findViewById(R.id.linDataPemesan);
        ProgressBar progressBar = findViewById(R.id.progressBusy);

        // The same cached typeface is applied to every question label and to the detail input.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        labelRiwayatLN.setTypeface(typeface);
        infoRiwayatLNText.setTypeface(typeface);
        kontakSuspekText.setTypeface(typeface);
        kontakKonfirmasiText.setTypeface(typeface);
        labelHewanText.setTypeface(typeface);
        labelPetugasText.setTypeface(typeface);
        labelFaskesText.setTypeface(typeface);
        labelIspaText.setTypeface(typeface);
        infoRiwayatLNEdit.setTypeface(typeface);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.jawaban)
        );
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinRiwayatLN.setAdapter(adapter);
        // One adapter is shared by all seven spinners, so every question offers the same choices
        // in the same order that answerPosition assumes.
        spinRiwayatLN.setSelection(answerPosition(riwayatLN));
        spinRiwayatLN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The field takes the array entry's text, so after any reported selection it holds
                // exactly one of the jawaban strings rather than the value that came in.
                riwayatLN = parent.getItemAtPosition(position).toString();
                // Only an Iya answer, compared ignoring case, shows the detail label and its input
                // row; any other choice hides both with GONE so they take no space.
                if(riwayatLN.equalsIgnoreCase("Iya")){
                    infoRiwayatLNText.setVisibility(View.VISIBLE);
                    infoRiwayatLNLayout.setVisibility(View.VISIBLE);
                }else{
                    infoRiwayatLNText.setVisibility(View.GONE);
                    infoRiwayatLNLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Puts the spinner back on the position of the stored answer, Iya 0, Tidak 1,
                // Tidak Tahu 2; any other value leaves the spinner as it is.
                if(riwayatLN.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(riwayatLN.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(riwayatLN.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        spinKontakSuspek.setAdapter(adapter);
        spinKontakSuspek.setSelection(answerPosition(kontakSuspek));
        spinKontakSuspek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pattern as the first spinner but with no view to show or hide; the choice
                // text is simply stored.
                kontakSuspek = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Each onNothingSelected in this method repeats the mapping of answerPosition,
                // written out separately for its own field.
                if(kontakSuspek.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(kontakSuspek.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(kontakSuspek.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        spinKontakKonfirmasi.setAdapter(adapter);
        spinKontakKonfirmasi.setSelection(answerPosition(kontakKonfirmasi));
        spinKontakKonfirmasi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored text is what the apply action later sends under strKontakKonfirmasi.
                kontakKonfirmasi = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(kontakKonfirmasi.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(kontakKonfirmasi.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(kontakKonfirmasi.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        spinHewan.setAdapter(adapter);
        spinHewan.setSelection(answerPosition(labelHewan));
        spinHewan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // labelHewan holds an answer string, not a view; the label view for this question
                // is labelHewanText.
                labelHewan = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(labelHewan.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(labelHewan.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(labelHewan.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        spinPetugas.setAdapter(adapter);
        spinPetugas.setSelection(answerPosition(labelPetugas));
        spinPetugas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Likewise labelPetugas is the answer string, while labelPetugasText is the label
                // view.
                labelPetugas = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(labelPetugas.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(labelPetugas.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(labelPetugas.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        spinRiwayatFaskes.setAdapter(adapter);
        spinRiwayatFaskes.setSelection(answerPosition(faskes));
        spinRiwayatFaskes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The answer for spinRiwayatFaskes is stored in faskes, the field the apply action
                // sends as strFaskes.
                faskes = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(faskes.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(faskes.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(faskes.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        spinIspa.setAdapter(adapter);
        spinIspa.setSelection(answerPosition(ispa));
        spinIspa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // ispa is the last answer stored, and it is also the one the apply action writes
                // to the log.
                ispa = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(ispa.equalsIgnoreCase("Iya")){
                    parent.setSelection(0);
                }else if(ispa.equalsIgnoreCase("Tidak")){
                    parent.setSelection(1);
                }else if(ispa.equalsIgnoreCase("Tidak Tahu")){
                    parent.setSelection(2);
                }
            }
        });

        // The detail input is filled from the restored text; later edits are read straight from
        // the input at apply time and are not copied back into infoRiwayatLN.
        infoRiwayatLNEdit.setText(infoRiwayatLN);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Clearing the translucent flag lets the status bar take a solid colour; setStatusBarColor
        // exists only from API 21, hence the check.
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * The spinner position of a restored answer, in the order of R.array.jawaban.
     */
    public static int answerPosition(String answer) {
        // Matching ignores case and any unmatched value, null included, falls to 0; for example
        // TIDAK gives 1, Tidak Tahu gives 2, and Ya or null gives 0, the Iya position.
        if ("Tidak".equalsIgnoreCase(answer)) return 1;
        if ("Tidak Tahu".equalsIgnoreCase(answer)) return 2;
        return 0;
    }

    public final void setupToolbar() {
        // The title gets the HelveticaNeue face through a span that covers its whole length, and
        // the styled text is then set as the action bar title.
        SpannableString s = new SpannableString("Informasi Kontak");
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setSupportActionBar must run before getSupportActionBar, which returns the
        // toolbar-backed bar only after this call.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }

    public final void readIntentExtras(){
        Bundle extras = getIntent().getExtras();
        // For each key missing from a non-empty bundle, getStringExtra returns null, which
        // replaces the Iya default for that answer; answerPosition then maps it to position 0.
        if (!extras.isEmpty()) {
            riwayatLN = getIntent().getStringExtra("strRiwayatLN");
            infoRiwayatLN = getIntent().getStringExtra("strInfoRiwayatLN");
            kontakSuspek = getIntent().getStringExtra("strKontakSuspek");
            kontakKonfirmasi = getIntent().getStringExtra("strKontakKonfirmasi");
            labelHewan = getIntent().getStringExtra("strLabelHewan");
            labelPetugas = getIntent().getStringExtra("strLabelPetugas");
            faskes = getIntent().getStringExtra("strFaskes");
            ispa = getIntent().getStringExtra("strIspa");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hospital_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                // Up leaves with RESULT_CANCELED and no data, so any answers changed on this
                // screen are dropped.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_apply:
                // Answers go into the activity's own launching intent under the same keys
                // readIntentExtras reads, so the caller can pass this result back in to reopen the
                // form with the same answers.
                getIntent().putExtra("strRiwayatLN", riwayatLN);
                getIntent().putExtra("strInfoRiwayatLN", infoRiwayatLNEdit.getText().toString());
                getIntent().putExtra("strKontakSuspek", kontakSuspek);
                getIntent().putExtra("strKontakKonfirmasi", kontakKonfirmasi);
                getIntent().putExtra("strLabelHewan", labelHewan);
                getIntent().putExtra("strLabelPetugas", labelPetugas);
                getIntent().putExtra("strFaskes", faskes);
                getIntent().putExtra("strIspa", ispa);

                Logger.info("ispa " + ispa + " ");
                setResult(RESULT_OK, getIntent());
                finish();
        }

        // True is returned for every item, including ids not handled above, which marks each of
        // them as consumed.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags this screen in Localytics on every resume, not only on first creation.
        Localytics.tagScreen("Booking Data Pemesan");
    }
}
