/*
 * Stand-in for Google Analytics for Android's Tracker: writes each hit it is sent to the Android
 * log under the tag "GoogleAnalytics", with the tracking id, instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", trackingId + " " + params);
    }
}
