// Stand-in for the Localytics analytics SDK (not served by any registry): an analytics service that
// can't be had here, so the app's tags go nowhere.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Map;

public final class Localytics {

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
    }

    public static void tagScreen(String screen) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }
}
