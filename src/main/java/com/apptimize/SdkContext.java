package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

/**
 * The SDK's session context handed to its parts: timers, the dispatcher thread, the process hub,
 * the diagnostic reporter, and the session parts kept in SessionStorage.
 */
public class SdkContext {

    final SessionStorage storage;
    private final TimerFactory timerFactory;
    private final ProcessHub hub;
    private final TaskExecutor dispatcher = new TaskExecutor();
    private final EventLog reporter = new EventLog();
    private StrictMode.ThreadPolicy savedPolicy;

    public SdkContext(SessionStorage storage, TimerFactory timerFactory, ProcessHub hub) {
        this.storage = storage;
        this.timerFactory = timerFactory;
        this.hub = hub;
    }

    public TimerFactory getTimerFactory() {
        return timerFactory;
    }

    public TaskExecutor getDispatcher() {
        return dispatcher;
    }

    public ProcessHub getHost() {
        return hub;
    }

    public EventLog getErrorReporter() {
        return reporter;
    }

    public Session getSession() {
        return storage.session;
    }

    public SessionState getSessionState() {
        return storage.sessionState;
    }

    /** The part of this context that sets up multiprocess mode (attach). */
    public SdkContext multiprocessSupport() {
        return this;
    }

    /** This process runs the SDK in multiprocess mode: its hub talks to the SDK's service. */
    public void attach(Context context) {
        PollingMessengerClient link = new PollingMessengerClient(hub, context.getApplicationContext(), new Tracker(this));
        storage.multiprocess = true;
        storage.link = link;
        link.bindService();
    }

    /** Start-up begins on the caller's thread: it may use the disk until end(). */
    public synchronized void begin() {
        savedPolicy = StrictMode.allowThreadDiskWrites();
    }

    public synchronized void end() {
        if (savedPolicy != null) {
            StrictMode.setThreadPolicy(savedPolicy);
            savedPolicy = null;
        }
    }
}
