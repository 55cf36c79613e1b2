package com.dalvotix.patient;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.localytics.android.Localytics;
import com.strongloop.android.loopback.RestAdapter;

import androidx.multidex.MultiDex;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import app.core.ui.FontContextWrapper;

public class DalvotixApplication extends Application {


    public RestAdapter restAdapter;
    /**
     * Builds one RestAdapter on first request and reuses it for every screen. It uses the
     * application context so the adapter does not hold on to an activity. The system property
     * api.url, where set, points it at another server.
     */
    public RestAdapter getRestAdapter() {
        if( restAdapter == null ) {
            restAdapter = new RestAdapter( getApplicationContext(), System.getProperty("api.url", "https://api.booking-service.example/api") );
        }
        return restAdapter;
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context is wrapped before it reaches super, so the application's resources
        // resolve through the wrapper from the start.
        super.attachBaseContext( FontContextWrapper.wrap(base));
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FontContextWrapper.wrap(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        Localytics.autoIntegrate(this);

        FacebookSdk.sdkInitialize( getApplicationContext() );
        AppEventsLogger.activateApp( this );
    }
}
