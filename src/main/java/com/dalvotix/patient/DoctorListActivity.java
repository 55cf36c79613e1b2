/*
 * Shows a paged, sortable and filterable list of doctor practices for a chosen location and
 * speciality, fetched as JSON arrays from repositories that the application's REST adapter
 * creates. onCreate sets defaults, then reads intent extras, then builds the views, toolbar and
 * recycler, and only then starts the first load, because each step reads fields that the earlier
 * ones set. Sort changes, swipe refresh and endless scrolling reload through
 * loadFilteredDoctorList or loadDoctorList, chosen by isFiltered. Filter and location results
 * always reload through loadFilteredDoctorList. The page held by the shared scroll listener
 * decides whether results replace the adapter's rows or extend them. Child screens report back
 * through onActivityResult, and GPS fixes are kept both in LocationHelper and in shared
 * preferences.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import app.booking.DoctorListAdapter;
import app.callback.ItemClickListener;
import app.model.LocationHelper;
import app.repository.PracticeListRepository;
import app.repository.PracticeSortFilterRepository;
import app.repository.PracticeSortRepository;
import app.repository.PracticePriceRepository;
import app.core.ui.EndlessScrollListener;
import app.core.ui.BottomSpacingDecoration;
import app.util.Logger;
import app.util.AppUtils;
import app.util.FontCache;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Request codes that tell onActivityResult which child screen answered. The runtime permission
     * request uses the literal 1 in requestPermissions and onRequestPermissionsResult, not any of
     * these fields.
     */
    public static int filterRequestCode = 1;
    public static int recommendRequestCode = 2;
    public static int locationRequestCode = 7;
    /**
     * Both location permissions are requested together. onRequestPermissionsResult reads only the
     * first grant result, which belongs to the fine location entry here.
     */
    public static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Loaded once in bindViews and applied to the activity's text views and the sort sheet's
     * labels.
     */
    public Typeface typefaceRegular, typefaceBold;
    public LinearLayout linNoConnection;
    public LinearLayout linNotFound;
    public LinearLayoutCompat linMenu;
    public LinearLayoutCompat linSort;
    public LinearLayoutCompat linFilter;
    public LinearLayoutCompat linLocation;
    public LinearLayout linASC;
    public LinearLayout linDESC;
    public LinearLayout linDefault;
    public LinearLayout linNearest;
    public LinearLayout linRecommend;
    public ImageView imgASC;
    public ImageView imgDESC;
    public ImageView imgDefault;
    public ImageView imgNearest;
    public ImageView imgRecommend;
    public Button btnNoConnection;
    public Toolbar toolbarDoctorList;
    public TextView txtTitleNoConnection;
    public TextView txtInfoNoConnection;
    public TextView txtTipsNoConnection;
    public TextView txtTitleNotFound;
    public TextView txtInfoNotFound;
    public TextView txtTipsNotFound;
    public TextView txtTitle;
    public TextView txtSort;
    public TextView txtFilter;
    public TextView txtLocation;
    public TextView txtSortBy;
    public TextView txtASC;
    public TextView txtDESC;
    public TextView txtDefault;
    public TextView txtNearest;
    public TextView txtRecommend;
    public RecyclerView recyclerDoctorList;
    public ProgressBar progressBusy;
    /**
     * Holds the rows. Its getLastDoctorId feeds the fk_before parameter of every list request, so
     * it must exist before the first load in onCreate.
     */
    public DoctorListAdapter doctorListAdapter;
    /**
     * Owns the current page number that every list request sends and that decides whether a
     * response replaces or appends. It is created in setupRecyclerView and set back to 0 before
     * each fresh load.
     */
    public EndlessScrollListener scrollListener;
    /**
     * Bottom sheet holding the five sort rows. It is built in bindViews from its own inflated
     * layout, so its rows are looked up on that view, not on the activity.
     */
    public BottomSheetDialog dialogSort;
    public SwipeRefreshLayout swipeContainer;
    /**
     * True while a swipe refresh is in flight. The loads then skip the progress bar, and on
     * success they clear the adapter and stop the refresh spinner before refilling.
     */
    public boolean isRefreshing = false;
    /**
     * Running sum of vertical scroll deltas as a boxed Double, updated 200 ms after each scroll
     * callback.
     */
    public Double scrollY = 0.0;
    /**
     * Adapter position of the doctor last opened from the list, so a recommendation returned from
     * the detail screen is written back to that row.
     */
    public int selectedPosition = 0;
    /**
     * Sent as pref_one on every list request and passed to the filter screen. Within this class
     * only setDefaultFilters assigns it.
     */
    public boolean prefOne = false;
    /**
     * Cached Build.VERSION.SDK_INT, read when deciding whether the status bar colour can be set.
     */
    public int sdkVersion;
    /**
     * Set once the filter screen returns OK. From then on, sort changes, refresh and paging use
     * the filtered endpoint with its day, time, gender and price parameters.
     */
    public boolean isFiltered = false;
    /**
     * Guards onLoadMore against stacking requests. Any list response or error clears it.
     */
    public boolean isLoadingMore = false;
    public LocationManager locationManager;
    /**
     * Current GPS listener. requestLocation replaces it on each call and onDestroy unregisters it.
     */
    public LocationListener locationListener;
    /**
     * Query state shared by all loads. sort holds a server sort code, and days and time are
     * comma-separated token lists. minPrice and maxPrice are the full range from the server, while
     * filterMinPrice and filterMaxPrice are the bounds sent as hargamin and hargamax. location is
     * a place name, or a latitude,longitude pair when locationType is near.
     */
    public String sort, days, time, minPrice, maxPrice, filterMinPrice, filterMaxPrice, location, locationType, speciality, specialityType;
    /**
     * Sent as gender. It is 0 by default and replaced by the value the filter screen returns.
     */
    public int gender;
    /**
     * Preference file holding uid, the last GPS fix as strings, and the default doctor location
     * name and type.
     */
    public SharedPreferences prefs;

    // Events will be triggered and handled accordingly for each callback
    // ----------------------------------------------------------------------------------------------------------------------

    // Event that handles the interaction of buttons and views within the activity.
    // Performs unique actions based on the view type.
    @Override
    public void onClick(View v) {
        // Every view registered in bindViews routes here by id. An id not listed falls through
        // without effect.
        switch (v.getId()) {
            case R.id.btnNoConnection:
                // Retry from the no-connection panel always goes through the filtered endpoint,
                // whatever isFiltered holds.
                loadFilteredDoctorList();
                break;

            case R.id.linLocation:
                // Purpose 2 is passed to the location search as it stands. The answer returns
                // under locationRequestCode with the extras nama and tipe.
                Intent locationIntent = new Intent(this, SearchLocationActivity.class);
                locationIntent.putExtra("purpose", 2);
                startActivityForResult(locationIntent, locationRequestCode);
                break;
            case R.id.linSort:
                // The sheet was built in bindViews, so it already exists when any click arrives.
                dialogSort.show();
                break;
            case R.id.linFilter:
                openFilter();
                break;

            // These five ids belong to rows inside the sort sheet, which registered this activity
            // as their listener.
            case R.id.linASC:
                sortAscending();
                break;
            case R.id.linDESC:
                sortDescending();
                break;
            case R.id.linDefault:
                sortDefault();
                break;
            case R.id.linNearest:
                sortNearest();
                break;
            case R.id.linRecommend:
                sortRecommend();
                break;
        }
    }

    // Event that handles the initial creation of the Activity.
    // Sets up the views and loads the initial doctor list and price range.
    // Loads the shared preferences that have been stored relative to the activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctorlist);

        // Must be ready before the loads, which read uid from it, and before loadCityFromLocation,
        // which reads the saved coordinates.
        prefs = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);

        sdkVersion = Build.VERSION.SDK_INT;

        // Fetched here so that requestLocation and onDestroy can use it even if
        // loadCityFromLocation never runs.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Defaults come first, so that intent extras and the nearby check in bindViews can
        // override sort and location afterwards.
        setDefaultFilters();

        // Fills location, type and speciality, which bindViews and every request read.
        readIntentExtras();

        // bindViews calls updateNearbyMode, which switches sort to NAA when the starting type is
        // near.
        bindViews();

        setupToolbar();

        // Creates the adapter and scroll listener before any request, since each request reads the
        // page and the last doctor id from them.
        setupRecyclerView();

        // The first load uses the plain practice list and opens a detail screen directly when
        // exactly one practice matches.
        loadDoctorsAndRedirect();

        // Runs alongside the list load, and its response only sets the price bounds.
        loadPriceRange();
    }

    // Event that handles the initial creation of the options menu.
    // No menu items are inflated.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // Event that handles user's navigation to certain sections of the menu.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow finishes the activity, and every item is reported as handled.
        if (id == android.R.id.home)
            finish();

        return true;
    }

    // Event that handles the result of the location permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the value passed to requestPermissions by both location helpers.
        switch (requestCode) {
            case 1:
                // Only the first result, fine location, decides. A grant goes straight to
                // resolving the city from the coordinates, and a denial shows a dialog that only
                // dismisses.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    loadCityFromLocation();
                else
                    AppUtils.showNeutralDialog(this, getResources().getString(R.string.you_need_to_allow_access_location), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                break;
            default:
                // Any other request code is handed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // Event to handle the results of the filter, doctor detail and location screens.
    // Responses are captured and utilized based on the nature of the request.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == filterRequestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    // Marking the list as filtered makes later sort changes, refreshes and page
                    // loads use the filtered endpoint.
                    isFiltered = true;
                    // The filter screen returns its choices under hari, waktu, gender, spesialis
                    // and spesialis_tipe.
                    days = data.getStringExtra("hari");
                    time = data.getStringExtra("waktu");
                    gender = data.getIntExtra("gender", 0);
                    speciality = data.getStringExtra("spesialis");
                    specialityType = data.getStringExtra("spesialis_tipe");

                    // The returned name is compared with the localized nearby label. A match turns
                    // location into the current coordinates, so -6.2 and 106.8 become the string
                    // "-6.2,106.8".
                    if (data.getStringExtra("Location Name").equalsIgnoreCase(getResources().getString(R.string.practice_nearby))) {
                        location = LocationHelper.getInstance().getLatitude() + "," + LocationHelper.getInstance().getLongitude();
                        locationType = "near";

                        txtLocation.setText(data.getStringExtra("Location Name"));
                        // The nearby label and type near are stored as the default doctor location
                        // name and type.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("DefaultLokasiNamaDokter", getResources().getString(R.string.practice_nearby));
                        editor.putString("DefaultLokasiTipeDokter", locationType);
                        editor.apply();

                        // Shows only the Nearest sort row, sets sort to NAA and marks its icon.
                        updateNearbyMode(true);

                        // The page is reset before the load, so the request asks for page 0.
                        scrollListener.setCurrentPage(0);

                        loadFilteredDoctorList();
                    } else {
                        // Any other location is used with the name and type the filter screen
                        // returned.
                        location = data.getStringExtra("Location Name");
                        locationType = data.getStringExtra("Location Type");
                        txtLocation.setText(location);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("DefaultLokasiNamaDokter", location);
                        editor.putString("DefaultLokasiTipeDokter", locationType);
                        editor.apply();

                        // Shows the ascending, descending, default and recommend rows again and
                        // hides Nearest.
                        updateNearbyMode(false);

                        scrollListener.setCurrentPage(0);

                        loadFilteredDoctorList();
                    }
                    break;
                case RESULT_CANCELED:
                default:
                    break;
            }
        } else if (requestCode == recommendRequestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    // Writes the returned recommendation text into the row opened last, with
                    // is_recommend defaulting to true when absent, then redraws the whole list.
                    doctorListAdapter.setRecommendation(
                            selectedPosition,
                            data.getStringExtra("rekomendasi"),
                            data.getBooleanExtra("is_recommend", true)
                    );
                    doctorListAdapter.notifyDataSetChanged();
                    break;
                case RESULT_CANCELED:
                default:
                    break;
            }
        } else if (requestCode == locationRequestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    // Same flow as the filter result, but the location search answers under the
                    // extras nama and tipe.
                    if (data.getStringExtra("nama").equalsIgnoreCase(getResources().getString(R.string.practice_nearby))) {
                        location = LocationHelper.getInstance().getLatitude() + "," + LocationHelper.getInstance().getLongitude();
                        locationType = "near";

                        txtLocation.setText(data.getStringExtra("nama"));
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("DefaultLokasiNamaDokter", getResources().getString(R.string.practice_nearby));
                        editor.putString("DefaultLokasiTipeDokter", locationType);
                        editor.apply();

                        updateNearbyMode(true);
                    } else {
                        location = data.getStringExtra("nama");
                        locationType = data.getStringExtra("tipe");

                        txtLocation.setText(location);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("DefaultLokasiNamaDokter", location);
                        editor.putString("DefaultLokasiTipeDokter", locationType);
                        editor.apply();

                        updateNearbyMode(false);
                    }

                    // As with the filter result, the page is reset before the load.
                    scrollListener.setCurrentPage(0);

                    loadFilteredDoctorList();
                    break;
                case RESULT_CANCELED:
                default:
                    break;
            }
        }
    }

    // Event that tracks how and when a certain screen is accessed by the user.
    @Override
    public void onResume() {
        super.onResume();
        // Tags the screen each time it returns to the foreground, not only on creation.
        Localytics.tagScreen("Doctor Listing");
    }

    @Override
    protected void onDestroy() {
        // Stops GPS updates when the activity is destroyed. The listener exists only after
        // requestLocation has run.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    // Events will be triggered and implemented accordingly for each operation
    // ----------------------------------------------------------------------------------------------------------------------

    // Implements the operation of loading the user's doctor listings based on filters and preferences.
    // Ascending = (False) Active, Descending = (False) Active, Default = (True) Active, Nearest = (False) Active, Recommend = (False) Active
    public final void sortDefault() {
        // Resetting the page before the load makes the request ask for page 0, so the response
        // replaces the rows instead of appending. The endpoint follows isFiltered.
        dialogSort.dismiss();
        sort = "Default";
        scrollListener.setCurrentPage(0);
        if (isFiltered)
            loadFilteredDoctorList();
        else
            loadDoctorList();
        // Each of the five icons is set explicitly, so exactly one shows the active drawable after
        // the change.
        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    // Implements the operation of loading the user's doctor listings based on filters and preferences.
    // Ascending = (False) Active, Descending = (False) Active, Default = (False) Active, Nearest = (False) Active, Recommend = (True) Active
    public final void sortRecommend() {
        // RED is sent as the sort code as it stands. Otherwise the flow matches sortDefault.
        dialogSort.dismiss();
        sort = "RED";
        scrollListener.setCurrentPage(0);
        if (isFiltered)
            loadFilteredDoctorList();
        else
            loadDoctorList();
        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
    }

    // Implements the operation of loading the user's doctor listings based on filters and preferences.
    // Ascending = (False) Active, Descending = (True) Active, Default = (False) Active, Nearest = (False) Active, Recommend = (False) Active
    public final void sortDescending() {
        // DESC is sent as the sort code, with the same page reset and reload as the other sort
        // options.
        dialogSort.dismiss();
        sort = "DESC";
        scrollListener.setCurrentPage(0);
        if (isFiltered)
            loadFilteredDoctorList();
        else
            loadDoctorList();
        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    // Implements the operation of loading the user's doctor listings based on filters and preferences.
    // Ascending = (True) Active, Descending = (False) Active, Default = (False) Active, Nearest = (False) Active, Recommend = (False) Active
    public final void sortAscending() {
        // ASC is sent as the sort code, with the same page reset and reload as the other sort
        // options.
        dialogSort.dismiss();
        sort = "ASC";
        scrollListener.setCurrentPage(0);
        if (isFiltered)
            loadFilteredDoctorList();
        else
            loadDoctorList();
        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    // Implements the operation of loading the user's doctor listings based on filters and preferences.
    // Ascending = (False) Active, Descending = (False) Active, Default = (False) Active, Nearest = (True) Active, Recommend = (False) Active
    public final void sortNearest() {
        // NAA is the same code updateNearbyMode sets, so this row and nearby mode agree on the
        // sort sent.
        dialogSort.dismiss();
        sort = "NAA";
        scrollListener.setCurrentPage(0);
        if (isFiltered)
            loadFilteredDoctorList();
        else
            loadDoctorList();
        imgASC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDESC.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        imgRecommend.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    // Loads the doctor list using the selected sort and filter options
    public final void loadFilteredDoctorList() {
        // Clears both empty-state panels so that an old message does not stay over new results.
        hideResultViews();

        // During a swipe refresh the refresh spinner already shows progress, so the bar stays
        // hidden.
        if (!isRefreshing)
            progressBusy.setVisibility(View.VISIBLE);

        String specialityParam;
        // Either of the two all-doctors spellings checked here is sent as all. Any other
        // speciality is sent as it stands.
        if (!speciality.equalsIgnoreCase("Semua Dokter") && !speciality.equalsIgnoreCase("All Doctors"))
            specialityParam = speciality;
        else
            specialityParam = "all";

        // A repository is created on each call from the application's REST adapter.
        PracticeSortFilterRepository repo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PracticeSortFilterRepository.class);
        JSONObject params = new JSONObject();
        try {
            params.put("lokasi", location);
            // The type is lowercased, so values such as Near or City reach the server as near or
            // city.
            params.put("tipe", locationType.toLowerCase());
            params.put("spesialis", specialityParam);
            params.put("sort", sort);
            params.put("spesialis_tipe", specialityType);
            params.put("pref_one", prefOne);
            // The page is sent as a string, and fk_before carries the adapter's last doctor id
            // alongside it.
            params.put("page", String.valueOf(scrollListener.getCurrentPage()));
            params.put("uid", prefs.getString("uid", ""));
            params.put("fk_before", doctorListAdapter.getLastDoctorId());
            // Compared with loadDoctorList, this request adds the price bounds, time, gender and
            // days.
            params.put("hargamin", filterMinPrice);
            params.put("hargamax", filterMaxPrice);
            params.put("waktu", time);
            params.put("gender", gender);
            params.put("hari", days);
        } catch (JSONException e) {
            // A JSON error only prints its stack trace, and the request still goes out with
            // whatever keys were put before it.
            e.printStackTrace();
        }
        repo.getPraktekListWithSortAndFilter(params, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray results) {
                // Each day flag tracked is whether that token occurs in days, so with the default
                // days all seven are true. The full server range minPrice and maxPrice is tracked,
                // not the filter bounds.
                trackDoctorListing(specialityParam, String.valueOf(gender), time, String.valueOf(days.contains("senin")), String.valueOf(days.contains("selasa")), String.valueOf(days.contains("rabu")), String.valueOf(days.contains("kamis")),
                        String.valueOf(days.contains("jumat")), String.valueOf(days.contains("sabtu")), String.valueOf(days.contains("minggu")), String.valueOf(prefOne), sort, minPrice, maxPrice);

                // The not-found panel shows only for an empty first page. An empty later page just
                // adds nothing.
                if (results.length() == 0 && scrollListener.getCurrentPage() == 0)
                    linNotFound.setVisibility(View.VISIBLE);

                // A refresh clears the adapter here, and since refresh always resets to page 0,
                // setDoctors below refills it.
                if (!isRefreshing)
                    progressBusy.setVisibility(View.GONE);
                else {
                    doctorListAdapter.clear();
                    swipeContainer.setRefreshing(false);
                    isRefreshing = false;
                }

                // Page 0 replaces the rows and later pages append. Either way isLoadingMore is
                // cleared.
                if (scrollListener.getCurrentPage() == 0)
                    doctorListAdapter.setDoctors(results);
                else {
                    doctorListAdapter.addDoctors(results);
                }

                isLoadingMore = false;
            }

            @Override
            public void onError(Throwable e) {
                // An error stops the progress bar and frees paging. The no-connection panel with
                // its retry button appears unless the activity is finishing.
                progressBusy.setVisibility(View.GONE);
                isLoadingMore = false;

                if (!isFinishing()) {
                    // Report error
                    trackResponseError("getPraktekListWithSortAndFilter", e.getMessage());
                    linNoConnection.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Loads the doctor list using the selected sort option
    public final void loadDoctorList() {
        // Same flow as loadFilteredDoctorList but on the sort-only endpoint, without price, day,
        // time or gender parameters.
        hideResultViews();

        if (!isRefreshing)
            progressBusy.setVisibility(View.VISIBLE);

        String specialityParam;
        if (!speciality.equalsIgnoreCase("Semua Dokter") && !speciality.equalsIgnoreCase("All Doctors"))
            specialityParam = speciality;
        else
            specialityParam = "all";

        PracticeSortRepository repo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PracticeSortRepository.class);
        JSONObject params = new JSONObject();
        try {
            params.put("lokasi", location);
            params.put("tipe", locationType.toLowerCase());
            params.put("spesialis", specialityParam);
            params.put("sort", sort);
            params.put("spesialis_tipe", specialityType);
            params.put("pref_one", prefOne);
            params.put("page", String.valueOf(scrollListener.getCurrentPage()));
            params.put("fk_before", doctorListAdapter.getLastDoctorId());
            params.put("uid", prefs.getString("uid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        repo.getPraktekListWithSort(params, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray results) {
                trackDoctorListing(specialityParam, String.valueOf(gender), time, String.valueOf(days.contains("senin")), String.valueOf(days.contains("selasa")), String.valueOf(days.contains("rabu")), String.valueOf(days.contains("kamis")),
                        String.valueOf(days.contains("jumat")), String.valueOf(days.contains("sabtu")), String.valueOf(days.contains("minggu")), String.valueOf(prefOne), sort, minPrice, maxPrice);

                // An empty first page also clears the adapter before setDoctors receives the empty
                // array.
                if (results.length() == 0 && scrollListener.getCurrentPage() == 0) {
                    linNotFound.setVisibility(View.VISIBLE);
                    doctorListAdapter.clear();
                }

                if (!isRefreshing)
                    progressBusy.setVisibility(View.GONE);
                else {
                    doctorListAdapter.clear();
                    swipeContainer.setRefreshing(false);
                    isRefreshing = false;
                }

                if (scrollListener.getCurrentPage() == 0)
                    doctorListAdapter.setDoctors(results);
                else {
                    doctorListAdapter.addDoctors(results);
                }

                isLoadingMore = false;
            }

            @Override
            public void onError(Throwable e) {
                progressBusy.setVisibility(View.GONE);
                isLoadingMore = false;

                if (!isFinishing()) {
                    // The error event reuses the filtered method's name as its label.
                    trackResponseError("getPraktekListWithSortAndFilter", e.getMessage());
                    linNoConnection.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Implements the operation of loading the user's doctor listings based on filters and preferences.
    // Opens the doctor detail directly when exactly one practice is found.
    public final void loadDoctorsAndRedirect() {
        // Serves the initial load and the city resolved from GPS. It sends no sort key.
        hideResultViews();

        if (!isRefreshing)
            progressBusy.setVisibility(View.VISIBLE);

        String specialityParam;
        if (!speciality.equalsIgnoreCase("Semua Dokter") && !speciality.equalsIgnoreCase("All Doctors"))
            specialityParam = speciality;
        else
            specialityParam = "all";

        PracticeListRepository repo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PracticeListRepository.class);
        JSONObject params = new JSONObject();
        try {
            params.put("lokasi", location);
            params.put("tipe", locationType.toLowerCase());
            // The all-doctors mapping above is the same as in the two sort loads.
            params.put("spesialis", specialityParam);
            params.put("spesialis_tipe", specialityType);
            params.put("pref_one", prefOne);
            params.put("page", String.valueOf(scrollListener.getCurrentPage()));
            params.put("fk_before", doctorListAdapter.getLastDoctorId());
            params.put("uid", prefs.getString("uid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        repo.getPraktekList(params, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray praktekListArray) {
                // Track doctor listing screen
                trackDoctorListing(specialityParam, String.valueOf(gender), time, String.valueOf(days.contains("senin")), String.valueOf(days.contains("selasa")), String.valueOf(days.contains("rabu")), String.valueOf(days.contains("kamis")),
                        String.valueOf(days.contains("jumat")), String.valueOf(days.contains("sabtu")), String.valueOf(days.contains("minggu")), String.valueOf(prefOne), sort, minPrice, maxPrice);

                // A single practice skips the list. Its dokterFkIds, id and rumahSakitId become
                // the detail screen's id, pid and hid extras, and finish removes this activity, so
                // back from the detail goes past it.
                if (praktekListArray.length() == 1) {
                    Intent intent = new Intent(DoctorListActivity.this, DoctorDetailActivity.class);
                    intent.putExtra("id", praktekListArray.optJSONObject(0).optString("dokterFkIds"));
                    intent.putExtra("pid", praktekListArray.optJSONObject(0).optString("id"));
                    intent.putExtra("hid", praktekListArray.optJSONObject(0).optString("rumahSakitId"));
                    // Started without a request code, unlike a row tap, because this activity
                    // finishes right after and can receive no recommendation result.
                    startActivity(intent);
                    finish();
                } else {
                    if (praktekListArray.length() == 0 && scrollListener.getCurrentPage() == 0)
                        linNotFound.setVisibility(View.VISIBLE);

                    if (!isRefreshing)
                        progressBusy.setVisibility(View.GONE);
                    else {
                        doctorListAdapter.clear();
                        swipeContainer.setRefreshing(false);
                        isRefreshing = false;
                    }

                    if (scrollListener.getCurrentPage() == 0)
                        doctorListAdapter.setDoctors(praktekListArray);
                    else {
                        doctorListAdapter.addDoctors(praktekListArray);

                        // Appending a later page also frees onLoadMore to request the next page.
                        isLoadingMore = false;
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                // An error stops the progress bar and shows the retry panel, whose button reloads
                // through the filtered endpoint.
                progressBusy.setVisibility(View.GONE);

                if (!isFinishing()) {
                    // Report error
                    trackResponseError("getPraktekListWithSortAndFilter", error.getMessage());
                    linNoConnection.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Implements the operation of loading the user's doctor listings price range preferences.
    public final void loadPriceRange() {
        if (!isRefreshing)
            progressBusy.setVisibility(View.VISIBLE);

        String specialityParam;
        // Unlike the list loads, only the localized all_doctors string maps to all here.
        if (speciality.equalsIgnoreCase(getResources().getString(R.string.all_doctors)))
            specialityParam = "all";
        else
            specialityParam = speciality;

        PracticePriceRepository repo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PracticePriceRepository.class);
        JSONObject params = new JSONObject();
        try {
            // Only location and speciality are sent, and the server answers with the whole price
            // range.
            params.put("lokasi", location);
            params.put("tipe", locationType.toLowerCase());
            params.put("spesialis", specialityParam);
            params.put("spesialis_tipe", specialityType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        repo.getMaxMinPrice(params, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // The server range fills both the full bounds and the filter bounds, replacing
                // whatever filter bounds were held. A missing key gives an empty string through
                // optString, which openFilter turns into 0.
                maxPrice = object.optString("max");
                minPrice = object.optString("min");
                filterMaxPrice = object.optString("max");
                filterMinPrice = object.optString("min");
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only tracked, and the price fields keep their previous values.
                if (!isFinishing()) {
                    // Report error
                    trackResponseError("getPraktekListWithSortAndFilter", e.getMessage());
                }
            }
        });
    }

    // Loads the city location from which the user wishes to search for a doctor within.
    public final void loadCityFromLocation() {
        if (!isRefreshing)
            progressBusy.setVisibility(View.VISIBLE);

        // LocationHelper coordinates are tried first, and 0.0 for both counts as no fix.
        Double latitude = LocationHelper.getInstance().getLatitude();
        Double longitude = LocationHelper.getInstance().getLongitude();

        // Falls back to the last fix saved in preferences. The default "0" parses to 0.0, so an
        // unsaved fix still counts as none.
        if (latitude == 0.0 && longitude == 0.0) {
            latitude = Double.valueOf(prefs.getString("latitude", "0"));
            longitude = Double.valueOf(prefs.getString("longitude", "0"));
        }

        // Still no fix, so the last known GPS location is read directly.
        if (latitude == 0.0 && longitude == 0.0) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Without either permission, a request is made only on API 23 or later and only when
            // the saved latitude is not "0.0".
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (!prefs.getString("latitude", "0.0").equalsIgnoreCase("0.0"))
                        requestPermissions(locationPermissions, 1);
            }

            // Any failure here, such as no last known GPS location, is logged and skipped. The
            // geocoder below then runs on whatever LocationHelper holds.
            try {
                Location currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                LocationHelper.getInstance().setLatitude(currentLocation.getLatitude());
                LocationHelper.getInstance().setLongitude(currentLocation.getLongitude());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
                editor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
                editor.apply();
            } catch (Exception ex) {
                Logger.info("provider41 " + ex.getMessage());
            }

            // One address at most is requested for the coordinates.
            Geocoder geocoder = new Geocoder(this, Locale.ROOT);
            try {
                List<Address> addresses = geocoder.getFromLocation(LocationHelper.getInstance().getLatitude(),
                        LocationHelper.getInstance().getLongitude(), 1);
                // The sub-admin area loses its prefix. If it contains kota, the first 5 characters
                // go, so "Kota Depok" becomes "Depok". If it contains kabupaten, the first 10 go,
                // so "Kabupaten Bogor" becomes "Bogor".
                String subAdminArea = addresses.get(0).getSubAdminArea();
                if (subAdminArea.toLowerCase().contains("kota"))
                    subAdminArea = subAdminArea.substring(5);
                else if (subAdminArea.toLowerCase().contains("kabupaten"))
                    subAdminArea = subAdminArea.substring(10);

                // The resolved name becomes the query location with type city, and both the list
                // and the price range reload for it.
                location = subAdminArea;
                locationType = "city";
                loadDoctorsAndRedirect();
                loadPriceRange();
            } catch (Exception e) {
                // A failed lookup, including an empty address list or a missing sub-admin area,
                // hides the progress bar and leaves location unchanged.
                e.printStackTrace();
                progressBusy.setVisibility(View.GONE);
            }
        } else {
            // A fix was already known, so permissions and GPS are skipped and it is geocoded
            // directly.
            Geocoder geocoder = new Geocoder(this, Locale.ROOT);
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null) {
                    String subAdminArea = addresses.get(0).getSubAdminArea();
                    if (subAdminArea.toLowerCase().contains("kota"))
                        subAdminArea = subAdminArea.substring(5);
                    else if (subAdminArea.toLowerCase().contains("kabupaten"))
                        subAdminArea = subAdminArea.substring(10);

                    location = subAdminArea;
                    locationType = "city";
                    loadDoctorsAndRedirect();
                    loadPriceRange();
                } else {
                    // A null result ends the lookup and hides the progress bar.
                    progressBusy.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // The exception is both printed and logged before the progress bar is hidden.
                e.printStackTrace();
                Logger.info("provider42 " + e.getMessage());
                progressBusy.setVisibility(View.GONE);
            }
        }
    }

    // Tracks any error messages that occur during the user's accessibility of the activity.
    public final void trackResponseError(String name, String message) {
        // Sends one Response Error event carrying the failing call's label and the throwable's
        // message.
        Map<String, String> events = new HashMap<>();
        events.put("Name", name);
        events.put("Message", message);
        Localytics.tagEvent("Response Error", events);
    }

    // Tracks a log of the user's preferences and doctor listings based on current parameters and values.
    public final void trackDoctorListing(String speciality, String gender, String time, String isMonday, String isTuesday, String isWednesday, String isThursday, String isFriday, String isSaturday,
                                    String isSunday, String isPrefOne, String sortBy, String priceMin, String priceMax) {
        // Each argument becomes one string attribute of a Doctor Listing event. Callers convert
        // booleans and numbers to strings before passing them.
        Map<String, String> events = new HashMap<>();
        events.put("Speciality", speciality);
        events.put("Gender", gender);
        events.put("Time", time);
        events.put("Monday", isMonday);
        events.put("Tuesday", isTuesday);
        events.put("Wednesday", isWednesday);
        events.put("Thursday", isThursday);
        events.put("Friday", isFriday);
        events.put("Saturday", isSaturday);
        events.put("Sunday", isSunday);
        events.put("Pref One", isPrefOne);
        events.put("Sort", sortBy);
        events.put("Price Min", priceMin);
        events.put("Price Max", priceMax);
        Localytics.tagEvent("Doctor Listing", events);
    }

    // Simple functions and operatios that are accessible throughout the lifespan of the activity
    // ----------------------------------------------------------------------------------------------------------------------

    // Sets the default sort, day, time, gender and price filters.
    public final void setDefaultFilters() {
        // The default sort code. updateNearbyMode later replaces it with NAA when the starting
        // location is near.
        sort = "Default";
        // All seven day tokens and all three time tokens start selected, so the first tracked
        // listing marks every day true.
        days = "senin,selasa,rabu,kamis,jumat,sabtu,minggu";
        time = "pagi,siang,malam";
        gender = 0;
        // The full range used until loadPriceRange replaces it. filterMinPrice and filterMaxPrice
        // stay null until then, and openFilter copies these values into them if they are still
        // null.
        maxPrice = "10000000";
        minPrice = "0";
        prefOne = false;
    }

    // Initializes and instantiates all variables that are visible to user.
    // Sets an operation on all the views to be displayed on the layout
    public final void bindViews() {
        // Activity views are looked up first, and the sort sheet's views later come from their own
        // inflated layout.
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
        // These lookups are kept only as local variables and are not stored on the activity.
        ImageView imgNoConnection = (ImageView) findViewById(R.id.imgNoConnection);
        ImageView imgNotFound = (ImageView) findViewById(R.id.imgNotFound);
        RelativeLayout relHeader = (RelativeLayout) findViewById(R.id.relSearchInfo);
        linNoConnection = (LinearLayout) findViewById(R.id.linNoConnection);
        linNotFound = (LinearLayout) findViewById(R.id.linNotFound);
        linMenu = (LinearLayoutCompat) findViewById(R.id.linMenu);
        linSort = (LinearLayoutCompat) findViewById(R.id.linSort);
        linFilter = (LinearLayoutCompat) findViewById(R.id.linFilter);
        linLocation = (LinearLayoutCompat) findViewById(R.id.linLocation);
        btnNoConnection = (Button) findViewById(R.id.btnNoConnection);
        toolbarDoctorList = (Toolbar) findViewById(R.id.toolbarDoctorList);
        recyclerDoctorList = (RecyclerView) findViewById(R.id.recyclerDoctorList);
        progressBusy = (ProgressBar) findViewById(R.id.progressBusy);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Typefaces come from FontCache by asset name. Headings use the bold face and other text
        // the regular one.
        typefaceRegular = FontCache.loadTypeface(this, "HelveticaNeue");
        typefaceBold = FontCache.loadTypeface(this, "HelveticaNeueBold");

        txtLocation.setTypeface(typefaceRegular);
        txtTitleNoConnection.setTypeface(typefaceBold);
        txtInfoNoConnection.setTypeface(typefaceRegular);
        txtTipsNoConnection.setTypeface(typefaceRegular);
        txtTitleNotFound.setTypeface(typefaceBold);
        txtInfoNotFound.setTypeface(typefaceRegular);
        txtTipsNotFound.setTypeface(typefaceRegular);
        txtTitle.setTypeface(typefaceBold);
        txtSort.setTypeface(typefaceRegular);
        txtFilter.setTypeface(typefaceRegular);
        btnNoConnection.setTypeface(typefaceBold);

        // Must run after readIntentExtras, because it reads locationType and location. A near type
        // shows the localized nearby label rather than the raw coordinate pair.
        String locName = "";
        if (locationType.equalsIgnoreCase("near"))
            locName = getResources().getString(R.string.practice_nearby);
        else
            locName = location;
        txtLocation.setText(locName);

        // Inflated with a null parent because the bottom sheet becomes its container.
        View view = LayoutInflater.from(this).inflate(R.layout.bottomdialog_sort, null);
        dialogSort = new BottomSheetDialog(this);
        dialogSort.setContentView(view);

        txtSortBy = (TextView) view.findViewById(R.id.txtSortBy);
        txtASC = (TextView) view.findViewById(R.id.txtASC);
        txtDESC = (TextView) view.findViewById(R.id.txtDESC);
        txtDefault = (TextView) view.findViewById(R.id.txtDefault);
        txtNearest = (TextView) view.findViewById(R.id.txtNearest);
        txtRecommend = (TextView) view.findViewById(R.id.txtRecommend);
        imgASC = (ImageView) view.findViewById(R.id.imgASC);
        imgDESC = (ImageView) view.findViewById(R.id.imgDESC);
        imgDefault = (ImageView) view.findViewById(R.id.imgDefault);
        imgNearest = (ImageView) view.findViewById(R.id.imgNearest);
        imgRecommend = (ImageView) view.findViewById(R.id.imgRecommend);
        linASC = (LinearLayout) view.findViewById(R.id.linASC);
        linDESC = (LinearLayout) view.findViewById(R.id.linDESC);
        linDefault = (LinearLayout) view.findViewById(R.id.linDefault);
        linNearest = (LinearLayout) view.findViewById(R.id.linNearest);
        linRecommend = (LinearLayout) view.findViewById(R.id.linRecommend);

        txtSortBy.setTypeface(typefaceRegular);
        txtASC.setTypeface(typefaceRegular);
        txtDESC.setTypeface(typefaceRegular);
        txtDefault.setTypeface(typefaceRegular);
        txtNearest.setTypeface(typefaceRegular);
        txtRecommend.setTypeface(typefaceRegular);

        // Must follow the sheet lookups, since it toggles those rows and may set sort to NAA.
        updateNearbyMode(locationType.equalsIgnoreCase("near"));
        // Every listener registered here routes to onClick by view id.
        linASC.setOnClickListener(this);
        linDESC.setOnClickListener(this);
        linDefault.setOnClickListener(this);
        linNearest.setOnClickListener(this);
        linRecommend.setOnClickListener(this);
        linSort.setOnClickListener(this);
        linFilter.setOnClickListener(this);
        linLocation.setOnClickListener(this);
        btnNoConnection.setOnClickListener(this);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts at page 0, so the result replaces the list. isRefreshing
                // tells the load to clear the adapter and stop the spinner.
                isRefreshing = true;
                scrollListener.setCurrentPage(0);
                if (isFiltered)
                    loadFilteredDoctorList();
                else
                    loadDoctorList();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Set theme colors of status bar
        Window window = this.getWindow();
        // The translucent status flag is cleared so that the colour set next is shown.
        // setStatusBarColor exists only from Lollipop onward.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
    }

    // Sets up the toolbar to be utilized within the activity
    public final void setupToolbar() {
        // Must run after bindViews has found the toolbar. The up arrow it enables is handled in
        // onOptionsItemSelected.
        setSupportActionBar(toolbarDoctorList);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Sets the desired configuration and view state of the main recycler view
    public final void setupRecyclerView() {
        // The adapter starts with an empty array, and the loads later fill it through setDoctors
        // or addDoctors.
        JSONArray result = new JSONArray();
        doctorListAdapter = new DoctorListAdapter(DoctorListActivity.this, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // A row tap opens the detail with that row's doctor, practice and hospital ids and
                // waits for a recommendation result under recommendRequestCode.
                Intent intent = new Intent(DoctorListActivity.this, DoctorDetailActivity.class);
                intent.putExtra("id", doctorListAdapter.getDoctorFkIds(position));
                intent.putExtra("pid", doctorListAdapter.getDoctorId(position));
                intent.putExtra("hid", doctorListAdapter.getHospitalId(position));
                startActivityForResult(intent, recommendRequestCode);

                // Recorded so that onActivityResult knows which row to update when the detail
                // screen answers.
                selectedPosition = position;
            }
        }, result);

        // A vertical, non-reversed manager, shared with the scroll listener so it can track the
        // visible position.
        LinearLayoutManager layoutManager = new LinearLayoutManager(DoctorListActivity.this, LinearLayoutManager.VERTICAL, false);

        recyclerDoctorList.setAdapter(doctorListAdapter);
        // Declares that item changes do not alter the RecyclerView's own size.
        recyclerDoctorList.setHasFixedSize(true);
        recyclerDoctorList.setLayoutManager(layoutManager);
        // Bottom spacing between rows is taken from an integer resource.
        recyclerDoctorList.addItemDecoration(new BottomSpacingDecoration(getResources().getInteger(R.integer.hospital_list_divider)));
        recyclerDoctorList.setItemAnimator(new DefaultItemAnimator());

        // Endless paging: the listener decides when more rows are needed and calls onLoadMore.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Skipped while a page request is out. Each attempt first re-registers GPS
                // updates, so a near search can use a newer fix in a later request.
                if (!isLoadingMore) {
                    requestLocation();

                    // No request is sent while the RecyclerView is computing layout, and
                    // isLoadingMore then stays false.
                    if (!recyclerDoctorList.isComputingLayout()) {
                        // Set only when a request goes out. Its response or error clears it.
                        isLoadingMore = true;
                        progressBusy.setVisibility(View.VISIBLE);
                        if (isFiltered)
                            loadFilteredDoctorList();
                        else
                            loadDoctorList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Hide the menu while scrolling and show it again shortly after
                linMenu.setVisibility(View.GONE);
                // The offset is computed now and stored after 200 ms, when the hidden menu is
                // shown again.
                final Double pos = scrollY + dy;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollY = pos;
                        if (scrollY == pos)
                            linMenu.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        };
        recyclerDoctorList.addOnScrollListener(scrollListener);
        // Set after registration, so the first load from onCreate asks for page 0.
        scrollListener.setCurrentPage(0);
    }

    // Reads through the intent extras and references the sent information from previous interactions.
    public final void readIntentExtras() {
        // Only a non-empty extras bundle fills location, type and speciality, from the keys nama,
        // tipe, spesialisasi and spesialisasiTipe.
        if (!getIntent().getExtras().isEmpty()) {
            location = getIntent().getStringExtra("nama");
            locationType = getIntent().getStringExtra("tipe");
            speciality = getIntent().getStringExtra("spesialisasi");
            specialityType = getIntent().getStringExtra("spesialisasiTipe");
        }
    }

    // Requests GPS location updates and stores the received coordinates.
    public final void requestLocation() {
        // A new listener replaces the field on each call, so the previous one is removed first.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        // A new listener on each call means the previous one has to be unregistered above first.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix updates LocationHelper and the saved latitude and longitude strings,
                // which loadCityFromLocation falls back to.
                LocationHelper.getInstance().setLatitude(location.getLatitude());
                LocationHelper.getInstance().setLongitude(location.getLongitude());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("latitude", String.valueOf(location.getLatitude()));
                editor.putString("longitude", String.valueOf(location.getLongitude()));
                editor.apply();

                if (locationType.equalsIgnoreCase("near")) {
                    // The Location parameter shadows the field, hence the qualified name. In near
                    // mode the next request sends the newest coordinates.
                    DoctorListActivity.this.location = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                }

                // With a permission granted, the listener unregisters itself after handling this
                // fix. Otherwise a request is made on API 23 or later when no latitude has been
                // saved.
                if (PermissionChecker.checkSelfPermission(DoctorListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(DoctorListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (prefs.getString("latitude", "0.0").equalsIgnoreCase("0.0"))
                            requestPermissions(locationPermissions, 1);
                } else {
                    locationManager.removeUpdates(locationListener);
                }
            }

            // Provider and status changes are left unhandled.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // Without either permission, the request dialog appears only on API 23 or later when the
        // saved latitude is still "0.0".
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (prefs.getString("latitude", "0.0").equalsIgnoreCase("0.0"))
                    requestPermissions(locationPermissions, 1);
        } else {
            // GPS updates at most every 2000 ms and only after a move of 10 metres or more.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 10.0F, locationListener);
        }
    }

    // Hides the "not found" and "no connection" views
    public final void hideResultViews() {
        linNotFound.setVisibility(View.GONE);
        linNoConnection.setVisibility(View.GONE);
    }

    // Opens and instantiates the filter layoutview.
    // This will allow the user to explore the different filters.
    public final void openFilter() {
        // Empty strings, which optString yields for missing keys, are turned into 0 before being
        // passed to the filter screen.
        if (minPrice.equalsIgnoreCase(""))
            minPrice = "0";
        if (maxPrice.equalsIgnoreCase(""))
            maxPrice = "0";
        // Bounds not yet loaded start from the full range.
        if (filterMinPrice == null)
            filterMinPrice = minPrice;
        if (filterMaxPrice == null)
            filterMaxPrice = maxPrice;
        // For example, before the price call answers, filterMinPrice copies minPrice "0" and
        // filterMaxPrice copies maxPrice "10000000".
        if (filterMinPrice.equalsIgnoreCase(""))
            filterMinPrice = "0";
        if (filterMaxPrice.equalsIgnoreCase(""))
            filterMaxPrice = "0";

        Intent intent = new Intent(DoctorListActivity.this, DoctorListFilterOptionActivity.class);
        // A near type sends the nearby label instead of coordinates, matching the label check in
        // onActivityResult.
        intent.putExtra("Location Name", locationType.equalsIgnoreCase("near") ? getResources().getString(R.string.practice_nearby) : location);
        intent.putExtra("Location Type", locationType);
        intent.putExtra("spesialisasi", speciality);
        intent.putExtra("spesialis_tipe", specialityType);
        intent.putExtra("hari", days);
        intent.putExtra("waktu", time);
        intent.putExtra("gender", gender);
        // Both the current bounds, under hargamin and hargamax, and the full range, under min and
        // max, are sent.
        intent.putExtra("hargamax", filterMaxPrice);
        intent.putExtra("hargamin", filterMinPrice);
        intent.putExtra("max", maxPrice);
        intent.putExtra("min", minPrice);
        intent.putExtra("isPrefOne", prefOne);
        startActivityForResult(intent, filterRequestCode);
    }

    // Updates the nearby mode for the user
    public final void updateNearbyMode(boolean isNear) {
        // Near mode hides every sort row except Nearest, forces sort to NAA and marks its icon
        // without resetting the other icons.
        if (isNear) {
            linASC.setVisibility(View.GONE);
            linDESC.setVisibility(View.GONE);
            linDefault.setVisibility(View.GONE);
            linNearest.setVisibility(View.VISIBLE);
            linRecommend.setVisibility(View.GONE);

            sort = "NAA";
            imgNearest.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        } else {
            // Leaving near mode shows the four other rows and hides Nearest. sort keeps whatever
            // code it held, including NAA.
            linASC.setVisibility(View.VISIBLE);
            linDESC.setVisibility(View.VISIBLE);
            linDefault.setVisibility(View.VISIBLE);
            linNearest.setVisibility(View.GONE);
            linRecommend.setVisibility(View.VISIBLE);
        }
    }
}
