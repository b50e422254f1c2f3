package com.apptimize;

import android.app.Activity;

/**
 * Hook which is notified when an activity pauses, resumes or stops.
 */
public interface ActivityLifecycleCallbacks {

    public void onPause();

    public void onResume(Activity activity);

    public void onStop(Activity activity);

}
