package com.apptimize;

/** The RealtimeClient's Session callback: once the session has started, the channel is opened. */
class ClientCallbackImpl implements ConnectionCallback {
    final RealtimeClient client;

    ClientCallbackImpl(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess() {
        client.openChannel();
    }

    @Override
    public void onFailure() {
        // The session could not start: stay stopped until the next connect().
        client.shutdown();
    }
}
