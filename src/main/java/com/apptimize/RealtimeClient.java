/*
 * Keeps one realtime socket connection to a fixed URL, moving it through ConnectionState values
 * under this object's lock and handing each parsed JSON message to a single attached listener.
 * connect goes from STOPPED to STARTING and starts the session, openChannel goes to CONNECTING and
 * opens the socket, and onOpen goes to OPEN and notifies the listener. A remote close sets
 * RECONNECT_PENDING and arms a 3000 ms ResetTask, and onReconnectTimer then calls openChannel.
 * Outgoing messages are compressed before sending, and incoming binary frames are decompressed
 * before parsing.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeClient {
    static final String TAG = RealtimeClient.class.getSimpleName();

    /**
     * Log texts that the methods below pick by index; each entry goes through decode once, during
     * class initialization.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private final String url;
    private final TimerFactory timerFactory;
    private ConnectionListener listener;
    private final SessionChannel socket;
    private final SdkContext context;


    ConnectionState state = ConnectionState.STOPPED;
    /**
     * Holds the timer of the pending reconnect so that a later remote close can cancel it before
     * arming a new one.
     */
    private Timer timer = null;
    // Set once a reconnect has been logged as scheduled; cleared when the connection opens.
    private boolean reconnectScheduled = false;
    private final ConnectionCallback callback = new ClientCallbackImpl(this);

    final PollScheduler heartbeat;

    public RealtimeClient(String url, WebSocketFactory factory, SdkContext context) {
        int mode = FlowFlags.mode;
        this.url = url;
        this.context = context;
        this.timerFactory = context.getTimerFactory();

        List headers = Collections.emptyList();
        try {
            socket =
                    factory.createSocket(URI.create(url), new ForwardingListener(this), headers);
            heartbeat = this.context.getTimerFactory().createPollScheduler(new HeartbeatCallback(this));
        } catch (IllegalStateException ex) {
            throw ex;
        }
        if (mode != 0) {
            Logger.toggle = !Logger.toggle;
        }
    }

    public synchronized void attach(ConnectionListener listener, boolean autoconnect) {
        // Only one listener can ever be attached, so a second call throws even with the same
        // object; with autoconnect, connect runs while this lock is still held.
        if (this.listener != null) {
          throw new IllegalStateException(STRINGS[18]);
        }
        this.listener = listener;
        if (autoconnect) {
          connect();
        }
    }

    final synchronized void openChannel() {
        // The reconnect timer is the expected caller, so any other state is logged as a warning,
        // yet every state except STOPPED still goes on to open.
        if (state != ConnectionState.RECONNECT_PENDING) {
            Logger.warn(TAG, STRINGS[20] + state);
        }

        if (state == ConnectionState.STOPPED) {
            Logger.debug(TAG, STRINGS[19]);
            return;
        }

        state = ConnectionState.CONNECTING;
        socket.open();
    }

    final void onOpen() {
        synchronized (this) {
            // An open that completes after shutdown is closed at once instead of becoming OPEN.
            if (state == ConnectionState.STOPPED) {
                socket.close();
                return;
            }

            if (state == ConnectionState.CLOSING) {
                return;
            }

            if (state != ConnectionState.CONNECTING) {
                Logger.warn(TAG, STRINGS[0] + state);
            }
            reconnectScheduled = false;
            state = ConnectionState.OPEN;
            EventLog.connectionOpened();
        }
        Logger.info(TAG, STRINGS[1]);

        // The listener is called after the synchronized block, so its code runs without holding
        // this client's lock.
        listener.onConnected();
    }

    void onTextMessage(String utf8Message) {
        synchronized (this) {
            // Messages arriving in any state but OPEN are logged and dropped, and a payload that
            // is not valid JSON is logged and skipped.
            if (state != ConnectionState.OPEN) {
                Logger.debug(TAG, STRINGS[16] + utf8Message);
                return;
            }
        }

        try {
            final JSONObject message = new JSONObject(utf8Message);
            EventLog.record("", message);

            listener.onMessage(message);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[17], e);
        }
    }

    void onBinaryMessage(byte[] message) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                Logger.debug(TAG, STRINGS[9]);
                return;
            }
        }

        try {
            // Binary frames must be compressed text; a decompression IOException is logged only at
            // verbose level and the frame is dropped.
            final String uncompressed = ByteUtils.decompress(message);
            final JSONObject jsonMessage = new JSONObject(uncompressed);
            EventLog.record("", jsonMessage);

            listener.onMessage(jsonMessage);
        } catch (IOException e) {
            Logger.verbose(TAG, STRINGS[8]);
            // innocuous
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[10], e);
        }
    }

    private synchronized void logPendingReconnect() {
        if (state == ConnectionState.CLOSING) {
            return;
        }
        if (state == ConnectionState.STOPPED) {
            return;
        }
        // Once a reconnect has been logged, further calls during CONNECTING log nothing until
        // onOpen clears the flag.
        if (reconnectScheduled && state == ConnectionState.CONNECTING) {
            return;
        }
        reconnectScheduled = true;
        String reason;
        if (state == ConnectionState.CONNECTING) {
            reason = STRINGS[15];
            if (FlowFlags.mode != 0) {
                reason = STRINGS[13];
            }
        } else {
            reason = STRINGS[13];
        }

        Logger.info(TAG, reason + STRINGS[14]);
    }

    void onRemoteClosed(int code, String reason) {
        ConnectionListener listenerDup = null;
        try {
            synchronized (this) {
                // The listener is read under the lock and notified in the finally block, so
                // onDisconnected fires even if stopping or scheduling throws.
                listenerDup = listener;
                if (state == ConnectionState.STOPPED) {
                    stopSession();
                } else {
                    logPendingReconnect();
                    state = ConnectionState.RECONNECT_PENDING;
                    if (timer != null) {
                        timer.cancel();
                    }
                    // The previous timer is cancelled first, so at most one reset is pending; for
                    // example, disconnect during CONNECTING sets CLOSING and calls here,
                    // logPendingReconnect returns early, and a reconnect is still armed for 3000
                    // ms later.
                    this.timer = timerFactory.newTimer();
                    timer.schedule(new ResetTask(this), 3000);
                }
            }
        } finally {
            if(listenerDup != null) {
                listenerDup.onDisconnected();
            }
        }
    }

    final synchronized void onReconnectTimer() {
        timer = null;
        openChannel();
    }

    private synchronized void onError(Exception ex) {
        // During CONNECTING the error is reported once, at info level, until reconnectScheduled is
        // cleared; in OPEN, STARTING or RECONNECT_PENDING it is logged as an error.
        if (state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
            Logger.error(TAG, STRINGS[3], ex);
        } else if (state == ConnectionState.CONNECTING) {
            if (reconnectScheduled) {
                // ignore
            } else {
                reconnectScheduled = true;
                Logger.info(TAG, STRINGS[5]);
            }
        } else {
            Logger.error(TAG, STRINGS[4], ex);
        }
    }

    final void onFailure(Exception e) {
        // The error is classified against the current state before disconnect changes it.
        onError(e);
        disconnect();
    }

    public boolean isConnected() {
        return state == ConnectionState.OPEN;
    }

    public void disconnect() {
        int mode = FlowFlags.mode;
        synchronized (this) {
            if (state == ConnectionState.STOPPED) {
                return;
            }

            // Disconnecting mid-connect closes the socket and runs the remote-close path directly
            // with code -1234567, which leaves the client RECONNECT_PENDING.
            if (state == ConnectionState.CONNECTING) {
                EventLog.connectionClosed();
                state = ConnectionState.CLOSING;
                socket.close();
                onRemoteClosed(-1234567, STRINGS[7]);
                // With FlowFlags.mode zero each branch returns; otherwise control goes on to the
                // final debug log, and the OPEN branch is skipped because the state is no longer
                // CONNECTING.
                if (mode == 0) {
                    return;
                }
            }

            if (state == ConnectionState.OPEN) {
                EventLog.connectionClosed();
                // socket exists, and is connected.
                state = ConnectionState.CLOSING;
                socket.close();
                if (mode == 0) {
                    return;
                }
            }

            // With mode zero only STARTING, RECONNECT_PENDING and CLOSING reach this log, and
            // their state is left unchanged.
            Logger.debug(TAG, STRINGS[6]);
        }
    }

    public synchronized void shutdown() {
        // Sets STOPPED from any state; a reconnect timer firing later finds STOPPED and
        // openChannel returns, and a later onOpen closes the socket.
        EventLog.connectionClosed();
        socket.close();
        state = ConnectionState.STOPPED;
    }

    public synchronized void connect() {
        if (state != ConnectionState.STOPPED) {
            Logger.warn(TAG, STRINGS[2]);
            return;
        }

        state = ConnectionState.STARTING;

        startSession();
    }

    final void startSession() {
        context.getSession().addCallback(callback);
        context.getSession().start();
    }

    final void stopSession() {
        context.getSession().stop();
    }

    public void send(JSONObject message) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                Logger.warn(TAG, STRINGS[12] + message.toString());
                return;
            }
        }

        EventLog.record("", message);
        try {
            // The JSON text is sent as compressed bytes, the form that onBinaryMessage expects on
            // receipt; an IOException is logged and the message is dropped.
            final byte[] compressed = ByteUtils.compress(message.toString());
            socket.send(compressed);
        } catch (IOException e) {
            Logger.error(TAG, STRINGS[11], e);
        }
    }

    String getUrl() {
        return url;
    }

    Session getSession() {
        return context.getSession();
    }

    // Reverses the XOR encoding of the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with the mask for its index modulo 5, so for index 8, 8 % 5 = 3
        // selects mask 15.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
