package com.evvemex.editor;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.wrapper.PromoActivity;
import com.wrapper.UtilApplication;

/**
 * This class is used if you want to track user session from open to close for any activity,
 * if not then directly extend PromoActivity to your activity class
 */
public class SessionActivity extends PromoActivity {

    /**
     * use this session name to track when camera screen is live while user is doing something on that screen
     */
    protected String SESSION_LIVE_CAMERA = "live_camera";

    /**
     * use this session name to track when user swaps the face manually,ie using swipe gesture
     */
    protected String SESSION_MANUAL_SWAP = "manual_swap";

    /**
     * use this session name to track when user swaps the face automatically,ie using focus detection
     */
    protected String SESSION_AUTO_SWAP = "auto_swap";
    UtilApplication utilApplication;
    private String sessionName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application class must be UtilApplication, or this cast throws.
        utilApplication = (UtilApplication) getApplication();
    }

    /**
     * Logs the start of the session under the current session name, each time the screen comes
     * back, so that every stop below ends a started session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The name is null unless setSessionName ran before this onStart.
        utilApplication.logStartEventSession(sessionName);
    }

    /**
     * @param name, any name for session tracking
     * @see UtilApplication
     * <p>
     * call before onStart, the session start is logged there
     */
    public void setSessionName(String name) {
        sessionName = name;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop is logged on every onStop, and onStart logs a new start on return from the
        // background. The log relies on utilApplication, which onCreate assigned.
        utilApplication.logStopEventSession(sessionName);
    }
}
