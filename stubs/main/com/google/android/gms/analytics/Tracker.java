/*
 * Stand-in for Google Analytics' tracker: logs each hit with its fields and the current screen.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<>(hit);
        fields.put("screen", screenName);
        Log.i("Tracker", trackingId + " " + fields);
    }
}
