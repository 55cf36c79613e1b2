/*
 * Shows one medical resume record, named by the "id" extra of the launching intent. onCreate reads
 * that id, then binds and styles the views, then starts loadDetail, which asks PasienRepository
 * for the record. The success callback fills one card per JSON section: doctor notes, vital signs,
 * MCU plans, organ assessment and conclusions. A card whose array is empty is hidden. A request
 * error shows the no-connection panel, and its retry button calls loadDetail again with the same
 * recordId. The activity is registered with the MainThreadPoster bus only between onResume and
 * onPause.
 */
package com.dalvotix.patient;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import androidx.appcompat.app.AppCompatActivity;

import app.repository.PasienRepository;
import app.core.ui.TextHolder;
import app.core.ui.ValuePair;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;
import app.util.MainThreadPoster;
import com.squareup.otto.Subscribe;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResumeMedicDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Loaded once in bindViews. Bold is used for titles and headers, regular for body text.
     */
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * When true, loadDetail leaves the spinner hidden. Nothing in this class sets it, so it keeps
     * its initial false.
     */
    private boolean quietLoad = false;

    private TextView titleText;
    private TextView rsText;
    private TextView doctorNameText;
    private TextView dateText;
    private TextView dnTitleText;
    private TextView subjectiveTitleText;
    private TextView subjectiveText;
    private TextView objectiveTitleText;
    private TextView objectiveText;
    private TextView assesmentTitleText;
    private TextView assesmentText;
    private TextView planTitleText;
    private TextView planText;
    private TextView vsTitleText;
    private TextView vsText;
    private TextView mcuTitleText;
    private TextView mcuText;
    private TextView organText;
    private TextView kesimpulanText;
    private TextView titleNoConnectionText;
    private TextView infoNoConnectionText;
    private TextView tipsNoConnectionText;
    private TextView titleNotFoundText;
    private TextView infoNotFoundText;

    private CardView doctorNotesCard;
    private CardView vitalSignCard;
    private CardView mcuCard;
    private CardView organCard;
    private CardView kesimpulanCard;

    private LinearLayout noConnectionLayout;
    private LinearLayout notFoundLayout;
    private Button retryButton;

    private ProgressBar progressBar;

    /**
     * Stays null when the intent carries no extras. It is then passed as null to
     * fetchResumeMedicDetail. Every retry reuses the same value.
     */
    private String recordId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumemedicdetail);
        getSharedPreferences("DalvotixPreference", MODE_PRIVATE);

        // The id has to be read before loadDetail, which sends it in the request.
        readIntentId();

        // The views have to be bound before loadDetail, because it touches progressBar and the
        // status layouts right away.
        bindViews();

        loadDetail();
    }

    private void readIntentId() {
        // Only the "id" extra is read. With extras present but no "id" key, getStringExtra returns
        // null and recordId stays null.
        if (getIntent().getExtras() != null) {
            recordId = getIntent().getStringExtra("id");
        }
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.txtTitle);
        rsText = (TextView) findViewById(R.id.txtRs);
        doctorNameText = (TextView) findViewById(R.id.txtDoctorName);
        dateText = (TextView) findViewById(R.id.txtDate);
        dnTitleText = (TextView) findViewById(R.id.txtDNTitle);
        subjectiveTitleText = (TextView) findViewById(R.id.txtSubjectiveTitle);
        subjectiveText = (TextView) findViewById(R.id.txtSubjective);
        objectiveTitleText = (TextView) findViewById(R.id.txtObjectiveTitle);
        objectiveText = (TextView) findViewById(R.id.txtObjective);
        assesmentTitleText = (TextView) findViewById(R.id.txtAssesmentTitle);
        assesmentText = (TextView) findViewById(R.id.txtAssesment);
        planTitleText = (TextView) findViewById(R.id.txtPlanTitle);
        planText = (TextView) findViewById(R.id.txtPlan);
        vsTitleText = (TextView) findViewById(R.id.txtVSTitle);
        vsText = (TextView) findViewById(R.id.txtVS);
        mcuTitleText = (TextView) findViewById(R.id.txtMCUTitle);
        mcuText = (TextView) findViewById(R.id.txtMCU);
        TextView organTitleText = (TextView) findViewById(R.id.txtOrganTitle);
        organText = (TextView) findViewById(R.id.txtOrgan);
        TextView kesimpulanTitleText = (TextView) findViewById(R.id.txtKesimpulanTitle);
        kesimpulanText = (TextView) findViewById(R.id.txtKesimpulan);
        titleNoConnectionText = (TextView) findViewById(R.id.txtTitleNoConnection);
        infoNoConnectionText = (TextView) findViewById(R.id.txtInfoNoConnection);
        tipsNoConnectionText = (TextView) findViewById(R.id.txtTipsNoConnection);
        titleNotFoundText = (TextView) findViewById(R.id.txtTitleNotFound);
        infoNotFoundText = (TextView) findViewById(R.id.txtInfoNotFound);
        CardView titleCard = (CardView) findViewById(R.id.cardTitle);
        doctorNotesCard = (CardView) findViewById(R.id.cardDoctorNotes);
        vitalSignCard = (CardView) findViewById(R.id.cardVitalSign);
        mcuCard = (CardView) findViewById(R.id.cardMCU);
        organCard = (CardView) findViewById(R.id.cardOrgan);
        kesimpulanCard = (CardView) findViewById(R.id.cardKesimpulan);
        ImageView noConnectionImage = (ImageView) findViewById(R.id.imgNoConnection);
        ImageView notFoundImage = (ImageView) findViewById(R.id.imgNotFound);
        noConnectionLayout = (LinearLayout) findViewById(R.id.linNoConnection);
        notFoundLayout = (LinearLayout) findViewById(R.id.linNotFound);
        retryButton = (Button) findViewById(R.id.btnNoConnection);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);

        // The not-found panel's message is set in code, not taken from the layout. loadDetail
        // hides this panel and nothing here makes it visible again.
        infoNotFoundText.setText("Please Refresh Again");

        // The font names go to FontCache. Every styled TextView below shares these two Typeface
        // instances.
        regularTypeface = FontCache.loadTypeface(this, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(this, "HelveticaNeueBold");

        titleText.setTypeface(boldTypeface);
        rsText.setTypeface(boldTypeface);
        doctorNameText.setTypeface(regularTypeface);
        dateText.setTypeface(regularTypeface);
        dnTitleText.setTypeface(boldTypeface);
        subjectiveTitleText.setTypeface(boldTypeface);
        subjectiveText.setTypeface(regularTypeface);
        objectiveTitleText.setTypeface(boldTypeface);
        objectiveText.setTypeface(regularTypeface);
        assesmentTitleText.setTypeface(boldTypeface);
        assesmentText.setTypeface(regularTypeface);
        planTitleText.setTypeface(boldTypeface);
        planText.setTypeface(regularTypeface);
        vsTitleText.setTypeface(boldTypeface);
        vsText.setTypeface(regularTypeface);
        mcuTitleText.setTypeface(boldTypeface);
        mcuText.setTypeface(regularTypeface);
        titleNoConnectionText.setTypeface(boldTypeface);
        infoNoConnectionText.setTypeface(regularTypeface);
        tipsNoConnectionText.setTypeface(regularTypeface);
        titleNotFoundText.setTypeface(boldTypeface);
        infoNotFoundText.setTypeface(regularTypeface);

        // The activity itself is the click listener, and onClick sends only btnNoConnection to
        // loadDetail.
        retryButton.setOnClickListener(this);
    }

    /**
     * Called at the start of every load, so a retry clears the no-connection panel left by the
     * last failed attempt.
     */
    private void hideStatusViews() {
        notFoundLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    private void loadDetail() {
        hideStatusViews();

        if (!quietLoad)
            progressBar.setVisibility(View.VISIBLE);

        // A new repository is created from the application's shared REST adapter on each load,
        // including each retry.
        PasienRepository repo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PasienRepository.class);

        repo.fetchResumeMedicDetail(recordId, new JsonObjectCallback() {

            // Every section below reads the response with opt getters. A missing key gives null,
            // and dereferencing that null throws. Such an exception jumps to the outer catch,
            // which only hides the spinner, so labels already filled keep their text and later
            // sections stay as they were.
            @Override
            public void onSuccess(JSONObject data) {
                Logger.info("test detail " + data);
                try {
                    // Missing "Hospitals" or "Practices" objects make optJSONObject return null.
                    // The chained optString then throws, before any text is set.
                    String namaRS = data.optJSONObject("Hospitals").optString("nama");
                    String namaDR = data.optJSONObject("Practices").optString("nama");
                    // The raw "milis" string is given to AppUtils.formatTimestamp, and its result
                    // is shown as is.
                    String date = AppUtils.formatTimestamp(data.optString("milis"));

                    rsText.setText(namaRS);
                    doctorNameText.setText(namaDR);
                    dateText.setText(date);

                    JSONArray doctorNotes = data.optJSONArray("DoctorNotes");

                    // Only the first doctor note is shown. Any further entries in the array are
                    // ignored.
                    if (doctorNotes.length() > 0){
                        JSONObject firstNote = doctorNotes.optJSONObject(0);

                        JSONArray subjectiveItems = firstNote.optJSONArray("subjective");
                        JSONArray objectiveItems = firstNote.optJSONArray("objective");
                        JSONArray assessmentItems = firstNote.optJSONArray("assessment");
                        JSONArray planItems = firstNote.optJSONArray("plan");

                        String subjective = "";
                        String objective = "";
                        String assessment = "";
                        String plan = "";

                        // Every item is followed by ", ". So ["cough","fever"] becomes "cough,
                        // fever, ", and an empty array leaves the text as "".
                        for(int i=0; i<subjectiveItems.length(); i++){
                            subjective += subjectiveItems.optString(i) + ", ";
                        }

                        for(int i=0; i<objectiveItems.length(); i++){
                            objective += objectiveItems.optString(i) + ", ";
                        }

                        for(int i=0; i<assessmentItems.length(); i++){
                            assessment += assessmentItems.optString(i) + ", ";
                        }

                        for(int i=0; i<planItems.length(); i++){
                            plan += planItems.optString(i) + ", ";
                        }

                        subjectiveText.setText(subjective);
                        objectiveText.setText(objective);
                        assesmentText.setText(assessment);
                        planText.setText(plan);
                    }else{
                        doctorNotesCard.setVisibility(View.GONE);
                    }

                    JSONArray vitalSigns = data.optJSONArray("VitalSigns");

                    // Only the first vital-sign object is read. Each reading becomes a labelled
                    // line with its unit. All but blood sugar end in " \n", so the eight lines
                    // join without a trailing newline, e.g. "Height: 170cm \n…Blood Sugar:
                    // 90mg/dL".
                    if (vitalSigns.length() > 0){
                        String height = "Height: "+vitalSigns.optJSONObject(0).optString("height")+"cm \n";
                        String weight = "Weight: "+vitalSigns.optJSONObject(0).optString("weight")+"kg \n";

                        String temperature = "Temperature: "+vitalSigns.optJSONObject(0).optString("temperature")+"c \n";
                        String pulse = "Heart Pulse: "+vitalSigns.optJSONObject(0).optString("heartPulse")+"pulse/min \n";

                        // The key "repiratoryRate" is read exactly as spelled. A response using
                        // another spelling makes optString return "", which leaves the value after
                        // the label blank.
                        String rate = "Respiratory Rate: "+vitalSigns.optJSONObject(0).optString("repiratoryRate")+"breath/min \n";
                        String sistole = "Sistole: "+vitalSigns.optJSONObject(0).optString("sistole")+"mmHg \n";

                        String diastole = "Diastole: "+vitalSigns.optJSONObject(0).optString("diastole")+"mmHg \n";
                        String sugar = "Blood Sugar: "+vitalSigns.optJSONObject(0).optString("bloodSugar")+"mg/dL";

                        vsText.setText(height+weight+temperature+pulse+rate+sistole+diastole+sugar);
                    }else{
                        vitalSignCard.setVisibility(View.GONE);
                    }

                    JSONArray kmcuPlans = data.optJSONArray("KMCUPlans");

                    // The MCU card is hidden in two cases: KMCUPlans is empty, or the first
                    // KMCUPlans entry has an empty mcuPlans array. Only that first KMCUPlans entry
                    // is used.
                    if(kmcuPlans.length() > 0) {
                        JSONArray mcuPlans = kmcuPlans.optJSONObject(0).optJSONArray("mcuPlans");

                        if (mcuPlans.length() > 0) {
                            String mcu = "";

                            // Each plan gives its name on a line of its own, then one line per
                            // item. For example, a plan "Lab" with items Hb 13 g/dL normal and Leu
                            // 7 10^3/uL normal builds "Lab\nHb -> 13 g/dL(normal)\nLeu -> 7
                            // 10^3/uL(normal)\n\n".
                            for (int i = 0; i < mcuPlans.length(); i++) {

                                mcu += mcuPlans.optJSONObject(i).optString("name") + "\n";

                                JSONArray mcuItems = mcuPlans.optJSONObject(i).optJSONArray("dataMcu");

                                for (int j = 0; j < mcuItems.length(); j++) {
                                    mcu += mcuItems.optJSONObject(j).optString("mcuName") + " -> ";
                                    mcu += mcuItems.optJSONObject(j).optString("value") + " " + mcuItems.optJSONObject(j).optString("satuan");
                                    mcu += "(" + mcuItems.optJSONObject(j).optString("ket") + ")\n";
                                    // A blank line follows only the last item, which separates one
                                    // plan from the next. A plan with no dataMcu items adds just
                                    // its name line and no blank line.
                                    if (j == mcuItems.length() - 1)
                                        mcu += "\n";
                                }
                            }

                            mcuText.setText(mcu);
                        }else{
                            mcuCard.setVisibility(View.GONE);
                        }
                    }else{
                        mcuCard.setVisibility(View.GONE);
                    }

                    // a failure here ends the whole update, conclusions included
                    JSONArray organAssessments = data.optJSONArray("KOrganAssesments");

                    Logger.info("data3 " + organAssessments);

                    // Only the first organ assessment is read. Its thirteen fields are each
                    // prefixed by a label and joined with "\n", with no newline after the last one
                    // ("Pulmo").
                    if (organAssessments.length() > 0) {
                        String mataKanan = "Mata Kanan: " + organAssessments.optJSONObject(0).optString("mataKanan");
                        String mataKiri = "Mata Kiri: " + organAssessments.optJSONObject(0).optString("mataKiri");
                        String telingaKanan = "Telinga Kanan: " + organAssessments.optJSONObject(0).optString("telingaKanan");
                        String telingaKiri = "Telinga Kiri: " + organAssessments.optJSONObject(0).optString("telingaKiri");
                        String mulutGigi = "Mulut Gigi: " + organAssessments.optJSONObject(0).optString("mulutGigi");
                        String jantung = "Jantung: " + organAssessments.optJSONObject(0).optString("jantung");
                        String paru = "Paru: " + organAssessments.optJSONObject(0).optString("paru");
                        String abdomen = "Abdomen: " + organAssessments.optJSONObject(0).optString("abdomen");
                        String tulangBelakang = "Tulang Belakang: " + organAssessments.optJSONObject(0).optString("tulangBelakang");
                        String ekstrimitas = "Ekstrimitas: " + organAssessments.optJSONObject(0).optString("ekstrimitas");
                        String cor = "Cor: " + organAssessments.optJSONObject(0).optString("cor");
                        String diafragma = "Diafragma: " + organAssessments.optJSONObject(0).optString("diafragma");
                        String pulmo = "Pulmo: " + organAssessments.optJSONObject(0).optString("pulmo");

                        organText.setText(mataKanan+"\n"+mataKiri+"\n"+telingaKanan+"\n"+telingaKiri+"\n"+mulutGigi+"\n" +
                                ""+jantung+"\n"+paru+"\n"+abdomen+"\n"+tulangBelakang+"\n"+ekstrimitas+"\n"+cor+"\n"+diafragma+"\n"+pulmo);
                    }else{
                        organCard.setVisibility(View.GONE);
                    }

                    // This inner try swallows any failure in the conclusions section. Control then
                    // still reaches the spinner-hiding line below, so the cards above keep their
                    // content.
                    try {
                        JSONArray conclusions = data.optJSONArray("Kesimpulans");

                        Logger.info("data2 " + conclusions);

                        if(conclusions.length()>0) {
                            String kesimpulan = "";

                            for(int i=0;i<conclusions.length(); i++){
                                // Every conclusion ends with "\n". For example, two entries "Fit"
                                // and "Follow up" show as "Fit\nFollow up\n".
                                kesimpulan += conclusions.optJSONObject(i).optString("kesimpulan")+"\n";
                            }

                            kesimpulanText.setText(kesimpulan);
                        }else{
                            kesimpulanCard.setVisibility(View.GONE);
                        }
                    }catch (Exception e){}

                    // This is reached only when every section above ran without an exception. The
                    // outer catch hides the spinner in the other case, so the spinner is hidden on
                    // both paths.
                    progressBar.setVisibility(View.GONE);
                }catch (Exception e){
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable error) {
                // The isFinishing check skips view updates when the response arrives after the
                // activity has begun closing. The no-connection panel's retry button then restarts
                // the whole load.
                if (!isFinishing()) {
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    // Bus events; their payloads are not shown on this screen.
    @Subscribe
    public void notify(TextHolder textHolder) {
        textHolder.getText().equalsIgnoreCase("");
        textHolder.getText();
    }

    @Subscribe
    public void notify(ValuePair valuePair) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home item is handled, and it closes the screen.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        // True is returned for every item, so this method consumes all menu selections, not only
        // home.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume. The @Subscribe methods
        // therefore receive posts only while the activity is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, after onCreate has already started the first load,
        // so the bus subscription is not in place during onCreate.
        MainThreadPoster.getInstance().register(this);
    }

    @Override
    public void onClick(View v) {
        // btnNoConnection is the only id handled here. It reloads with the same recordId, and
        // loadDetail clears the status panels first.
        switch (v.getId()) {
            case R.id.btnNoConnection:
                loadDetail();
                break;
        }
    }
}
