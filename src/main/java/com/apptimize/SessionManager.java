package com.apptimize;

/** The SdkContext as ServiceFactory builds it; callers typed either way get the same object. */
public class SessionManager extends SdkContext {

    public SessionManager(SessionStorage storage, TimerFactory timerFactory, ProcessHub hub) {
        super(storage, timerFactory, hub);
    }
}
