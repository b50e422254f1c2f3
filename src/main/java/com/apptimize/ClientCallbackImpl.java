package com.apptimize;

/** The RealtimeClient's Session callback: once the session has started, the channel is opened. */
class ClientCallbackImpl implements ConnectionCallback {
    final RealtimeClient client;

    ClientCallbackImpl(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess() {
        // close() is the method that opens the channel
        client.close();
    }

    @Override
    public void onFailure() {
        // The session could not start: stay stopped until the next connect().
        client.shutdown();
    }
}
