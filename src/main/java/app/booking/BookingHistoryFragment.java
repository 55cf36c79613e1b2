/*
 * Shows a paged list of the user's bookings in a RecyclerView, fetched from a remote repository by
 * the uid stored in shared preferences. onCreateView binds views, builds the adapter and scroll
 * listener, then requests page 0. Swipe-to-refresh, the retry button, a return with request code 1
 * and bus events all reset the page to 0 and reload. The refreshing and loadingMore flags are
 * shared between these triggers and the network callbacks, and decide whether the progress bar
 * shows and whether rows are cleared, replaced or appended. Tapping a row copies that booking's
 * JSON into fields, reformats dates and opens the ticket detail activity for a result.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.ItemClickListener;
import app.core.ui.DividerDecoration;
import app.core.ui.EndlessScrollListener;
import app.core.ui.ValuePair;
import app.repository.JanjiRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.localytics.android.Localytics;
import com.dalvotix.patient.BookingHistoryActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.R;
import com.dalvotix.patient.TicketDoctorActivity;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingHistoryFragment extends Fragment implements View.OnClickListener {

    private LinearLayout noConnectionLayout;
    private LinearLayout notFoundLayout;
    private TextView noConnectionTitle;
    private TextView noConnectionInfo;
    private TextView noConnectionTips;
    private TextView notFoundTitle;
    private TextView notFoundInfo;
    private Button retryButton;

    private SharedPreferences prefs;

    private ProgressBar progressBar;

    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * Set in onAttach, which runs before onCreate, so onCreate and bindViews can use it.
     */
    private Activity activity;

    private RecyclerView bookingList;
    private BookingHistoryAdapter adapter;
    private EndlessScrollListener scrollListener;
    /**
     * True while a swipe or activity-result reload runs; it keeps the progress bar hidden and
     * makes the next success clear the adapter before page 0 is set.
     */
    private boolean refreshing = false;
    /**
     * Guards onLoadMore against overlapping page requests; it is set right after a page request is
     * sent.
     */
    private boolean loadingMore = false;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Fields id through confirmed hold the last tapped booking, filled by the click handler and
     * read by openTicketDetail; date, tanggallahir, Doctor and gender end up holding display text,
     * not the raw JSON values.
     */
    private String id;
    private String Rumahsakit;
    private String Doctor;
    private String namaPasien;
    private String noMr;
    private String gender;
    private String tanggallahir;
    private String status;
    private String estimateTime;
    private String date;
    private String telepon;
    private String mulai;
    private String selesai;
    private String latitude;
    private String longitude;
    private String city;
    private String gelar;
    private boolean confirmed;


    public static BookingHistoryFragment newInstance() {
        return new BookingHistoryFragment();
    }

    /**
     * The refresh listener set here reads scrollListener, which exists only after setupBookingList
     * runs; onCreateView calls the two back to back.
     */
    private void bindViews(View rootView) {
        noConnectionTitle = (TextView) rootView.findViewById(R.id.txtTitleNoConnection);
        noConnectionInfo = (TextView) rootView.findViewById(R.id.txtInfoNoConnection);
        noConnectionTips = (TextView) rootView.findViewById(R.id.txtTipsNoConnection);
        notFoundTitle = (TextView) rootView.findViewById(R.id.txtTitleNotFound);
        notFoundInfo = (TextView) rootView.findViewById(R.id.txtInfoNotFound);
        ImageView noConnectionImg = (ImageView) rootView.findViewById(R.id.imgNoConnection);
        ImageView notFoundImg = (ImageView) rootView.findViewById(R.id.imgNotFound);
        noConnectionLayout = (LinearLayout) rootView.findViewById(R.id.linNoConnection);
        notFoundLayout = (LinearLayout) rootView.findViewById(R.id.linNotFound);
        retryButton = (Button) rootView.findViewById(R.id.btnNoConnection);
        bookingList = (RecyclerView) rootView.findViewById(R.id.recyclerBookingHistoryInpatient);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBusy);

        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relBookingList);

        notFoundInfo.setText(getResources().getString(R.string.lets_appointment_the_doctor));

        regularTypeface = FontCache.loadTypeface(activity, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(activity, "HelveticaNeue");

        noConnectionTitle.setTypeface(boldTypeface);
        noConnectionInfo.setTypeface(regularTypeface);
        noConnectionTips.setTypeface(regularTypeface);
        notFoundTitle.setTypeface(boldTypeface);
        notFoundInfo.setTypeface(regularTypeface);
        retryButton.setTypeface(boldTypeface);
        retryButton.setOnClickListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting refreshing before loadBookings keeps the progress bar hidden while the
                // swipe spinner shows, and makes onSuccess clear the old rows.
                refreshing = true;
                scrollListener.setCurrentPage(0);
                loadBookings();
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Reports a failed request as an analytics event named Response Error, with the calling
     * function name and the error message as attributes.
     */
    private void logError(String func, String error) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Name", func);
        params.put("Message", error);
        Localytics.tagEvent("Response Error", params);
    }

    private void hideErrorViews() {
        notFoundLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the adapter over an empty array and wires the click handler, layout manager, divider
     * and endless scroll listener; the adapter and scrollListener assigned here are used by every
     * later load.
     */
    private void setupBookingList() {

        JSONArray dataSet = new JSONArray();
        adapter = new BookingHistoryAdapter(activity, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Nested objects come from optJSONObject, so a booking missing Prakteks, Pasiens,
                // alamat, posisi or Dokters throws NullPointerException on the following reads.
                JSONObject selected = adapter.getBooking(position);

                id = selected.optString("id");
                status = selected.optString("status");
                Rumahsakit = selected.optJSONObject("Prakteks").optString("rs");
                city = selected.optJSONObject("Prakteks").optJSONObject("alamat").optString("city");
                Doctor = selected.optJSONObject("Prakteks").optJSONObject("Dokters").optString("nama");
                estimateTime = selected.optString("estimateTime");
                mulai = selected.optString("mulai");
                selesai = selected.optString("selesai");
                confirmed = selected.optBoolean("confirmed");
                // Only the first 10 characters are kept, a yyyy-MM-dd prefix of a longer
                // timestamp; a shorter string throws StringIndexOutOfBoundsException.
                date = selected.optString("date").substring(0, 10);
                namaPasien = selected.optJSONObject("Pasiens").optString("nama");
                noMr = selected.optJSONObject("Pasiens").optString("noMr");
                gender = selected.optJSONObject("Pasiens").optString("gender");
                tanggallahir = selected.optJSONObject("Pasiens").optString("tanggalLahir").substring(0, 10);
                latitude = selected.optJSONObject("Prakteks").optJSONObject("posisi").optString("lat");
                longitude = selected.optJSONObject("Prakteks").optJSONObject("posisi").optString("lng");
                telepon = selected.optJSONObject("Prakteks").optString("telepon");

                gelar = selected.optJSONObject("Prakteks").optJSONObject("Dokters").optString("gelar");
                String bookEnd = date + " " + AppUtils.formatTime(selected.optString("selesai"));
                String[] birthDateParts = tanggallahir.split("-");
                String[] dateParts = date.split("-");
                // formatDate takes a zero-based month, so both the birth month and the booking
                // month are reduced by 1. A part that is not numeric throws NumberFormatException.
                tanggallahir = AppUtils.formatDate(Integer.valueOf(birthDateParts[0]),
                        Integer.valueOf(birthDateParts[1]) - 1, Integer.valueOf(birthDateParts[2]));
                date = AppUtils.getDayName(date) + ", " + AppUtils.formatDate(Integer.valueOf(dateParts[0]),
                        Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[2])) + " (" + estimateTime + ")";
                // gelar is a template where * marks the name's place, so gelar "dr. *, Sp.A" with
                // nama "Name" gives "dr. Name, Sp.A".
                Doctor = gelar.replace("*", Doctor);
                // Only the value 1 maps to the male string; any other value, including an empty
                // one, maps to female.
                gender = gender.equalsIgnoreCase("1") ? getResources().getString(R.string.male) :
                        getResources().getString(R.string.female);

                // The row's counter entry is removed and the activity's counters redrawn before
                // refreshNewFlag is given the same prefs and key for that row.
                String bookingKey = adapter.getBookingKey(position);
                AppUtils.removeCounterEntry(prefs, bookingKey);
                ((BookingHistoryActivity) getActivity()).updateCounters();

                adapter.refreshNewFlag(position, prefs, bookingKey);

                // Only these five statuses open the detail screen; for any other status the
                // counter is still cleared but nothing opens.
                if (status.equalsIgnoreCase("booked") || status.equalsIgnoreCase("canceled") ||
                        status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("succeed") || status.equalsIgnoreCase("notresponded")) {
                    openTicketDetail();
                }
            }
        }, dataSet);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        bookingList.setAdapter(adapter);
        bookingList.setHasFixedSize(true);
        bookingList.setLayoutManager(layoutManager);
        bookingList.addItemDecoration(new DividerDecoration(activity, R.drawable.divider));
        bookingList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Stops a second page request while one is running. The flag is cleared when a
                // later page loads successfully or a request fails.
                if (!loadingMore) {
                    // The visibility change is skipped while the list is computing layout;
                    // loadBookings below still shows the bar when not refreshing.
                    if (!bookingList.isComputingLayout()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    loadBookings();
                    loadingMore = true;
                }
            }
        };
        bookingList.addOnScrollListener(scrollListener);
        // Paging starts at 0, matching the first loadBookings call in onCreateView.
        scrollListener.setCurrentPage(0);
    }

    /**
     * Passes the stored booking fields as string extras, plus confirmed as a boolean; request code
     * 1 is what onActivityResult checks to reload the list on return.
     */
    private void openTicketDetail() {
        Intent createTicketIntent = new Intent(activity, TicketDoctorActivity.class);
        createTicketIntent.putExtra("id", id);
        createTicketIntent.putExtra("Rumahsakit", Rumahsakit);
        createTicketIntent.putExtra("city", city);
        createTicketIntent.putExtra("Doctor", Doctor);
        createTicketIntent.putExtra("estimateTime", estimateTime);
        createTicketIntent.putExtra("date", date);
        createTicketIntent.putExtra("namaPasien", namaPasien);
        createTicketIntent.putExtra("noMr", noMr);
        createTicketIntent.putExtra("gender", gender);
        createTicketIntent.putExtra("tanggallahir", tanggallahir);
        createTicketIntent.putExtra("status", status);
        createTicketIntent.putExtra("telepon", telepon);
        createTicketIntent.putExtra("mulai", mulai);
        createTicketIntent.putExtra("selesai", selesai);
        createTicketIntent.putExtra("confirmed", confirmed);
        createTicketIntent.putExtra("latitude", latitude);
        createTicketIntent.putExtra("longitude", longitude);
        createTicketIntent.putExtra("is_dalvotix", longitude);
        startActivityForResult(createTicketIntent, 1);
    }

    /**
     * Requests the page held by scrollListener for the stored uid with an empty keyword, sending
     * an empty uid if none is stored; the callbacks choose between replacing and appending by the
     * current page.
     */
    private void loadBookings() {
        hideErrorViews();
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        int page = scrollListener.getCurrentPage();
        DalvotixApplication application = (DalvotixApplication) activity.getApplication();
        JanjiRepository repository = application.getRestAdapter().createRepository(JanjiRepository.class);
        String uid = prefs.getString("uid", "");
        String keyword = "";
        repository.listJanjiByUid(uid, page, keyword, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable error) {
                // The UI is touched only while the activity is still running, but loadingMore is
                // reset either way so paging can try again.
                if (!activity.isFinishing()) {
                    logError("getBooList", error.getMessage());
                    // A failed request empties the list and shows the no-connection layout, whose
                    // retry button reloads page 0.
                    adapter.clear();
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                }
                loadingMore = false;
            }

            @Override
            public void onSuccess(JSONArray data) {
                ((BookingHistoryActivity) activity).updateCounters();
                // The not-found layout appears only when the first page is empty; an empty later
                // page just appends nothing.
                if (data.length() == 0 && scrollListener.getCurrentPage() == 0) {
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
                if (!refreshing) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    // On refresh the old rows are cleared here, and page 0 data then replaces them
                    // through setBookings.
                    adapter.clear();
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                }
                // Page 0 replaces the list and later pages append; for example, a 10-row page
                // added after 10 existing rows leaves 20.
                if (scrollListener.getCurrentPage() == 0) {
                    adapter.setBookings(data);
                } else {
                    adapter.appendBookings(data);
                    loadingMore = false;
                }
                // Hidden in every case, which also covers the refresh branch that skipped hiding
                // it above.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called once from onCreateView; errors are logged as analytics events only while the activity
     * is alive.
     */
    private void loadUnreadCounter() {
        DalvotixApplication application = (DalvotixApplication) activity.getApplication();
        JanjiRepository repository = application.getRestAdapter().createRepository(JanjiRepository.class);
        String uid = prefs.getString("uid", "");
        repository.fetchUnreadCounter(uid, new Adapter.Callback() {
            @Override
            public void onError(Throwable error) {
                if (!activity.isFinishing()) {
                    logError("getUnreadCounter", error.getMessage());
                }
            }

            @Override
            public void onSuccess(String data) {
                // The counter is only parsed; its value is not used here
                try {
                    Integer.valueOf(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs only between onResume and onPause; it clears the list and reloads page 0 without
     * setting refreshing, so the progress bar shows.
     */
    @Subscribe
    public void notify(ValuePair data) {
        scrollListener.setCurrentPage(0);
        adapter.clear();
        loadBookings();
        // The key is matched case-insensitively against "doctor"; its value is used as a booking
        // key, first marked counted and then removed from the counter entries.
        if (data.getKey().equalsIgnoreCase("Doctor".toLowerCase())) {
            AppUtils.markBookCounted(prefs, data.getValue());
            AppUtils.removeCounterEntry(prefs, data.getValue());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the ticket detail with request code 1 reloads page 0 as a refresh,
        // whatever the result code, so old rows are cleared on success.
        switch (requestCode) {
            case 1:
                refreshing = true;
                scrollListener.setCurrentPage(0);
                loadBookings();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry reloads page 0 without setting refreshing, so the progress bar shows instead
            // of the swipe spinner.
            case R.id.btnNoConnection:
                scrollListener.setCurrentPage(0);
                loadBookings();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs is shared by the click handler, both loaders and the bus handler, and must be set
        // here before onCreateView starts loading.
        prefs = activity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        AppUtils.getCounterSize(prefs, "D");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookinghistory_inpatient, container, false);
        bindViews(rootView);
        setupBookingList();
        loadBookings();
        loadUnreadCounter();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
        }
        // Returns true for every item, the home item and all others alike, marking each selection
        // as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register call in onResume, so notify only runs while
        // the fragment is resumed.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Booking Detail Doctor");
        MainThreadPoster.getInstance().register(this);
    }

}
