/*
 * Shows a hospital's room list for one list id and lets the user sort it, pick a date and start
 * booking a room. onCreate reads the list id and hospital name from the intent, binds the views
 * and the sort bottom sheet, and sets up the adapter and the date picker. It then fetches the
 * unsorted list, and each sort tap fetches it again with an order. The chosen date, sort order and
 * day label are fields shared by the adapter parameters, the analytics events and the booking
 * intent. A row's submit stores the chosen room, then opens booking directly for a logged-in user,
 * or goes through login, an availability check and then booking.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.RoomListAdapter;
import app.callback.FormCallback;
import app.repository.HospitalRoomRepository;
import app.repository.HospitalRoomSortRepository;
import app.repository.RoomRepository;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomListActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener,
        FormCallback {
    /**
     * Request code given to startActivityForResult for LoginActivity and matched in
     * onActivityResult; results with any other code are ignored there.
     */
    public static int loginRequestCode = 1;

    public Toolbar toolbar;
    public TextView dateText;
    public ProgressBar progressBar;
    public RoomListAdapter roomAdapter;
    public ListView roomListView;
    public BottomSheetDialog sortDialog;
    public TextView hospitalText;
    public TextView sortByText;
    public TextView ascText;
    public TextView descText;
    public TextView defaultText;
    public LinearLayout ascLayout;
    public LinearLayout descLayout;
    public LinearLayout defaultLayout;
    public LinearLayout recommendLayout;
    public ImageView ascImage;
    public ImageView descImage;
    public ImageView defaultImage;
    public DatePickerDialog datePickerDialog;
    public Typeface typeface;
    public int sdkVersion;
    public String hospitalName;
    /**
     * Date shown to the user, as "dd MMM yyyy"; dateQuery below holds the same day as "yyyy-MM-dd"
     * for the server calls and the booking intent.
     */
    public String dateDisplay;
    public String dateQuery;
    /**
     * One of "Today", "Tommorow" or "Else", recomputed in onDateSet and sent with each
     * room-listing event; it starts at "Today" because initDatePicker preselects the current day.
     */
    public String dayLabel = "Today";
    /**
     * Taken from the "id" extra; every list and sort request is made for this id.
     */
    public String roomListId;
    /**
     * Holds "ASC", "DESC" or "Default". onCreate sets "Default", readIntentExtras changes it to
     * "ASC" when the intent has extras, and each sort method sets it before fetching again.
     */
    public String sortOrder;
    /**
     * Set by submit and read by openBookingActivity, which may only run after the login round
     * trip; this is kept apart from hospitalName, which titles the listed hospital.
     */
    public String hospitalNameExtra;
    public String roomName;
    public String hospitalId;
    public String roomPrice;
    public String roomId;
    public SharedPreferences preferences;
    /**
     * From the "level_inpatient" extra, false when absent; handed to the adapter once, in
     * setupAdapter.
     */
    public boolean isInpatient = false;

    /**
     * Called with the chosen row's data. The room fields are stored first because the login path
     * finishes later: onActivityResult reads roomId and openBookingActivity reads the rest. The
     * booking intent takes its dates from the activity's own dateQuery and dateDisplay fields.
     * Logged-in users go straight to booking, and only the login path runs checkRoomAvailable
     * first.
     */
    @Override
    public void submit(int position, String hospitalName, String roomName, String dateQuery, String dateDisplay, String hospitalId, String roomPrice, String roomId, String roomType) {
        this.hospitalNameExtra = hospitalName;
        this.roomName = roomName;
        this.hospitalId = hospitalId;
        this.roomPrice = roomPrice;
        this.roomId = roomId;

        if (!AppUtils.isLoggedIn(this.preferences)) {
            AppUtils.showTwoButtonDialog(
                    this,
                    this.getResources().getString(R.string.please_login_to_book_this_room),
                    this.getResources().getString(R.string.later),
                    this.getResources().getString(R.string.login),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RoomListActivity.this, LoginActivity.class);
                            // The result arrives in onActivityResult, where only RESULT_OK goes on
                            // to the availability check.
                            startActivityForResult(intent, RoomListActivity.loginRequestCode);
                        }
                    }
            );
        } else {
            openBookingActivity();
        }
    }

    /**
     * The picker passes a 0-based month, which GregorianCalendar also expects. Both date strings
     * are rebuilt, then the label is chosen by comparing the picked midnight first with today's
     * midnight and then with tomorrow's. Example: with today as day D, picking D gives "Today",
     * D+1 gives "Tommorow", and D+5 matches neither and gives "Else".
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
        SimpleDateFormat displayFormatter = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat queryFormatter = new SimpleDateFormat("yyyy-MM-dd");

        Calendar calendar = new GregorianCalendar(year, month, day);
        dateQuery = queryFormatter.format(calendar.getTime());
        dateDisplay = displayFormatter.format(calendar.getTime());
        dateText.setText(dateDisplay);

        // Compare at midnight, like the picked date
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // equals also compares calendar settings, so the after/before test is what decides: two
        // calendars at the same instant fall to the else branch and count as today.
        if (!today.equals(calendar) &&
                (today.after(calendar) || today.before(calendar))) {
            // Moves today to tomorrow's midnight and runs the same test again.
            today.add(Calendar.DAY_OF_YEAR, 1);

            if (!today.equals(calendar) &&
                    (today.after(calendar) || today.before(calendar))) {
                this.dayLabel = "Else";
            } else {
                this.dayLabel = "Tommorow";
            }
        } else {
            this.dayLabel = "Today";
        }

        // The list is not reloaded for the new date, but the rows pass the new date on to the
        // room detail.
        roomAdapter.setParams(hospitalName, dateQuery, dateDisplay, roomListId);
        trackRoomListing(sortOrder, hospitalName, this.dayLabel);
    }

    /**
     * Tags a Localytics "Response Error" event with the failing call's name and the exception
     * message, which can be null when the Throwable has none.
     */
    public final void trackResponseError(String methodName, String message) {
        Map<String, String> eventTracking = new HashMap<String, String>();
        eventTracking.put("Name", methodName);
        eventTracking.put("Message", message);

        Localytics.tagEvent("Response Error", eventTracking);
    }

    /**
     * Tags a "Room Listing" event with the sort order, hospital and day label; callers pass the
     * activity's current fields.
     */
    public final void trackRoomListing(String order, String hospitalName, String day) {
        Map<String, String> eventTracking = new HashMap<String, String>();
        eventTracking.put("Sort", order);
        eventTracking.put("Hospital Name", hospitalName);
        eventTracking.put("Date", day);

        Localytics.tagEvent("Room Listing", eventTracking);
    }

    /**
     * Asks the server whether roomId is free on dateQuery, with the progress bar shown until the
     * callback runs. A response without an "available" key reads as false through optBoolean and
     * so shows the cannot-book dialog, the same as an explicit false. An error logs the failure
     * and shows that dialog too.
     */
    public final void checkRoomAvailable(String roomId) {
        this.progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();
        RoomRepository repo = application.getRestAdapter().createRepository(RoomRepository.class);
        repo.checkRoomAvailable(
                roomId,
                this.dateQuery,
                new Adapter.JsonObjectCallback() {
                    @Override
                    public void onError(Throwable t) {
                        trackResponseError("checkRoomAvailable", t.getMessage());
                        progressBar.setVisibility(View.GONE);
                        showCannotBookDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        trackRoomListing(sortOrder, hospitalName, dayLabel);
                        progressBar.setVisibility(View.GONE);

                        if (!jsonObject.optBoolean("available")) {
                            showCannotBookDialog();
                        } else {
                            // Booking reuses the room fields that submit stored before the login
                            // round trip.
                            RoomListActivity.openBooking(RoomListActivity.this);
                        }
                    }
                }
        );
    }

    /**
     * Single-button notice whose button only dismisses it.
     */
    private void showCannotBookDialog() {
        AppUtils.showNeutralDialog(
                this,
                getResources().getString(R.string.sorry_this_room_cannot_book),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Fetches the list in the given order and replaces the adapter's rows. The three radio icons
     * are captured when the method is called, and onError puts them back. Because the sort methods
     * call this before swapping the icons, an error restores the earlier selection. listId is
     * final so the anonymous callback can capture it.
     */
    public final void loadRoomsWithSort(final String listId, String order) {
        this.progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();
        HospitalRoomSortRepository repo = application.getRestAdapter().createRepository(HospitalRoomSortRepository.class);
        final Drawable prevAsc = ascImage.getDrawable();
        final Drawable prevDesc = descImage.getDrawable();
        final Drawable prevDefault = defaultImage.getDrawable();
        repo.getRoomListSorted(
                listId,
                order,
                new Adapter.JsonArrayCallback() {
                    @Override
                    public void onError(Throwable t) {
                        trackResponseError("getKamarListWithSort", t.getMessage());
                        progressBar.setVisibility(View.GONE);
                        ascImage.setImageDrawable(prevAsc);
                        descImage.setImageDrawable(prevDesc);
                        defaultImage.setImageDrawable(prevDefault);
                        Toast.makeText(RoomListActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(JSONArray array) {
                        roomAdapter.setParams(
                                hospitalName,
                                dateQuery,
                                dateDisplay,
                                listId
                        );
                        roomAdapter.setRooms(array);
                        progressBar.setVisibility(View.GONE);
                        // Sets the date label, which bindViews filled in before initDatePicker had
                        // produced a value.
                        dateText.setText(dateDisplay);
                    }
                }
        );
    }

    /**
     * Unsorted fetch run at the end of onCreate. On success it logs a listing event and fills the
     * adapter the same way loadRoomsWithSort does. On failure it logs the error, toasts the
     * message and still fills in the date label.
     */
    public final void loadRooms(final String listId) {
        this.progressBar.setVisibility(View.VISIBLE);

        DalvotixApplication application = (DalvotixApplication) getApplication();
        HospitalRoomRepository repo = application.getRestAdapter().createRepository(HospitalRoomRepository.class);
        repo.getRoomList(
                listId,
                new Adapter.JsonArrayCallback() {
                    @Override
                    public void onError(Throwable t) {
                        trackResponseError("getKamarList", t.getMessage());
                        progressBar.setVisibility(View.GONE);
                        dateText.setText(dateDisplay);
                        Toast.makeText(RoomListActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(JSONArray array) {
                        trackRoomListing(sortOrder, hospitalName, dayLabel);
                        roomAdapter.setParams(
                                hospitalName,
                                dateQuery,
                                dateDisplay,
                                listId
                        );
                        roomAdapter.setRooms(array);
                        progressBar.setVisibility(View.GONE);
                        dateText.setText(dateDisplay);
                    }
                }
        );
    }

    /**
     * Order matters: loadRoomsWithSort captures the current icons for its error path, so the icons
     * change only after it is called. sortDescending and sortDefault follow the same steps, each
     * with its own order string and active icon.
     */
    public final void sortAscending() {
        this.sortDialog.dismiss();
        this.sortOrder = "ASC";
        this.loadRoomsWithSort(roomListId, "ASC");
        this.ascImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        this.descImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        this.defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    public final void sortDescending() {
        this.sortDialog.dismiss();
        this.sortOrder = "DESC";
        this.loadRoomsWithSort(roomListId, "DESC");
        this.ascImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        this.descImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
        this.defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
    }

    /**
     * "Default" is sent to the server as a literal order value; it is also the sortOrder that
     * onCreate starts with.
     */
    public final void sortDefault() {
        this.sortDialog.dismiss();
        this.sortOrder = "Default";
        this.loadRoomsWithSort(roomListId, "Default");
        this.ascImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        this.descImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobutton_black_24dp));
        this.defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_radiobuttonactive_blue_24dp));
    }

    /**
     * Only a successful login continues, and it checks the roomId that submit stored before login
     * started; a cancelled or failed login leaves the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RoomListActivity.loginRequestCode) {
            if (resultCode == RESULT_OK) {
                checkRoomAvailable(roomId);
            }
        }
    }

    /**
     * Handles taps on the three sort rows of the bottom sheet; any other view id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linASC:
                sortAscending();
                break;
            case R.id.linDESC:
                sortDescending();
                break;
            case R.id.linDefault:
                sortDefault();
                break;
        }
    }

    /**
     * The call order is required. The extras supply hospitalName and roomListId, which bindViews,
     * setupToolbar and loadRooms read. bindViews creates roomListView and toolbar before
     * setupAdapter and setupToolbar use them, and initDatePicker sets both date strings before the
     * loadRooms callbacks read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomlist);

        sdkVersion = android.os.Build.VERSION.SDK_INT;

        this.preferences = this.getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        this.sortOrder = "Default";

        readIntentExtras();
        bindViews();
        setupToolbar();
        setupAdapter();
        initDatePicker();
        loadRooms(this.roomListId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_room_list, menu);

        return true;
    }

    /**
     * Home closes the screen, the date action opens the picker and the sort action opens the
     * bottom sheet; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_date) {
            datePickerDialog.show(this.getFragmentManager(), "Datepickerdialog");
        } else if (id == R.id.action_sort) {
            sortDialog.show();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Localytics.tagScreen("Room Listing");
    }

    /**
     * Sets both date strings to the current day and builds the picker preselected on that day,
     * limited from now to 12 months ahead. Year, month and day are cut from the "yyyy-MM-dd"
     * string at positions 0-4, 5-7 and 8-10. The month is lowered by one because the picker counts
     * months from 0, so "03" becomes 2.
     */
    public final void initDatePicker() {
        SimpleDateFormat displayFormatter = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat queryFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar now = Calendar.getInstance();

        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.MONTH, 12);

        // Display
        dateDisplay = displayFormatter.format(now.getTime());

        // Query
        dateQuery = queryFormatter.format(now.getTime());

        String year = dateQuery.substring(0, 4);
        String month = dateQuery.substring(5, 7);
        String day = dateQuery.substring(8, 10);

        Integer yearInt = Integer.valueOf(year);
        Integer monthInt = Integer.valueOf(month) - 1;
        Integer dayInt = Integer.valueOf(day);

        datePickerDialog = DatePickerDialog.newInstance(
                this,
                yearInt,
                monthInt,
                dayInt
        );

        datePickerDialog.setAccentColor(getResources().getColor(R.color.blue1));

        datePickerDialog.setMinDate(now);
        datePickerDialog.setMaxDate(maxDate);
    }

    /**
     * Starts with an empty array; the rows arrive when loadRooms or loadRoomsWithSort calls
     * setRooms.
     */
    public final void setupAdapter() {
        roomAdapter = new RoomListAdapter(this, new JSONArray(), this, this.isInpatient);
        roomListView.setAdapter(roomAdapter);
    }

    /**
     * Builds the title from hospitalName, with HelveticaNeue over its whole length, so
     * readIntentExtras must run first; title display is switched off here.
     */
    public final void setupToolbar() {
        SpannableString ss = new SpannableString(hospitalName);
        ss.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle(ss);
    }

    /**
     * Binds the screen views, inflates the sort bottom sheet and binds its rows, applies the
     * HelveticaNeue typeface and wires the three sort rows to onClick. The recommend row is
     * hidden.
     */
    public final void bindViews() {
        hospitalText = (TextView) findViewById(R.id.txtHospital);
        dateText = (TextView) findViewById(R.id.txtDate);
        toolbar = (Toolbar) findViewById(R.id.toolbarRoomList);
        roomListView = (ListView) findViewById(R.id.listRoomList);
        progressBar = (ProgressBar) findViewById(R.id.progressBusy);
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        FontCache.loadTypeface(this, "HelveticaNeueBold");

        // Inflated with no parent because the bottom sheet becomes its container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.bottomdialog_sort, null);
        sortDialog = new BottomSheetDialog(this);
        sortDialog.setContentView(dialogView);

        sortByText = (TextView) dialogView.findViewById(R.id.txtSortBy);
        ascText = (TextView) dialogView.findViewById(R.id.txtASC);
        descText = (TextView) dialogView.findViewById(R.id.txtDESC);
        defaultText = (TextView) dialogView.findViewById(R.id.txtDefault);
        ascImage = (ImageView) dialogView.findViewById(R.id.imgASC);
        descImage = (ImageView) dialogView.findViewById(R.id.imgDESC);
        defaultImage = (ImageView) dialogView.findViewById(R.id.imgDefault);
        ascLayout = (LinearLayout) dialogView.findViewById(R.id.linASC);
        descLayout = (LinearLayout) dialogView.findViewById(R.id.linDESC);
        defaultLayout = (LinearLayout) dialogView.findViewById(R.id.linDefault);
        recommendLayout = (LinearLayout) dialogView.findViewById(R.id.linRecommend);
        recommendLayout.setVisibility(View.GONE);

        sortByText.setTypeface(typeface);
        ascText.setTypeface(typeface);
        descText.setTypeface(typeface);
        defaultText.setTypeface(typeface);
        dateText.setTypeface(typeface);
        hospitalText.setTypeface(typeface);

        hospitalText.setText(hospitalName);
        // dateDisplay has not been set yet at this point in onCreate; the load callbacks fill the
        // label in later.
        dateText.setText(dateDisplay);

        ascLayout.setOnClickListener(this);
        descLayout.setOnClickListener(this);
        defaultLayout.setOnClickListener(this);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // setStatusBarColor exists only from Lollipop onward, hence the version check.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Starts BookingActivity with the room that submit stored and the activity's current date
     * strings; "bpjs" is always false from this screen. The extra keys must stay as written, since
     * values are looked up by these names on the receiving side.
     */
    public final void openBookingActivity() {
        Intent intent = new Intent(this, BookingActivity.class);
        intent.putExtra("Rumahsakit", hospitalNameExtra);
        intent.putExtra("Kamar", roomName);
        intent.putExtra("tanggal", dateQuery);
        intent.putExtra("TanggalRuangans", dateDisplay);
        intent.putExtra("rsId", hospitalId);
        intent.putExtra("harga", roomPrice);
        intent.putExtra("kamarId", roomId);
        intent.putExtra("bpjs", false);
        startActivity(intent);
    }

    /**
     * Reads the list id, hospital name and inpatient flag, and switches sortOrder to "ASC", only
     * when the intent carries at least one extra.
     */
    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty()) {
            roomListId = getIntent().getStringExtra("id");
            hospitalName = getIntent().getStringExtra("nama");
            sortOrder = "ASC";
            isInpatient = getIntent().getBooleanExtra("level_inpatient", false);
        }
    }

    /**
     * Static accessors that read a field or forward a call on the given instance; openBooking is
     * how the availability callback reaches openBookingActivity.
     */
    public static int getLoginRequestCode() {
        return loginRequestCode;
    }

    public static void reportResponseError(RoomListActivity activity, String op, String message) {
        activity.trackResponseError(op, message);
    }

    public static void reportRoomListing(RoomListActivity activity, String sort, String hospital, String day) {
        activity.trackRoomListing(sort, hospital, day);
    }

    public static String getSortOrder(RoomListActivity activity) {
        return activity.sortOrder;
    }

    public static String getHospitalName(RoomListActivity activity) {
        return activity.hospitalName;
    }

    public static void openBooking(RoomListActivity activity) {
        activity.openBookingActivity();
    }

    public static String getDayLabel(RoomListActivity activity) {
        return activity.dayLabel;
    }

    public static String getDateQuery(RoomListActivity activity) {
        return activity.dateQuery;
    }

    public static String getDateDisplay(RoomListActivity activity) {
        return activity.dateDisplay;
    }

    public static RoomListAdapter getRoomAdapter(RoomListActivity activity) {
        return activity.roomAdapter;
    }

    public static ProgressBar getProgressBar(RoomListActivity activity) {
        return activity.progressBar;
    }

    public static TextView getDateText(RoomListActivity activity) {
        return activity.dateText;
    }
}
