package tech.zenvirex;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {
    /**
     * The Play licence key that the billing library checks purchase signatures with. The real
     * key is not part of this source: this placeholder is no key, so every purchase fails
     * verification.
     */
    public static final String LINCENSE_KEY = "NO-PLAY-LICENCE-KEY";

    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-HEXATECH");
        }
        return mTracker;
    }
}
