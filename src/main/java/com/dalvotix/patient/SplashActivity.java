/*
 * Decides where the app opens from its launcher screen, either forwarding to another screen or
 * showing a four-page welcome pager with a login button. onCreate loads shared preferences and
 * views, registers a push installation when Google Play Services is available, and then routes. A
 * URI whose query has keys is parsed into deepLinkParams by parseDeepLink and consumed by
 * routeDeepLink, which depends on that earlier call. Otherwise a "Purpose" extra picks the
 * password-reset or home screen, and with neither the stored login flag chooses between the home
 * screen and the welcome pager.
 */
package com.dalvotix.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.localytics.android.Localytics;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.RestAdapter;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import app.core.ui.FontContextWrapper;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    public SharedPreferences preferences;
    public int sdkVersion;
    public ViewPager viewPager;
    public Typeface typeface;
    public LinearLayout logoLayout;
    public RelativeLayout welcomeLayout;

    public Button loginButton;

    public WormDotsIndicator dotsIndicator;
    /**
     * Filled by parseDeepLink with the first value of each query key; routeDeepLink reads it and
     * needs parseDeepLink to have returned true first.
     */
    public JSONObject deepLinkParams;

    /**
     * Splits the raw encoded query on '&' and takes the text before the first '=' of each pair as
     * the key, decoding it afterwards; a set keeps first-seen order and drops repeats. Example
     * "a=1&b&a=2": "a" from 0 to 1, then "b" because the next '=' at index 7 is beyond the pair's
     * end at 5, then "a" again, which the set ignores, giving {a, b}.
     */
    public final Set<String> parseQueryKeys(Uri deepLink) {

        String query = null;

        // Opaque URIs such as "mailto:" style ones have no hierarchical query, so they yield no
        // keys.
        if (deepLink.isOpaque()) {
            return Collections.emptySet();
        }

        query = deepLink.getEncodedQuery();
        Logger.info("query " + (query == null ? "null" : "received"));
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> keys = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;
            Logger.info("linked " + next + " " + end);
            // Parse the key-value pairs
            int separator = query.indexOf('=', start);
            // A pair with no '=' before its '&' is all key; an '=' found past the pair's end
            // belongs to a later pair.
            if (separator > end || separator == -1) {
                separator = end;
            }
            String encodedKey = query.substring(start, separator);
            keys.add(Uri.decode(encodedKey));

            // Move start past the '&'.
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(keys);
    }

    /**
     * Logged-in users go straight to the home screen and this screen is closed; everyone else
     * stays here and sees the welcome pager, so bindViews must already have run.
     */
    public final void showWelcomeOrHome(long time) {
        boolean loginStatus = preferences.getBoolean("login_status", false);
        if (loginStatus) {
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            loginButton.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.GONE);
            welcomeLayout.setVisibility(View.VISIBLE);

            // Marks that the welcome flow has been shown in the same preference store that
            // onCreate opened.
            preferences.edit().putBoolean("FirstTime", true).apply();
            SplashPagerAdapter adapter = new SplashPagerAdapter(SplashActivity.this);
            viewPager.setAdapter(adapter);
            dotsIndicator.setViewPager(viewPager);
        }
    }

    /**
     * Fetches a push token on a background thread, since the token request blocks and cannot run
     * on the main thread. The installation is saved in onPostExecute on the main thread whether or
     * not a token was obtained; on IOException the token is simply left unset.
     */
    public final void registerWithGcm(final LocalInstallation installation) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... ignored) {
                String msg;
                try {
                    String token = InstanceID.getInstance(SplashActivity.this).getToken(
                            "YOUR_GCM_SENDER_ID", "GCM");
                    msg = "Device registered, registration ID=" + token;
                    installation.setDeviceToken(token);
                } catch (IOException ex) {
                    msg = "Cannot register with GCM:" + ex.getMessage();
                }
                return msg;
            }

            @Override
            public void onPostExecute(String msg) {
                saveInstallation(installation);
            }
        }.execute(null, null, null);
    }

    /**
     * Sends one analytics event whose attributes record how the app was launched and for what
     * purpose.
     */
    public final void tagAppLaunch(String from, String purpose) {
        Map<String, String> eventValues = new HashMap<String, String>();
        eventValues.put("From", from);
        eventValues.put("Purpose", purpose);
        Localytics.tagEvent("App Launch", eventValues);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sdkVersion = Build.VERSION.SDK_INT;
        // Preferences must be loaded before setupInstallation and showWelcomeOrHome, which both
        // read them.
        preferences = getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        logIntentSource();
        bindViews();
        // When Play Services is missing the push installation is skipped, but routing below still
        // runs.
        if (checkPlayServices()) {
            setupInstallation();
        } else {
            Logger.info("No valid Google Play Services APK found.");
        }

        // parseDeepLink both tests for a usable link and fills deepLinkParams, so it must come
        // before routeDeepLink.
        if (parseDeepLink()) {
            Uri deepLink = getIntent().getData();
            routeDeepLink();
        } else {
            if (getIntent().hasExtra("Purpose")) {
                String purpose = this.getIntent().getStringExtra("Purpose");
                // The reset path passes the token and email on but leaves this screen open beneath
                // the new one; the other path closes it.
                if (purpose.equalsIgnoreCase("resetpassword")) {

                    Intent intent = new Intent(SplashActivity.this, ForgetPasswordActivity.class);
                    intent.putExtra("token", getIntent().getStringExtra("token"));
                    intent.putExtra("email", getIntent().getStringExtra("email"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                    intent.putExtra("Purpose", getIntent().getStringExtra("Purpose"));
                    startActivity(intent);
                    finish();
                }

            } else {
                showWelcomeOrHome(2000);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Localytics.onNewIntent(this, intent);
        // Replaces the stored intent so later getIntent calls see the newest one; onCreate is not
        // run again for it.
        setIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    public final void bindViews() {

        logoLayout = (LinearLayout) findViewById(R.id.linLogo);
        welcomeLayout = (RelativeLayout) findViewById(R.id.relWelcome);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        loginButton = (Button) findViewById(R.id.btnLogin);

        dotsIndicator = (WormDotsIndicator) findViewById(R.id.wormDotsIndicator);

        // The login button gets the same typeface that the pager pages load for their
        // descriptions.
        typeface = FontCache.loadTypeface(SplashActivity.this, "HelveticaNeue");
        loginButton.setTypeface(typeface);

        loginButton.setOnClickListener(this);
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Setting the status bar colour needs API 21, so older devices keep the default.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }
    }

    /**
     * Returns true only when the launch URI has at least one query key. When the intent carries no
     * data, or parsing throws for any other reason, the catch logs it and returns false, so
     * onCreate falls back to extras.
     */
    public final boolean parseDeepLink() {
        try {
            // get deep link url from intent
            Uri deepLink = getIntent().getData();

            // use the deep link url
            Set<String> keys = parseQueryKeys(deepLink);
            if (!keys.isEmpty()) {
                Iterator<String> itr = keys.iterator();
                deepLinkParams = new JSONObject();
                try {

                    while (itr.hasNext()) {
                        String key = itr.next();
                        Logger.info("DeepLink paramkeysize" + key);
                        // getQueryParameter takes the decoded key and returns the first decoded
                        // value, so for "a=1&a=2" the key "a" maps to "1".
                        deepLinkParams.put(key, deepLink.getQueryParameter(key));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.info("DeepLink scheme info " + deepLinkParams.names());
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.error("Deeplink " + ex.toString());
            return false;
        }
    }

    public final void routeDeepLink() {
        // optString yields an empty string for a missing key, so purpose is never null and the
        // comparisons below cannot throw.
        String purpose = deepLinkParams.optString("purpose");
        tagAppLaunch("Deeplink", purpose);
        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
        // Both targets receive email and token; only the home screen also receives the purpose.
        // This screen is closed in either case.
        if (purpose.equalsIgnoreCase("resetpassword")) {
            intent = new Intent(SplashActivity.this, ForgetPasswordActivity.class);
            intent.putExtra("email", deepLinkParams.optString("email"));
            intent.putExtra("token", deepLinkParams.optString("token"));
            startActivity(intent);
        } else {
            intent.putExtra("email", deepLinkParams.optString("email"));
            intent.putExtra("token", deepLinkParams.optString("token"));
            intent.putExtra("Purpose", purpose);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Returns false whenever Play Services is unavailable. Errors the user can fix show the
     * library's error dialog; other errors close this screen.
     */
    public final boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                        resultCode, this, 9000);
                errorDialog.show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public final void logIntentSource() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            if (getIntent().hasExtra("from")) {
                String from = getIntent().getStringExtra("from");

            }
        }
    }

    @Override
    public void onClick(View view) {
        // Forwards the "from" extra this screen was launched with, if any, so the login screen
        // knows the entry point.
        if (view.getId() == R.id.btnLogin) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            if (getIntent().hasExtra("from")) {
                loginIntent.putExtra("from", getIntent().getStringExtra("from"));
            }
            startActivity(loginIntent);
        }
    }

    /**
     * Supplies the fixed welcome pages, inflating one page layout and filling its image, title and
     * description by position.
     */
    public class SplashPagerAdapter extends PagerAdapter {
        public Context context;
        public LayoutInflater inflater;

        public SplashPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the inflated layout roots, so a page matches when its view is the key
            // returned by instantiateItem; the cast needs that root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View itemView = inflater.inflate(R.layout.adapter_splash, container, false);

            TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            TextView txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            ImageView imgOthers = (ImageView) itemView.findViewById(R.id.imgOthers);

            Typeface typeface = FontCache.loadTypeface(context, "HelveticaNeue");
            Typeface boldTypeface = FontCache.loadTypeface(context, "HelveticaNeueBold");
            txtTitle.setTypeface(boldTypeface);
            txtDescription.setTypeface(typeface);

            // Positions 0 to 3 map to fixed image and text pairs; the image order differs from the
            // message order, e.g. position 0 shows splash4 with message 1.
            if (position == 0) {
                imgOthers.setVisibility(View.VISIBLE);
                imgOthers.setImageResource(R.drawable.splash4);

                txtTitle.setText(getResources().getString(R.string.splash_message_1));
                txtDescription.setText(getString(R.string.find_out_the_best));
            } else if (position == 1) {
                imgOthers.setVisibility(View.VISIBLE);
                imgOthers.setImageResource(R.drawable.splash2);

                txtTitle.setText(getResources().getString(R.string.splash_message_2));
                txtDescription.setText(getString(R.string.health_packages_available));
            } else if (position == 2) {
                imgOthers.setVisibility(View.VISIBLE);
                imgOthers.setImageResource(R.drawable.splash3);

                txtTitle.setText(getResources().getString(R.string.splash_message_3));
                txtDescription.setText(getString(R.string.fast_easy_secure));
            } else if (position == 3) {
                imgOthers.setVisibility(View.VISIBLE);
                imgOthers.setImageResource(R.drawable.splash1);

                txtTitle.setText(getResources().getString(R.string.splash_message_4));
                txtDescription.setText(getString(R.string.review_your_past));
            }

            // The pager expects instantiateItem to add the page to the container itself and return
            // the page object.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Builds a push installation for this device through the application's REST adapter. The user
     * id stays "not available" unless the login check passes and a uid is stored. An existing
     * token means the installation can be saved at once; otherwise registerWithGcm obtains a token
     * and saves later.
     */
    public final void setupInstallation() {
        GoogleCloudMessaging.getInstance(this);

        RestAdapter adapter = ((DalvotixApplication) getApplication()).getRestAdapter();
        final LocalInstallation installation = new LocalInstallation(this, adapter);
        installation.setAppId("YOUR_APP_ID");
        String userId = "not available";
        if (AppUtils.isLoggedIn(preferences)) {
            userId = preferences.getString("uid", "not available");
        }
        installation.setUserId(userId);
        if (installation.getDeviceToken() != null) {
            // Assume that the Installation is already registered
            saveInstallation(installation);
        } else {
            registerWithGcm(installation);
        }


    }

    /**
     * Saves the installation asynchronously; neither callback changes state or shows anything to
     * the user.
     */
    public final void saveInstallation(final LocalInstallation installation) {
        installation.save(new Model.Callback() {
            @Override
            public void onSuccess() {
                String msg = "testpush inside3 Installation saved with id " + installation.getId() + " " + installation.getUserId();
            }

            @Override
            public void onError(Throwable t) {
                installation.getId();
            }
        });
    }
}
