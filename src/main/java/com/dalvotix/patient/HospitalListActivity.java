/*
 * Shows a paged list of hospitals for a chosen location, fetched through three REST repositories
 * and rendered by HospitalListAdapter in a RecyclerView. onCreate reads the location from the
 * launching Intent, sets default filter and sort values, binds the views and the sort bottom
 * sheet, and requests page 0 through loadHospitals. Later requests go through loadHospitalsSorted
 * or, once a filter result has set isFiltered, through loadHospitalsWithFilter. Both read the
 * shared fields locationName, locationType, sortOrder and instansiType, plus the scroll listener's
 * current page. Sort choices, location changes, filter results and swipe refreshes reset the page
 * to 0 so the response replaces the list, while pages requested by scrolling are appended.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.HospitalListAdapter;
import app.callback.ItemClickListener;
import app.model.LocationHelper;
import app.repository.HospitalFilterRepository;
import app.repository.HospitalListRepository;
import app.repository.HospitalSortRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;
import app.core.ui.BottomSpacingDecoration;
import app.core.ui.EndlessScrollListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The three must stay
     * distinct from each other so the filter, detail and location-search results can be told
     * apart.
     */
    public static int requestCodeFilter = 1;
    public static int requestCodeDetail = 2;
    public static int requestCodeSearchLocation = 3;
    /**
     * Created in setupAdapter. The load callbacks replace its rows when the current page is 0 and
     * append to them on later pages.
     */
    public HospitalListAdapter adapter;
    public Typeface regularTypeface;
    public Typeface boldTypeface;
    public BottomSheetDialog sortDialog;
    public String locationName;
    public String locationType;
    /**
     * Sort key sent to the sort and filter endpoints. initDefaults sets it to "Default", the sort
     * handlers set "ASC", "DESC", "RED" or "NAA", and toggleNearbyViews forces "NAA" in nearby
     * mode.
     */
    public String sortOrder;
    /**
     * Read from the "kelas" extra and only forwarded to the filter screen as "tipek". None of the
     * requests made here send it.
     */
    public String hospitalClass;
    /**
     * Comma-separated value sent only by loadHospitalsWithFilter. initDefaults and openFilter fill
     * it with the full list, and a filter-screen result replaces it.
     */
    public String instansiType = "";
    /**
     * Set to true only by a filter-screen result, and nothing in this class sets it back. Once
     * true, every sort, refresh and scroll reload goes through loadHospitalsWithFilter.
     */
    public boolean isFiltered = false;
    /**
     * True only while a swipe refresh is in flight. In that state the progress bar is left alone,
     * and a successful response clears the adapter and stops the refresh spinner before filling
     * rows.
     */
    public boolean isLoading = false;
    public boolean isLoadingMore = false;
    /**
     * Its current page is the page number sent with every request. It also decides whether a
     * response replaces the list (page 0) or is appended.
     */
    public EndlessScrollListener endlessScrollListener;
    /**
     * Cached in onCreate and read by bindViews to decide whether the status bar color can be set.
     */
    public int sdkVersion;
    /**
     * Adapter position of the row last opened from the list. onActivityResult uses it to write the
     * detail screen's recommendation back into that row.
     */
    public int selectedPosition;
    public LinearLayout linNoConnection;
    public LinearLayout linNotFound;
    public LinearLayout linASC;
    public LinearLayout linDESC;
    public LinearLayout linDefault;
    public LinearLayout linNearest;
    public LinearLayout linRecommend;
    public LinearLayoutCompat linLocation;
    public LinearLayoutCompat linSort;
    public LinearLayoutCompat linFilter;
    public Button btnNoConnection;
    public ImageView imgASC;
    public ImageView imgDESC;
    public ImageView imgDefault;
    public ImageView imgNearest;
    public ImageView imgRecommend;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    /**
     * Private preferences opened in onCreate. They hold the last GPS fix as strings under
     * "latitude" and "longitude", the chosen default location under "DefaultLokasiNama" and
     * "DefaultLokasiTipe", and the "uid" sent with each request.
     */
    public SharedPreferences preferences;
    public SwipeRefreshLayout swipeRefresh;
    public Toolbar toolbar;
    public TextView txtLocation;
    public TextView txtTitle;
    public TextView txtSort;
    public TextView txtFilter;
    public TextView txtSortBy;
    public TextView txtASC;
    public TextView txtDESC;
    public TextView txtDefault;
    public TextView txtNearest;
    public TextView txtRecommend;
    public LocationManager locationManager;
    /**
     * Replaced on each startLocationUpdates call and unregistered in onDestroy.
     */
    public LocationListener locationListener;
    private final static int requestCodeLocationPermission = 1;
    /**
     * Both permissions are requested together. Granting either one is enough for the permission
     * checks in startLocationUpdates to pass.
     */
    public static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Runs in onCreate before any request. Without it, the first sorted or filtered request would
     * send the full instansi list and the "Default" sort as nulls.
     */
    public final void initDefaults() {
        instansiType = "A,B,C,D,Klinik,Praktek Pribadi";
        sortOrder = "Default";
    }

    /**
     * Sends a "Response Error" analytics event carrying the failing endpoint name and the error
     * message. The load callbacks call it only while the activity is not finishing.
     */
    public final void trackResponseError(String name, String message) {
        Map<String, String> eventData = new HashMap<>();
        eventData.put("Name", name);
        eventData.put("Message", message);
        Localytics.tagEvent("Response Error", eventData);
    }

    /**
     * Switches the sort sheet between nearby mode, where only the nearest row is visible and
     * sortOrder becomes "NAA", and the normal mode with the ascending, descending, default and
     * recommend rows. When show is false, sortOrder is left as it was.
     */
    public final void toggleNearbyViews(boolean show) {
        if (show) {
            linASC.setVisibility(View.GONE);
            linDESC.setVisibility(View.GONE);
            linDefault.setVisibility(View.GONE);
            linNearest.setVisibility(View.VISIBLE);
            linRecommend.setVisibility(View.GONE);

            sortOrder = "NAA";

            imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        }
        else {
            linASC.setVisibility(View.VISIBLE);
            linDESC.setVisibility(View.VISIBLE);
            linDefault.setVisibility(View.VISIBLE);
            linNearest.setVisibility(View.GONE);
            linRecommend.setVisibility(View.VISIBLE);
        }
    }

    public final void startLocationUpdates() {
        // Each call unregisters the previous locationListener before replacing it. removeUpdates
        // inside the callback unregisters that callback's own listener.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // The listener copies each fix into LocationHelper and the preferences. In "near" mode it
        // also rebuilds locationName, so the next page request uses the new position.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                LocationHelper.getInstance().setLatitude(location.getLatitude());
                LocationHelper.getInstance().setLongitude(location.getLongitude());

                SharedPreferences.Editor editor = preferences.edit();

                // Stored as strings. The permission checks compare "latitude" against "0.0", so
                // once any fix has been stored the permission prompt is no longer shown.
                editor.putString("latitude", String.valueOf(location.getLatitude()));
                editor.putString("longitude", String.valueOf(location.getLongitude()));

                editor.apply();

                // Builds the coordinate pair used as the location. For example, latitude -6.2 and
                // longitude 106.8 give "-6.2,106.8".
                if (locationType.equalsIgnoreCase("near")) {
                    locationName = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                }

                // With permission held, the listener unregisters itself after this first fix. Each
                // startLocationUpdates call therefore stores one position and then stops
                // listening.
                if (PermissionChecker.checkSelfPermission(HospitalListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(HospitalListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferences.getString("latitude", "0.0").equalsIgnoreCase("0.0")) {
                        requestPermissions(locationPermissions, requestCodeLocationPermission);
                    }
                }
                else {
                    locationManager.removeUpdates(this);
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Without either permission, the prompt appears only on API 23 and later, and only while
        // no fix has been stored (latitude missing or "0.0"). In every other case no updates are
        // requested.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferences.getString("latitude", "0.0").equalsIgnoreCase("0.0")) {
                requestPermissions(locationPermissions, requestCodeLocationPermission);
            }
        }
        else {
            // Asks the GPS provider for updates no more often than every 2000 ms or every 10 m of
            // movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        }
    }

    /**
     * Every sort handler follows the same order. It closes the sheet, sets sortOrder, resets the
     * page to 0 so the response replaces the list, sends the request asynchronously, and then
     * marks its own radio image active and the others inactive.
     */
    public final void sortAscending() {
        sortDialog.dismiss();
        sortOrder = "ASC";
        endlessScrollListener.setCurrentPage(0);

        if (isFiltered)
            loadHospitalsWithFilter();
        else
            loadHospitalsSorted();

        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    /**
     * Same steps as sortAscending, with "DESC" as the sort key and the descending image marked
     * active.
     */
    public final void sortDescending() {
        sortDialog.dismiss();
        sortOrder = "DESC";
        endlessScrollListener.setCurrentPage(0);

        if (isFiltered)
            loadHospitalsWithFilter();
        else
            loadHospitalsSorted();

        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCodeFilter is the request code of the filter screen opened in openFilter.
        // Permission requests with the same value 1 come back through onRequestPermissionsResult,
        // so the two do not collide.
        if (requestCode == requestCodeFilter) {
            if (resultCode == RESULT_OK) {
                isFiltered = true;
                // Replaces instansiType with the filter screen's choice. Later reloads through
                // loadHospitalsWithFilter send it.
                instansiType = data.getStringExtra("tipe_instansi");
                data.getBooleanExtra("data", false);
                Logger.info("logdata ");

                // The result must carry a "nama" extra, since it is compared directly. The nearby
                // label rebuilds locationName from the last coordinates in LocationHelper and sets
                // the type to "near". Any other name takes both name and type from the extras.
                // Either way, the choice is saved as the default location and the sort sheet's
                // mode is switched to match.
                if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.hospital_nearby))) {
                    locationName = String.valueOf(LocationHelper.getInstance().getLatitude()) + "," + String.valueOf(LocationHelper.getInstance().getLongitude());
                    locationType = "near";

                    txtLocation.setText(data.getStringExtra("nama"));

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("DefaultLokasiNama", getResources().getString(R.string.hospital_nearby));
                    editor.putString("DefaultLokasiTipe", locationType);

                    editor.apply();

                    toggleNearbyViews(true);
                }
                else {
                    locationName = data.getStringExtra("nama");
                    locationType = data.getStringExtra("tipe");

                    txtLocation.setText(locationName);

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("DefaultLokasiNama", locationName);
                    editor.putString("DefaultLokasiTipe", locationType);

                    editor.apply();

                    toggleNearbyViews(false);
                }

                // Page 0 makes the coming response replace the current rows instead of appending
                // to them.
                endlessScrollListener.setCurrentPage(0);

                loadHospitalsWithFilter();
            }
        }
        else if (requestCode == requestCodeDetail) {
            if (resultCode == RESULT_OK) {
                // Writes the detail screen's result into the row opened from the click listener in
                // setupAdapter. "is_recommend" defaults to true when the extra is absent.
                adapter.setRecommendation(selectedPosition, data.getStringExtra("rekomendasi"), data.getBooleanExtra("is_recommend", true));
                adapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == requestCodeSearchLocation) {
            if (resultCode == RESULT_OK) {
                // Handled like the filter result, except that isFiltered and instansiType are left
                // unchanged. The reload below still goes through loadHospitalsWithFilter with the
                // current instansiType.
                if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.hospital_nearby))) {
                    locationName = String.valueOf(LocationHelper.getInstance().getLatitude()) + "," + String.valueOf(LocationHelper.getInstance().getLongitude());
                    locationType = "near";

                    txtLocation.setText(data.getStringExtra("nama"));

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("DefaultLokasiNama", getResources().getString(R.string.hospital_nearby));
                    editor.putString("DefaultLokasiTipe", locationType);

                    editor.apply();

                    toggleNearbyViews(true);
                }
                else {
                    locationName = data.getStringExtra("nama");
                    locationType = data.getStringExtra("tipe");

                    txtLocation.setText(locationName);

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("DefaultLokasiNama", locationName);
                    editor.putString("DefaultLokasiTipe", locationType);

                    editor.apply();

                    toggleNearbyViews(false);
                }

                endlessScrollListener.setCurrentPage(0);

                loadHospitalsWithFilter();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // One handler serves every clickable view bound in bindViews. The retry button always
        // reloads through loadHospitalsWithFilter, whatever isFiltered holds.
        switch (view.getId()) {
            case R.id.btnNoConnection:
                loadHospitalsWithFilter();
                break;

            case R.id.linASC:
                sortAscending();
                break;

            case R.id.linDESC:
                sortDescending();
                break;

            case R.id.linDefault:
                sortByDefault();
                break;

            case R.id.linFilter:
                openFilter();
                break;

            case R.id.linLocation:
                // Opens location search with "purpose" set to 1. Its result comes back under
                // requestCodeSearchLocation.
                Intent i = new Intent(HospitalListActivity.this, SearchLocationActivity.class);
                i.putExtra("purpose", 1);
                startActivityForResult(i, requestCodeSearchLocation);
                break;

            case R.id.linRecommend:
                sortByRecommend();
                break;

            case R.id.linNearest:
                sortByNearest();
                break;

            case R.id.linSort:
                sortDialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the calls matters. readIntentExtras must set locationType before bindViews
        // reads it. bindViews must find recyclerView before setupAdapter uses it. setupAdapter
        // must create endlessScrollListener before loadHospitals reads its page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitallist);

        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;
        // Used by startLocationUpdates and onDestroy. It is set before any scroll can trigger
        // startLocationUpdates.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        readIntentExtras();
        initDefaults();
        bindViews();
        setupToolbar();
        setupAdapter();
        loadHospitals();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled by returning true. Only the home (up) button does
        // anything, and it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case requestCodeLocationPermission :
                // Only the first result is checked. It corresponds to ACCESS_FINE_LOCATION, the
                // first entry of locationPermissions. A request cut short comes back empty.
                if (grantResults.length > 0 && grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Only explains why location access is needed. The permission is not requested
                    // again here.
                    AppUtils.showNeutralDialog(HospitalListActivity.this, getResources().getString(R.string.you_need_to_allow_access_location), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Hospital List");
    }

    @Override
    protected void onDestroy() {
        // Unregisters the last listener so GPS updates stop once the screen is gone.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Same steps as sortAscending, with "Default" as the sort key and the default image marked
     * active.
     */
    public final void sortByDefault() {
        sortDialog.dismiss();
        sortOrder = "Default";
        endlessScrollListener.setCurrentPage(0);

        if (isFiltered)
            loadHospitalsWithFilter();
        else
            loadHospitalsSorted();

        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    /**
     * Same steps as sortAscending, with "RED" as the sort key and the recommend image marked
     * active.
     */
    public final void sortByRecommend() {
        sortDialog.dismiss();
        sortOrder = "RED";
        endlessScrollListener.setCurrentPage(0);

        if (isFiltered)
            loadHospitalsWithFilter();
        else
            loadHospitalsSorted();

        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
    }

    /**
     * Sets "NAA" like toggleNearbyViews does. Only the nearest image changes; the other images
     * keep their state, and toggleNearbyViews hides those rows in nearby mode.
     */
    public final void sortByNearest() {
        sortDialog.dismiss();
        sortOrder = "NAA";
        endlessScrollListener.setCurrentPage(0);

        if (isFiltered)
            loadHospitalsWithFilter();
        else
            loadHospitalsSorted();

        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
    }

    /**
     * Called at the start of every load, so an empty-result or no-connection panel from the
     * previous response does not stay above the new one.
     */
    public final void hideMessages() {
        linNotFound.setVisibility(View.GONE);
        linNoConnection.setVisibility(View.GONE);
    }

    public final void setupAdapter() {
        JSONArray listHospital = new JSONArray();
        JSONObject hospitalItem = new JSONObject();

        // Opens the detail screen for the tapped row's hospital id, and remembers the row so its
        // recommendation can be updated on return.
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent i = new Intent(HospitalListActivity.this, HospitalDetailActivity.class);
                i.putExtra("id", adapter.getHospitalId(position));
                startActivityForResult(i, requestCodeDetail);

                // Setting this after startActivityForResult still works, because the result is
                // delivered later on the main thread.
                selectedPosition = position;
            }
        };

        // Starts with an empty array. The first response fills it through setHospitals.
        adapter = new HospitalListAdapter(this, listener, listHospital);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Adds spacing below each row, sized from an integer resource.
        recyclerView.addItemDecoration(new BottomSpacingDecoration(getResources().getInteger(R.integer.hospital_list_divider)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        endlessScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                // isLoadingMore blocks overlapping page requests while the list is scrolled. It is
                // set after the request is sent and cleared in onSuccess for pages above 0 or on
                // error.
                if (!isLoadingMore) {
                    // Asks for a fresh position before each further page, so "near" requests can
                    // pick up a new coordinate pair.
                    startLocationUpdates();

                    // Visibility is only changed outside a RecyclerView layout pass, because
                    // onLoadMore can run from scroll callbacks fired during layout.
                    if (!recyclerView.isComputingLayout()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    if (isFiltered)
                        loadHospitalsWithFilter();
                    else
                        loadHospitalsSorted();

                    isLoadingMore = true;
                }
            }
        };

        recyclerView.addOnScrollListener(endlessScrollListener);

        // Ensures the first request from loadHospitals asks for page 0, so its response replaces
        // the empty list.
        endlessScrollListener.setCurrentPage(0);
    }

    public final void setupToolbar() {
        // The toolbar becomes the action bar with no title text and an up arrow. The up arrow
        // arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
    }

    /**
     * Finds the views of the activity layout and of the sort sheet, applies the fonts, wires all
     * clicks to onClick, and sets up the location label, the sort sheet's mode, swipe refresh and
     * the status bar. locationType must already be set by readIntentExtras.
     */
    public final void bindViews() {
        ImageView imgNoConnection;
        ImageView imgNotFound;

        TextView txtTitleNoConnection;
        TextView txtInfoNoConnection;
        TextView txtTipsNoConnection;
        TextView txtTitleNotFound;
        TextView txtInfoNotFound;
        TextView txtTipsNotFound;

        txtLocation = (TextView) findViewById(R.id.txtLocation);

        txtTitleNoConnection = (TextView) findViewById(R.id.txtTitleNoConnection);
        txtInfoNoConnection = (TextView) findViewById(R.id.txtInfoNoConnection);
        txtTipsNoConnection = (TextView) findViewById(R.id.txtTipsNoConnection);
        txtTitleNotFound = (TextView) findViewById(R.id.txtTitleNotFound);
        txtInfoNotFound = (TextView) findViewById(R.id.txtInfoNotFound);
        txtTipsNotFound = (TextView) findViewById(R.id.txtTipsNotFound);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtSort = (TextView) findViewById(R.id.txtSort);
        txtFilter = (TextView) findViewById(R.id.txtFilter);

        imgNoConnection = (ImageView) findViewById(R.id.imgNoConnection);
        imgNotFound = (ImageView) findViewById(R.id.imgNotFound);

        linNoConnection = (LinearLayout) findViewById(R.id.linNoConnection);
        linNotFound = (LinearLayout) findViewById(R.id.linNotFound);

        linLocation = (LinearLayoutCompat) findViewById(R.id.linLocation);
        linSort = (LinearLayoutCompat) findViewById(R.id.linSort);
        linFilter = (LinearLayoutCompat) findViewById(R.id.linFilter);

        btnNoConnection = (Button) findViewById(R.id.btnNoConnection);

        toolbar = (Toolbar) findViewById(R.id.toolbarHospitalList);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerHospitalList);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        regularTypeface = FontCache.loadTypeface(this, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(this, "HelveticaNeueBold");

        txtLocation.setTypeface(regularTypeface);
        txtTitle.setTypeface(boldTypeface);
        txtSort.setTypeface(regularTypeface);
        txtFilter.setTypeface(regularTypeface);

        // In "near" mode the label shows the nearby string instead of the stored coordinate text.
        String locationText = locationType.equalsIgnoreCase("near") ? getResources().getString(R.string.hospital_nearby) : locationName;

        txtLocation.setText(locationText);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated without a parent because the bottom sheet becomes the owner of this view.
        View sortView = inflater.inflate(R.layout.bottomdialog_sort, null);
        sortDialog = new BottomSheetDialog(this);

        sortDialog.setContentView(sortView);

        txtSortBy = (TextView) sortView.findViewById(R.id.txtSortBy);
        txtASC = (TextView) sortView.findViewById(R.id.txtASC);
        txtDESC = (TextView) sortView.findViewById(R.id.txtDESC);
        txtDefault = (TextView) sortView.findViewById(R.id.txtDefault);
        txtNearest = (TextView) sortView.findViewById(R.id.txtNearest);
        txtRecommend = (TextView) sortView.findViewById(R.id.txtRecommend);

        imgASC = (ImageView) sortView.findViewById(R.id.imgASC);
        imgDESC = (ImageView) sortView.findViewById(R.id.imgDESC);
        imgDefault = (ImageView) sortView.findViewById(R.id.imgDefault);
        imgNearest = (ImageView) sortView.findViewById(R.id.imgNearest);
        imgRecommend = (ImageView) sortView.findViewById(R.id.imgRecommend);

        linASC = (LinearLayout) sortView.findViewById(R.id.linASC);
        linDESC = (LinearLayout) sortView.findViewById(R.id.linDESC);
        linDefault = (LinearLayout) sortView.findViewById(R.id.linDefault);
        linNearest = (LinearLayout) sortView.findViewById(R.id.linNearest);
        linRecommend = (LinearLayout) sortView.findViewById(R.id.linRecommend);

        txtSortBy.setTypeface(regularTypeface);
        txtASC.setTypeface(regularTypeface);
        txtDESC.setTypeface(regularTypeface);
        txtNearest.setTypeface(regularTypeface);
        txtDefault.setTypeface(regularTypeface);
        txtRecommend.setTypeface(regularTypeface);

        linASC.setOnClickListener(this);
        linDESC.setOnClickListener(this);
        linDefault.setOnClickListener(this);
        linNearest.setOnClickListener(this);
        linRecommend.setOnClickListener(this);
        linLocation.setOnClickListener(this);
        linSort.setOnClickListener(this);
        linFilter.setOnClickListener(this);
        btnNoConnection.setOnClickListener(this);

        // Because this runs after initDefaults, a "near" start replaces the "Default" sort with
        // "NAA" before any sorted or filtered request is sent.
        toggleNearbyViews(locationType.equalsIgnoreCase("near"));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // isLoading is set before the request so the callbacks take the refresh path: they
                // clear the adapter, stop the spinner and reset the flag.
                isLoading = true;
                endlessScrollListener.setCurrentPage(0);
                if (isFiltered)
                    loadHospitalsWithFilter();
                else
                    loadHospitalsSorted();
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        Window window = this.getWindow();

        // Clears translucency so the solid color set below is used on API 21 and later, where
        // setStatusBarColor exists.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    public final void openFilter() {
        // Sends the current location label and type, instansi list and class to the filter screen.
        // Its result is handled under requestCodeFilter.
        Intent i = new Intent(HospitalListActivity.this, HospitalListFilterOptionActivity.class);

        // An empty instansiType is reset to the full list, so the filter screen never starts with
        // nothing selected.
        if (instansiType.equalsIgnoreCase(""))
            instansiType = "A,B,C,D,Klinik,Praktek Pribadi";

        i.putExtra("Location Name", locationType.equalsIgnoreCase("near") ? getResources().getString(R.string.hospital_nearby) : locationName);
        i.putExtra("Location Type", locationType);
        i.putExtra("tipe_instansi", instansiType);
        i.putExtra("tipek", hospitalClass);
        startActivityForResult(i, requestCodeFilter);
    }

    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        // The three fields are read only when the launching Intent carries extras. Otherwise they
        // stay null.
        if (!extras.isEmpty()) {
            locationName = getIntent().getStringExtra("nama");
            locationType = getIntent().getStringExtra("tipe");
            hospitalClass = getIntent().getStringExtra("kelas");
        }
    }

    /**
     * Initial load through the plain list endpoint, with no sort or filter. Its response is
     * handled differently from the other loads: exactly one hospital skips the list and goes
     * straight to its detail screen.
     */
    public final void loadHospitals() {
        hideMessages();

        if (!isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }

        HospitalListRepository repository = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(HospitalListRepository.class);

        // The type is sent lowercased and the page as a decimal string, for example "0". The uid
        // is sent as the literal "null" when none is stored.
        repository.fetchHospitalList(locationName, locationType.toLowerCase(), String.valueOf(endlessScrollListener.getCurrentPage()), preferences.getString("uid", "null"), new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable error) {
                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }

                if (!isFinishing()) {
                    trackResponseError("getHospitalList", error.getMessage());
                    linNoConnection.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // An empty first page shows the not-found panel. An empty later page just appends
                // nothing.
                if (response.optJSONArray("items").length() == 0) {
                    if (endlessScrollListener.getCurrentPage() == 0) {
                        linNotFound.setVisibility(View.VISIBLE);
                    }
                }

                // A single result opens its detail page directly
                if (response.optJSONArray("items").length() == 1) {
                    Intent i = new Intent(HospitalListActivity.this, HospitalDetailActivity.class);
                    i.putExtra("id", response.optJSONArray("items").optJSONObject(0).optString("rumahSakitFkIds"));
                    startActivity(i);
                    // The list is closed so that going back from the detail screen does not return
                    // to it.
                    finish();
                }
                else {
                    if (!isLoading) {
                        progressBar.setVisibility(View.GONE);
                    }
                    else {
                        // On a refresh the old rows are cleared before the page-0 rows are set.
                        adapter.clear();
                        swipeRefresh.setRefreshing(false);
                        isLoading = false;
                    }

                    // Page 0 replaces the list and later pages append to it. A successful later
                    // page clears isLoadingMore, which lets onLoadMore fire again.
                    if (endlessScrollListener.getCurrentPage() == 0)
                        adapter.setHospitals(response.optJSONArray("items"));
                    else {
                        adapter.addHospitals(response.optJSONArray("items"));
                        isLoadingMore = false;
                    }
                }
            }
        });
    }

    /**
     * Same request pattern as loadHospitals, with sortOrder added. It has no single-result
     * redirect, and its error path also resets the refresh and paging flags.
     */
    public final void loadHospitalsSorted() {
        hideMessages();

        if (!isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }

        HospitalSortRepository repository = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(HospitalSortRepository.class);

        repository.fetchHospitalListWithSort(locationName, locationType.toLowerCase(), sortOrder, String.valueOf(endlessScrollListener.getCurrentPage()), preferences.getString("uid", "null"), new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable error) {
                // Clearing the flag on error lets the next scroll retry the page.
                isLoadingMore = false;
                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    swipeRefresh.setRefreshing(false);
                    isLoading = false;
                }

                if (!isFinishing()) {
                    trackResponseError("getHospitalListWithSortAndFilter", error.getMessage());
                    linNoConnection.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Empty-page handling, refresh handling and replace-or-append follow the same
                // rules as in loadHospitals.
                if (response.optJSONArray("items").length() == 0) {
                    if (endlessScrollListener.getCurrentPage() == 0) {
                        linNotFound.setVisibility(View.VISIBLE);
                    }
                }

                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    adapter.clear();
                    swipeRefresh.setRefreshing(false);
                    isLoading = false;
                }

                if (endlessScrollListener.getCurrentPage() == 0)
                    adapter.setHospitals(response.optJSONArray("items"));
                else {
                    adapter.addHospitals(response.optJSONArray("items"));
                    isLoadingMore = false;
                }
            }
        });
    }

    /**
     * Same as loadHospitalsSorted, with instansiType sent as an extra parameter after the page
     * number.
     */
    public final void loadHospitalsWithFilter() {
        hideMessages();

        if (!isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }

        HospitalFilterRepository repository = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(HospitalFilterRepository.class);

        repository.fetchHospitalListWithSortAndFilter(locationName, locationType.toLowerCase(), sortOrder, String.valueOf(endlessScrollListener.getCurrentPage()), instansiType, preferences.getString("uid", "null"), new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable error) {
                // Resets the paging and refresh flags so a later scroll or pull can retry after a
                // failed request.
                isLoadingMore = false;
                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    swipeRefresh.setRefreshing(false);
                    isLoading = false;
                }

                if (!isFinishing()) {
                    trackResponseError("getHospitalListWithSortAndFilter", error.getMessage());
                    linNoConnection.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (response.optJSONArray("items").length() == 0) {
                    if (endlessScrollListener.getCurrentPage() == 0) {
                        linNotFound.setVisibility(View.VISIBLE);
                    }
                }

                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    adapter.clear();
                    swipeRefresh.setRefreshing(false);
                    isLoading = false;
                }

                // Page 0 replaces the rows. Later pages append and clear isLoadingMore so
                // onLoadMore can fire again.
                if (endlessScrollListener.getCurrentPage() == 0)
                    adapter.setHospitals(response.optJSONArray("items"));
                else {
                    adapter.addHospitals(response.optJSONArray("items"));
                    isLoadingMore = false;
                }
            }
        });
    }

}
