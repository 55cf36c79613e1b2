package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from the launcher (SplashActivity) to its first screen, against the server stand-in. */
public class StartAppTest extends BackendTestBase {

    private static SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The texts and buttons a person sees on the screen. */
    private static List<String> shown(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((view instanceof Button ? "[" : "") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<String> shown(Activity activity) {
        return shown(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loggedOutShowsWelcomePagerWithLogin() {
        SplashActivity splash = launch(launcher());
        assertEquals(View.VISIBLE, splash.welcomeLayout.getVisibility());
        assertEquals(View.GONE, splash.logoLayout.getVisibility());
        assertEquals(View.VISIBLE, splash.dotsIndicator.getVisibility());
        assertEquals(4, splash.viewPager.getAdapter().getCount());
        List<String> first = shown(splash);
        System.out.println("First screen (SplashActivity): " + first);
        assertTrue(first.contains("[" + splash.getString(R.string.login) + "]"));

        splash.loginButton.performClick();
        Intent login = next(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        System.out.println("It starts LoginActivity: " + shown(loginActivity));
        assertEquals(null, ShadowDialog.getLatestDialog() == null ? null : "session dialog");
    }

    @Test
    public void loggedInGoesStraightHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", 0).edit()
                .putBoolean("login_status", true).commit();
        SplashActivity splash = launch(launcher());
        assertEquals(HomeActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deepLinksAndPushPurposeAreRouted() {
        Intent reset = next(launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/open?purpose=resetpassword&email=a%40b.c&token=t1"))));
        assertEquals(ForgetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("a@b.c", reset.getStringExtra("email"));
        assertEquals("t1", reset.getStringExtra("token"));

        Intent other = next(launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/open?purpose=verify&email=a%40b.c&token=t2"))));
        assertEquals(HomeActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("verify", other.getStringExtra("Purpose"));
        assertEquals("t2", other.getStringExtra("token"));

        SplashActivity noQuery = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open")));
        assertEquals(View.VISIBLE, noQuery.welcomeLayout.getVisibility());
        assertEquals(null, next(noQuery));

        Intent push = next(launch(launcher().putExtra("Purpose", "resetpassword").putExtra("token", "t3")));
        assertEquals(ForgetPasswordActivity.class.getName(), push.getComponent().getClassName());
        assertEquals("t3", push.getStringExtra("token"));
        Intent pushOther = next(launch(launcher().putExtra("Purpose", "history")));
        assertEquals(HomeActivity.class.getName(), pushOther.getComponent().getClassName());
        assertEquals("history", pushOther.getStringExtra("Purpose"));
    }

    @Test
    public void brokenSessionRestartShowsTheSessionExpiredMessageAtLogin() {
        SplashActivity splash = launch(launcher().putExtra("from", "inside"));
        splash.loginButton.performClick();
        Robolectric.buildActivity(LoginActivity.class, next(splash)).setup();
        assertFalse(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void launchRegistersTheInstallationOnTheServer() throws Exception {
        launch(launcher());
        JSONObject[] saved = new JSONObject[1];
        waitFor(() -> (saved[0] = installation()) != null);
        assertEquals("not available", saved[0].optString("userId"));
        assertEquals("YOUR_APP_ID", saved[0].optString("appId"));
        assertFalse(saved[0].optString("deviceToken").isEmpty());
        assertFalse(saved[0].optString("id").isEmpty());
    }

    private JSONObject installation() {
        try {
            JSONArray all = new JSONArray(http("GET", "/installations", null));
            return all.length() == 0 ? null : all.getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
