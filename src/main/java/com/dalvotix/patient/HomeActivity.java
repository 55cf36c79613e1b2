package com.dalvotix.patient;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.booking.AccountFragment;
import app.booking.HomeFragment;
import app.booking.HomeHistoryFragment;
import app.booking.PatientProfileFragment;
import app.booking.SectionsPagerAdapter;
import app.model.LocationHelper;
import app.util.AppUtils;

/**
 * The home: the search home of HomeSearchNewActivity, plus the home fragments in tabs below it.
 */
public class HomeActivity extends HomeSearchNewActivity {
    public SectionsPagerAdapter sectionsPagerAdapter;
    public Boolean tabsLoggedIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // LocationHelper keeps the position in the preferences, so it needs a context before the
        // search home stores the first fix.
        LocationHelper.getInstance().init(this);
        super.onCreate(savedInstanceState);

        showTabs();
        TabLayout tabHome = findViewById(R.id.tabHome);
        tabHome.setupWithViewPager((ViewPager) findViewById(R.id.vpHome));
    }

    /** The tabs load the session they are built in, so a login or logout builds them again. */
    @Override
    public void updateLoginState() {
        super.updateLoginState();
        if (tabsLoggedIn != null && tabsLoggedIn != AppUtils.isLoggedIn(preferences)) {
            showTabs();
        }
    }

    public void showTabs() {
        tabsLoggedIn = AppUtils.isLoggedIn(preferences);
        ViewPager vpHome = findViewById(R.id.vpHome);
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        sectionsPagerAdapter.addFragment(new HomeFragment(), getString(R.string.home_tab_home));
        sectionsPagerAdapter.addFragment(HomeHistoryFragment.newInstance(), getString(R.string.home_tab_history));
        sectionsPagerAdapter.addFragment(PatientProfileFragment.newInstance(), getString(R.string.home_tab_profile));
        sectionsPagerAdapter.addFragment(AccountFragment.newInstance(), getString(R.string.home_tab_account));
        vpHome.setAdapter(sectionsPagerAdapter);
    }
}
