/*
 * Application class that starts Flurry analytics when the app is created and offers helpers to log
 * plain events and to start or end timed events by name.
 */
package com.wrapper;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class UtilApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        FlurryAgent.Builder builder = new FlurryAgent.Builder();

        // Turns on verbose logging and capture of uncaught exceptions, and sets the
        // continue-session window to 10 milliseconds.
        builder.withLogEnabled(true).withCaptureUncaughtExceptions(true).withContinueSessionMillis(10L).withLogEnabled(true).withLogLevel(Log.VERBOSE).build(this, "YOUR_FLURRY_API_KEY");
    }

    public void logEvent(Activity activity, String eventName) {

        FlurryAgent.logEvent(eventName);
    }

    /**
     * Passing true makes the event timed, so it stays open until logStopEventSession ends it under
     * the same name.
     */
    public void logStartEventSession(String eventName) {

        FlurryAgent.logEvent(eventName, true);
    }

    public void logStopEventSession(String eventName) {

        FlurryAgent.endTimedEvent(eventName);
    }
}
