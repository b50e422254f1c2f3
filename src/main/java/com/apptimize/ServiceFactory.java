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
        TimerFactory timerfactory = new TimerFactory();
        DebugFlags2 debugflags2 = new DebugFlags2(storage);
        SessionManager sessionmanager = new SessionManager(storage, timerfactory, debugflags2);
        PreferenceStore.register(sessionmanager);
        return sessionmanager;
    }
}
