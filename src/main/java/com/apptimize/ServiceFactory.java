/*
 * A Provider that builds a new SessionManager on each provide call. One SessionStorage is shared
 * between a ProcessHub and the manager, and the manager is registered with PreferenceStore before
 * it is returned.
 */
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
        ProcessHub hub = new ProcessHub(storage);
        SessionManager manager = new SessionManager(storage, timerFactory, hub);
        PreferenceStore.register(manager);
        return manager;
    }
}
