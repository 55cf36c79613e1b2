/*
 * Shows the user's inpatient bookings as a paged, pull-to-refresh list and sends each tapped
 * booking to a screen or dialog chosen by its status. onCreateView binds the views, sets the empty
 * flag from the timer registry, builds the adapter and endless-scroll listener, then fetches page
 * 0. Later pages, swipe refresh, the retry button, bus events and an OK result from the ticket
 * screen all go back through loadBookings. The current page lives in scrollListener, and the
 * refreshing and reloadPending flags decide which spinner shows and whether a response replaces or
 * extends the list. Fetched bookings whose "tanggalPesan" time is still ahead are registered with
 * TimerRegistry, whose countdown events then update rows.
 */
package app.booking;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.ItemClickListener;
import app.callback.Marker;
import app.repository.BookingListRepository;
import app.core.ui.CountdownEvent;
import app.core.ui.DividerDecoration;
import app.core.ui.EndlessScrollListener;
import app.core.ui.TimerRegistry;
import app.core.ui.ValuePair;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.localytics.android.Localytics;
import com.dalvotix.patient.BookingDetailPesananActivity;
import com.dalvotix.patient.BookingHistoryActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.PaymentSelectionActivity;
import com.dalvotix.patient.PaymentTransferConfirmActivity;
import com.dalvotix.patient.R;
import com.dalvotix.patient.TicketInpatientActivity;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be stored by onAttach before onCreate reads preferences from it. Views
 * must be bound before setupList and loadBookings touch them, which onCreateView ensures by its
 * call order.
 */
public class InpatientBookingFragment extends Fragment implements View.OnClickListener {

    public Typeface typeface, titleTypeface;
    public RecyclerView bookingRecycler;
    public BookingAdapter adapter;
    public EndlessScrollListener scrollListener;
    public LinearLayout noConnectionLayout, notFoundLayout;
    public ProgressBar progressBar;
    /**
     * True only from a swipe until the next successful response. While it is set, loadBookings
     * leaves the progress bar hidden and the success path clears the adapter before filling it and
     * stops the swipe spinner.
     */
    public boolean refreshing = false;
    public Button noConnectionButton;
    public SwipeRefreshLayout swipeRefresh;
    public Activity activity;
    public SharedPreferences preferences;
    public TextView notFoundTitle, notFoundInfo, noConnectionTitle, noConnectionInfo, noConnectionTips;
    /**
     * Worked out once by updateEmptyState and handed to the adapter constructor in setupList;
     * later changes to it do not reach the adapter.
     */
    public boolean empty = false;
    /**
     * Set after onLoadMore starts a fetch so that further scroll callbacks don't start another
     * one. It is cleared when a later page arrives or when a load fails.
     */
    public boolean reloadPending = false;
    /**
     * These fields hold only the most recently tapped booking: the click handler fills them and
     * the open methods read them to build their intents.
     */
    public String hospital;
    public String room;
    public String date;
    public String birthDateText;
    public String checkIn;
    public String price;
    public Double finalPrice;
    public int convenience;
    public String recordId;
    public String birthDate;
    public String patientName;
    public String bookCode;
    public String expireDate;
    public String paymentMethod;
    public String status;

    public static InpatientBookingFragment newInstance() {
        return new InpatientBookingFragment();
    }

    /**
     * Initialize UI views.
     *
     * @param v Root view.
     */
    public final void bindViews(View v) {
        noConnectionTitle = (TextView) v.findViewById(R.id.txtTitleNoConnection);
        noConnectionInfo = (TextView) v.findViewById(R.id.txtInfoNoConnection);
        noConnectionTips = (TextView) v.findViewById(R.id.txtTipsNoConnection);
        notFoundTitle = (TextView) v.findViewById(R.id.txtTitleNotFound);
        notFoundInfo = (TextView) v.findViewById(R.id.txtInfoNotFound);
        ImageView noConnectionImage = (ImageView) v.findViewById(R.id.imgNoConnection);
        ImageView notFoundImage = (ImageView) v.findViewById(R.id.imgNotFound);
        noConnectionLayout = (LinearLayout) v.findViewById(R.id.linNoConnection);
        notFoundLayout = (LinearLayout) v.findViewById(R.id.linNotFound);
        noConnectionButton = (Button) v.findViewById(R.id.btnNoConnection);
        bookingRecycler = (RecyclerView) v.findViewById(R.id.recyclerBookingHistoryInpatient);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        notFoundInfo.setText(getResources().getString(R.string.lets_book_the_inpatient_room));

        progressBar = (ProgressBar) v.findViewById(R.id.progressBusy);
        RelativeLayout bookingListLayout = (RelativeLayout) v.findViewById(R.id.relBookingList);

        // Type faces.
        typeface = FontCache.loadTypeface(activity, "HelveticaNeue");
        // activity is already set here because onAttach runs before onCreateView.
        titleTypeface = FontCache.loadTypeface(activity, "HelveticaNeue");

        noConnectionTitle.setTypeface(titleTypeface);
        noConnectionInfo.setTypeface(typeface);
        noConnectionTips.setTypeface(typeface);
        notFoundTitle.setTypeface(titleTypeface);
        notFoundInfo.setTypeface(typeface);
        noConnectionButton.setTypeface(titleTypeface);

        // Retry goes through onClick, which reloads with whatever page is current; a failed load
        // has already reset it to 0.
        noConnectionButton.setOnClickListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshing is set first so loadBookings skips the progress bar and the success
                // handler clears the old rows. The page is reset to 0 so the response replaces the
                // list through setBookings instead of being appended.
                refreshing = true;
                scrollListener.setCurrentPage(0);
                loadBookings();
            }
        });

        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * UI click callback.
     *
     * @param v Clicked view.
     */
    @Override
    public void onClick(View v) {
        // Only the no-connection button is registered with this listener.
        if (v.getId() == R.id.btnNoConnection) {
            loadBookings();
        }
    }

    /**
     * Tag Localytics booking error.
     *
     * @param name    Name of error.
     * @param message Message of error.
     */
    public final void tagError(String name, String message) {
        // Sends a "Response Error" event with two attributes, Name and Message. The message comes
        // from the throwable and may be null.
        Map<String, String> values = new HashMap<String, String>();
        values.put("Name", name);
        values.put("Message", message);
        Localytics.tagEvent("Response Error", values);
    }

    /**
     * Register booking for getting the expiration event.
     *
     * @param bookingList List of booking.
     */
    public final void saveBookingIds(JSONArray bookingList) {
        // Each element's "tanggalPesan" is used as the timer's end time and "bookId" as its id.
        // Entries whose time has already passed get no timer. Exceptions from the date check or
        // from registration are swallowed, so one bad entry does not stop the rest.
        for (int i = 0; i < bookingList.length(); i++) {
            String expireTime = bookingList.optJSONObject(i).optString("tanggalPesan");
            String bookId = bookingList.optJSONObject(i).optString("bookId");
            try {
                if (!AppUtils.isBeforeNow(expireTime)) {
                    TimerRegistry.getInstance().addTimer(expireTime, bookId);
                }
            } catch (Exception e) {
                // Ignored.
            }
        }
    }

    /**
     * Initialize booking list.
     */
    public final void setupList() {
        // The adapter starts empty; rows arrive later through setBookings or addBookings when a
        // load succeeds.
        JSONArray array = new JSONArray();
        adapter = new BookingAdapter(activity, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // "tanggalLahir" and "tanggal" must have at least 10 characters or substring
                // throws. For example, "1990-05-17T00:00:00Z" is cut to "1990-05-17".
                JSONObject booking = adapter.getBooking(position);
                hospital = booking.optString("rumahSakit");
                room = booking.optString("kamar");
                patientName = booking.optJSONObject("Pasiens").optString("nama");
                birthDate = booking.optJSONObject("Pasiens").optString("tanggalLahir").substring(0, 10);
                expireDate = booking.optString("tanggalPesan");
                date = booking.optString("tanggal").substring(0, 10);
                recordId = booking.optString("id");
                bookCode = booking.optString("bookId");
                paymentMethod = booking.optString("metodeBayar");
                status = booking.optString("status");

                // Splitting "1990-05-17" on "-" gives ["1990", "05", "17"]. Integer.valueOf then
                // yields 1990, 5 and 17, and the month is lowered by one, so formatDate receives
                // 1990, 4, 17.
                String[] birthParts = birthDate.split("-");
                String[] checkinParts = date.split("-");

                birthDateText = AppUtils.formatDate(Integer.valueOf(birthParts[0]), Integer.valueOf(birthParts[1]) - 1, Integer.valueOf(birthParts[2]));
                checkIn = AppUtils.formatDate(Integer.valueOf(checkinParts[0]), Integer.valueOf(checkinParts[1]) - 1, Integer.valueOf(checkinParts[2]));

                price = booking.optString("harga");
                finalPrice = booking.optDouble("hargaFinal");
                convenience = booking.optInt("convinience");

                // The stored counter entry is removed before the activity recounts, so its badge
                // no longer includes this booking. updateNewFlag then updates the row through the
                // same preferences and key.
                String key = adapter.getBookKey(position);
                AppUtils.removeCounterEntry(preferences, key);

                ((BookingHistoryActivity) getActivity()).updateCounters();
                adapter.updateNewFlag(position, preferences, key);

                // The date test comes first. If the check-in day has ended, for example
                // "2020-01-01 23:59:59" is past, any of these six statuses shows the expired
                // dialog, so a "ticked" booking from yesterday never reaches payment selection.
                // Statuses not in that set, such as "booked", "holded" or "refunded", still take
                // their own branch after the date has passed. Unknown statuses do nothing.
                if (AppUtils.isBeforeNow(date + " 23:59:59") && (status.equalsIgnoreCase("waitinglisted") || status.equalsIgnoreCase("ticked") ||
                        status.equalsIgnoreCase("canceled") || status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("expired") ||
                        status.equalsIgnoreCase("rejected"))) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.your_book_already_expired), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("waitinglisted")) {
                    // "waitinglisted" and "marked" both open the detail screen.
                    openDetailScreen();
                } else if (status.equalsIgnoreCase("ticked")) {
                    // "ticked" leads to choosing a payment method, while "holded" leads to
                    // confirming a transfer and also passes the payment method.
                    openPaymentSelection();
                } else if (status.equalsIgnoreCase("holded")) {
                    openPaymentTransfer();
                } else if (status.equalsIgnoreCase("sended")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.please_wait_we_are_still_verifiying), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("booked")) {
                    // "booked" and "filled" both open the ticket screen for a result.
                    openTicket();
                } else if (status.equalsIgnoreCase("canceled")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.your_book_already_canceled), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("failed")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.your_book_already_failed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("refunded")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.your_book_already_refunded), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("refundrequested")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.your_refund_request_will_be), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("expired")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.your_book_already_expired), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("filled")) {
                    openTicket();
                } else if (status.equalsIgnoreCase("rejected")) {
                    AppUtils.showNeutralDialog(activity, getResources().getString(R.string.book_rejected), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (status.equalsIgnoreCase("marked")) {
                    openDetailScreen();
                }
            }
        }, array, empty, new Marker() {
        });

        // The same layout manager is given to EndlessScrollListener, so it can tell when the list
        // has been scrolled to its end.
        LinearLayoutManager recyclerManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        bookingRecycler.setLayoutManager(recyclerManager);
        bookingRecycler.setAdapter(adapter);
        bookingRecycler.setHasFixedSize(true);
        bookingRecycler.addItemDecoration(new DividerDecoration(activity, R.drawable.divider));
        bookingRecycler.setItemAnimator(new DefaultItemAnimator());

        scrollListener = new EndlessScrollListener(recyclerManager) {
            @Override
            public void onLoadMore(int page) {
                // While a page is still loading, repeated end-of-list callbacks are ignored. The
                // progress bar is not changed while the recycler is in a layout pass.
                if (!reloadPending) {
                    if (!bookingRecycler.isComputingLayout()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    loadBookings();
                    reloadPending = true;
                }
            }
        };
        bookingRecycler.addOnScrollListener(scrollListener);
        // Starting at page 0 matches the first load that onCreateView triggers.
        scrollListener.setCurrentPage(0);
    }

    /**
     * Update the state of booking list.
     */
    public final void updateEmptyState() {
        // empty is true only when no countdown timers are registered.
        empty = TimerRegistry.getInstance().getCount() == 0;
    }

    /**
     * Hide available messages.
     */
    public final void hideNoData() {
        notFoundLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Navigate to booking detail screen.
     */
    public final void openDetailScreen() {
        // The convenience value is passed as a String. The "TanggalRuangans" extra carries the
        // formatted birth date.
        Intent intent = new Intent(activity, BookingDetailPesananActivity.class);
        intent.putExtra("Rumahsakit", hospital);
        intent.putExtra("Kamar", room);
        intent.putExtra("tanggal", date);
        intent.putExtra("TanggalRuangans", birthDateText);
        intent.putExtra("namaPasien", patientName);
        intent.putExtra("checkin", checkIn);
        intent.putExtra("harga", price);
        intent.putExtra("id", recordId);
        intent.putExtra("convinience", String.valueOf(convenience));
        intent.putExtra("bookId", bookCode);
        startActivity(intent);
    }

    /**
     * Navigate to payment transfer screen.
     */
    public final void openPaymentTransfer() {
        Intent transferIntent = new Intent(activity, PaymentTransferConfirmActivity.class);
        // finalPrice comes from optDouble, so it is NaN when "hargaFinal" is missing or not
        // numeric.
        transferIntent.putExtra("hargaFinal", finalPrice);
        transferIntent.putExtra("tanggalExpire", expireDate);
        transferIntent.putExtra("id", recordId);
        transferIntent.putExtra("bookId", bookCode);
        transferIntent.putExtra("metodePembayaran", paymentMethod);
        startActivity(transferIntent);
    }

    /**
     * Navigate to payment selection screen.
     */
    public final void openPaymentSelection() {
        Intent selectionIntent = new Intent(activity, PaymentSelectionActivity.class);
        selectionIntent.putExtra("hargaFinal", finalPrice);
        selectionIntent.putExtra("tanggalExpire", expireDate);
        selectionIntent.putExtra("id", recordId);
        selectionIntent.putExtra("bookId", bookCode);
        startActivity(selectionIntent);
    }

    /**
     * Navigate to ticket screen.
     */
    public final void openTicket() {
        Intent ticketIntent = new Intent(activity, TicketInpatientActivity.class);
        ticketIntent.putExtra("id", recordId);
        // Request code 1 is the one onActivityResult checks before reloading.
        startActivityForResult(ticketIntent, 1);
    }

    /**
     * Load the booking list.
     */
    public final void loadBookings() {
        // Both message layouts are hidden first so that an earlier no-connection or not-found
        // state does not linger over new results.
        hideNoData();

        // During a swipe refresh the swipe spinner is shown, so the progress bar stays hidden.
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ((DalvotixApplication) activity.getApplication()).getRestAdapter().createRepository(BookingListRepository.class).getBooList(preferences.getString("uid", ""), scrollListener.getCurrentPage(), new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                // An empty response shows the not-found layout only on page 0; an empty later page
                // appends nothing and leaves the list as it is.
                if (result.length() == 0 && scrollListener.getCurrentPage() == 0) {
                    notFoundLayout.setVisibility(View.VISIBLE);
                    adapter.clear();
                }

                // After a swipe, the rows are cleared here and the spinner is stopped, and
                // refreshing goes back to false so later loads show the progress bar again.
                if (!refreshing) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    adapter.clear();
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                }

                // Page 0 replaces the rows. Any other page appends and releases the load-more
                // block. For example, after a swipe the page is 0, so the cleared list is refilled
                // with setBookings.
                if (scrollListener.getCurrentPage() == 0) {
                    adapter.setBookings(result);
                } else {
                    adapter.addBookings(result);
                    reloadPending = false;
                }

                progressBar.setVisibility(View.GONE);
                // Timers are registered for the bookings on every page fetched, not only the
                // first.
                saveBookingIds(result);
            }

            // On failure the list is emptied and the paging state is reset, so the retry button
            // starts again from the first page.
            @Override
            public void onError(Throwable e) {
                // Nothing is touched once the activity is finishing. The cleared list restarts
                // from page 0 and the load-more block is released.
                if (!activity.isFinishing()) {
                    tagError("getBooList", e.getMessage());
                    adapter.clear();
                    scrollListener.setCurrentPage(0);
                    reloadPending = false;
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Timer tick event handler.
     *
     * @param event Event which contains time and identifier.
     */
    @Subscribe
    public void ticktock(CountdownEvent event) {
        // Passes the tick's time and booking id on to the adapter.
        adapter.setHighlight(event.getTime(), event.getId());
    }

    /**
     * Booking update event handler.
     *
     * @param pair Value pair.
     */
    @Subscribe
    public void notify(ValuePair pair) {
        // Any ValuePair event reloads the list from page 0. The counter bookkeeping runs only when
        // the key equals "inpatient", ignoring case, and the value is used as the counter key.
        scrollListener.setCurrentPage(0);
        adapter.clear();
        loadBookings();

        if (pair.getKey().equalsIgnoreCase("Inpatient".toLowerCase())) {
            AppUtils.markBookCounted(preferences, pair.getValue());
            AppUtils.removeCounterEntry(preferences, pair.getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are bound, the empty flag is set before the adapter reads it,
        // the list and scroll listener are built, and only then is page 0 fetched.
        View view = inflater.inflate(R.layout.fragment_bookinghistory_inpatient, container, false);
        bindViews(view);
        updateEmptyState();
        setupList();
        loadBookings();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the context is not an Activity, the static instance of the booking history activity
        // is used instead.
        if (context instanceof Activity) {
            this.activity = (BookingHistoryActivity) context;
        }

        if (activity == null) {
            activity = BookingHistoryActivity.getInstance();
        }
    }

    /**
     * Toolbar menu click event handler.
     *
     * @param item Tapped menu item.
     * @return True for consumed event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the host activity, and every item is reported as handled because the
        // method always returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "uid" that loadBookings sends is read from these preferences. onCreate runs after
        // onAttach, so activity is set.
        preferences = activity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        // The value this returns is not used here.
        AppUtils.getCounterSize(preferences, "I");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded from page 0 only when the ticket screen returns RESULT_OK.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            scrollListener.setCurrentPage(0);
            adapter.clear();
            loadBookings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("Booking Detail Room");
        // The fragment is registered on resume and unregistered on pause, so ticktock and notify
        // are only called while it is in the foreground.
        MainThreadPoster.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainThreadPoster.getInstance().unregister(this);
    }
}
