/*
 * Shows a two-page booking history screen, with BookingHistoryFragment on page 0 and
 * InpatientBookingFragment on page 1, switched by swiping the ViewPager or tapping the two header
 * layouts. onCreate runs readPurpose, bindViews and setupToolbar in that order, because bindViews
 * picks the start page from purpose and setupToolbar needs the toolbar that bindViews finds. The
 * pager adapter and updateCounters share the preferences and selectedTab state: building one page
 * can clear the other page's stored counter entry, and updateCounters shows each stored count as a
 * badge. A static instance field exposes the most recently created activity.
 */
package com.dalvotix.patient;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.booking.BookingHistoryFragment;
import app.booking.InpatientBookingFragment;
import app.core.ui.Placeholder;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;
import app.util.MainThreadPoster;
import com.squareup.otto.Subscribe;

public class BookingHistoryActivity extends AppCompatActivity implements View.OnClickListener {
    public BookingHistoryFragment doctorFragment;
    public InpatientBookingFragment inpatientFragment;
    public RelativeLayout doctorLayout;
    public RelativeLayout inpatientLayout;
    public TextView doctorLabel;
    public TextView inpatientLabel;
    public TextView doctorCounter;
    public TextView inpatientCounter;
    public ViewPager viewPager;
    public SharedPreferences preferences;
    public int sdkVersion;
    /**
     * Starts at -1 before the adapter builds any page, then holds the position of the last page
     * getItem built, which is not necessarily the page on screen.
     */
    public int selectedTab = -1;
    public int doctorCount, inpatientCount;
    /**
     * Assigned in onCreate and read through getInstance().
     */
    public static BookingHistoryActivity instance;
    public Typeface typeface;
    public String purpose = "";
    public Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu. onClick then toggles it so the QR check-in action shows on the
     * doctor page and hides on the inpatient page.
     */
    public MenuItem qrMenuItem;

    @Subscribe
    public void notify(Placeholder flag) {
        flag.getLabel();
        throw null;
    }

    public final void readPurpose() {
        // The hasExtra check keeps the "" default when the extra is absent. Without it,
        // getStringExtra would return null and the equalsIgnoreCase calls in bindViews would
        // throw.
        if (getIntent().hasExtra("Purpose")) {
            purpose = getIntent().getStringExtra("Purpose");
        }
    }

    public final void setupToolbar() {
        SpannableString s1 = new SpannableString(getResources().getString(R.string.booking_history));
        // The span covers index 0 to the full length, so the whole title uses HelveticaNeue.
        s1.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s1);
    }

    public final void bindViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linHistoryHeader);
        inpatientLabel = (TextView) findViewById(R.id.txtInpatient);
        doctorLabel = (TextView) findViewById(R.id.txtDoctor);
        doctorCounter = (TextView) findViewById(R.id.txtCounterDoctor);
        inpatientCounter = (TextView) findViewById(R.id.txtCounterInpatient);
        viewPager = (ViewPager) findViewById(R.id.vpHistory);
        doctorLayout = (RelativeLayout) findViewById(R.id.relDoctor);
        inpatientLayout = (RelativeLayout) findViewById(R.id.relInpatient);
        toolbar = (Toolbar) findViewById(R.id.toolbarBookingHistory);
        // One loaded typeface is shared by both labels and both counters.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        inpatientLabel.setTypeface(typeface);
        doctorLabel.setTypeface(typeface);
        doctorCounter.setTypeface(typeface);
        inpatientCounter.setTypeface(typeface);
        inpatientLayout.setOnClickListener(this);
        doctorLayout.setOnClickListener(this);
        viewPager.setTag("vpHistory");
        // The limit of 6 is above the page count of 2, so both pages stay in memory. Swiping back
        // and forth does not call getItem() again, so it does not clear counters again.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(new HistoryPagerAdapter(getSupportFragmentManager()));
        // "inpatient" (or "inpatient book", as the older home screen sends it), in any letter case,
        // opens page 1. Any other value, including the empty default, stays on page 0.
        if (purpose.equalsIgnoreCase("inpatient") || purpose.equalsIgnoreCase("inpatient book")) {
            viewPager.setCurrentItem(1);
        }
        Window window = getWindow();
        // setStatusBarColor only exists from Lollipop onward, hence the check. sdkVersion is set
        // in onCreate before bindViews runs, so the check sees the real API level.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a header jumps the pager straight to that page. Any other clicked view is
        // ignored.
        switch (v.getId()) {
            case R.id.relDoctor:
                viewPager.setCurrentItem(0);
                qrMenuItem.setVisible(true);
                break;
            case R.id.relInpatient:
                viewPager.setCurrentItem(1);
                qrMenuItem.setVisible(false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_history);
        // The adapter and updateCounters read and clear counter entries in this preferences file.
        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;
        instance = this;
        readPurpose();
        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        // Kept so onClick can change the item's visibility after the menu exists.
        qrMenuItem = menu.findItem(R.id.action_qr_code);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled below.
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in setupToolbar closes the activity.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_qr_code:
                startActivity(new Intent(this, QRCheckInActivity.class));
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keeps the @Subscribe method subscribed
        // only while the activity is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tagged each time the activity resumes, not only on creation.
        Localytics.tagScreen("Booking History");
        MainThreadPoster.getInstance().register(this);
    }

    public static BookingHistoryActivity getInstance() {
        return instance;
    }

    public class HistoryPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A fixed two pages: 0 for doctor bookings and 1 for inpatient bookings.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the page labels are the header TextViews.
            return "";
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // If the previous getItem call built page 1, building page 0 clears the "I"
                    // counter entry. For example, with selectedTab 1, getItem(0) clears "I" and
                    // sets selectedTab to 0. The first call, with selectedTab -1, clears nothing.
                    if (selectedTab == 1) {
                        AppUtils.clearCounterEntry(preferences, "I");
                    }
                    selectedTab = 0;
                    fragment = BookingHistoryFragment.newInstance();
                    // The public field is overwritten each time this page is rebuilt.
                    doctorFragment = (BookingHistoryFragment) fragment;
                    break;
                // Every position other than 0 gets the inpatient page, though getCount() limits positions
                // to 0 and 1.
                default:
                    // This mirrors case 0: with selectedTab 0, getItem(1) clears the "D" entry and
                    // sets selectedTab to 1.
                    if (selectedTab == 0) {
                        AppUtils.clearCounterEntry(preferences, "D");
                    }
                    selectedTab = 1;
                    fragment = InpatientBookingFragment.newInstance();
                    inpatientFragment = (InpatientBookingFragment) fragment;
                    break;
            }
            return fragment;
        }
    }

    public void updateCounters() {
        // Both counts are reread from preferences on every call, so the badges reflect the current
        // stored entries.
        doctorCount = AppUtils.getCounterSize(preferences, "D");
        inpatientCount = AppUtils.getCounterSize(preferences, "I");
        // Both badges are first made visible and given their text, then each is hidden when its
        // count is 0. For example, doctorCount 3 and inpatientCount 0 show "3" on the doctor badge
        // and hide the inpatient badge.
        doctorCounter.setVisibility(View.VISIBLE);
        inpatientCounter.setVisibility(View.VISIBLE);
        doctorCounter.setText(doctorCount + "");
        inpatientCounter.setText(inpatientCount + "");
        if (doctorCount == 0) {
            doctorCounter.setVisibility(View.GONE);
        } else {
            doctorCounter.setVisibility(View.VISIBLE);
        }
        if (inpatientCount == 0) {
            inpatientCounter.setVisibility(View.GONE);
        } else {
            inpatientCounter.setVisibility(View.VISIBLE);
        }
    }
}
