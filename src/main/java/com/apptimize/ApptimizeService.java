package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's own service, which relays between the app's processes in multiprocess mode. Each process's
 * PollingMessengerClient binds to it and sends, by `what`: 1 event, 2 handshake, 3 metric, 4 sync,
 * 5 reset, 6 stop. Events go on to the other processes as replies of kind 2 (name, method, key, args),
 * metrics as replies of kind 1 (name, key); a sync is answered with kind 3 (arg1 1 when the process is
 * known here), a reset makes the other processes disable the SDK (kind 5).
 * When the SDK runs in the service's process, its hub hands events and metrics straight to the handler.
 */
public class ApptimizeService extends Service {
    private static final String TAG = ApptimizeService.class.getSimpleName();

    // the handler of the service running in this process, if any
    private static volatile MessageHandler running;

    // the reply Messenger of each client process, by pid
    private final Map<Integer, Messenger> clients = new ConcurrentHashMap<>();
    private MessageHandler handler;
    private Messenger messenger;

    /** Lets the SessionManager's hub reach the service running in this process. */
    static void attach(SessionManager manager) {
        MessageHandler current = running;
        if (manager != null && current != null) {
            manager.storage.service = current;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new MessageHandler(this, IpcHandler.getInstance().getLooper());
        messenger = new Messenger(handler);
        running = handler;
        attach(PreferenceStore.getSessionManager());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        running = null;
        SessionManager manager = PreferenceStore.getSessionManager();
        if (manager != null && manager.storage.service == handler) {
            manager.storage.service = null;
        }
        clients.clear();
        super.onDestroy();
    }

    /** An event: the other processes replay it and check their key against the sender's. */
    void handleEvent(Message msg) {
        String[] keys = PollingMessengerClient.strings;
        Bundle data = msg.getData();
        Bundle out = new Bundle();
        out.putString(keys[15], data.getString(keys[6]));
        out.putString(keys[14], data.getString(keys[9]));
        out.putLong(keys[13], data.getLong(keys[8]));
        out.putSerializable(keys[10], data.getSerializable(keys[5]));
        sendToOthers(data.getInt(keys[7]), 2, out);
    }

    /** A handshake: keeps the client's reply Messenger. */
    void handleHandshake(Message msg) {
        int pid = msg.getData().getInt(PollingMessengerClient.strings[18]);
        if (msg.replyTo != null) {
            clients.put(pid, msg.replyTo);
        }
    }

    /** A metric (a state key): the other processes compare it with their own. */
    void handleMetric(Message msg) {
        String[] keys = PollingMessengerClient.strings;
        Bundle data = msg.getData();
        Bundle out = new Bundle();
        out.putString(keys[21], data.getString(keys[0]));
        out.putLong(keys[20], data.getLong(keys[1]));
        sendToOthers(data.getInt(keys[3]), 1, out);
    }

    /**
     * A sync: messages are handled in order, so everything the client sent before has been relayed;
     * success when the client's handshake is known.
     */
    void handleSync(Message msg) {
        if (msg.replyTo == null) {
            return;
        }
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = clients.containsKey(msg.arg1) ? 1 : 0;
        send(msg.arg1, msg.replyTo, reply);
    }

    /** A reset: the other processes disable the SDK. */
    void handleReset(Message msg) {
        sendToOthers(msg.arg1, 5, new Bundle());
    }

    /** The SDK stops: the service is no longer needed. */
    void handleStop() {
        stopSelf();
    }

    private void sendToOthers(int senderPid, int what, Bundle data) {
        for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            if (client.getKey() == senderPid) {
                continue;
            }
            Message message = Message.obtain();
            message.what = what;
            message.setData(new Bundle(data));
            send(client.getKey(), client.getValue(), message);
        }
    }

    private void send(int pid, Messenger target, Message message) {
        try {
            target.send(message);
        } catch (RemoteException e) {
            if (RemoteErrors.deadObjectClass.isAssignableFrom(e.getClass())) {
                // that process is gone
                clients.remove(pid);
            } else {
                Logger.error(TAG, "", e);
            }
        }
    }
}
