/*
 * Receives the Android bind callbacks for the service connection and forwards them to the
 * PollingMessengerClient.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** The PollingMessengerClient's binding to ApptimizeService: hands over the service's Messenger. */
class ServiceLink implements ServiceConnection {
    final PollingMessengerClient client;

    ServiceLink(PollingMessengerClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The Messenger is stored first, so it is in place on the client when sendHandshake runs.
        client.service = new Messenger(binder);
        client.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A lost connection resets the client's connection state.
        client.resetConnection();
    }
}
