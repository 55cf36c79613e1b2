// Stand-in for the Localytics analytics SDK (not served by any registry): records the events and
// screens the app tags, in memory, and sends nothing.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {
    private static final List<String> TAGGED = new ArrayList<>();

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
    }

    public static synchronized void tagEvent(String event, Map<String, String> attributes) {
        TAGGED.add(event + (attributes == null ? "" : " " + attributes));
    }

    public static synchronized void tagScreen(String screen) {
        TAGGED.add(screen);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static synchronized List<String> getTagged() {
        return new ArrayList<>(TAGGED);
    }
}
