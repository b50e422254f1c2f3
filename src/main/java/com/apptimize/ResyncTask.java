package com.apptimize;

/**
 * Runs a while after another process announced a state key this one did not have: when the keys still
 * differ, the mismatch is reported and a sync with the service is requested.
 */
class ResyncTask implements Runnable {
    final PollingMessengerClient client;
    final String name;
    final long remoteKey;
    final long localKey;

    ResyncTask(PollingMessengerClient client, String name, long remoteKey, long localKey) {
        this.client = client;
        this.name = name;
        this.remoteKey = remoteKey;
        this.localKey = localKey;
    }

    @Override
    public void run() {
        client.tracker.submit(CoreKeys.MISMATCH, new MismatchTask(client, name, null, null, remoteKey, localKey));
        client.requestSync();
    }
}
