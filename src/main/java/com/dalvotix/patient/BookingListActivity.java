/*
 * Shows a signed-in patient's booking history in a paged, swipe-refreshable list and opens the
 * screen that fits each booking's status. onCreate finds the views, sets up the toolbar, records
 * whether the countdown timer registry is empty, builds the list, and then requests page 0. Each
 * page comes from the booking repository through loadBookings; page 0 replaces the list and later
 * pages are appended. Three flags (refreshing, loadingMore, cacheEmpty) are shared between the
 * scroll listener, the swipe listener and the network callbacks. A tapped booking's fields are
 * copied into activity fields, which the open* methods then put into Intent extras.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.BookingAdapter;
import app.booking.TicketActivity;
import app.callback.ItemClickListener;
import app.callback.Marker;
import app.repository.BookingListRepository;
import app.core.ui.CountdownEvent;
import app.core.ui.DividerDecoration;
import app.core.ui.EndlessScrollListener;
import app.core.ui.TimerRegistry;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.MainThreadPoster;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The booking list activity
 */
public class BookingListActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public RelativeLayout bookingLayout;
    public Toolbar toolbar;

    public BookingAdapter adapter;
    public EndlessScrollListener scrollListener;

    public SharedPreferences preferences;

    public int sdkVersion;

    /**
     * True only while a swipe-to-refresh request is pending; it makes loadBookings skip the
     * progress bar and makes the success callback clear the list before filling it.
     */
    public boolean refreshing = false;
    /**
     * Set once in onCreate by checkCacheEmpty, before the adapter is built, so the adapter and
     * cacheBookings see the registry state from before any page loaded.
     */
    public boolean cacheEmpty = false;
    /**
     * Guards onLoadMore so that scrolling near the bottom again does not send a second request for
     * the same page; the success and error callbacks reset it.
     */
    public boolean loadingMore = false;

    /**
     * Filled by the list's click handler from the tapped booking and read afterwards by the open*
     * methods, so they always hold the most recently tapped row.
     */
    public String hospital, room, date, patientBirthDateView, checkInDate, price, patientName, patientBirthDate, recordId, bookId, status;
    public String paymentMethod, expireDate;
    /**
     * Comes from optDouble, so a booking with no "hargaFinal" value gives NaN rather than null.
     */
    public Double finalPrice;
    public int convenienceFee;

    /**
     * Track the error using Localytics.
     *
     * @param name    Response tag.
     * @param message Response message.
     */
    public final void trackError(String name, String message) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Name", name);
        map.put("Message", message);
        Localytics.tagEvent("Response Error", map);
    }

    /**
     * Saves booking contents into the booking cache.
     *
     * @param bookings The array of bookings.
     */
    public final void cacheBookings(JSONArray bookings) {
        // Uses every booking in the page just loaded; it is called from the success callback for
        // page 0 and for each appended page.
        for (int i = 0; i < bookings.length(); i++) {
            String tanggalPesan = bookings.optJSONObject(i).optString("tanggalPesan");
            String bookingId = bookings.optJSONObject(i).optString("bookId");

            // Timers are only registered when the registry was empty at creation, so an existing
            // set of countdowns is not duplicated when the screen reopens.
            if (cacheEmpty) {
                try {
                    // Only dates that have not passed get a countdown. A date that AppUtils cannot
                    // handle throws, the empty catch skips that booking, and the loop goes on.
                    if (!AppUtils.isBeforeNow(tanggalPesan)) {
                        TimerRegistry.getInstance().addTimer(tanggalPesan, bookingId);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Checks whether the cache for booking is empty or not.
     */
    public final void checkCacheEmpty() {
        // The count is read from the shared TimerRegistry singleton, so timers added by earlier
        // visits to this screen count too.
        if (TimerRegistry.getInstance().getCount() == 0) this.cacheEmpty = true;
        else this.cacheEmpty = false;
    }

    /**
     * Set up the patient's booking list.
     */
    public final void setupBookingList() {
        // The list starts empty; the first loadBookings call fills it through setBookings.
        JSONArray bookings = new JSONArray(); // Initial content
        adapter = new BookingAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position is mapped back to the adapter's JSON object, so the handler reads
                // the booking that is currently bound, including after appends.
                JSONObject booking = adapter.getBooking(position);
                hospital = booking.optString("rumahSakit");
                room = booking.optString("kamar");
                patientName = booking.optJSONObject("Pasiens").optString("nama");
                // Needs a date string of at least 10 characters. For example,
                // "1990-05-17T00:00:00" keeps "1990-05-17", which is split on "-" below.
                patientBirthDate = booking.optJSONObject("Pasiens").optString("tanggalLahir").substring(0, 10);
                expireDate = booking.optString("tanggalPesan");
                date = booking.optString("tanggal").substring(0, 10);
                recordId = booking.optString("id");
                bookId = booking.optString("bookId");
                paymentMethod = booking.optString("metodeBayar");
                status = booking.optString("status");
                String[] birthDates = patientBirthDate.split("-");
                String[] dates = date.split("-");
                // With "1990-05-17" the parts are 1990, "05" → 5 → 4 and 17, which are passed to
                // AppUtils.formatDate.
                patientBirthDateView = AppUtils.formatDate(Integer.valueOf(birthDates[0]), Integer.valueOf(birthDates[1]) - 1, Integer.valueOf(birthDates[2])); // Subtract 1 from month because index started at 0
                checkInDate = AppUtils.formatDate(Integer.valueOf(dates[0]), Integer.valueOf(dates[1]) - 1, Integer.valueOf(dates[2])); // Subtract 1 from month because index started at 0

                price = booking.optString("harga");
                finalPrice = booking.optDouble("hargaFinal");
                // optInt falls back to 0 when "convinience" is missing, so openBookingDetail then
                // passes "0".
                convenienceFee = booking.optInt("convinience");

                // Open the screen or message that fits the booking status
                if (!status.equalsIgnoreCase("waitinglisted")) {
                    if (status.equalsIgnoreCase("ticked")) {
                        openPaymentSelection();
                    } else if (status.equalsIgnoreCase("holded")) {
                        openPaymentTransfer();
                    } else if (status.equalsIgnoreCase("sended")) {
                        AppUtils.showNeutralDialog(BookingListActivity.this, getResources().getString(R.string.please_wait_we_are_still_verifiying),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (status.equalsIgnoreCase("booked")) {
                        openBookingInfo();
                    } else if (status.equalsIgnoreCase("canceled")) {
                        AppUtils.showNeutralDialog(BookingListActivity.this, getResources().getString(R.string.your_book_already_canceled),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (status.equalsIgnoreCase("failed")) {
                        AppUtils.showNeutralDialog(BookingListActivity.this, getResources().getString(R.string.your_book_already_failed),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (status.equalsIgnoreCase("refunded")) {
                        AppUtils.showNeutralDialog(BookingListActivity.this, getResources().getString(R.string.your_book_already_refunded),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (status.equalsIgnoreCase("refundrequested")) {
                        openPaymentTransfer();
                    } else if (status.equalsIgnoreCase("expired")) {
                        AppUtils.showNeutralDialog(BookingListActivity.this, getResources().getString(R.string.your_book_already_expired),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (status.equalsIgnoreCase("filled")) {
                        openBookingInfo();
                    } else if (status.equalsIgnoreCase("rejected")) {
                        AppUtils.showNeutralDialog(BookingListActivity.this, getResources().getString(R.string.book_rejected),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (status.equalsIgnoreCase("marked")) {
                        openBookingDetail();
                    }
                } else {
                    openBookingDetail();
                }
            }
        }, bookings, cacheEmpty, new Marker() {
        });

        // Initialize the layout manager
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // Add the adapter into the recycler view
        recyclerView.setAdapter(adapter);
        // Making sure the view's size doesn't change by adding and removing contents
        recyclerView.setHasFixedSize(true);
        // Add the layout manager
        recyclerView.setLayoutManager(llm);
        // Add the divider
        recyclerView.addItemDecoration(new DividerDecoration(this, R.drawable.divider));
        // Add the item animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Pass the scroll listener for bottom reach event
        scrollListener = new EndlessScrollListener(llm) {
            // The guard and flag mean one page request at a time. The progress bar is only changed
            // while RecyclerView is not computing layout, because this callback can arrive during
            // a scroll-driven layout pass.
            @Override
            public void onLoadMore(int page) {
                if (!loadingMore) {
                    if (!recyclerView.isComputingLayout()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    loadBookings();
                    // The flag is cleared by onSuccess only on the append branch, and by onError.
                    loadingMore = true;
                }
            }
        };
        // Add the scroll listener
        recyclerView.addOnScrollListener(scrollListener);
        // Setup initial page
        scrollListener.setCurrentPage(0);
    }

    /**
     * Gets the toolbar ready with the title and the custom font for the title.
     */
    public final void setupToolbar() {
        // Set separate font for the title
        SpannableString title = new SpannableString(getResources().getString(R.string.booking_history));
        // The span covers the whole title, from index 0 to its length.
        title.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Setup the toolbar
        setSupportActionBar(toolbar);
        // Back navigation in the toolbar reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    /**
     * Called when the activity was created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_list);

        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;

        // The order matters. initViews must run before setupToolbar and setupBookingList, which
        // use the views. checkCacheEmpty must run before the adapter is built, which reads
        // cacheEmpty. setupBookingList creates scrollListener, which loadBookings reads for the
        // page number.
        initViews();
        setupToolbar();
        checkCacheEmpty();
        setupBookingList();
        loadBookings();
    }

    /**
     * Toolbar's back button pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Close the activity
                finish();
                break;
        }

        // Returns true for every item, so selections are never passed on to other handlers.
        return true;
    }

    /**
     * Called when the activity was paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here and registering in onResume means ticktock receives countdown events
        // only while the screen is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    /**
     * Called when the activity comes into view again.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainThreadPoster.getInstance().register(this);
    }

    /**
     * Initializing views.
     */
    public final void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerBookingList);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        bookingLayout = (RelativeLayout) findViewById(R.id.relBookingList);
        toolbar = (Toolbar) findViewById(R.id.toolbarBookingList);

        // Loads the typeface used by the CustomTypefaceSpan in setupToolbar.
        FontCache.loadTypeface(this, "HelveticaNeue");

        // Setup the swipe-to-refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                // A refresh goes back to page 0, so onSuccess replaces the list with fresh
                // content.
                scrollListener.setCurrentPage(0);
                loadBookings();
            }
        });
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Set the status bar color on Lollipop
        Window window = BookingListActivity.this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the default
        // color.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Start the booking detail page.
     */
    public final void openBookingDetail() {
        Intent intent = new Intent(BookingListActivity.this, BookingDetailPesananActivity.class);
        intent.putExtra("Rumahsakit", hospital);
        intent.putExtra("Kamar", room);
        intent.putExtra("tanggal", date);
        intent.putExtra("TanggalRuangans", patientBirthDateView);
        intent.putExtra("namaPasien", patientName);
        intent.putExtra("checkin", checkInDate);
        intent.putExtra("harga", price);
        intent.putExtra("id", recordId);
        // The fee is sent as a string, e.g. 2500 becomes "2500", unlike finalPrice, which is sent
        // as a Double extra.
        intent.putExtra("convinience", String.valueOf(convenienceFee));
        intent.putExtra("bookId", bookId);
        startActivity(intent);
    }

    /**
     * Start the payment transfer activity.
     */
    public final void openPaymentTransfer() {
        Intent intent = new Intent(BookingListActivity.this, PaymentTransferConfirmActivity.class);
        // This screen is reached for "holded" and "refundrequested" bookings and also gets the
        // payment method.
        intent.putExtra("hargaFinal", finalPrice);
        intent.putExtra("tanggalExpire", expireDate);
        intent.putExtra("id", recordId);
        intent.putExtra("bookId", bookId);
        intent.putExtra("metodePembayaran", paymentMethod);
        startActivity(intent);
    }

    /**
     * Start the payment selection activity.
     */
    public final void openPaymentSelection() {
        Intent intent = new Intent(BookingListActivity.this, PaymentSelectionActivity.class);
        intent.putExtra("hargaFinal", finalPrice);
        intent.putExtra("tanggalExpire", expireDate);
        intent.putExtra("id", recordId);
        intent.putExtra("bookId", bookId);
        startActivity(intent);
    }

    /**
     * Starts the booking info activity.
     */
    public final void openBookingInfo() {
        Intent intent = new Intent(BookingListActivity.this, TicketActivity.class);
        // The ticket screen gets only the record id.
        intent.putExtra("id", recordId);
        startActivity(intent);
    }

    /**
     * Fired when countdown time.
     */
    @Subscribe
    public void ticktock(CountdownEvent ce) {
        // Passes each tick's time and booking id to the adapter so it can update the matching row.
        adapter.setHighlight(ce.getTime(), ce.getId());
    }

    /**
     * Loads the booking list data.
     */
    public final void loadBookings() {
        // During a swipe refresh the SwipeRefreshLayout shows its own spinner, so the progress bar
        // stays hidden.
        if (!refreshing) progressBar.setVisibility(View.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(BookingListRepository.class).getBooList(preferences.getString("uid", ""), scrollListener.getCurrentPage(),
                new Adapter.JsonArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray content) {
                        if (!refreshing) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            // The old items are cleared only on a successful refresh, so a failed
                            // refresh keeps the list that was already shown.
                            adapter.clear();
                            swipeRefresh.setRefreshing(false);
                            refreshing = false;
                        }

                        // Check if the current pages == 0, initialize. Else, add the content
                        if (scrollListener.getCurrentPage() == 0) {
                            adapter.setBookings(content);
                        } else {
                            adapter.addBookings(content);
                            loadingMore = false;
                        }

                        // Hides the bar in every success case, including an append that finishes
                        // during a refresh.
                        progressBar.setVisibility(View.GONE);


                        // Runs after the adapter update, so timers are registered for the bookings
                        // just shown.
                        cacheBookings(content);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Reports the failure to Localytics under the request name, then resets
                        // every flag so that a later scroll or swipe can try again.
                        trackError("getBooList", t.getMessage());
                        AppUtils.showSnackbar(bookingLayout, getResources().getString(R.string.connection_error_please_try_again));
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        refreshing = false;
                        loadingMore = false;
                    }
                });
    }
}
