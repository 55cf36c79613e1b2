package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app starts from the launcher (SplashActivity) to its first screen, against the server stand-in. */
public class StartAppTest extends BackendTestBase {

    private SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void loggedOutShowsWelcomePagerWithLogin() {
        SplashActivity splash = launch();
        assertEquals(View.VISIBLE, splash.welcomeLayout.getVisibility());
        assertEquals(View.GONE, splash.logoLayout.getVisibility());
        assertEquals(View.VISIBLE, splash.loginButton.getVisibility());
        assertEquals(4, splash.viewPager.getAdapter().getCount());
        System.out.println("First screen: welcome pager, " + splash.viewPager.getAdapter().getCount()
                + " pages, button \"" + splash.loginButton.getText() + "\"");

        splash.loginButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInGoesStraightHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", 0).edit()
                .putBoolean("login_status", true).commit();
        SplashActivity splash = launch();
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        System.out.println("First screen when logged in: " + HomeActivity.class.getSimpleName());
    }
}
