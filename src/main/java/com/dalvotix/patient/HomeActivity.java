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

/**
 * The home: the search home of HomeSearchNewActivity, plus the home fragments in tabs below it.
 */
public class HomeActivity extends HomeSearchNewActivity {
    public SectionsPagerAdapter sectionsPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // LocationHelper keeps the position in the preferences, so it needs a context before the
        // search home stores the first fix.
        LocationHelper.getInstance().init(this);
        super.onCreate(savedInstanceState);

        ViewPager vpHome = findViewById(R.id.vpHome);
        TabLayout tabHome = findViewById(R.id.tabHome);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        sectionsPagerAdapter.addFragment(new HomeFragment(), getString(R.string.home_tab_home));
        sectionsPagerAdapter.addFragment(HomeHistoryFragment.newInstance(), getString(R.string.home_tab_history));
        sectionsPagerAdapter.addFragment(PatientProfileFragment.newInstance(), getString(R.string.home_tab_profile));
        sectionsPagerAdapter.addFragment(AccountFragment.newInstance(), getString(R.string.home_tab_account));
        vpHome.setAdapter(sectionsPagerAdapter);
        tabHome.setupWithViewPager(vpHome);
    }
}
