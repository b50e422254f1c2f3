package com.apptimize;

import java.lang.reflect.Method;

/** Logs calls of tracked setters with the calling stack (when Config.tracingEnabled). */
class Tracer {

    static final String TAG = Tracer.class.getSimpleName();

    static void trace(MethodFinder property, Method method) {
        Logger.debug(TAG, property.getName() + ' ' + method, new Throwable());
    }
}
