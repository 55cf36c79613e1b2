/*
 * Shows one hospital's profile: description, location, a map pin, up to four facilities and the
 * payment methods. Data arrives through bindArguments, from a Bundle whose keys mirror those
 * written by onSaveInstanceState, or through onViewStateRestored after recreation. Both paths
 * parse the two JSON array strings, hide empty sections, fill the texts and request the map.
 * onMapReady then places a marker at the stored coordinates, and taps on the map or on the three
 * "see all" labels launch other activities with the hospital's id, name, description or
 * coordinates. The host activity is captured in onAttach and used for preferences, fonts and
 * adapters, and the fragment is registered with MainThreadPoster only while resumed.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.localytics.android.Localytics;
import com.squareup.otto.Subscribe;
import com.dalvotix.patient.HospitalDetailActivity;
import com.dalvotix.patient.HospitalDetailDescriptionActivity;
import com.dalvotix.patient.HospitalDetailFacilityActivity;
import com.dalvotix.patient.HospitalDetailPaymentActivity;
import com.dalvotix.patient.HospitalMapsActivity;
import com.dalvotix.patient.R;

import app.core.ui.Sentinel;
import app.util.FontCache;
import app.util.MainThreadPoster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HospitalDetailFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    public Typeface typeface;
    public TextView descriptionText, seeAllDescriptionText, seeAllFacilitiesText, seeAllPaymentText,
            locationText, facilitiesTitle, paymentTitle, descriptionTitle;
    public RecyclerView facilityRecycler, paymentRecycler;

    ArrayList<String> facilitiesId = new ArrayList<>();
    ArrayList<String> facilityCatId = new ArrayList<>();
    ArrayList<String> facilityNameId = new ArrayList<>();
    public FacilityAdapter facilityAdapter;
    public FacilityPhotoAdapter paymentAdapter;

    public String location;
    public String hospitalId, description, hospitalName;

    /**
     * Parsed from JSON strings in bindArguments or onViewStateRestored and turned back into
     * strings with toString in onSaveInstanceState. Both must be non-null before a save, because
     * that method dereferences both.
     */
    public JSONArray facilities, paymentMethods;

    public LinearLayout paymentLayout;
    public RelativeLayout facilityLayout;

    public SupportMapFragment mapFragment;
    public GoogleMap googleMap;
    /**
     * Boxed doubles: onMapReady and onSaveInstanceState unbox them, so they must be set before
     * either runs. getDouble yields 0.0 when a key is absent.
     */
    public Double latitude, longitude;
    public LatLng position;

    public SharedPreferences preferences;

    /**
     * Host activity captured in onAttach, which runs before onCreate and onCreateView, so the
     * later lifecycle methods and the setup helpers can use it.
     */
    public Activity activity;

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        FragmentActivity bookingActivity = (FragmentActivity)activity;

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hospital_detail_profile,container,false);

        // Views are bound here, so bindArguments and onViewStateRestored, which write into these
        // fields, must run after onCreateView. The host is then cast to HospitalDetailActivity and
        // told that page 1 is current, so this fragment works only inside that activity.
        bindViews(view);

        ((HospitalDetailActivity)getActivity()).setCurrentPage(1);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the "DalvotixPreference" file through the activity stored in onAttach, which has
        // already run at this point.
        preferences = activity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        Handler handler = new Handler(Looper.getMainLooper());
        final String uid = preferences.getString("uid", "null");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // A null bundle, as on first creation, restores nothing; the fields stay as bindArguments
        // left them.
        if(savedInstanceState != null){
            // Keys match those written in onSaveInstanceState. On a JSONException the exception is
            // only logged and the rest of the block is skipped, so paymentMethods keeps its
            // previous value if the facilities string fails to parse.
            try {
                hospitalId = savedInstanceState.getString("id");
                hospitalName = savedInstanceState.getString("nama");
                location = savedInstanceState.getString("lokasi");
                description = savedInstanceState.getString("deskripsi");
                latitude = savedInstanceState.getDouble("lat");
                longitude = savedInstanceState.getDouble("lng");
                facilities = new JSONArray(savedInstanceState.getString("FasilitasRss"));
                paymentMethods = new JSONArray(savedInstanceState.getString("MetodePembayarans"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // isNull(0) is true for an empty array as well as for an array whose first element is
            // JSON null. In either case the title, the "see all" link and the facility layout are
            // hidden, and no adapter is built.
            if(facilities.isNull(0) || facilities.length() == 0) {
                facilitiesTitle.setVisibility(View.GONE);
                seeAllFacilitiesText.setVisibility(View.GONE);
                facilityLayout.setVisibility(View.GONE);
            } else {
                setupFacilities(facilities);
            }

            // Same rule for payment methods: if there is no usable first entry, the whole payment
            // section is hidden.
            if(paymentMethods.isNull(0) || paymentMethods.length() == 0) {
                paymentTitle.setVisibility(View.GONE);
                seeAllPaymentText.setVisibility(View.GONE);
                paymentLayout.setVisibility(View.GONE);
            } else {
                setupPayments(paymentMethods);
            }

            // The map is requested only after latitude and longitude are set, because onMapReady
            // unboxes them.
            mapFragment.getMapAsync(this);
            locationText.setText(location);
            descriptionText.setText(Html.fromHtml(description));
            facilitiesTitle.setText(getResources().getString(R.string.hospital_facility));
            seeAllFacilitiesText.setText(getResources().getString(R.string.see_all_facilities));
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Looks up the profile layout's views and keeps the ones that bindArguments, setupFacilities,
     * setupPayments and onClick need in fields. The map is a child fragment, so it is found
     * through getChildFragmentManager rather than the view tree. Fonts are loaded with the
     * activity captured in onAttach.
     */
    public final void bindViews(View view) {
        descriptionText = (TextView)view.findViewById(R.id.txtDescriptionDetail);
        seeAllDescriptionText = (TextView)view.findViewById(R.id.txtSeeAllDescription);

        descriptionTitle = (TextView)view.findViewById(R.id.txtDescriptionTitle);
        locationText = (TextView)view.findViewById(R.id.txtLokasi);

        //Title
        facilitiesTitle = (TextView)view.findViewById(R.id.txtFasilitasRS);
        final TextView facilityOneText = (TextView)view.findViewById(R.id.txtFasilitasOne);
        final TextView facilityTwoText = (TextView)view.findViewById(R.id.txtFasilitasTwo);
        final TextView facilityThreeText = (TextView)view.findViewById(R.id.txtFasilitasThree);
        final TextView facilityFourText = (TextView)view.findViewById(R.id.txtFasilitasFour);
        seeAllFacilitiesText = (TextView) view.findViewById(R.id.txtSeeAllFasilitas);
        seeAllPaymentText = (TextView)view.findViewById(R.id.txtSeeAllPayment);
        paymentTitle = (TextView)view.findViewById(R.id.txtPaymentTitle);

        //Image
        final ImageView facilityOneIcon = (ImageView)view.findViewById(R.id.imgFasilitasOne);
        final ImageView facilityTwoIcon = (ImageView)view.findViewById(R.id.imgFasilitasTwo);
        final ImageView facilityThreeIcon = (ImageView)view.findViewById(R.id.imgFasilitasThree);
        final ImageView facilityFourIcon = (ImageView)view.findViewById(R.id.imgFasilitasFour);

        facilityRecycler = (RecyclerView)view.findViewById(R.id.recyclerFasilitasRS);
        paymentRecycler = (RecyclerView)view.findViewById(R.id.rcPayment);

        RelativeLayout namaRS = (RelativeLayout)view.findViewById(R.id.relHospitalName);
        View line = view.findViewById(R.id.line3);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)view.findViewById(R.id.collapsingToolbar);
        NestedScrollView nestedScrollView = (NestedScrollView)view.findViewById(R.id.nestedScrollHospitalList);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbarHospitalDetail);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        paymentLayout = (LinearLayout)view.findViewById(R.id.linPayment);
        facilityLayout = (RelativeLayout)view.findViewById(R.id.relFacility);

        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBusy);
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.vpHospital);
        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tabHospital);

        typeface = FontCache.loadTypeface(activity, "HelveticaNeue");
        Typeface boldTypeface = FontCache.loadTypeface(activity, "HelveticaNeueBold");

        descriptionText.setTypeface(typeface);
        seeAllDescriptionText.setTypeface(typeface);
        locationText.setTypeface(typeface);
        descriptionTitle.setTypeface(typeface);
        facilitiesTitle.setTypeface(typeface);
        seeAllFacilitiesText.setTypeface(typeface);
        paymentTitle.setTypeface(typeface);
        seeAllPaymentText.setTypeface(typeface);

        // The three "see all" labels share this fragment as their listener; onClick tells them
        // apart by view id.
        seeAllFacilitiesText.setOnClickListener(this);
        seeAllPaymentText.setOnClickListener(this);

        seeAllDescriptionText.setOnClickListener(this);
    }

    /**
     * Fills the fragment from its launch arguments using the same keys and steps as
     * onViewStateRestored. It parses both JSON arrays and hides any section whose array is empty
     * or starts with null; otherwise it builds that section's adapter. It then requests the map
     * and sets the location, the description (rendered as HTML) and the facility title texts.
     * Requires bindViews to have run, since every branch writes into bound views.
     */
    public void bindArguments(Bundle arguments) {
        // On a JSONException the rest of this block is skipped and the exception is only logged.
        try {
            hospitalId = arguments.getString("id");
            hospitalName = arguments.getString("nama");
            location = arguments.getString("lokasi");
            description = arguments.getString("deskripsi");
            latitude = arguments.getDouble("lat");
            longitude = arguments.getDouble("lng");
            facilities = new JSONArray(arguments.getString("FasilitasRss"));
            paymentMethods = new JSONArray(arguments.getString("MetodePembayarans"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(facilities.isNull(0) || facilities.length() == 0) {
            facilitiesTitle.setVisibility(View.GONE);
            seeAllFacilitiesText.setVisibility(View.GONE);
            facilityLayout.setVisibility(View.GONE);
        } else {
            setupFacilities(facilities);
        }

        if(paymentMethods.isNull(0) || paymentMethods.length() == 0) {
            paymentTitle.setVisibility(View.GONE);
            seeAllPaymentText.setVisibility(View.GONE);
            paymentLayout.setVisibility(View.GONE);
        } else {
            setupPayments(paymentMethods);
        }

        // getMapAsync delivers onMapReady later, by which time latitude and longitude above are
        // already assigned.
        mapFragment.getMapAsync(this);
        locationText.setText(location);
        descriptionText.setText(Html.fromHtml(description));
        facilitiesTitle.setText(getResources().getString(R.string.hospital_facility));
        seeAllFacilitiesText.setText(getResources().getString(R.string.see_all_facilities));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Drops a pin titled with the hospital name at the stored coordinates and opens its info
        // window right away. It then moves the camera to center on that point without changing the
        // zoom.
        this.googleMap = googleMap;
        position = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.title(hospitalName);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_blue2_24dp));
        this.googleMap.addMarker(markerOptions).showInfoWindow();

        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        // Both listeners point back at this fragment: a map tap opens the full map activity, and a
        // marker tap keeps the default handling.
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMarkerClickListener(this);

        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.getUiSettings().setAllGesturesEnabled(true);
    }

    /**
     * Binds the facility row: a FacilityAdapter over the array, which shows at most four entries.
     * The entries are laid out horizontally by a layout manager that refuses horizontal scrolling,
     * so the row stays fixed.
     */
    public final void setupFacilities(JSONArray facilities) {
        facilityAdapter = new FacilityAdapter(activity, facilities);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,false){
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };

        facilityRecycler.setAdapter(facilityAdapter);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, so it
        // can skip re-measuring itself.
        facilityRecycler.setHasFixedSize(true);
        facilityRecycler.setLayoutManager(linearLayoutManager);
        facilityRecycler.setItemAnimator(new DefaultItemAnimator());
        facilityRecycler.setNestedScrollingEnabled(true);
    }

    /**
     * Same setup as setupFacilities, applied to the payment row with a FacilityPhotoAdapter over
     * the payment methods.
     */
    public final void setupPayments(JSONArray payments) {
        paymentAdapter = new FacilityPhotoAdapter(activity, payments);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,false){
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };

        paymentRecycler.setAdapter(paymentAdapter);
        paymentRecycler.setHasFixedSize(true);
        paymentRecycler.setLayoutManager(linearLayoutManager);
        paymentRecycler.setItemAnimator(new DefaultItemAnimator());
        paymentRecycler.setNestedScrollingEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tags this screen in Localytics each time the fragment resumes, then registers with
        // MainThreadPoster. onPause unregisters, so the fragment is registered only between resume
        // and pause.
        String tag = "Booking Detail Doctor";
        Localytics.tagScreen(tag);
        MainThreadPoster.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainThreadPoster.getInstance().unregister(this);
    }

    @Subscribe
    public void notify(Sentinel sentinel) {

    }

    @Override
    public void onClick(View v) {
        // Builds an Intent for the tapped "see all" label. The description screen gets the
        // description text, and the facility and payment screens get the hospital id. Any other
        // view id leaves the Intent null, and nothing is started.
        Intent i;

        switch (v.getId()) {
            case R.id.txtSeeAllDescription:
                i = new Intent(activity, HospitalDetailDescriptionActivity.class);
                i.putExtra("deskripsi", description);
                break;
            case R.id.txtSeeAllFasilitas:
                i = new Intent(activity, HospitalDetailFacilityActivity.class);
                i.putExtra("id", hospitalId);
                break;
            case R.id.txtSeeAllPayment:
                i = new Intent(activity, HospitalDetailPaymentActivity.class);
                i.putExtra("id", hospitalId);
                break;
            default:
                i = null;
                break;
        }

        if(i != null) {
            startActivity(i);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default marker behavior, which centers on the
        // marker and shows its info window.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map opens HospitalMapsActivity with the hospital name and both
        // coordinates.
        Intent intent = new Intent(activity, HospitalMapsActivity.class);
        intent.putExtra("nama", hospitalName);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onViewStateRestored reads. The JSON arrays are stored in
        // string form and parsed again on restore; for example, a facilities array
        // [{"icon":"a.png"}] is saved as exactly that text.
        super.onSaveInstanceState(outState);
        outState.putString("id", hospitalId);
        outState.putString("nama", hospitalName);
        outState.putString("lokasi", location);
        outState.putString("deskripsi", description);
        outState.putDouble("lat", latitude);
        outState.putDouble("lng", longitude);
        outState.putString("FasilitasRss", facilities.toString());
        outState.putString("MetodePembayarans", paymentMethods.toString());
    }
}
