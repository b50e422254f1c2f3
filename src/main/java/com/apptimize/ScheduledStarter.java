package com.apptimize;

import android.app.Activity;

/** Work started on the UI thread of the activity in front (see SchedulerRunnable). */
interface ScheduledStarter {
    void handleActivity(Activity activity);
}
