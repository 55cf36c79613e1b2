/*
 * Runs the home screen: it inflates the layout, styles and wires its views, and fills a horizontal
 * list of the patient's registered clinics fetched from the server. The lifecycle sets shared
 * state in order: onAttach stores the activity, onCreate reads the preferences, and onCreateView
 * binds the views, builds the adapter and scroll listener, then starts the first fetch. The fetch
 * callback uses the scroll listener's current page to choose between showing the empty-state
 * cover, appending, or replacing the list, and isLoadingMore gates repeated loads. Taps open the
 * scanner, the search screen and the list screens. A location picked on the search screen comes
 * back through onActivityResult into the preferences, and bus events reach the fragment only
 * between onResume and onPause.
 */
package app.booking;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.localytics.android.Localytics;
import com.squareup.otto.Subscribe;
import com.dalvotix.patient.DoctorListActivity;
import com.dalvotix.patient.HospitalDetailActivity;
import com.dalvotix.patient.HospitalListActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.QRScannerActivity;
import com.dalvotix.patient.R;
import com.dalvotix.patient.SearchLocationActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.callback.ItemClickListener;
import app.model.LocationHelper;
import app.repository.PasienRepository;
import app.core.ui.EndlessScrollListener;
import app.core.ui.SpacingDecoration;
import app.core.ui.ValuePair;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.MainThreadPoster;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * True while a clinic fetch is outstanding. onCreateView sets it before the first fetch, and
     * the fetch callback clears it only for pages after the first.
     */
    public boolean isLoadingMore;
    public Activity activity;
    public RegisteredClinicAdapter registeredClinicAdapter;
    /**
     * The current location choice. bindViews seeds it with the nearby label and type near, and
     * onActivityResult replaces it.
     */
    public String locationName = "";
    public String locationType = "";
    public EndlessScrollListener endlessRecyclerScrollListener;
    public SharedPreferences prefs;

    public Typeface fontRegular, fontBold;
    /**
     * Request code for the location search screen. onActivityResult matches incoming results
     * against it.
     */
    public static int LOCATION_REQUEST_CODE = 7;

    public TextView txtScan,txtLocation,
            txtAvatarTopUp, txtTopUpName, txtTopUpPhone,txtTopUp,
            txtBalance, txtMoney,
            txtDoctorTitle, txtDoctorDescription,
            txtClinicTitle, txtClinicDescription,
            txtOnlineConsultTitle, txtOnlineConsultDescription,
            txtTitleRegisteredClinic, txtMoreRegisteredClinic,
            txtTitleEvent, txtMoreEvent;

    public CardView cardDoctor,cardClinic;
    public LinearLayoutCompat linMoreRegisteredClinic,linMoreEvent,linLocation;
    public RecyclerView recyclerRegisteredClinic;

    public ImageView imgCover;

    /**
     * Must run after onAttach, since it reads activity for fonts and string resources. Each lookup
     * assumes the id exists in fragment_home_base, and a missing view fails at its first
     * setTypeface or setOnClickListener call.
     */
    public final void bindViews(View view) {
        txtScan= view.findViewById(R.id.txtScan);
        txtLocation= view.findViewById(R.id.txtLocation);

        txtAvatarTopUp= view.findViewById(R.id.txtAvatarTopUp);
        txtTopUpName= view.findViewById(R.id.txtTopUpName);
        txtTopUpPhone= view.findViewById(R.id.txtTopUpPhone);
        txtTopUp= view.findViewById(R.id.txtTopUp);
        txtBalance= view.findViewById(R.id.txtBalance);
        txtMoney= view.findViewById(R.id.txtMoney);


        txtDoctorTitle= view.findViewById(R.id.txtDoctorTitle);
        txtDoctorDescription= view.findViewById(R.id.txtDoctorDescription);
        txtClinicTitle= view.findViewById(R.id.txtClinicTitle);
        txtClinicDescription= view.findViewById(R.id.txtClinicDescription);
        txtOnlineConsultTitle= view.findViewById(R.id.txtOnlineConsultTitle);
        txtOnlineConsultDescription= view.findViewById(R.id.txtOnlineConsultDescription);

        txtTitleRegisteredClinic = view.findViewById(R.id.txtTitleRegisteredClinic);
        txtMoreRegisteredClinic= view.findViewById(R.id.txtMoreRegisteredClinic);

        txtTitleEvent= view.findViewById(R.id.txtTitleEvent);
        txtMoreEvent= view.findViewById(R.id.txtMoreEvent);

        cardDoctor= view.findViewById(R.id.cardDoctor);
        cardClinic= view.findViewById(R.id.cardClinic);
        CardView cardOnlineConsult = view.findViewById(R.id.cardOnlineConsult);
        recyclerRegisteredClinic = view.findViewById(R.id.recyclerRegisteredClinic);
        RecyclerView recyclerEvent = view.findViewById(R.id.recyclerEvent);

        imgCover = view.findViewById(R.id.imgCover);

        linMoreRegisteredClinic = view.findViewById(R.id.linMoreRegisteredClinic);
        linMoreEvent = view.findViewById(R.id.linMoreEvent);
        linLocation = view.findViewById(R.id.linLocation);

        fontRegular = FontCache.loadTypeface(activity, "HelveticaNeue");
        fontBold = FontCache.loadTypeface(activity, "HelveticaNeueBold");


        txtScan.setTypeface(fontBold);
        txtLocation.setTypeface(fontRegular);

        txtAvatarTopUp.setTypeface(fontBold);
        txtTopUpName.setTypeface(fontRegular);
        txtTopUpPhone.setTypeface(fontRegular);
        txtTopUp.setTypeface(fontBold);
        txtBalance.setTypeface(fontRegular);
        txtMoney.setTypeface(fontRegular);

        txtDoctorTitle.setTypeface(fontBold);
        txtDoctorDescription.setTypeface(fontRegular);
        txtClinicTitle.setTypeface(fontBold);
        txtClinicDescription.setTypeface(fontRegular);
        txtOnlineConsultTitle.setTypeface(fontRegular);
        txtOnlineConsultDescription.setTypeface(fontRegular);

        txtTitleRegisteredClinic.setTypeface(fontBold);
        txtMoreRegisteredClinic.setTypeface(fontRegular);

        txtTitleEvent.setTypeface(fontBold);
        txtMoreEvent.setTypeface(fontRegular);

        // All listed views share this fragment as their listener, and onClick tells them apart by
        // view id.
        cardDoctor.setOnClickListener(this);
        cardClinic.setOnClickListener(this);
        linMoreRegisteredClinic.setOnClickListener(this);
        imgCover.setOnClickListener(this);
        linMoreEvent.setOnClickListener(this);
        linLocation.setOnClickListener(this);

        txtScan.setOnClickListener(this);

        // Location updates and the city lookup start again every time the view is bound, which is
        // once per onCreateView.
        LocationHelper.getInstance().startUpdates();
        LocationHelper.getInstance().loadCity();

        // The screen always starts on the nearby choice. The DefaultLokasi preferences saved in
        // onActivityResult are not read back here.
        locationName = activity.getResources().getString(R.string.practice_nearby);
        locationType = "near";
        txtLocation.setText(activity.getResources().getString(R.string.practice_nearby));

    }

    /**
     * Reports a failed response as a Localytics event named Response Error, carrying the tag and
     * the error message as attributes.
     */
    public final void tagError(String tag, String message) {
        Map<String, String> args = new HashMap<>();
        args.put("Name", tag);
        args.put("Message", message);
        Localytics.tagEvent("Response Error", args);
    }

    /**
     * The adapter starts on an empty array, so the list stays empty until the first fetch returns.
     * Tapping a clinic opens HospitalDetailActivity with that row's id.
     */
    public final void setupRecycler() {
        JSONArray list = new JSONArray();
        registeredClinicAdapter = new RegisteredClinicAdapter(activity, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent i = new Intent(activity, HospitalDetailActivity.class);
                i.putExtra("id", registeredClinicAdapter.getClinicId(position));
                startActivity(i);
            }
        }, list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

        recyclerRegisteredClinic.setAdapter(registeredClinicAdapter);
        // Adds 20 units of spacing between clinic cards through SpacingDecoration.
        recyclerRegisteredClinic.addItemDecoration(new SpacingDecoration(20));
        recyclerRegisteredClinic.setHasFixedSize(true);
        recyclerRegisteredClinic.setLayoutManager(linearLayoutManager);
        recyclerRegisteredClinic.setItemAnimator(new DefaultItemAnimator());

        // onLoadMore can fire many times near the end of the list, and the flag lets only one
        // request through. The flag is set after the call, so a callback running inside
        // loadRegisteredClinics would have its reset overwritten.
        endlessRecyclerScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                if (!isLoadingMore) {
                    loadRegisteredClinics();
                    isLoadingMore = true;
                }
            }
        };
        recyclerRegisteredClinic.addOnScrollListener(endlessRecyclerScrollListener);
        // Page 0 marks the first load, and the fetch callback handles page 0 differently from
        // later pages.
        endlessRecyclerScrollListener.setCurrentPage(0);

    }


    /**
     * Fetches the clinics for the uid stored in preferences, or for an empty uid when none is
     * stored. The callback runs later, when the fragment may already be gone, so errors are
     * reported only while the activity is not finishing.
     */
    public final void loadRegisteredClinics() {
        DalvotixApplication app = (DalvotixApplication) activity.getApplication();
        PasienRepository repo = app.getRestAdapter().createRepository(PasienRepository.class);
        repo.fetchRegisteredClinic(prefs.getString("uid", ""),
                new Adapter.JsonArrayCallback() {
                    @Override
                    public void onError(Throwable error) {

                        if (!activity.isFinishing()) {
                            tagError("getBooList", error.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {
                        // There are three cases. Page 0 with no rows shows the cover. Page 0 with
                        // rows hides the cover and appends them. Any later page hides the cover
                        // and replaces the whole list with the result.
                        if (result.length() == 0 && endlessRecyclerScrollListener.getCurrentPage() == 0) {
                            imgCover.setVisibility(View.VISIBLE);
                        } else if (result.length() > 0 && endlessRecyclerScrollListener.getCurrentPage() == 0) {
                            imgCover.setVisibility(View.GONE);
                            registeredClinicAdapter.appendClinics(result);
                        } else {
                            imgCover.setVisibility(View.GONE);
                            registeredClinicAdapter.replaceClinics(result);
                            isLoadingMore = false;
                        }
                    }
                });
    }

    /**
     * Receives ValuePair events from MainThreadPoster while the fragment is resumed. Every event
     * resets the page to 0. An event whose key is doctor in any letter case also updates the
     * booking counters kept in preferences for the event's value.
     */
    @Subscribe
    public void notify(ValuePair event) {
        endlessRecyclerScrollListener.setCurrentPage(0);
        // "Doctor".toLowerCase() is doctor, and the case-insensitive compare accepts Doctor,
        // DOCTOR and similar keys.
        if (event.getKey().equalsIgnoreCase("Doctor".toLowerCase())) {
            AppUtils.markBookCounted(prefs, event.getValue());
            AppUtils.removeCounterEntry(prefs, event.getValue());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 only resets the scroll page to 0, whatever the result code is.
        if (requestCode == 1) {
            endlessRecyclerScrollListener.setCurrentPage(0);
        } else if(requestCode==LOCATION_REQUEST_CODE){
            // Only a successful pick is applied, and that result intent is expected to carry a
            // nama extra.
            if (resultCode == Activity.RESULT_OK) {
                String nama = data.getStringExtra("nama");
                // Picking the nearby entry forces type near and stores the localized nearby label.
                // Any other entry takes both the name and tipe from the result. Both branches
                // persist the choice under DefaultLokasiNamaDokter and DefaultLokasiTipeDokter
                // with apply, which writes in the background.
                if (nama.equalsIgnoreCase(getResources().getString(R.string.practice_nearby))) {
                    locationName = data.getStringExtra("nama");
                    locationType = "near";
                    txtLocation.setText(data.getStringExtra("nama"));
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("DefaultLokasiNamaDokter", getResources().getString(R.string.practice_nearby));
                    edit.putString("DefaultLokasiTipeDokter", locationType);
                    edit.apply();
                } else {
                    locationName = data.getStringExtra("nama");
                    locationType = data.getStringExtra("tipe");
                    txtLocation.setText(locationName);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("DefaultLokasiNamaDokter", locationName);
                    edit.putString("DefaultLokasiTipeDokter", locationType);
                    edit.apply();
                }

            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every other method reaches resources, preferences and the application through this
        // field, so it must be set before onCreate.
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Opens the QR scanner, with nothing sent back to this fragment.
            case R.id.txtScan:{
                Intent i = new Intent(activity, QRScannerActivity.class);
                startActivity(i);
                break;
            }
            // The doctor card and the empty-state cover share this branch. Both open the full
            // doctor list near the stored coordinates.
            case R.id.cardDoctor:
            case R.id.imgCover:{
                // lokasi is the latitude and longitude joined by a comma. Stored values 1.5 and
                // 2.5 give 1.5,2.5, and missing values give 0.0,0.0.
                String lokasi = prefs.getString("latitude", "0.0") + "," + prefs.getString("longitude", "0.0");;
                Intent i = new Intent(activity, DoctorListActivity.class);
                i.putExtra("nama", lokasi);
                i.putExtra("tipe", "near");
                i.putExtra("spesialisasi", "All Doctors");
                i.putExtra("spesialisasiTipe", "spesialis");

                startActivity(i);
                break;
            }
            // Opens the clinic list near the same stored coordinates, with the kelas extra set to
            // VIP.
            case R.id.cardClinic:{
                String lokasi = prefs.getString("latitude", "0.0") + "," + prefs.getString("longitude", "0.0");;
                Intent i = new Intent(activity, HospitalListActivity.class);
                i.putExtra("nama", lokasi);
                i.putExtra("tipe", "near");
                i.putExtra("kelas", "VIP");
                startActivity(i);
                break;
            }
            case R.id.linLocation:{
                Intent i = new Intent(activity, SearchLocationActivity.class);
                i.putExtra("purpose", 2);
                // Started for a result so the chosen location comes back to onActivityResult under
                // LOCATION_REQUEST_CODE. The purpose extra of 2 is passed through as given.
                startActivityForResult(i, LOCATION_REQUEST_CODE);
                break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so prefs is ready for bindViews and loadRegisteredClinics.
        prefs = activity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_home_base, container, false);
        bindViews(view);
        setupRecycler();
        // Set before the first fetch so that onLoadMore calls from the initial layout do not start
        // a second request.
        isLoadingMore = true;
        loadRegisteredClinics();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu item as handled, including the items this method does
        // nothing for.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This call and the register call in onResume limit event delivery to the time the
        // fragment is in the foreground, so the two must stay paired.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags the screen view on every resume, not just the first.
        Localytics.tagScreen("Booking Detail Doctor");
        MainThreadPoster.getInstance().register(this);
    }

}
