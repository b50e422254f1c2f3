/*
 * A Runnable that, when run, calls handle on each listener in the host owner's observers
 * collection, in iteration order.
 */
package com.apptimize;

class ListenerNotifier implements Runnable {

    final ListenerHost host;

    ListenerNotifier(ListenerHost host) {
        this.host = host;

    }

    @Override
    public void run() {
        for (Listener listener: host.owner.observers) {
            listener.handle();
        }
    }
}
