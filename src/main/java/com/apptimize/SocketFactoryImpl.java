/*
 * Socket factory that builds a new SessionChannelImpl from the given URI, listener and headers on
 * each call.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class SocketFactoryImpl implements WebSocketFactory {
    final SocketFactoryOwner owner;

    SocketFactoryImpl(SocketFactoryOwner owner) {
        this.owner = owner;
    }

    @Override
    public SessionChannel createSocket(URI uri, ForwardingListener listener, List<Pair<String, String>> headers) {
        return new SessionChannelImpl(uri, listener, headers);
    }
}
