package com.apptimize;

/** What a SessionChannel reports: opened, text or binary message, closed (code, reason), failed. */
interface SocketListener {
    void onComplete();

    void onMessage(String message);

    void onData(byte[] data);

    void onError(int code, String reason);

    void onFailure(Exception exception);
}
