/*
 * A single shared holder of the device position and its city name. The setters always write the
 * in-memory fields, and they also write the shared preferences once init has given a context. The
 * getters prefer the preference value and fall back to the field. startUpdates feeds platform
 * location fixes into the setters, and loadCity turns the stored position into a locality through
 * the Geocoder. Call init before startUpdates or loadCity: without a context, both return without
 * doing anything.
 */
package app.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the last known position in the "latitude"/"longitude" preferences (strings, "0.0" when
 * unknown) and refreshes it from the platform LocationManager. init must be given a context
 * first; without one the position is kept in memory only.
 */
public class LocationHelper {
    public static LocationHelper instance;

    public Context context;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String city = "";

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the static instance does not
        // hold on to an activity after it is gone.
        this.context = context.getApplicationContext();
    }

    public SharedPreferences preferences() {
        // Null until init has run. Each getter and setter checks this to choose between the
        // preferences and the plain fields.
        return context == null ? null : context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    public double getLatitude() {
        // With preferences present, the field only supplies the default. For example, before any
        // fix is stored, a field of 0.0 becomes the string "0.0" and is parsed back to 0.0.
        return preferences() == null ? latitude : Double.valueOf(preferences().getString("latitude", String.valueOf(latitude)));
    }

    public double getLongitude() {
        return preferences() == null ? longitude : Double.valueOf(preferences().getString("longitude", String.valueOf(longitude)));
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        if (preferences() != null) {
            // Stored as a string, so -6.2 is kept as "-6.2". apply writes to disk later, but a
            // getLatitude in the same process already reads the new value.
            preferences().edit().putString("latitude", String.valueOf(latitude)).apply();
        }
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        if (preferences() != null) {
            preferences().edit().putString("longitude", String.valueOf(longitude)).apply();
        }
    }

    /**
     * Asks the GPS provider for updates (2 s, 10 m) while a location permission is held; each fix
     * is stored.
     */
    public void startUpdates() {
        // Gives up when there is no context or when neither the fine nor the coarse location
        // permission is granted. Either permission alone is enough to go on.
        if (context == null
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Asks for a fix at most every 2000 ms and only after a move of at least 10 m. Each fix
        // goes through both setters, so it reaches the preferences when a context is set.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLatitude(location.getLatitude());
                setLongitude(location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }

    /**
     * Looks up the city of the stored position; it stays as it was when the geocoder has none.
     */
    public void loadCity() {
        // A stored latitude of exactly 0.0 counts as no position yet, so no lookup is made.
        if (context == null || getLatitude() == 0.0) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.ROOT).getFromLocation(getLatitude(), getLongitude(), 1);
            // Only the first address is asked for and used. A null list, an empty list or a
            // missing locality leaves city as it was.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                city = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            // A failed lookup clears the city instead of keeping an earlier one.
            city = "";
        }
    }
}
