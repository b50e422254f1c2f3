package com.apptimize;

import java.util.Map;
import java.util.concurrent.Callable;

/** Records diagnostic reports in the SdkContext's event recorder; the submitted task supplies the details. */
class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();

    private final SdkContext context;

    Tracker(SdkContext context) {
        this.context = context;
    }

    void submit(CoreKeys key, Callable<Map<String, Object>> details) {
        try {
            context.getErrorReporter().report(key, details.call());
        } catch (Exception e) {
            Logger.error(TAG, key.name(), e);
        }
    }
}
