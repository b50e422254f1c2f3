package com.apptimize;

final class ServiceFactory
    implements Provider<SessionManager>
{

    ServiceFactory()
    {
    }

    @Override
    public SessionManager provide()
    {
        SessionStorage storage = new SessionStorage();
        TimerFactory timerFactory = new TimerFactory();
        DebugFlags2 hub = new DebugFlags2(storage);
        SessionManager manager = new SessionManager(storage, timerFactory, hub);
        PreferenceStore.register(manager);
        return manager;
    }
}
