/*
 * Creates a session channel from a URI, a listener and a list of name-value header pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface WebSocketFactory {
    SessionChannel createSocket(URI uri, ForwardingListener listener, List<Pair<String, String>> headers);
}
